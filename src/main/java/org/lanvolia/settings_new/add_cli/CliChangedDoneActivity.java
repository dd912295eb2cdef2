/*
 * Finishes a phone-number change by running the account's init step again and rebuilding the SIP
 * account from the server's reply. A tap on either view, or the back key, calls startInit, which
 * reads the stored credentials and shows the spinner. fetchInitUrl then reads initUrl from the
 * root of a Firebase database, and InitRequestTask posts an init request to that address off the
 * main thread. The task passes its reply back through the shared apiResponse field. When "Result"
 * is "0", the reply's fields are saved and configureAccount replaces the Linphone proxy config,
 * sets the codecs and restarts the launcher activity in a cleared task.
 */
package org.lanvolia.settings_new.add_cli;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.airbnb.lottie.LottieAnimationView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import session.UserSession;

import api.ApiClient;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.MediaEncryption;
import org.linphone.core.NatPolicy;
import org.linphone.core.PayloadType;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;
import org.lanvolia.CoreHolder;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.LinphoneLauncherActivity;
import org.lanvolia.R;
import org.lanvolia.settings_new.AccountConfigurator;

public class CliChangedDoneActivity extends Activity implements View.OnClickListener {
    TextView headerText, titleText, subTitleText, backToContactText;
    CardView continueButton;
    LottieAnimationView loadingView;
    /**
     * Holds the address last read from the database's "initUrl" child. It is also copied into each
     * InitRequestTask.
     */
    String initUrl = "";
    DatabaseReference dbRef;
    /**
     * Raw reply body. doInBackground writes it on a worker thread and onPostExecute reads it on
     * the main thread.
     */
    String apiResponse;
    /**
     * The database listener, kept so that onDestroy and the callbacks themselves can detach it.
     */
    ValueEventListener listener;

    /**
     * Falls back to "N/A" and "NumNotVerified" when no number or password has been saved. The
     * button is disabled while the lookup runs so a second tap cannot start a parallel one.
     */
    public void startInit() {
        SharedPreferences sentUserDetails = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
        String userName = sentUserDetails.getString("mNumber", "N/A");
        String password = sentUserDetails.getString("uPassword", "NumNotVerified");
        loadingView.setVisibility(View.VISIBLE);
        continueButton.setEnabled(false);
        fetchInitUrl(userName, password);

    }

    /**
     * Takes the first proxy config in the core's list and removes it, together with the auth info
     * it resolves to. The next configureAccount call then leaves only the new account.
     */
    public void removeProxyConfig() {
        Core core = CoreHolder.getCore();
        if (core != null) {
            ProxyConfig prxCfg = core.getProxyConfigList()[0];
            prxCfg.getRoutes();
            AuthInfo ai = prxCfg.findAuthInfo();
            core.removeProxyConfig(prxCfg);
            if (ai != null) {
                core.removeAuthInfo(ai);
            }
        }
    }

    public void fetchInitUrl(final String username, final String password) {
        // Creates a new listener on every call, so repeated taps before a reply arrives attach
        // more than one listener.
        FirebaseDatabase database = FirebaseDatabase.getInstance("https://sample-project.firebaseio.example");
        dbRef = database.getReference();
        {
            ValueEventListener l = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // Any existing root snapshot counts as success. The listener is detached after
                    // the first answer so that later database changes do not start init again.
                    if (dataSnapshot.exists()) {
                        Object init_url = dataSnapshot.child("initUrl").getValue();
                        initUrl = init_url.toString();
                        // The button is re-enabled here, but the spinner stays visible until the
                        // task's onPostExecute hides it.
                        new InitRequestTask(CliChangedDoneActivity.this, username, password, initUrl).execute();
                        continueButton.setEnabled(true);
                        if (listener != null) {
                            dbRef.removeEventListener(this);
                        }
                    } else {
                        loadingView.setVisibility(View.GONE);
                        continueButton.setEnabled(true);
                        Toast.makeText(CliChangedDoneActivity.this, "Please Contact Support", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            dbRef.removeEventListener(this);
                        }
                    }

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled read only restores the idle UI and gives the user no message.
                    loadingView.setVisibility(View.GONE);
                    continueButton.setEnabled(true);
                    if (listener != null) {
                        dbRef.removeEventListener(this);
                    }
                }
            };
            dbRef.addValueEventListener(l);
            listener = l;
        }
    }

    /**
     * An inner, non-static class, so it writes the activity's apiResponse and uses its views,
     * preferences and getCarrierName directly.
     */
    public class InitRequestTask extends AsyncTask<Void, Void, Void> {
        String username, password, initUrl;
        Context context;

        public InitRequestTask(Context context, String username, String password, String initUrl) {
            this.context = context;
            this.username = username;
            this.password = password;
            this.initUrl = initUrl;

        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient sr = new ApiClient();
            try {
                // The password is not part of this request. It is used only later, for the SIP
                // account. If an IOException occurs, apiResponse is not assigned.
                apiResponse = sr.sendRequest(initUrl, new HashMap<String, String>() {
                    {
                        put("method", "init");
                        put("returnformat", "json");
                        put("username", username);
                        // Computed on the worker thread through the activity's TelephonyManager.
                        put("isp", getCarrierName());
                        put("app_version", "5094");
                        put("android_os",Build.VERSION.RELEASE);


                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            loadingView.setVisibility(View.GONE);
            // A null reply is treated as a network failure and reported through LinphoneActivity's
            // dialog, but only if that activity exists.
            if (apiResponse != null) {
                try {

                    JSONObject jsonResponse = new JSONObject(apiResponse);
                    String resultString = jsonResponse.getString("Result");
                    // Any "Result" other than "0" just hides the spinner and leaves the account
                    // unchanged.
                    if (resultString.equals("0")) {
                        String domain = jsonResponse.getString("domain");
                        String proxy = jsonResponse.getString("proxy");
                        // Stored below under "defaultOrInit"; configureAccount then immediately
                        // writes "0" to that same key.
                        String default_init = jsonResponse.getString("ds");


                        SharedPreferences editCalledDateTime = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
                        SharedPreferences.Editor editor_date = editCalledDateTime.edit();
                        editor_date.putString("activeCliNum", jsonResponse.getString("activecli"));
                        editor_date.putString("apiDomainName", jsonResponse.getString("webservice"));
                        // Resets the pending number to "N/A", since "activecli" from the server is
                        // now the active one.
                        editor_date.putString("tempCliNum", "N/A");
                        editor_date.apply();

                        SharedPreferences editCalledDate = CliChangedDoneActivity.this.getSharedPreferences("getDateAndTime", MODE_PRIVATE);
                        SharedPreferences.Editor recentCallCountDate = editCalledDate.edit();
                        recentCallCountDate.putString("defaultOrInit", default_init);
                        recentCallCountDate.apply();
                        configureAccount(username, password, domain, proxy);
                    }
                } catch (JSONException e) {
                    // A JSONException means a key was missing or the body was not JSON. The body
                    // is parsed again, looking for a "blocked" flag of "1".
                    try {

                        JSONObject jsonResponse = new JSONObject(apiResponse);
                        String blocked = jsonResponse.getString("blocked");
                        if (blocked.equals("1") && LinphoneActivity.isInstantiated()) {
                            LinphoneActivity.instance().showBlockedIpDialog("Init 04");
                        }
                    } catch (Exception s) {
                        // response is not JSON
                        Toast.makeText(CliChangedDoneActivity.this, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception r) {
                    r.printStackTrace();
                }

            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Init 04");
                }


            }

        }
    }

    /**
     * Requires that CoreHolder holds a core. After removeProxyConfig, the new account's proxy
     * config is assumed to be the first in the list.
     */
    public void configureAccount(String username, String password, String domain, String proxy) {
        UserSession ustProfile = UserSession.getInstance();
        SharedPreferences sharedPref = getSharedPreferences("getDateAndTime", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("defaultOrInit", "0");
        editor.apply();

        removeProxyConfig();
        TransportType transport = TransportType.Tls;
        AccountConfigurator lAccount = new AccountConfigurator();
        lAccount.setContext(CliChangedDoneActivity.this);
        // Username, display name and user id all take the phone number, and TLS is used as the
        // transport.
        lAccount.configureAccount(username, username, password, username, null, domain, proxy, transport, "0");
        int expire = 36;
        ustProfile.setExpire(expire);

        ustProfile.setMediaEncryption(org.linphone.core.MediaEncryption.None);
        Core mCore = CoreHolder.getCore();
        ustProfile.setStunServer("");
        ProxyConfig config = mCore.getProxyConfigList()[0];
        NatPolicy taargetNatPolicy = config.getNatPolicy();
        // A fresh NAT policy with an empty STUN server replaces the one the config had, so no STUN
        // lookup is configured.
        NatPolicy mNatPolicy = mCore.createNatPolicy();
        config.setNatPolicy(mNatPolicy);
        String stunNow = "";
        mNatPolicy.setStunServer(stunNow);
        Core core = CoreHolder.getCore();
        // Enables only PCMU and PCMA, disables every other listed codec and keeps the default
        // payload numbers.
        setPayloadTypes(core, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, "0");

        SharedPreferences updateBalance = getSharedPreferences("UpdateBalanceOk", MODE_PRIVATE);
        SharedPreferences.Editor setTOUpdate = updateBalance.edit();
        // Sets a flag in a separate preferences file for another screen to act on.
        setTOUpdate.putString("setToUpdate", "updateNow");
        setTOUpdate.apply();


        Intent ilive = new Intent(this, LinphoneLauncherActivity.class);
        // Clearing the task removes this activity and everything below it, so the launcher starts
        // fresh with the new account.
        ilive.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(ilive);

        finish();


    }


    /**
     * Codecs the core does not provide at this rate and channel count are skipped silently.
     */
    private void enablePayloadType(Core core, String type, int rate, int channels, boolean enable) {
        PayloadType pt = core.getPayloadType(type, rate, channels);
        if (pt != null) {
            pt.enable(enable);
        }
    }

    private void setPayloadNumber(Core core, String type, int rate, int channels, int number) {
        PayloadType pt = core.getPayloadType(type, rate, channels);
        if (pt != null) {
            pt.setNumber(number);
        }
    }

    /**
     * Strips whitespace first, then everything that is not an ASCII letter. For example, "T-Mobile
     * 1" becomes "TMobile" and "3" becomes an empty string. "tempnetwork" is returned when the
     * name is null or empty, or when the lookup throws.
     */
    public String getCarrierName() {
        String carrierName = "tempnetwork";
        try {
            TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String t = manager.getNetworkOperatorName();
            if (t != null && !t.isEmpty()) {
                carrierName = t.replaceAll("\\s", "");
            }
        } catch (Exception ignored) {
        }
        String cleanedCarrierName = carrierName.replaceAll("[^A-Za-z]+", "");
        return cleanedCarrierName;
    }

    // getPayload_Temp is "0" for the default numbering, otherwise "<codec number>-<new number>"
    public void setPayloadTypes(Core core, Boolean pcmuToSet, Boolean pcmaToSet, Boolean g729ToSet,
                                Boolean gsmToSet, Boolean g722ToSet,
                                Boolean opusToSet, Boolean speex8ToSet, Boolean speex16ToSet, Boolean speex32ToSet, Boolean l1644ToSet, Boolean l1644ToSet1, Boolean isacToSet,
                                Boolean ilbcToSet, Boolean silkToSet24, Boolean silkToSet16, Boolean silkToSet12, Boolean silkToSet8, String getPayload_Temp) {
        // Payload names match the core's codec names; the numbering step looks up "g729" in lower
        // case.
        try {
            // getPayloadType returns null for a codec the core doesn't have; such codecs are
            // skipped and the remaining ones are still applied.
            enablePayloadType(core, "PCMU", 8000, 1, pcmuToSet);
            enablePayloadType(core, "PCMA", 8000, 1, pcmaToSet);
            enablePayloadType(core, "G729", 8000, 1, g729ToSet);

            enablePayloadType(core, "GSM", 8000, 1, gsmToSet);
            enablePayloadType(core, "G722", 8000, 1, g722ToSet);

            enablePayloadType(core, "opus", 48000, 2, opusToSet);
            enablePayloadType(core, "speex", 8000, 1, speex8ToSet);

            enablePayloadType(core, "speex", 16000, 1, speex16ToSet);

            enablePayloadType(core, "speex", 32000, 1, speex32ToSet);
            enablePayloadType(core, "L16", 44100, 2, l1644ToSet);
            enablePayloadType(core, "L16", 44100, 1, l1644ToSet1);
            enablePayloadType(core, "iSAC", 16000, 1, isacToSet);
            enablePayloadType(core, "iLBC", 8000, 1, ilbcToSet);
            enablePayloadType(core, "SILK", 24000, 1, silkToSet24);
            enablePayloadType(core, "SILK", 16000, 1, silkToSet16);
            enablePayloadType(core, "SILK", 12000, 1, silkToSet12);
            enablePayloadType(core, "SILK", 8000, 1, silkToSet8);

            // The payload numbers 0, 8 and 18 are both the defaults here and the keys that choose
            // a codec below.
            if (getPayload_Temp.equals("0")) {
                setPayloadNumber(core, "PCMU", 8000, 1, 0);
                setPayloadNumber(core, "PCMA", 8000, 1, 8);
                setPayloadNumber(core, "g729", 8000, 1, 18);
            } else {

                // For "18-101", codecName is "18" and G729 gets number 101. A string without "-"
                // makes substring throw. The outer catch then skips the renumbering and the
                // preference save, but the enable and disable calls above still stand.
                String codecName = getPayload_Temp.substring(0, getPayload_Temp.indexOf("-"));
                String codecNumberChanged = getPayload_Temp.substring(getPayload_Temp.indexOf("-") + 1);
                if (codecName.equals("0")) {
                    setPayloadNumber(core, "PCMU", 8000, 1, Integer.parseInt(codecNumberChanged));
                }
                if (codecName.equals("8")) {
                    setPayloadNumber(core, "PCMA", 8000, 1, Integer.parseInt(codecNumberChanged));
                }
                if (codecName.equals("18")) {
                    setPayloadNumber(core, "g729", 8000, 1, Integer.parseInt(codecNumberChanged));
                }
            }
            // Only the numbering string and the G729 and PCMU flags are saved for later use.
            SharedPreferences edit_newVersion = getSharedPreferences("checkNewVerison", MODE_PRIVATE);
            SharedPreferences.Editor edit = edit_newVersion.edit();
            edit.putString("payloadSet", getPayload_Temp);
            edit.putBoolean("getBool_g729", g729ToSet);
            edit.putBoolean("getBool_pcmu", pcmuToSet);
            edit.apply();
        } catch (Exception w) {
            w.printStackTrace();
        }


    }

    @Override
    public void onBackPressed() {
        // Back starts the same init as the continue button; configureAccount finishes the
        // activity once the account is applied.
        startInit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the phone-verification "done" layout and replaces its texts with number-change
        // wording.
        setContentView(R.layout.activity_phone_verify_done);
        headerText = (TextView) findViewById(R.id.headerTxt);
        headerText.setText("Number Changed Completed");
        titleText = (TextView) findViewById(R.id.titleTxt);
        titleText.setText("Phone number changed");
        subTitleText = (TextView) findViewById(R.id.subTitleTxt);
        subTitleText.setText("Congratulations! Your phone number has been changed. Now your friends will see the selected number when you make calls from Dialwave");
        backToContactText = (TextView) findViewById(R.id.backToContact);
        backToContactText.setOnClickListener(this);
        continueButton = (CardView) findViewById(R.id.continueBtn);
        continueButton.setOnClickListener(this);
        continueButton.setEnabled(true);

        loadingView = (LottieAnimationView) findViewById(R.id.loadingProgress);
        // The spinner stays hidden until startInit shows it.
        loadingView.setVisibility(View.GONE);


    }

    @Override
    public void onClick(View v) {
        // Both views lead to the same init path; neither one simply closes the screen.
        if (v.getId() == R.id.backToContact) {
            startInit();
        } else if (v.getId() == R.id.continueBtn) {
            startInit();
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Detaches a listener that is still waiting, so a late snapshot cannot touch the views of
        // a destroyed activity.
        if (listener != null) {
            dbRef.removeEventListener(listener);
        }

    }
}
