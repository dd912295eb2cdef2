/*
 * Loads the user's crypto payment history from the server and shows it through an
 * AdapterCryptoHistory. When a network is connected, onCreateView starts HistoryLoadTask with the
 * saved phone number, password and API domain. The task's background step stores the raw reply in
 * responseBody, and its main-thread step parses that reply into historyList or shows an error. A
 * tap on a row with status "1" comes back through onOfferAction, asks for confirmation and opens
 * CryptoWebActivity with that row's url and amount. The loading dialog is shown before the request
 * and dismissed on every result path.
 */
package org.lanvolia.payments_lanvolia.crypto;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import app.styles.LoadingDialog;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.settings_new.my_offers.OffersActionListener;

public class PaymentHistoryFragment extends Fragment implements View.OnClickListener, OffersActionListener {
    /**
     * Written by doInBackground on the worker thread and read by onPostExecute on the main thread.
     * It stays null when the request throws, and onPostExecute treats that as an unreachable
     * network.
     */
    public String responseBody;

    public RecyclerView recyclerView;
    public LoadingDialog loader;
    public LinearLayout emptyLayout;
    private AdapterCryptoHistory historyAdapter;
    /**
     * This same list object is given to the adapter, so it is emptied and refilled in place and
     * never replaced.
     */
    private ArrayList<CryptoArrayModel> historyList = new ArrayList<>();
    public HistoryLoadTask loadTask;
    public TextView noPaymentText;

    @Override
    public void onClick(View v) {
        // Only the view with id backToContact is handled: it goes back through LinphoneActivity
        // and then shows the contacts screen.
        if (v.getId() == R.id.backToContact) { LinphoneActivity.instance().goBack(); LinphoneActivity.instance().displayContacts(); }
    }

    @Override
    public View onCreateView( LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.payment_history, container, false);
        noPaymentText = view.findViewById(R.id.noPaymentRecord);
        recyclerView = view.findViewById(R.id.historyRecycler);
        emptyLayout = view.findViewById(R.id.empty_layout);
        historyAdapter = new AdapterCryptoHistory(getActivity(),historyList,this);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(historyAdapter);

        // Without a connection, no request is made, the list stays empty and only a toast is
        // shown.
        if(isNetworkAvailable(getActivity())){
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
            String uPassword = sharedPreferences.getString("uPassword", "N/A");
            String mNumber = sharedPreferences.getString("mNumber", "N/A");
            // Each preference falls back to a default string when unset, so the request is still
            // built rather than skipped.
            String apiDomain= sharedPreferences.getString("apiDomainName","api.host.example");
            // The loader has to exist before execute, because onPreExecute shows it.
            loader = new LoadingDialog(getActivity());
            loadTask = new HistoryLoadTask(getActivity(), mNumber, uPassword,apiDomain);
            loadTask.execute();
        }else{
            Toast.makeText(getActivity(), "Please check your internet connection", Toast.LENGTH_LONG).show();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // loader is null when no request was started, for example when offline.
        if (loader != null) loader.dismiss();
    }
    /**
     * Sends the history request off the main thread and renders the reply on it. It writes into
     * the enclosing fragment's fields, so the fragment's views, adapter and loader must already be
     * set up when it runs.
     */
    public class HistoryLoadTask extends AsyncTask<Void, Void, Void> {
        String username, password, domain;
        Context context;
        public HistoryLoadTask(Context context, String username, String password,String domain) {
            this.context = context; this.username = username; this.password = password;this.domain = domain;
        }

        @Override
        protected void onPreExecute() {
            loader.show();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient apiClient = new ApiClient();
            try {
                // An anonymous HashMap subclass filled by an instance initializer. Its four
                // entries form the request that ApiClient sends to the given domain.
                HashMap<String, String> requestParams = new HashMap<String, String>() {{
                    put("method", "history");
                    put("username", username);
                    put("password", password);
                    put("returnformat", "json");
                }};
                responseBody = apiClient.sendRequest(domain, requestParams);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (responseBody != null) {
                try {
                    JSONObject jObject = new JSONObject(responseBody);
                    // Searches the serialized JSON text for an "error" key before reading anything
                    // else, then shows that key's value as a toast.
                    if(jObject.toString().contains("\"error\":")){
                        loader.dismiss();
                        Toast.makeText(context, jObject.getString("error"), Toast.LENGTH_SHORT).show();
                    }else if (jObject.getString("Result").equals("1")) {
                        loader.dismiss();
                        Toast.makeText(context, "Please contact support", Toast.LENGTH_SHORT).show();
                    } else {
                        JSONArray jsonArray = jObject.getJSONArray("Result");
                        // An empty array shows the empty layout and leaves the list untouched.
                        if (jsonArray.length() == 0) { loader.dismiss();emptyLayout.setVisibility(View.VISIBLE);}
                        else {loader.dismiss();
                            emptyLayout.setVisibility(View.GONE);
                            // Empties the shared list before refilling it, so a repeated load does
                            // not duplicate rows.
                            historyList.removeAll(historyList);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                CryptoArrayModel model = new CryptoArrayModel(jsonObject.getString("date"),
                                        jsonObject.getString("orderid"),
                                        jsonObject.getString("status"),
                                        jsonObject.getString("url"),
                                        jsonObject.getString("paymentststus"),
                                        jsonObject.getString("network_status"),
                                        jsonObject.getString("amount"));
                                // Inserting at index 0 reverses the server's order: a reply [A, B,
                                // C] is shown as C, B, A.
                                historyList.add(0,model);
                            }
                            historyAdapter.notifyDataSetChanged();
                        }
                    }
                } catch (Exception e) {
                    // Any JSON or missing-key failure ends up here. The reply is parsed again to
                    // look for "blocked" equal to "1", which opens LinphoneActivity's blocked-IP
                    // dialog if that activity exists. Any other value of "blocked" does nothing
                    // further.
                    loader.dismiss();
                    try{
                        JSONObject jsonObject = new JSONObject(responseBody);
                        if(jsonObject.getString("blocked").equals("1")){
                            if (LinphoneActivity.isInstantiated())LinphoneActivity.instance().showBlockedIpDialog("CryptoHistory");
                        }
                    }catch (Exception exception){
                        // Reached when the reply is not JSON or has no "blocked" key.
                        if (context != null) Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {loader.dismiss();if (LinphoneActivity.isInstantiated())LinphoneActivity.instance().showNetworkUnreachableDialog("CryptoHistory");}
        }
    }
    /**
     * Confirm sends url and amount under "urlGateway" and "addAmount", the keys CryptoWebActivity
     * reads in onCreate. Cancel only closes the dialog.
     */
    private void showConfirmDialog(String url,String  amount) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Confirm");
        builder.setMessage("Do you want to check your Crypto payment status?");
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                Intent send = new Intent(getActivity(), CryptoWebActivity.class);
                send.putExtra("urlGateway", url);
                send.putExtra("addAmount", amount);
                getActivity().startActivity(send);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network and it reports itself as connected.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }
    @Override
    public void onOfferAction(String url, String amount) {
        // Called by AdapterCryptoHistory when a badge with status "1" is tapped.
        showConfirmDialog(url,amount);
    }
    @Override
    public void runOnUi(Runnable runnable) { }
}
