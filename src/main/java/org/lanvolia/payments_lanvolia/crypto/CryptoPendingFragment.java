/*
 * Shows the user's pending crypto payments in a vertical list and lets them reopen a payment's
 * gateway page or start a new crypto payment. When the view is created, it checks connectivity,
 * reads the stored number and password, and runs CryptoHistoryTask. That task posts a history
 * request off the main thread into the shared response field, then parses the reply on the main
 * thread into cryptoModels and refreshes the adapter. The adapter gets this fragment as its
 * OffersActionListener, so a row action returns through onOfferAction to a confirmation dialog
 * that opens CryptoWebActivity.
 */
package org.lanvolia.payments_lanvolia.crypto;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.styles.LoadingDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.settings_new.my_offers.OffersActionListener;

public class CryptoPendingFragment extends Fragment implements View.OnClickListener, OffersActionListener {

    /**
     * Backing list shared by reference with the adapter; onPostExecute refills it in place, and
     * the adapter sees the changes after notifyDataSetChanged.
     */
    private ArrayList<CryptoArrayModel> cryptoModels=new ArrayList<>();
    private AdapterCryptoPending cryptoAdapter;
    public LinearLayout header;
    public LoadingDialog loadingDialog;
    public CryptoHistoryTask cryptoHistoryTask;
    public TextView backButton, newPaymentText;
    public RecyclerView cryptoRecycler;
    /**
     * Raw reply written by the background thread and read in onPostExecute; it stays null if the
     * request throws before any run has set it.
     */
    public String response;
    /**
     * Builds a two-button dialog in which both buttons cancel the dialog, and only Confirm passes
     * the gateway URL and amount to CryptoWebActivity as the "urlGateway" and "addAmount" extras.
     */
    private void showConfirmDialog(String urlGateway, String addAmount) {

        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        builder1.setTitle("Confirm");
        builder1.setMessage("Do you want to check your Crypto payment status?");
        builder1.setPositiveButton(
                "Confirm",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        Intent in1 = new Intent(getActivity(), CryptoWebActivity.class);
                        in1.putExtra("urlGateway", urlGateway);
                        in1.putExtra("addAmount", addAmount);
                        getActivity().startActivity(in1);

                    }
                });

        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert11 = builder1.create();
        alert11.show();

    }
    @Override
    public void onClick(View v) {
        // Only the back control registered on this listener is handled; it restores the tab bar
        // before popping back, whereas the hardware back key below hides it.
        if (v.getId() == R.id.goBack ) {
            LinphoneActivity.instance().showTabBar();
            LinphoneActivity.instance().goBack();
        }


    }
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crypto_pending, container, false);
        backButton = view.findViewById(R.id.goBack);
        backButton.setOnClickListener(this);
        cryptoRecycler = view.findViewById(R.id.cryptoRecycler);
        newPaymentText = view.findViewById(R.id.newPaymentTxt);

        header = view.findViewById(R.id.intoHeader);
        cryptoAdapter = new AdapterCryptoPending(getActivity(), cryptoModels, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        cryptoRecycler.setLayoutManager(linearLayoutManager);
        cryptoRecycler.setAdapter(cryptoAdapter);
        // The new-payment prompt starts hidden and is revealed only after a successful history
        // load with at most one listed entry.
        newPaymentText.setVisibility(View.GONE);

        // The prefix "Do you want to make a new payment? " is 35 characters, so the span set at 35
        // to 45 covers exactly the 10 characters after it; rewording this text means recomputing
        // both offsets.
        String s = "Do you want to make a new payment? Click here";
        SpannableString ss = new SpannableString(Html.fromHtml(s));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Stores "cryptoPayment" under "paymentway" in the "get_payment_details"
                // preferences before the tab bar is hidden and the payment page opened; apply()
                // writes to disk asynchronously but updates the in-memory values at once.
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("get_payment_details", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();

                editor.putString("paymentway","cryptoPayment");
                editor.apply();

                LinphoneActivity.instance().hideTabBar();
                LinphoneActivity.instance().openPaymentPage();

            }
        };
        // the span covers the "Click here" part of the text
        ss.setSpan(clickableSpan,35, 45, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        // LinkMovementMethod is what lets the ClickableSpan receive taps, and the transparent
        // highlight keeps the text from being tinted while pressed.
        newPaymentText.setMovementMethod(LinkMovementMethod.getInstance());
        newPaymentText.setText(ss);
        newPaymentText.setHighlightColor(Color.TRANSPARENT);
        // The history request runs only when a connected network is reported; otherwise a toast is
        // shown and the list stays empty.
        if(isNetworkAvailable(getActivity()))
        {
            SharedPreferences appDetails = getActivity().getSharedPreferences("SaveUserDetails",0);
            // Missing values fall back to "N/A", which is still sent to the server as is.
            final String uPassword = appDetails.getString("uPassword","N/A");
            final String mNumber = appDetails.getString("mNumber","N/A");

            // The dialog must exist before execute(), because onPreExecute shows it.
            loadingDialog = new LoadingDialog(getActivity());
            cryptoHistoryTask= new CryptoHistoryTask(getActivity(), mNumber,uPassword);
            cryptoHistoryTask.execute();
        }
        else
        {
            Toast.makeText(getActivity(),"Please check your internet connection", Toast.LENGTH_LONG).show();
        }

        // The root view needs focus in touch mode so that its key listener receives the hardware
        // back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_DOWN stops a single back press from navigating twice on
                // its ACTION_UP; other keys return false so they propagate normally.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().hideTabBar();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });
        return view;
    }

    /**
     * Returns true only when the active network is non-null and reports itself connected; having
     * no active network yields false.
     */
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the dialog if the view is destroyed while the task is still running.
        if(loadingDialog!=null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void runOnUi(Runnable runnable) {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Guarded so the tab bar is touched only when the activity singleton exists.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().hideTabBar();
        }
    }

    @Override
    public void onOfferAction(String urlGateway, String addAmount) {
        showConfirmDialog(urlGateway,addAmount);
    }

    public class CryptoHistoryTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username,password;

        public CryptoHistoryTask(Context ctx,String username,String password) {
            context = ctx;
            this.username=username;
            this.password=password;
        }

        protected void onPreExecute() {
            loadingDialog.show();

        }


        /**
         * Sends method "history" with the stored number as username, the stored password and
         * returnformat "json"; an IOException is only printed and leaves response unchanged, so
         * onPostExecute takes its null branch when nothing was ever set.
         */
        protected Void doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient();
            try {
                response = apiClient.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "history");
                    put("username", username);
                    put("password", password);
                    put("returnformat", "json");
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void onPostExecute(Void result) {
            if(response!=null ) {

                try {
                    JSONObject js = new JSONObject(response);
                    // The test runs on the whole serialized object, so an "error" key anywhere,
                    // even a nested one, counts; the top-level value is then toasted, and a
                    // missing top-level key throws into the catch below.
                    if(js.toString().contains("\"error\":"))
                    {
                        loadingDialog.dismiss();
                        String ackError = "error";
                        String ackMessage = js.getString(ackError);
                        Toast.makeText(context, ackMessage, Toast.LENGTH_SHORT).show();
                    }
                    else {
                        // Result is either the string "1", meaning nothing usable, or an array of
                        // payments; getJSONArray throws for any other non-array value, which lands
                        // in the catch.
                        if(js.getString("Result").equals("1"))
                        {
                            loadingDialog.dismiss();
                            Toast.makeText(context, "Please contact support", Toast.LENGTH_SHORT).show();
                        }
                        else
                        {
                            JSONArray paymentArray = js.getJSONArray("Result");
                            if(paymentArray.length()==0)
                            {
                                loadingDialog.dismiss();
                                Toast.makeText(context, "Please contact support", Toast.LENGTH_SHORT).show();
                            }
                            else
                            {

                                loadingDialog.dismiss();
                                // Cleared in place rather than replaced, since the adapter holds
                                // this same list.
                                cryptoModels.removeAll(cryptoModels);
                                for (int i = 0; i < paymentArray.length(); i++) {

                                    JSONObject c = paymentArray.getJSONObject(i);
                                    // Only entries whose "paymentststus" is "1" are listed, and
                                    // each is inserted at index 0, so the server order is
                                    // reversed: A, B, C becomes C, B, A.
                                    if(c.getString("paymentststus").equals("1"))
                                    {
                                        CryptoArrayModel paymentModel = new CryptoArrayModel(c.getString("date"),c.getString("orderid"),c.getString("status"),c.getString("url"),c.getString("paymentststus"),c.getString("network_status"),c.getString("amount"));
                                        cryptoModels.add(0,paymentModel);
                                    }
                                }
                                cryptoAdapter.notifyDataSetChanged();
                                header.setVisibility(View.VISIBLE);
                                // The prompt is hidden when more than one entry is listed and
                                // shown for zero or one, including when every entry was filtered
                                // out.
                                if(cryptoModels.size()>1)
                                {
                                    newPaymentText.setVisibility(View.GONE);
                                }
                                else
                                {
                                    newPaymentText.setVisibility(View.VISIBLE);
                                }

                            }

                        }


                    }}catch (Exception e) {
                    // Any failure above, such as unparsable text or a missing key, ends up here,
                    // and the reply is reparsed to see whether it is a blocked notice.
                    loadingDialog.dismiss();
                    try {
                        JSONObject js = new JSONObject(response);
                        // Only "blocked" equal to "1" shows the blocked dialog; any other value
                        // shows nothing, while a missing key or a non-JSON reply throws to the
                        // toast below.
                        if(js.getString("blocked").equals("1"))
                        {
                            String s = "CryptoHistory";
                            if(LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog(s);
                            }

                        }
                    }catch (Exception e1)
                    {

                        if(context!=null) {
                            Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }


            }
            else {

                // A null reply means the request failed or returned nothing, so the activity's
                // network dialog is shown with the "CryptoHistory" tag.
                loadingDialog.dismiss();
                if (LinphoneActivity.isInstantiated()) {
                    String s = "CryptoHistory";
                    LinphoneActivity.instance().showNetworkUnreachableDialog((String) s);
                }
            }
        }
    }

}
