/*
 * Brings the local rate database up to date one version step at a time. onCreate reads the saved
 * rate version, using 4.6 when none is stored, and starts a RateFetchTask. Each task asks the
 * server for that version's changes on a background thread. Back on the main thread it applies
 * them through dbHelper, adds 0.1 to the version, saves it and starts the next task. The chain
 * shares ratesResponse and loopState through the activity, and it finishes the activity once a
 * response is unsuccessful or cannot be applied.
 */
package org.lanvolia.rates_lanvolia;

import app.rates.CountryNameResolver;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import api.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.linphone.mediastream.Log;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class UpdateRateActivity extends Activity {

    /**
     * Created once in onCreate and shared by every task in the chain for all table updates and
     * inserts.
     */
    private CountryNameResolver dbHelper;
    /**
     * ratesResponse holds the raw body of the latest request; doInBackground writes it and the
     * same task's onPostExecute reads it.
     */
    String ratesResponse, currentVersion;
    RateFetchTask rateTask;
    /**
     * Set to "stoploop" the first time a response lacks a successful Result or its changes fail to
     * apply; once set it is never reset, so the version chain ends there.
     */
    String loopState = "go";

    /**
     * Copies the bundled rate.db asset to the fixed database path in blocks of 1024 bytes,
     * replacing any file already there. It returns false if any step throws, and true otherwise.
     */
    private boolean copyRateDatabase(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("rate.db");
            String outFileName = "/data/data/org.lanvolia/databases/rate.db";
            OutputStream outputStream = new FileOutputStream(outFileName);
            //transfer bytes from the asset to the output file
            byte[] buff = new byte[1024];
            int length = 0;
            // read returns -1 at end of stream, so the loop stops there; a read of 0 bytes would
            // also end it.
            while ((length = inputStream.read(buff)) > 0) {
                outputStream.write(buff, 0, length);
            }

            //Close the output stream
            outputStream.flush();
            outputStream.close();
            Log.w("MainActivity", "DB copied");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.updating_rates);

        dbHelper = new CountryNameResolver(UpdateRateActivity.this);

        SharedPreferences prefs = getSharedPreferences("SaveUserDetails", 0);
        // Declared final so the anonymous task below can capture it; the default domain is used
        // when no domain has been saved.
        final String apiDomain = prefs.getString("apiDomainName", "rest.vnserv.com");


        // The background step does nothing, so this task only runs its onPostExecute on the main
        // thread, where the version is read and the first fetch starts.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                SharedPreferences prefs1 = getSharedPreferences("rate_version_code", 0);
                currentVersion = prefs1.getString("versionCode", "N/A");

                // "N/A" means no version has been saved yet, so the chain starts at 4.6.
                if (currentVersion.equals("N/A")) {
                    currentVersion = "4.6";
                }
                rateTask = new RateFetchTask(UpdateRateActivity.this, currentVersion, apiDomain);
                rateTask.execute();
            }


        }.execute();

    }

    /**
     * Each instance fetches the changes for one version and then starts its successor. A new
     * instance is needed per step because an AsyncTask can be executed only once.
     */
    public class RateFetchTask extends AsyncTask<Void, Void, Void> {
        Activity activity;
        String version, apiDomain;

        public RateFetchTask(Activity act, String curent_version, String server_domain) {
            activity = act;
            version = curent_version;
            apiDomain = server_domain;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient call = new ApiClient();
            try {
                // Sends three parameters: method=ratechanges, returnformat=plain and the version
                // this task was created with.
                ratesResponse = call.sendRequest(apiDomain,
                        new HashMap<String, String>() {
                            {
                                put("method", "ratechanges");
                                put("returnformat", "plain");
                                put("version", version);
                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if (ratesResponse != null) {

                // Six parallel lists hold the fields of each rate entry at the same index, in the
                // order the server returned them.
                ArrayList<String> prefix_arr = new ArrayList<String>();
                ArrayList<String> rate_arr = new ArrayList<String>();
                ArrayList<String> type_arr = new ArrayList<String>();
                ArrayList<String> tab_arr = new ArrayList<String>();
                ArrayList<String> iso_arr = new ArrayList<String>();
                ArrayList<String> desc_arr = new ArrayList<String>();

                boolean result_success = false;
                try {
                    // Success means Result is exactly the string "0". A body that is not JSON or
                    // has no Result falls into the catch, which reads a "blocked" flag instead.
                    JSONObject json = new JSONObject(ratesResponse);
                    String result_status = json.getString("Result");

                    result_success = result_status.equals("0");

                } catch (Exception e) {
                    // If "blocked" is "1" and LinphoneActivity exists, the blocked-IP dialog is
                    // shown. If this fallback parse also fails, a short toast is shown instead.
                    try {
                        JSONObject json=new JSONObject(ratesResponse);
                        String blocked=json.getString("blocked");
                        if(blocked.equals("1") && LinphoneActivity.isInstantiated()) {
                            LinphoneActivity.instance().showBlockedIpDialog("Ratechanges 02");
                        }
                    } catch (Exception e1) {
                        if (activity != null) {
                            Toast.makeText(activity, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                if (result_success) {
                    try {
                        JSONObject json = new JSONObject(ratesResponse);
                        JSONArray rates = json.getJSONArray("rates");
                        // Every entry must carry all six keys; one missing key throws before any
                        // row is written, because the database work starts only after this loop
                        // ends.
                        for (int i = 0; i < rates.length(); i++) {
                            JSONObject temp = rates.getJSONObject(i);
                            prefix_arr.add(temp.getString("prefix"));
                            rate_arr.add(temp.getString("rate"));
                            type_arr.add(temp.getString("type"));
                            tab_arr.add(temp.getString("tab"));
                            iso_arr.add(temp.getString("ISO2"));
                            desc_arr.add(temp.getString("Description"));


                        }
                        String s_prefix = "";
                        String s_rate = "";
                        String s_type = "";
                        String s_tab = "";
                        String s_iso = "";
                        String s_desc = "";

                        for (int k = 0; k < prefix_arr.size(); k++) {

                            s_prefix = prefix_arr.get(k);
                            s_rate = rate_arr.get(k);
                            s_type = type_arr.get(k);
                            s_tab = tab_arr.get(k);
                            s_iso = iso_arr.get(k);
                            s_desc = desc_arr.get(k);


                            // Checked for each entry. If rate.db is absent, the helper opens a
                            // readable database and then the asset copy is written over that path.
                            File databaseFile = getDatabasePath("rate.db");
                            if (!databaseFile.exists()) {
                                SQLiteDatabase db = dbHelper.getReadableDatabase();
                                copyRateDatabase(activity);
                            }


                            // For type "C" the tab picks the table and column: 0 is
                            // country.voice_rate, 1 is country_rate.rate and 2 is
                            // sms_prices.msg_rate; any other tab is skipped. The column pair
                            // passed after iso depends on which fields are "0". For example,
                            // prefix "44", description "0" and tab 1 passes country_code and "44".
                            if (s_type.equals("C")) {
                                // When both prefix and description are "0", iso is passed for both
                                // column pairs together with "yes". If neither is "0", nothing is
                                // written for this entry.
                                if (s_prefix.equals("0") && s_desc.equals("0")) {

                                    if (s_tab.equals("0")) {
                                        dbHelper.updateField("country", "voice_rate", s_rate, "iso", s_iso, "iso", s_iso, "yes");
                                    } else if (s_tab.equals("1")) {
                                        dbHelper.updateField("country_rate", "rate", s_rate, "iso", s_iso, "iso", s_iso, "yes");
                                    } else if (s_tab.equals("2")) {
                                        dbHelper.updateField("sms_prices", "msg_rate", s_rate, "iso", s_iso, "iso", s_iso, "yes");
                                    }

                                } else if (s_prefix.equals("0")) {

                                    if (s_tab.equals("0")) {
                                        dbHelper.updateField("country", "voice_rate", s_rate, "iso", s_iso, "nicename", s_desc, "no");
                                    } else if (s_tab.equals("1")) {
                                        dbHelper.updateField("country_rate", "rate", s_rate, "iso", s_iso, "country_name", s_desc, "no");
                                    } else if (s_tab.equals("2")) {
                                        dbHelper.updateField("sms_prices", "msg_rate", s_rate, "iso", s_iso, "description", s_desc, "no");
                                    }

                                } else if (s_desc.equals("0")) {

                                    if (s_tab.equals("0")) {
                                        dbHelper.updateField("country", "voice_rate", s_rate, "iso", s_iso, "phonecode", s_prefix, "no");
                                    } else if (s_tab.equals("1")) {
                                        dbHelper.updateField("country_rate", "rate", s_rate, "iso", s_iso, "country_code", s_prefix, "no");
                                    } else if (s_tab.equals("2")) {
                                        dbHelper.updateField("sms_prices", "msg_rate", s_rate, "iso", s_iso, "country_code", s_prefix, "no");
                                    }

                                }

                            } else if (s_type.equals("N")) {

                                if (s_tab.equals("0")) {
                                    dbHelper.insertCountry("iso", "nicename", "phonecode", "voice_rate", s_iso, s_desc, s_prefix, s_rate);
                                } else if (s_tab.equals("1")) {
                                    dbHelper.insertCountryRate("country_code", "country_name", "rate", "iso", s_prefix, s_desc, s_rate, s_iso);
                                } else if (s_tab.equals("2")) {
                                    dbHelper.insertSmsPrice("iso", "description", "country_code", "msg_rate", s_iso, s_desc, s_prefix, s_rate);
                                }

                            }
                        }

                    }
                    catch (Exception e){
                        // Any exception while parsing or applying this batch ends the chain, and
                        // the blocked check is repeated for the dialog or toast.
                        loopState = "stoploop";
                        try {
                            JSONObject json=new JSONObject(ratesResponse);
                            String blocked=json.getString("blocked");
                            if(blocked.equals("1") && LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Ratechanges 02 - IF");
                            }
                        } catch (Exception e1) {
                            if (activity != null) {
                                Toast.makeText(activity, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    loopState = "stoploop";
                }
                // Stops on a non-success Result or a failed apply. A null response takes the outer else branch,
                // which neither finishes nor continues.
                if (!loopState.equals("stoploop")) {
                    // advance to the next rate version and fetch its changes
                    double cur_version = Double.parseDouble(version) + 0.1;
                    // Rounds to one decimal to strip floating-point error. For example, 4.6 + 0.1
                    // gives 4.699999999999999, which formats as "4.7". A comma decimal separator
                    // from the locale is turned into a dot so parseDouble accepts it. A whole
                    // result such as 4.9 + 0.1 formats as "5" and comes back as "5.0".
                    DecimalFormat decim = new DecimalFormat("#.#");
                    String cur_var = decim.format(cur_version).replaceAll(",", ".");
                    version = String.valueOf(Double.valueOf(cur_var));

                    // The new version is saved before its changes are fetched, so a later start
                    // resumes from this version.
                    SharedPreferences rate_code = activity.getSharedPreferences("rate_version_code", 0);
                    SharedPreferences.Editor editor = rate_code.edit();
                    editor.putString("versionCode", version);
                    editor.apply();

                    rateTask = new RateFetchTask(activity, version, apiDomain);
                    rateTask.execute();
                } else {
                    // Reached on a non-success Result or when applying failed.
                    activity.finish();
                }

            } else {
                // With no response at all, only the network-unreachable dialog is shown, and only
                // if LinphoneActivity exists.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Ratechanges 02");
                }
            }
        }
    }


}
