/*
 * Shows the user's offers in a vertical list and lets them either buy credit or redeem a promo
 * code. onCreate reads the stored credentials and API domain from shared preferences. If a network
 * is up, it runs CreditsTask, whose reply is parsed into OffersModel items and loaded into the
 * offers list that backs the adapter. Picking an offer calls back into onOfferAction, which either
 * opens the payment flow or asks for confirmation and runs VoucherTask. A successful voucher
 * starts a fresh CreditsTask so the list reloads. Runnables reported through runOnUi are removed
 * from the shared handler when the screen finishes.
 */
package org.lanvolia.settings_new.my_offers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.payments_lanvolia.PaymentLauncher;

import exit.ExitCallback;
import exit.ExitController;

/**
 * Serves as the click listener for the back arrow and as the OffersActionListener handed to the
 * adapter, so both kinds of input end in methods of this class.
 */
public class MyOffersActivity extends Activity implements View.OnClickListener, OffersActionListener {

    private RecyclerView offersRecycler;
    private LinearLayout emptyLayout;

    private LottieAnimationView _loadingProgress;

    private String password, mobileNumber, androidId, apiDomain;

    private CreditsTask creditsTask;
    private AdapterMyOffers adapter;

    /**
     * CreditsTask refills this same list object in place rather than assigning a new one, then
     * notifies the adapter.
     */
    private ArrayList<OffersModel> offers= new ArrayList<>();

    /**
     * Created with the looper of the thread that builds the activity, which is the main thread,
     * and shared with the adapter; arr records the runnables reported through runOnUi so finish
     * can remove them.
     */
    private Handler handler = new Handler();
    private ArrayList<Runnable> arr = new ArrayList<>();
    /**
     * Each is written by a task's doInBackground and read in its onPostExecute; AsyncTask makes
     * the background write visible on the UI thread.
     */
    private String creditsResponse;
    private String voucherResponse;

    ExitController exitController = new ExitController(this);


    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.backArrow){
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_offers);
        setLocale("en");

        TextView backArrow = findViewById(R.id.backArrow);
        backArrow.setOnClickListener(this);

        emptyLayout = findViewById(R.id.empty_layout);
        emptyLayout.setVisibility(View.GONE);

        _loadingProgress = findViewById(R.id.loadingProgress);
        offersRecycler = findViewById(R.id.offersRecycler);

        // This activity is passed as the listener whose onOfferAction and runOnUi the adapter can
        // call.
        adapter = new AdapterMyOffers(this,offers, handler, this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
        offersRecycler.setLayoutManager(linearLayoutManager);
        offersRecycler.setAdapter(adapter);


        // ANDROID_ID is sent as the uuid parameter of both API calls.
        androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // When nothing is stored, the password and mobile number fall back to "N/A" and the domain
        // to a default host, and those values are sent as they are.
        SharedPreferences s = getSharedPreferences("SaveUserDetails", android.content.Context.MODE_PRIVATE);
        password = s.getString("uPassword", "N/A");
        mobileNumber = s.getString("mNumber", "N/A");
        apiDomain = s.getString("apiDomainName", "api.backend.example");
        // Without a network nothing is requested, so no list is loaded and the empty layout stays
        // hidden.
        if (isNetworkAvailable(this)) {
            creditsTask = new CreditsTask(this, password, mobileNumber, androidId, apiDomain);
            creditsTask.execute();
        } else {
            Toast.makeText(this, "Check your connectivity", Toast.LENGTH_SHORT).show();
        }


        // Either outcome the exit controller reports closes this screen.
        exitController.setCallback(new ExitCallback() {
            @Override
            public void onExit() {
                MyOffersActivity.this.finish();
            }

            @Override
            public void onCancel() {
                MyOffersActivity.this.finish();
            }
        });
        exitController.start();

    }

    /**
     * Returns false when there is no active network; getActiveNetworkInfo is read twice, once for
     * the null check and once for the connected state.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Sets the process-wide default locale to the given language and updates the base context's
     * resources; any exception is swallowed and the locale stays as it was.
     */
    public void setLocale(String lang) {
        try {
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = myLocale;
            //noinspection deprecation
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
        } catch (Exception ignored) {
        }
    }




    /**
     * Fetches the offer list through the mycreditsv3 call, using the stored mobile number as
     * username. The raw reply goes into the activity's creditsResponse field, and every view
     * update happens in onPostExecute on the UI thread.
     */
    public class CreditsTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String password;
        String username;
        String uuid, apiDomain;

        public CreditsTask(Context context, String password, String username, String uuid, String apiDomain) {
            this.context = context;
            this.password = password;
            this.username = username;
            this.uuid = uuid;
            this.apiDomain = apiDomain;
        }

        @Override
        protected void onPreExecute() {
            _loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient cTask = new ApiClient();
            try {
                // Double-brace initialisation builds an anonymous HashMap subclass holding the
                // method name, credentials, device id and return format.
                creditsResponse = cTask.sendRequest(apiDomain, new HashMap<String, String>() {{
                    put("method", "mycreditsv3");
                    put("password", password);
                    put("username", username);
                    put("uuid", uuid);
                    put("returnformat", "json");
                }});
            } catch (IOException e) {
                // On failure the error is only logged and doInBackground still returns normally,
                // so onPostExecute decides what to show from the response field.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            _loadingProgress.setVisibility(View.GONE);
            if (creditsResponse != null) {
                try {
                    JSONObject apiResponse = new JSONObject(creditsResponse);
                    String container = apiResponse.toString();
                    // The check runs on the serialized text, so an "error" key anywhere, even
                    // nested, matches; getString then needs it at the top level, or the catch
                    // below takes over.
                    if (container.contains("\"error\":")) {
                        String error = apiResponse.getString("error");
                        Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
                    } else {
                        // A Result of the string "1" clears the account and logs out. A JSON array
                        // Result is rendered as its text, for example "[...]", never equals "1",
                        // and falls through to the list branch.
                        if (apiResponse.getString("Result").equals("1")) {
                            Toast.makeText(context, "Please contact support", Toast.LENGTH_SHORT).show();
                            LinphoneActivity.instance().clearAccountData();
                            LinphoneActivity.instance().logout();
                        } else {
                            // A Result that is neither "1" nor an array makes getJSONArray throw,
                            // which lands in the catch below.
                            JSONArray result0 = apiResponse.getJSONArray("Result");

                            // An empty array swaps the list for the empty layout and leaves the
                            // old items in the list untouched.
                            if(result0.length() == 0){
                                emptyLayout.setVisibility(View.VISIBLE);
                                offersRecycler.setVisibility(View.GONE);
                            } else{
                                emptyLayout.setVisibility(View.GONE);
                                offersRecycler.setVisibility(View.VISIBLE);
                                // Clears the list in place so the adapter keeps the same backing
                                // object.
                                offers.removeAll(offers);

                                // Unowned offers go to the top, owned ones stay behind all unowned ones
                                int count = 0;
                                // Both groups end up in reverse order of arrival. For example, U1,
                                // O1, O2, U2, O3 yields [U1], then [U1,O1] with O1 at size-count =
                                // 1-0, then [U1,O2,O1] at 2-1, then [U2,U1,O2,O1], then
                                // [U2,U1,O3,O2,O1] at 4-2.
                                for(int i = 0; i < result0.length(); i++) {
                                    JSONObject jsonObject = result0.getJSONObject(i);
                                    // Any missing key makes getString or getJSONArray throw, which
                                    // stops the loop and moves to the catch.
                                    OffersModel offersModel = new OffersModel(
                                            jsonObject.getString("validtill"),
                                            jsonObject.getString("owned"),
                                            jsonObject.getString("countdown"),
                                            jsonObject.getString("Credit"),
                                            jsonObject.getString("discount"),
                                            jsonObject.getString("Voucher"),
                                            jsonObject.getJSONArray("dvalid")
                                    );

                                    // owned equal to "0" marks an offer the user does not yet
                                    // hold.
                                    if(jsonObject.getString("owned").equals("0")){
                                        offers.add(0, offersModel);
                                    } else{
                                        offers.add(offers.size() - count, offersModel);
                                        count++;
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any parse or key failure above ends here. The reply is parsed again for a
                    // "blocked" key, and the blocked-IP dialog opens only when it equals "1" and
                    // LinphoneActivity exists. Invalid JSON or a missing key shows the toast
                    // instead.
                    try {
                        JSONObject apiResponse = new JSONObject(creditsResponse);
                        String container = apiResponse.getString("blocked");
                        if (container.equals("1") && LinphoneActivity.isInstantiated()) {
                            LinphoneActivity.instance().showBlockedIpDialog("MyCreditsV3");
                        }
                    } catch (Exception ignored) {
                        if (context != null)
                            Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                // With no reply stored, the unreachable dialog is shown only when LinphoneActivity
                // exists; the spinner was already hidden above.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("MyCreditsV3");
                }
            }
        }
    }

    public void showSnackbar(String message) {
        // LENGTH_INDEFINITE is replaced by setDuration(6000), so the bar hides itself after six
        // seconds unless the action dismisses it first.
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.setDuration(6000);
        snackbar.setActionTextColor(Color.parseColor("#FFF200"));
        snackbar.setAction(getResources().getString(R.string.okay), view -> dismissSnackbar(snackbar, view));
        snackbar.show();
    }

    private static void dismissSnackbar(Snackbar snackbar, View v) {
        snackbar.dismiss();
    }

    /**
     * Redeems a promo code through the apply_vouchersv2 call. Its constructor takes uuid before
     * username, unlike CreditsTask, so call sites must keep that argument order.
     */
    public class VoucherTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String uuid;
        String username;
        String password, voucher, apiDomain;


        public VoucherTask(Context context, String uuid, String username, String password, String voucher, String apiDomain) {
            this.context = context;
            this.uuid = uuid;
            this.username = username;
            this.password = password;
            this.voucher = voucher;
            this.apiDomain = apiDomain;
        }

        @Override
        protected void onPreExecute() {
            _loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient aTask = new ApiClient();
            try {
                voucherResponse = aTask.sendRequest(apiDomain, new HashMap<String, String>() {{
                    put("method", "apply_vouchersv2");
                    put("returnformat", "json");
                    put("uuid", uuid);
                    put("username", username);
                    put("password", password);
                    put("voucher", voucher);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (voucherResponse != null) {
                try {
                    JSONObject apiResponse = new JSONObject(voucherResponse);
                    String container = apiResponse.toString();
                    if (container.contains("\"error\":")) {
                        String error = apiResponse.getString("error");
                        Toast.makeText(context, "*" + error, Toast.LENGTH_SHORT).show();
                    } else {
                        // Result "0" is success, "1" means already applied and any other value
                        // means invalid. On success a Type other than discount or credit shows no
                        // message but still reloads the offers.
                        if (apiResponse.getString("Result").equals("0")) {
                            if (apiResponse.getString("Type").equals("discount")) {
                                String amount = apiResponse.getString("Amount");
                                showSnackbar("Congratulations!  You will get extra " + amount + "% for you next payment");
                            } else if (apiResponse.getString("Type").equals("credit")) {
                                String amount = apiResponse.getString("Amount");
                                showSnackbar("Congratulations!  You have received " + amount + "USD to your Acme account.");
                            }
                            // Nothing in this branch hides the spinner; the new CreditsTask does
                            // it in its onPostExecute. The creditsTask field now points to this
                            // new task.
                            creditsTask = new CreditsTask(context, MyOffersActivity.this.password, username, uuid, apiDomain);
                            creditsTask.execute();
                        } else if (apiResponse.getString("Result").equals("1")) {
                            // The spinner is hidden here because no follow-up CreditsTask will run
                            // to hide it.
                            _loadingProgress.setVisibility(View.GONE);
                            showSnackbar("Error!  Voucher code already been applied");
                        } else {
                            _loadingProgress.setVisibility(View.GONE);
                            showSnackbar("Error!  Invalid voucher code");
                        }
                    }
                } catch (Exception e) {
                    // Same fallback as in CreditsTask: the reply is parsed again for a "blocked"
                    // flag, and the toast covers invalid JSON or a missing key.
                    _loadingProgress.setVisibility(View.GONE);
                    try {
                        JSONObject apiResponse = new JSONObject(voucherResponse);
                        String container = apiResponse.getString("blocked");
                        if (container.equals("1") && LinphoneActivity.isInstantiated()) {
                            LinphoneActivity.instance().showBlockedIpDialog("Apply Vouchers");
                        }
                    } catch (Exception ignored) {
                        Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    _loadingProgress.setVisibility(View.GONE);
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Apply Vouchers");
                }
            }
        }
    }

    /**
     * The code is sent only after Confirm, and Cancel just closes the dialog. host holds the
     * activity because inside the anonymous listener, this refers to the listener.
     */
    private void showConfirmDialog(final String promoCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Confirm");
        builder.setMessage("Please confirm your Promo Code \"" + promoCode + "\" to activate");
        MyOffersActivity host = this;
        builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Arguments follow VoucherTask's order: device id as uuid, mobile number as
                // username, then password, code and domain.
                new VoucherTask(host, androidId, mobileNumber, password, promoCode, apiDomain).execute();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.show();
    }

    @Override
    public void onOfferAction(String text, String action){
        // Only the exact text "buy now" opens payment; every other text is treated as a promo code
        // and confirmed first.
        if(text.equals("buy now")){
            PaymentLauncher paymentFragment = new PaymentLauncher();
            // The call order follows PaymentLauncher: show the dialog, then set up its views,
            // then attach this activity.
            paymentFragment.showPaymentDialog(this, mobileNumber, "no");
            paymentFragment.setupViews();
            paymentFragment.setActivity("yes", this);
        } else{
            showConfirmDialog(text);
        }
    }

    // Keeps posted runnables so they can be removed from the handler on finish
    @Override
    public void runOnUi(Runnable task) {
       // The list only grows here and may hold the same runnable more than once; removing a
       // runnable that is not pending has no effect.
       arr.add(task);
    }

    @Override
    public void finish() {
        super.finish();
        // Removing the recorded runnables stops queued handler work from running after the
        // activity has finished.
        for(int i =0;i<arr.size();i++)
            handler.removeCallbacks(arr.get(i));
        // The transition override comes right after super.finish so the slide animation replaces
        // the default exit animation.
        overridePendingTransition(R.anim.slide_in_left_to_right, R.anim.slide_out_left_to_right);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
