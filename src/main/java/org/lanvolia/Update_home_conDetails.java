/*
 * Full-screen activity that asks the API, through ApiClient, for the home country of the number
 * passed in the phone_number extra and stores the answer. onCreate reads the API domain from
 * SaveUserDetails and starts CountryFetchTask. doInBackground stores the raw reply in the
 * activity's response field, and onPostExecute parses it on the UI thread. A Result of "0" with
 * four non-empty fields saves ISO code, country name, dialling code and currency code to
 * get_contry_name. Failures end in a dialog on the running LinphoneActivity or in a toast.
 */
package org.lanvolia;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;

public class Update_home_conDetails extends Activity {


    /**
     * "0" is kept when the intent has no extras; with extras but no phone_number key, getString
     * sets it to null.
     */
    String phone_number = "0";
    CountryFetchTask mTask;
    String response;

    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        // Returns false when there is no active network, and also when one exists but doesn't
        // report itself connected.
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Touches outside the window don't dismiss it; it is closed only by the task's finish
        // calls.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.update_lanvolia_home_num_details);
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            phone_number = extras.getString("phone_number");
        }
        SharedPreferences SaveUserDetails = getSharedPreferences("SaveUserDetails", 0);

        // The fallback host is used when no domain has been saved.
        String domainName = SaveUserDetails.getString("apiDomainName", "api.host.example");

        mTask = new CountryFetchTask(this, phone_number, domainName);
        mTask.execute();

    }

    /**
     * Sends the homecountry request off the UI thread and handles the reply in onPostExecute,
     * which runs on the UI thread.
     */
    public class CountryFetchTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String username;
        String domainName;

        public CountryFetchTask(Context context, String name, String domain) {

            this.context = context;
            username = name;
            domainName = domain;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient httpClient = new ApiClient();

            try {

                // The anonymous HashMap subclass fills the request parameters in its initializer;
                // type is fixed at "0" and username is the phone number. On IOException, response
                // stays null.
                response = httpClient.sendRequest(domainName, new HashMap<String, String>() {{

                    put("method", "homecountry");
                    put("returnformat", "json");
                    put("type", "0");
                    put("username", username);

                }});

            } catch (IOException e) {

                e.printStackTrace();

            }

            return null;

        }

        @Override
        protected void onPostExecute(Void result) {
            // A null reply is handled by the network-unreachable dialog in the else branch.
            if (response != null) {

                // Connectivity is checked only after the request; when offline, only a toast is
                // shown and the activity isn't finished.
                if (isNetworkAvailable(context)) {

                    JSONObject temp = null;
                    try {
                        temp = new JSONObject(response);

                        // getString throws JSONException when a key is missing, which sends
                        // control to the catch block below.
                        if (temp.getString("Result").equals("0")) {
                            String userCountryCode = temp.getString("ISO");
                            String userCountry = temp.getString("Country");
                            String userCountryNumber = temp.getString("Code");
                            String userCountryCurrencyCode = temp.getString("Currency_Code");

                            // Saving requires all four fields to be non-empty; if any is empty,
                            // the else branch runs instead.
                            if (!userCountryCode.equals("") && !userCountry.equals("") && !userCountryNumber.equals("") && !userCountryCurrencyCode.equals("")) {

                                // save the getContryCode to SharedPreference
                                SharedPreferences get_contry_name = context.getSharedPreferences("get_contry_name", 0);
                                SharedPreferences.Editor setConutryName = get_contry_name.edit();
                                setConutryName.putString("country", userCountryCode);
                                setConutryName.putString("countryName", userCountry);
                                setConutryName.putString("country_code", userCountryNumber);
                                setConutryName.putString("country_currency_code", userCountryCurrencyCode);

                                setConutryName.apply();
                                Update_home_conDetails.this.finish();
                                return;
                            } else {

                                SharedPreferences get_contry_name = context.getSharedPreferences("get_contry_name", 0);
                                SharedPreferences.Editor setConutryName = get_contry_name.edit();
                                // Only the currency key is overwritten; country values saved
                                // earlier are left as they were.
                                setConutryName.putString("country_currency_code", "not updated");

                                setConutryName.apply();
                                Update_home_conDetails.this.finish();
                            }


                        } else {
                            // Any Result other than "0" closes the screen without saving anything.
                            Update_home_conDetails.this.finish();
                        }
                    } catch (JSONException e) {
                        try {
                            // Reparses the same reply looking for a blocked flag; if it isn't JSON
                            // or lacks that key, the toast below is shown instead.
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.getString("blocked").equals("1")) {

                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Homecountry 01");
                                }

                            }
                        } catch (Exception ev) {

                            if (context != null) {
                                // A duration of 0 is the same as Toast.LENGTH_SHORT.
                                Toast.makeText(context, "IP Blocked service temporarily down", 0).show();
                            }

                        }

                    }
                } else {
                    Toast.makeText(context, "Check Your Connectivity", Toast.LENGTH_SHORT).show();

                }

            } else {

                // The dialog appears only when a LinphoneActivity instance exists; otherwise
                // nothing is shown.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Homecountry 01");
                }
            }
        }
    }


}
