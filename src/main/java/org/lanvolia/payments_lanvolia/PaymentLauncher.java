/*
 * Runs a payment-method chooser as a dialog and hands the chosen method and any discount to
 * LinphoneActivity through the "get_payment_details" preferences. showPaymentDialog builds the
 * dialog and setupViews shows it. When the mode is "no", setupViews starts a chain: an
 * advertising-id lookup, then AdjustTask, then TopupCheckTask, which shows or hides each option
 * from the server's answer. Picking card, PayPal, in-app or crypto runs CreditsTask, which chooses
 * the best discount and calls startPayment; crypto adds a CryptoHistoryTask step. The tasks share
 * this fragment's response fields, progress bar, dialog and processing flag, and their
 * onPostExecute steps run on the main thread in the order the chain starts them.
 */
package org.lanvolia.payments_lanvolia;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.IOException;
import java.util.HashMap;

import session.UserSession;

import app.account.FragmentType;
import app.styles.ProfileLoader;

import api.ApiClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

import ui.SuccessFailDialog;

/**
 * Acts as a controller for a Dialog rather than a shown fragment view: the option views live in
 * the dialog's layout, and this object is the click listener for all of them.
 */
public class PaymentLauncher extends Fragment implements View.OnClickListener {
    /**
     * Found in setupViews through dialog.findViewById, so they stay null until setupViews has run;
     * the tasks' onPostExecute methods change their visibility.
     */
    ViewGroup ccLayout, paypalLayout, cashuLayout, inAppLayout, rechargeCouponLayout, fullPaymentLayout, closeLayout, cryptoLayout, voucherLayout;

    /**
     * Each task and response pair is shared with the inner task classes. doInBackground assigns
     * the response field, and onPostExecute reads it afterwards.
     */
    CreditsTask creditsTask;
    String creditsResponse;
    TopupCheckTask topupTask;
    AdjustTask adjustTask;
    String adjustResponse;
    CryptoHistoryTask cryptoTask;
    String historyResponse;
    String countryCode = "AU";
    String topupResponse;
    String ccAvailable;
    ProgressBar progressBar;
    Dialog dialog;
    String username = "";
    /**
     * When set to "yes" through setActivity, dismissDialog also finishes the stored activity,
     * except when the close button dismisses the dialog.
     */
    String finishOnClose="no";
    String secondaryText = "";
    String tertiaryText = "";
    Activity activity;
    TextView successMsg;
    TextView backLink;
    /**
     * Set by showPaymentDialog. setupViews takes the network path only when the value is exactly
     * "no"; any other value shows the options saved by an earlier topup check.
     */
    String paymentMode="";
    String topupAvailable;
    /**
     * Kept as numeric strings because CreditsTask compares them with Integer.parseInt. Both are
     * reset to "0" on each successful credits response, before the best discount is chosen.
     */
    String discountAmount = "0";
    String discountExpiry = "0";

    Context context;


    /**
     * Every onClick branch tests this flag. Only the crypto click sets it, and the tasks clear it
     * on their error paths and when the crypto flow finishes.
     */
    boolean processing = false;

    // Check if Google Play Services are available (0 means available)
    private boolean isGooglePlayServicesAvailable() {
        // Any exception from the availability check counts as not available. This sends
        // Huawei-branded devices to the HMS lookup in setupViews.
        boolean available = false;
        try {
            if (com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity()) != 0) {
                available = false;
            } else {
                available = true;
            }
        } catch (Exception e) {
            available = false;
        }
        return available;
    }

    // Start payment based on the type
    private void startPayment(ProgressBar progressBar, String paymentType, String discount, String discountExp) {
        // An unrecognised type matches no case, so nothing happens and the progress bar stays
        // visible. Integer.parseInt throws on a non-numeric discount; the caller,
        // CreditsTask.onPostExecute, catches that in its general handler. Example: discount "15"
        // with type "PAYPAL" saves "paypal" with 15.
        switch (paymentType) {
            case "CC":
                progressBar.setVisibility(View.GONE);

                savePaymentAndExit("card_payment", Integer.parseInt(discount), discountExp);
                break;
            case "PAYPAL":
                progressBar.setVisibility(View.GONE);
                savePaymentAndExit("paypal", Integer.parseInt(discount), discountExp);
                break;
            case "INAPP":
                progressBar.setVisibility(View.GONE);
                savePaymentAndExit("In_app_purchase", Integer.parseInt(discount), discountExp);
                break;
            case "CRYPTO":
                // Crypto keeps the progress bar up and defers saving to CryptoHistoryTask, which
                // may send the user to a pending payment instead of a new one. The chosen discount
                // and expiry travel with the task.
                if (isNetworkAvailable(context)) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                    String password = sharedPreferences.getString("uPassword", "N/A"); // Default value is "N/A" if not found
                    cryptoTask = new CryptoHistoryTask(context, username, password, discountExp, Integer.parseInt(discount));
                    cryptoTask.execute();
                } else {
                    Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                    dismissDialog(false);
                }
                break;
        }
    }

    // Save payment details and exit the dialog
    private void savePaymentAndExit(String paymentMode, int discount, String discountExp) {
        // Dismisses with closing=false, so a launcher started with finishOnClose "yes" also
        // finishes its activity before the payment page opens.
        dismissDialog(false);
        // The payment page reads these keys. apply() updates the in-memory preferences at once and
        // writes to disk in the background, so openPaymentPage sees the new values.
        SharedPreferences.Editor editor = context.getSharedPreferences("get_payment_details", Context.MODE_PRIVATE).edit();
        editor.putString("paymentway", paymentMode);
        editor.putInt("discount", discount);
        editor.putString("discountExp", discountExp);
        editor.apply();
        LinphoneActivity.instance().updateNavigationState();
        LinphoneActivity.instance().openPaymentPage();
    }

    public void setupViews()  {
        // The dialog field must already be set through showPaymentDialog or setDialog, or this
        // call throws a NullPointerException. All the option views are looked up in the dialog's
        // layout.
        dialog.show();
        ccLayout = (ViewGroup) dialog.findViewById(R.id.cc_dc_cardPayment_layout);
        ccLayout.setOnClickListener(this);
        paypalLayout = (ViewGroup) dialog.findViewById(R.id.paypal_layout);
        paypalLayout.setOnClickListener(this);
        inAppLayout = (ViewGroup) dialog.findViewById(R.id.inApp_Purchase_layout);
        inAppLayout.setOnClickListener(this);
        voucherLayout = (ViewGroup) dialog.findViewById(R.id.voucherLayout);
        voucherLayout.setOnClickListener(this);
        cryptoLayout = (ViewGroup) dialog.findViewById(R.id.cryptoLayout);
        cryptoLayout.setOnClickListener(this);
        closeLayout = (ViewGroup) dialog.findViewById(R.id.close);
        closeLayout.setOnClickListener(this);
        cashuLayout = (ViewGroup) dialog.findViewById(R.id.cashu_layout);
        cashuLayout.setOnClickListener(this);
        rechargeCouponLayout = (ViewGroup) dialog.findViewById(R.id.recharge_coupon_layout);
        rechargeCouponLayout.setOnClickListener(this);
        fullPaymentLayout = (ViewGroup) dialog.findViewById(R.id.full_payment_methodLayout);
        fullPaymentLayout.setOnClickListener(this);
        successMsg = (TextView) dialog.findViewById(R.id.successmsg);
        backLink = (TextView) dialog.findViewById(R.id.backTodilaer);
        backLink.setOnClickListener(this);
        progressBar = (ProgressBar) dialog.findViewById(R.id.progressBar1);

        // "no" means fresh availability data is needed. The advertising-id fetch leads through
        // AdjustTask to TopupCheckTask, which sets the option visibility and saves the limits.
        if (paymentMode.equals("no")) {
            if (isNetworkAvailable(context)) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                String password = sharedPreferences.getString("uPassword", "N/A"); // Default value is "N/A" if not found

                // The HMS identifier is used only on a Huawei-branded device that lacks Play
                // services. Every other device, including a Huawei one with Play services, uses
                // the Google advertising id.
                if (PaymentLauncher.isHuawei() && !isGooglePlayServicesAvailable()) {
                    fetchOaid(password);
                } else {
                    fetchGpsAdid(password);
                }
            } else {
                Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                dismissDialog(false);
            }
        } else {
            // No network call on this path, so the progress bar is hidden right away and the
            // cached topup values decide what appears.
            progressBar.setVisibility(View.GONE);
            SharedPreferences sharedPreferences = context.getSharedPreferences("get_payment_details", Context.MODE_PRIVATE);
            // Written by TopupCheckTask when its result is "0".
            String cashu = sharedPreferences.getString("cashu", "N/A");  // default value is "N/A" if the key is not found

            // Show the full payment layout
            fullPaymentLayout.setVisibility(View.VISIBLE);

            // Show in-app, voucher, and crypto options
            inAppLayout.setVisibility(View.VISIBLE);
            voucherLayout.setVisibility(View.VISIBLE);
            cryptoLayout.setVisibility(View.VISIBLE);

            // Adjust visibility of cashu layout based on the cashu value
            if (!cashu.equals("0")) {
                cashuLayout.setVisibility(View.VISIBLE);
            } else {
                cashuLayout.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Builds an untitled dialog that cannot be cancelled by a touch outside or by back, so only
     * the option handlers dismiss it. The dialog is not shown here; setupViews shows it. The local
     * variable shadows the field, and setDialog stores it.
     */
    public void showPaymentDialog(Context context, String username, String mode) {
        this.context = context;
        this.username = username;
        this.paymentMode = mode;
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(org.lanvolia.R.layout.payment_activity3);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        setDialog(dialog);
    }

    /**
     * val is compared with "yes" in dismissDialog, and mActivity is the activity finished in that
     * case.
     */
    public void setActivity(String val,Activity mActivity)
    {
        this.finishOnClose = val;
        this.activity = mActivity;
    }

    /**
     * closing is true only for the close button, which dismisses without finishing the activity.
     * Every other dismissal passes false, so the stored activity is finished when finishOnClose is
     * "yes".
     */
    public void dismissDialog(boolean closing) {
        if(this.finishOnClose.equals("yes") && !closing)
        {
            this.activity.finish();
        }
        this.dialog.dismiss();
    }

    /**
     * Reads the Google advertising id off the main thread, because the Play services call blocks.
     * Every failure ends with adId null; onPostExecute then swaps in a fixed fallback string so
     * that AdjustTask always runs.
     */
    public void fetchGpsAdid(String uPassword) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                AdvertisingIdClient.Info adInfo = null;
                String adId = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // When the lookup above failed, adInfo is null, and the NullPointerException
                    // here is caught, leaving adId null.
                    adId = adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return adId;
            }

            @Override
            protected void onPostExecute(String gaid) {
                if (gaid == null) {
                    gaid = "00000000-0000-0000-0000-000000000000";
                }
                // The id is sent under the key "gps_adid" together with the Adjust SDK's own
                // device id. AdjustTask then continues the chain to TopupCheckTask.
                adjustTask = new AdjustTask(context, username, uPassword, Adjust.getAdid(), "gps_adid", gaid);
                adjustTask.execute();
            }
        }.execute();
    }

    /**
     * Same flow as fetchGpsAdid, but it uses the HMS advertising-id client and sends the value
     * under the key "oaid".
     */
    public void fetchOaid(String uPassword) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                com.huawei.hms.ads.identifier.AdvertisingIdClient.Info adInfo = null;
                String adId = null;
                try {
                    adInfo = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context.getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // A failed lookup leaves adInfo null. The exception here is caught and a null
                    // id is returned, which onPostExecute replaces.
                    adId = adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return adId;
            }

            @Override
            protected void onPostExecute(String oaid) {
                if (oaid == null) {
                    oaid = "00000000-0000-0000-0000-000000000000";
                }
                adjustTask = new AdjustTask(context, username, uPassword, Adjust.getAdid(), "oaid", oaid);
                adjustTask.execute();
            }
        }.execute();
    }

    /**
     * False when there is no active network or when it is not connected. The connectivity check
     * runs before every network task and before the advertising-id fetch.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Branches are chosen by view id, and each one also requires processing to be false. With no
     * network, the four payment branches show a toast and dismiss the dialog rather than wait.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cc_dc_cardPayment_layout && !processing) {
            if (isNetworkAvailable(context)) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                String password = sharedPreferences.getString("uPassword", "N/A"); // Default value is "N/A" if not found
                // ANDROID_ID is sent as the request's uuid alongside the stored credentials.
                String uuid = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                // The paymentType string both selects the case in startPayment and is searched for
                // in each discount's "dvalid" list.
                creditsTask = new CreditsTask(context, username, password,uuid, "CC");
                creditsTask.execute();
            } else {
                Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                dismissDialog(false);
            }
        } else if (v.getId() == R.id.paypal_layout && !processing) {
            if (isNetworkAvailable(context)) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                String password = sharedPreferences.getString("uPassword", "N/A"); // Default value is "N/A" if not found
                String uuid  = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                creditsTask = new CreditsTask(context, username, password, uuid, "PAYPAL");
                creditsTask.execute();
            } else {
                Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                dismissDialog(false);
            }
        } else if (v.getId() == R.id.inApp_Purchase_layout && !processing) {
            if (isNetworkAvailable(context)) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                String password = sharedPreferences.getString("uPassword", "N/A"); // Default value is "N/A" if not found
                String uuid  = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                creditsTask = new CreditsTask(context, username, password, uuid, "INAPP");
                creditsTask.execute();
            } else {
                Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                dismissDialog(false);
            }
        }
        else if (v.getId() == R.id.cryptoLayout && !processing) {
            if (isNetworkAvailable(context)) {
                // Set before the task starts, so further taps are ignored until CreditsTask or
                // CryptoHistoryTask clears the flag.
                processing = true;
                SharedPreferences sharedPreferences = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                String password = sharedPreferences.getString("uPassword", "N/A"); // Default value is "N/A" if not found
                String uuid  = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                creditsTask = new CreditsTask(context, username, password, uuid, "CRYPTO");
                creditsTask.execute();
            } else {
                Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
                dismissDialog(false);
            }
        }  else if (v.getId() == R.id.voucherLayout && !processing) {
            // Vouchers need no server check and go straight to the voucher page.
            dismissDialog(false);
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().openVoucherPage();
        } else if (v.getId() == R.id.cashu_layout && !processing) {
            // Writes only "paymentway", with no discount keys, then opens the same payment page as
            // the other methods.
            dismissDialog(false);
            SharedPreferences.Editor editor = context.getSharedPreferences("get_payment_details", Context.MODE_PRIVATE).edit();
            editor.putString("paymentway", "cashU");
            editor.apply();
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().openPaymentPage();
        } else if (v.getId() == R.id.recharge_coupon_layout && !processing) {
            dismissDialog(false);
            SharedPreferences.Editor editor = context.getSharedPreferences("get_payment_details", Context.MODE_PRIVATE).edit();
            editor.putString("paymentway", "rechargeCoupon");
            editor.apply();
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().openPaymentPage();
        } else if (v.getId() == R.id.backTodilaer && !processing) {
            dismissDialog(false);
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().clearBackStack();
            LinphoneActivity.instance().changeCurrentFragment(FragmentType.DIALER);
        } else if (v.getId() == R.id.close && !processing) {
            // closing=true, so the activity stays open even when finishOnClose is "yes".
            dismissDialog(true);
        }

    }

    /**
     * Asks the server for the user's discounts with method "mycreditsv3" and picks the largest one
     * that applies to paymentType before calling startPayment. Its context and username fields
     * shadow the fragment's.
     */
    public class CreditsTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String username;
        String password,uuid,paymentType;

        public CreditsTask(Context ctx, String username,String passwd,String uuid,String paymentType) {
            this.context = ctx;
            this.username = username;
            this.password = passwd;
            this.uuid = uuid;
            this.paymentType = paymentType;
        }

        @Override
        protected void onPreExecute() {
            // Uses the fragment's progress bar. startPayment or an error path hides it again.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient api = new ApiClient();
            try {
                // Stores into the fragment's creditsResponse field. An IOException leaves the
                // field unassigned by this call.
                creditsResponse = api.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "mycreditsv3");
                        put("password", password);
                        put("username", username);
                        put("uuid", uuid);
                        put("returnformat", "json");
                    }
                });
            } catch(IOException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param){


            if (creditsResponse != null) {
                try {

                    JSONObject jsObject = new JSONObject(creditsResponse);

                    // Errors are spotted by searching the serialized object for an "error" key.
                    // org.json writes without spaces, so "\"error\":" matches the way the key
                    // appears.
                    if (jsObject.toString().contains("\"error\":")) {
                        processing = false;
                        progressBar.setVisibility(View.GONE);

                        String errorM = jsObject.getString("error");

                        Toast.makeText(context, errorM, Toast.LENGTH_SHORT).show();

                    } else {
                        // Reset on each response, so a discount from an earlier tap cannot carry
                        // over.
                        discountAmount = "0";
                        discountExpiry = "0";

                        // A plain "1" in Result means there is no discount list. When Result holds
                        // an array, getString returns the array's JSON text, which is not "1", so
                        // the array branch runs.
                        if (jsObject.getString("Result").equals("1")) {
                            startPayment(progressBar,paymentType,discountAmount,discountExpiry);
                        } else {
                            JSONArray jsonArray = jsObject.getJSONArray("Result");

                            if (jsonArray.length() == 0) {
                                // If array is empty, skip processing checks and proceed directly
                                startPayment(progressBar,paymentType,discountAmount,discountExpiry);
                            } else {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);
                                    // A substring test on the array's JSON text, so "CC" matches
                                    // ["CC","PAYPAL"]. get(0) throws on an empty dvalid array,
                                    // which ends in the catch below.
                                    boolean ccCheck = jsonObj.getJSONArray("dvalid").toString().contains(this.paymentType);
                                    boolean dValue = jsonObj.getJSONArray("dvalid").get(0).toString().equals("0");
                                    // An entry qualifies when it is owned, has a nonzero discount,
                                    // and is valid for this type or has "0" as its first dvalid
                                    // entry. Example for CC: {"discount":"10","dvalid":["CC"]} and
                                    // {"discount":"20","dvalid":["0"]}, both owned, give "20" with
                                    // that entry's validtill. The strict greater-than keeps the
                                    // first entry on a tie.
                                    if (jsonObj.getString("owned").equals("1") && !jsonObj.getString("discount").equals("0") && (ccCheck || dValue)) {
                                        if (Integer.parseInt(jsonObj.getString("discount")) > Integer.parseInt(discountAmount)) {
                                            discountAmount = jsonObj.getString("discount");
                                            discountExpiry = jsonObj.getString("validtill");
                                        }
                                    }
                                }

                                startPayment(progressBar,paymentType,discountAmount,discountExpiry);
                            }
                        }
                    }

                } catch (Exception e) {
                    // Any exception, whether from JSON parsing or from parseInt, comes here. The
                    // response is parsed again to look for "blocked" equal to "1". A non-JSON body
                    // or a missing key shows the toast instead.
                    processing = false;
                    progressBar.setVisibility(View.GONE);
                    try {
                        JSONObject jsObject = new JSONObject(creditsResponse);
                        String blocked = jsObject.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("CryptoHistory");
                            }
                        }
                    } catch (Exception a) {
                        if (context != null) {
                            Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                // A null response means the request never got an answer, so the
                // network-unreachable dialog is shown when the activity exists.
                processing = false;
                progressBar.setVisibility(View.GONE);
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("CryptoHistory");
                }
            }
        }
    }

    // attempt to call crypto history api
    public class CryptoHistoryTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the discount already chosen by CreditsTask, so it can be saved together with the
         * crypto payment way.
         */
        Context context;
        String username;
        String password, discountExpiry;
        int discountAmount;

        public CryptoHistoryTask(Context ctx, String username, String password, String discountExpiry, int discountAmount) {
            this.context = ctx;
            this.username = username;
            this.password = password;
            this.discountExpiry = discountExpiry;
            this.discountAmount = discountAmount;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient api = new ApiClient();
            try {
                // Fetches the user's transaction history with method "history". The fragment's
                // historyResponse field carries the result to onPostExecute.
                historyResponse = api.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "history");
                        put("username", username);
                        put("password", password);
                        put("returnformat", "json");
                    }
                });
            } catch(IOException e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (historyResponse != null) {
                try {
                    JSONObject jsObject = new JSONObject(historyResponse);

                    // Same error-key detection as CreditsTask. The dialog stays open so that the
                    // user can pick another method.
                    if (jsObject.toString().contains("\"error\":")) {
                        /* Hide progress bar */
                        processing = false;
                        progressBar.setVisibility(View.GONE);

                        String errorM = jsObject.getString("error");
                        Toast.makeText(context, errorM, Toast.LENGTH_SHORT).show();

                    } else {
                        // A plain "1" Result is treated as an account problem: no payment page
                        // opens and the dialog stays up.
                        if (jsObject.getString("Result").equals("1")) {
                            /* Hide progress bar */
                            processing = false;
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(context, "Please contact support", Toast.LENGTH_SHORT).show();
                        } else {
                            /* Get result array */
                            JSONArray jsonArray = jsObject.getJSONArray("Result");

                            // No history at all, so there is nothing pending and a new crypto
                            // payment page opens with the chosen discount.
                            if (jsonArray.length() == 0) {
                                /* Hide progress bar */
                                processing = false;
                                progressBar.setVisibility(View.GONE);

                                // No previous transactions, open the payment page
                                dismissDialog(false);
                                SharedPreferences.Editor editor = context.getSharedPreferences("get_payment_details", Context.MODE_PRIVATE).edit();
                                editor.putString("paymentway", "cryptoPayment");
                                editor.putInt("discount", discountAmount);
                                editor.putString("discountExp", discountExpiry);
                                editor.apply();

                                LinphoneActivity.instance().updateNavigationState();
                                LinphoneActivity.instance().openPaymentPage();
                            } else {
                                // Stays true unless some entry has "paymentststus" equal to "1".
                                // The key is read as spelled, and an entry without it throws into
                                // the catch below.
                                boolean goOrder = true;

                                /* Check if user has a pending transaction */
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                                    /* Got a previous transaction. Processing */
                                    if (jsonObj.getString("paymentststus").equals("1")) {
                                        goOrder = false;
                                        break;
                                    }
                                }

                                /* Hide progress bar */
                                processing = false;
                                progressBar.setVisibility(View.GONE);

                                // The preferences are written before the branch, so the
                                // new-payment page and the pending-payment page both see the same
                                // payment way and discount.
                                dismissDialog(false);
                                SharedPreferences.Editor editor = context.getSharedPreferences("get_payment_details", Context.MODE_PRIVATE).edit();
                                editor.putString("paymentway", "cryptoPayment");
                                editor.putInt("discount", discountAmount);
                                editor.putString("discountExp", discountExpiry);
                                editor.apply();
                                if (goOrder) {
                                    // No transaction is still processing
                                    LinphoneActivity.instance().updateNavigationState();
                                    LinphoneActivity.instance().openPaymentPage();
                                } else {
                                    // Previous exists and is still processing
                                    LinphoneActivity.instance().openPendingCryptoPayment();
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    /* Hide progress bar */
                    processing = false;

                    progressBar.setVisibility(View.GONE);

                    // Same blocked-IP check as in CreditsTask; any failure in it falls back to the
                    // toast.
                    try {
                        JSONObject jsObject = new JSONObject(historyResponse);
                        String blocked = jsObject.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("CryptoHistory");
                            }
                        }
                    } catch (Exception a) {
                        if (context != null) {
                            Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                /* Hide progress bar */
                processing = false;
                progressBar.setVisibility(View.GONE);

                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("CryptoHistory");
                }
            }
        }
    }

    /**
     * Queries topupcheckv2 for the user and decides which payment options the dialog shows. When
     * the result is "0", it also saves the top-up limits and flags for later use.
     */
    public class TopupCheckTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String label;

        public TopupCheckTask(Context ctx, String label) {
            this.context = ctx;
            this.label = label;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient api = new ApiClient();
            try {
                // Uses the fragment's username field. The os and ver values are sent exactly as
                // written.
                topupResponse = api.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "topupcheckv2");
                        put("returnformat", "json");
                        put("username", username);
                        put("os", "android");
                        put("ver", "5094");
                    }
                });
            } catch(IOException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param){
            String allow1,allow5,allow10,allow25,allow50,allow100,pp,cashu,paypal,inapp,address, uName;
            int discount;
            // The route depends on substrings of the raw text: "Error" anywhere goes to the error
            // branch, and otherwise "Message" goes to the message branch. A body containing both
            // takes the "Error" branch.
            if (topupResponse != null && !topupResponse.contains("Error") && !topupResponse.contains("Message")) {

                try {
                    JSONObject jsObject = new JSONObject(topupResponse);
                    String result = jsObject.getString("Result");

                    // Allow1 is optional and counts as "1" when absent. Every other key read below
                    // is required, and a missing one throws JSONException into the blocked-IP
                    // handler.
                    if (jsObject.has("Allow1")) {
                        allow1 = jsObject.getString("Allow1");
                    }
                    else
                    {
                        allow1 = "1";
                    }
                    allow5 = jsObject.getString("Allow5");
                    allow10 = jsObject.getString("Allow10");
                    allow25 = jsObject.getString("Allow25");
                    allow50 = jsObject.getString("Allow50");
                    allow100 = jsObject.getString("Allow100");
                    cashu = jsObject.getString("cashu");
                    paypal = jsObject.getString("paypal");
                    inapp = jsObject.getString("androidinapp");
                    pp = jsObject.getString("PP");
                    uName = jsObject.getString("uname");
                    // getInt also accepts a numeric string such as "5". A non-numeric value throws
                    // JSONException.
                    discount = jsObject.getInt("discount");
                    address = jsObject.getString("address");
                    ccAvailable = jsObject.getString("CC");


                    // Substring tests, so any value containing "Yes" shows the option.
                    if (paypal.contains("Yes")) {
                        paypalLayout.setVisibility(View.VISIBLE);
                    } else {
                        paypalLayout.setVisibility(View.GONE);
                    }

                    if (ccAvailable.contains("Yes")) {
                        ccLayout.setVisibility(View.VISIBLE);
                    } else {
                        ccLayout.setVisibility(View.GONE);
                    }

                    if (inapp.contains("Yes")) {
                        inAppLayout.setVisibility(View.VISIBLE);
                    } else {
                        inAppLayout.setVisibility(View.GONE);
                    }

                    // voucher option only when there is no discount
                    if (discount == 0) {
                        voucherLayout.setVisibility(View.VISIBLE);
                    } else {
                        voucherLayout.setVisibility(View.GONE);
                    }

                    // Crypto is shown whenever the response parses this far, whatever the other
                    // flags say.
                    cryptoLayout.setVisibility(View.VISIBLE);


                    // Only a "0" result reveals the full layout and saves the values. With any
                    // other result the visibility set above still applies, but nothing is saved.
                    if (result.equals("0")) {
                        fullPaymentLayout.setVisibility(View.VISIBLE);
                        SharedPreferences.Editor editor = context.getSharedPreferences("get_payment_details", Context.MODE_PRIVATE).edit();
                        editor.putString("allow1", allow1);
                        editor.putString("allow5", allow5);
                        editor.putString("allow10", allow10);
                        editor.putString("allow25", allow25);
                        editor.putString("allow50", allow50);
                        editor.putString("allow100", allow100);
                        editor.putString("pp", pp);
                        editor.putString("cc", ccAvailable);
                        editor.putString("cashu", cashu);
                        editor.putString("paypal", paypal);
                        editor.putString("address", address);

                        editor.apply();
                        // Only a stored "0" hides cashu. Any other value leaves the layout's
                        // current visibility as it is.
                        if (cashu.equals("0")) {
                            cashuLayout.setVisibility(View.GONE);
                        }

                        // When uname is "1", the session state is reset and the profile is
                        // reloaded with the fragment's context, then the dialog is closed.
                        if(uName.equals("1")){
                            UserSession.getInstance().setState(0);
                            ProfileLoader profileLoader = new ProfileLoader();

                            profileLoader.setContext(PaymentLauncher.this.context);
                            profileLoader.load();

                            dismissDialog(false);
                        }
                    }

                } catch (JSONException e) {
                    try {
                        JSONObject jsObject = new JSONObject(topupResponse);
                        String blocked = jsObject.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Topupcheckv2 02 - IF");
                            }
                        }
                    } catch (Exception a) {
                        // getActivity() is null when the fragment is not attached, and the toast
                        // is then skipped.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (topupResponse != null && (topupResponse.contains("Error"))) {
                try {
                    // Builds the error text from the "Error" value, e.g. "Blocked" becomes
                    // "Blocked for this user.". A body that merely contains the word without the
                    // key ends in the catch.
                    JSONObject err = new JSONObject(topupResponse);
                    String message = err.getString("Error");
                    SuccessFailDialog dialog = new SuccessFailDialog();
                    dialog.create(context, "Topup Error", message + " for this user.", "TRY AGAIN", "#E62E34",0);
                    dialog.show();
                } catch (JSONException e) {
                    try {
                        JSONObject jsObject = new JSONObject(topupResponse);
                        String blocked = jsObject.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Topupcheckv2 02 - ELSE IF - 01");
                            }
                        }
                    } catch (Exception a) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (topupResponse != null && (topupResponse.contains("Message"))) {
                try {
                    JSONObject jsObject = new JSONObject(topupResponse);

                    String message = jsObject.getString("Message");

                    SuccessFailDialog dialog = new SuccessFailDialog();
                    dialog.create(context, "Topup Error", message + " for this user.", "TRY AGAIN", "#E62E34",0);
                    dialog.show();
                } catch (JSONException e) {
                    try {
                        JSONObject jsObject = new JSONObject(topupResponse);
                        String blocked = jsObject.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Topupcheckv2 02 - ELSE IF - 02");
                            }
                        }
                    } catch (Exception a) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else if (topupResponse == null) {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Topupcheckv2 - 02");
                }
            }else {
                topupAvailable = "no";
                SuccessFailDialog dialog = new SuccessFailDialog();
                dialog.create(context, "Topup Error", "Topup not available for this user.", "TRY AGAIN", "#E62E34",0);
                dialog.show();
            }

            // Runs after every branch, so the progress bar is hidden however the check ends.
            progressBar.setVisibility(View.GONE);

        }
    }

    /**
     * Sends the advertising identifiers to the server with method "adjust". Any non-null reply,
     * whatever it says, moves the chain on to TopupCheckTask.
     */
    public class AdjustTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;
        String password;
        String adid, idKey, idValue;

        public AdjustTask(Context ctx, String uName, String uPassword, String adid, String idKey, String idValue) {
            this.context = ctx;
            this.username = uName;
            this.password = uPassword;
            this.adid = adid;
            this.idKey = idKey;
            this.idValue = idValue;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient api = new ApiClient();
            try {
                adjustResponse = api.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "adjust");
                        put("returnformat", "json");
                        put("username", username);
                        put("password", password);
                        put("adid", adid);
                        // idKey is "gps_adid" or "oaid", set by whichever fetch created this task.
                        put(idKey, idValue);
                    }
                });
            }catch (IOException e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            if (adjustResponse != null) {
                // Passes the fragment's context and username. The second argument becomes the
                // task's label, while the request itself reads the fragment's username field.
                topupTask = new TopupCheckTask(PaymentLauncher.this.context, PaymentLauncher.this.username);
                topupTask.execute();

            } else {
                // No reply means the topup check never runs, so the spinner is hidden here and the
                // network dialog is shown.
                progressBar.setVisibility(View.GONE);
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Adjust");
                }
            }

        }

    }

    public static boolean isHuawei() {
        // Case-insensitive comparison, so "huawei" and "Huawei" also match.
        return "HUAWEI".equalsIgnoreCase(android.os.Build.BRAND);
    }

    /**
     * Stores the dialog used by setupViews and dismissDialog, and returns the same instance.
     */
    public Dialog setDialog(Dialog dialog) {
        return this.dialog = dialog;
    }
}
