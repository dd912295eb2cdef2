/*
 * Runs the follow-up work after a payment: the constructor starts three background requests at
 * once, one reporting a payment event, one checking payment status and one reloading the balance.
 * Each task parses its JSON reply on the main thread, and replies that carry "ADJUST" and
 * "FIREBASE" keys go through trackPaymentEvent, which maps them to analytics events. A payment
 * check with Result "0" or "1" chains a fourth request, PaymentsAttributionTask, until that task
 * reports a number above five; a stored flag then stops it. A reply that cannot be read is checked
 * as a possible blocked-IP notice, and a null reply opens the network-unreachable dialog, except
 * in the events task, which ignores it.
 */
package org.lanvolia.payments_lanvolia;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.IOException;
import java.util.HashMap;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;

import tracking.AdjustEventTracker;

public class PaymentProcessor {

    /**
     * The Context for Firebase, the event tracker, the toasts and the attribution task; the inner
     * tasks read it from the enclosing instance.
     */
    LinphoneActivity activity;

    /**
     * Creating an instance is what sends the requests; amount is carried only to the attribution
     * task.
     */
    public PaymentProcessor(LinphoneActivity activity, String username, String amount) {
        this.activity = activity;

        new PaymentEventsTask(username).execute();
        new PaymentCheckTask(activity, username, amount).execute();
        new BalanceTask(username).execute();
    }

    /**
     * Both keys must be present: a missing one throws JSONException before any event is logged.
     */
    public void trackPaymentEvent(JSONObject object) throws JSONException {

        String adjustTracker = object.getString("ADJUST");
        String firebaseTracker = object.getString("FIREBASE");

        // Only three names are recognised, and each maps to a fixed token passed to the activity's
        // trackAdjustEvent; any other value skips this step.
        switch (adjustTracker){
            case "payment_first_fail_lanvolia":
                LinphoneActivity.instance().trackAdjustEvent("cm9ygi");
                break;
            case "payment_first_success_lanvolia":
                LinphoneActivity.instance().trackAdjustEvent("2lyvef");
                break;
            case "payment_success_lanvolia":
                LinphoneActivity.instance().trackAdjustEvent("blu354");
                break;

            default:
                break;
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        AdjustEventTracker adjustEventTracker = AdjustEventTracker.getInstance(activity);

        Bundle firebaseBundle = new Bundle();
        // There is no default case, so a name outside these three logs nothing; each recognised
        // name is logged under that same name to Firebase, with an empty Bundle, and to the
        // tracker, which is flushed right after.
        switch (firebaseTracker) {

            case "payment_first_fail_lanvolia":
                firebaseAnalytics.logEvent("payment_first_fail_lanvolia", firebaseBundle);

                adjustEventTracker.logEvent("payment_first_fail_lanvolia");
                adjustEventTracker.flush();
                break;

            case "payment_first_success_lanvolia":
                firebaseAnalytics.logEvent("payment_first_success_lanvolia", firebaseBundle);

                adjustEventTracker.logEvent("payment_first_success_lanvolia");
                adjustEventTracker.flush();
                break;

            case "payment_success_lanvolia":
                firebaseAnalytics.logEvent("payment_success_lanvolia", firebaseBundle);

                adjustEventTracker.logEvent("payment_success_lanvolia");
                adjustEventTracker.flush();
                break;
        }
    }

    /**
     * Reports a "payment" event for the user; only a Result of "0" leads on to trackPaymentEvent.
     */
    public class PaymentEventsTask extends AsyncTask<Void, Void, Void> {

        String response;
        String username;

        public PaymentEventsTask(String username) {
            this.username = username;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            api.ApiClient eventsApi = new api.ApiClient();
            try {
                response = eventsApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "events");
                        put("returnformat", "json");
                        put("username", username);
                        put("event", "payment");
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // A null reply, left when the request threw, is skipped without any dialog here,
            // unlike in the other tasks.
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.getString("Result").equals("0")) {
                        trackPaymentEvent(jsonObject);
                    }

                } catch (Exception e) {
                    // Reached on any exception, including a missing ADJUST or FIREBASE key thrown
                    // from trackPaymentEvent; the reply is then read for a "blocked" flag, and a
                    // reply without one shows the toast.
                    if (response != null) {

                        try {
                            JSONObject ipJsonObject = new JSONObject(response);
                            if (ipJsonObject.getString("blocked").equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Events");
                                }
                            }

                        } catch (Exception ex) {
                            Toast.makeText(activity, "IP BLOCKED service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }
    }


    /**
     * Asks the "payment_check" method about the user; its Result decides whether attribution is
     * requested.
     */
    public class PaymentCheckTask extends AsyncTask<Void, Void, Void> {

        String response;
        Context context;
        String username;
        String amount;

        public PaymentCheckTask(Context context, String username, String amount) {
            this.context = context;
            this.username = username;
            this.amount = amount;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {

            api.ApiClient paymentCheck = new ApiClient();

            try {
                response = paymentCheck.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "payment_check");
                        put("returnformat", "json");
                        put("username", username);

                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // Result "0" and "1" both qualify. The stored flag, set once attribution
                    // reports more than five, skips the request. Example: Result "1" with the flag
                    // false starts PaymentsAttributionTask with this task's username and amount.
                    if (jsonObject.getString("Result").equals("0") || jsonObject.getString("Result").equals("1")) {

                        if (!LinphoneActivity.instance().getBooleanPreference("ADJUST_PREF", "IS_PAYMENT_COUNT_FIVE_OVER")) {
                            new PaymentsAttributionTask(activity, username, amount).execute();
                        }
                    }
                } catch (Exception ex) {

                    try {
                        JSONObject ipJsonObject = new JSONObject(response);
                        if (ipJsonObject.getString("blocked").equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Payment_check");
                            }
                        }

                    } catch (Exception e) {
                        Toast.makeText(activity, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }

            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Payment_check");
                }
            }

        }

    }

    /**
     * Fetches the balance through BalanceApi; the call sits outside any try, so it throws no
     * checked exception here.
     */
    public class BalanceTask extends AsyncTask<Void, Void, Void> {

        String response;
        String username;

        public BalanceTask(String username) {
            this.username = username;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {

            api.BalanceApi balanceApi = new api.BalanceApi();
            response = balanceApi.fetchBalance(LinphoneActivity.instance().getApiUrl(), username);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            // on success use the fetched balance, otherwise fall back to the saved one

            if (response != null) {
                String balance_amount;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // This reply uses lower-case "result" and "balance" keys, unlike the
                    // capitalised "Result" of the other methods. Example: "balance" "12.5" is
                    // parsed to 12.5 and passed to formatAmount, and the formatted text is shown
                    // and saved under "BalanceAmount"/"saveAmount" as the fallback read by the
                    // branches below.
                    if (jsonObject.getString("result").equals("0")) {
                        Double fBalance = Double.parseDouble(jsonObject.getString("balance"));

                        // format the balance amount as a String
                        balance_amount = LinphoneActivity.instance().formatAmount(fBalance);

                        // display the formatted balance
                        LinphoneActivity.instance().updateBalance(balance_amount);

                        // save balance as a string in shared preference
                        LinphoneActivity.instance().savePreference("BalanceAmount", "saveAmount", balance_amount);
                        // Runs after the balance is already shown and saved, so a reply without
                        // "ADJUST" or "FIREBASE" drops into the catch below without undoing that
                        // update.
                        trackPaymentEvent(jsonObject);
                    } else {
                        // balance saved in shared preference
                        balance_amount = LinphoneActivity.instance().getPreference("BalanceAmount", "saveAmount");
                        // With any result other than "0", the display keeps the balance last saved
                        // by the success branch.
                        LinphoneActivity.instance().updateBalance(balance_amount);
                    }

                } catch (Exception ex) {
                    // Also reached when "balance" is not a number, since Double.parseDouble throws
                    // NumberFormatException; the reply is then checked for a "blocked" flag.
                    if (response != null) {

                        try {
                            JSONObject ipJsonObject = new JSONObject(response);
                            if (ipJsonObject.getString("blocked").equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Balance 05");
                                }
                            }

                        } catch (Exception e) {
                            Toast.makeText(activity, "IP BLOCKED service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else {
                // With no reply, the network dialog is shown and the saved balance displayed
                // again, but only while the activity instance exists.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Balance 05");
                    String balance_amount = LinphoneActivity.instance().getPreference("BalanceAmount", "saveAmount");
                    LinphoneActivity.instance().updateBalance(balance_amount);
                }
            }
        }
    }

    /**
     * Asks the "paymentsattribution" method for a numeric Result. A number above five sets
     * IS_PAYMENT_COUNT_FIVE_OVER, which PaymentCheckTask checks before starting this task again; a
     * smaller number is passed with the amount to trackPaymentAttribution.
     */
    public class PaymentsAttributionTask extends AsyncTask<Void, Void, Void> {

        String response;
        Context context;
        String username;
        String amount;

        public PaymentsAttributionTask(Context context, String username, String amount) {
            this.context = context;
            this.username = username;
            this.amount = amount;
        }


        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            api.ApiClient paymentCheck = new api.ApiClient();

            try {
                response = paymentCheck.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "paymentsattribution");
                        put("returnformat", "json");
                        put("username", username);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (response != null) {
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // Example: Result "6" sets the flag and tracks nothing; Result "2" calls
                    // trackPaymentAttribution with "2" and, for amount "9.99", with 9.99. A
                    // non-numeric Result or amount throws NumberFormatException into the catch.
                    if(Integer.parseInt(jsonObject.getString("Result")) > 5){
                        LinphoneActivity.instance().saveBooleanPreference("ADJUST_PREF", "IS_PAYMENT_COUNT_FIVE_OVER", true);
                    } else {
                        LinphoneActivity.instance().trackPaymentAttribution(jsonObject.getString("Result"), Double.parseDouble(amount));
                    }

                } catch (Exception ex) {
                    try {
                        JSONObject ipJsonObject = new JSONObject(response);
                        if (ipJsonObject.getString("blocked").equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("PaymentsAttribution 01");
                            }
                        }

                    } catch (Exception e) {
                        Toast.makeText(activity, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {

                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("PaymentsAttribution 01");
                }
            }

        }

    }
}
