/*
 * Completes phone-number sign-up. A click on either button, or the back key, reads the stored
 * number and password, looks up an init endpoint in a Firebase realtime database and posts an init
 * request there. It stores the returned settings and, when a password was saved, fetches an
 * advertising id and posts it before configuring the SIP account. The readyToSubmit flag guards
 * this chain: each failure path sets it back to true, while success launches the launcher activity
 * in a fresh task and finishes. Account setup replaces the core's first proxy config, resets its
 * NAT policy and applies a fixed codec set.
 */
package org.lanvolia.verfication_phone;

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

import com.adjust.sdk.Adjust;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.google.android.gms.common.GooglePlayServicesRepairableException;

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

import session.UserSession;

public class PhoneVerifyDoneActivity extends Activity implements View.OnClickListener {

    /**
     * Filled from the database in fetchInitUrl; AdjustRegisterTask posts to this field, so it must
     * be set before that task runs, which the call chain ensures.
     */
    String initUrl = "";






    /**
     * Written by InitServerTask on its background thread and parsed in its onPostExecute.
     */
    String initResponse;
    String verifyResponse;
    CardView continueButton;
    TextView backToContactView;


    /**
     * Re-entry guard: cleared when a verification starts and set back to true on every failure
     * path, so repeat clicks only show a toast while a request is in flight.
     */
    boolean readyToSubmit = true;


    LottieAnimationView loadingView;

    /**
     * Kept as fields so the listener can be removed from the same reference in its own callbacks
     * and in onDestroy.
     */
    DatabaseReference databaseRef;
    ValueEventListener valueListener;
    /**
     * Any exception from the availability check counts as services being absent, which sends
     * HUAWEI-brand devices down the HMS id path.
     */
    private boolean isPlayServicesAvailable() {
        try {
            int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
            return result == com.google.android.gms.common.ConnectionResult.SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * Holds the last register task started; both advertising-id paths reassign it.
     */
    AdjustRegisterTask registerTask;
    @Override
    public void onClick(View v) {
        // Both buttons run the same flow; the ids only decide whether the click is handled.
        if (v.getId() == R.id.backToContact) {
            startVerification();
        }
        if (v.getId() == R.id.continueBtn) {
            startVerification();
        }
    }

    /**
     * Reads credentials saved under SaveUserDetails; with nothing saved, the number is N/A and the
     * password is NumNotVerified, the marker that later skips advertising-id registration.
     */
    public void startVerification() {
        if(readyToSubmit){
            readyToSubmit = false;
            SharedPreferences getSettings_user = getSharedPreferences("SaveUserDetails", 0);
            String  mNumber = getSettings_user.getString("mNumber","N/A");
            String  uPassword = getSettings_user.getString("uPassword","NumNotVerified");

            // The spinner is hidden again by whichever callback ends this attempt.
            loadingView.setVisibility(View.VISIBLE);
            fetchInitUrl(mNumber,uPassword);


        }else{
            Toast.makeText(PhoneVerifyDoneActivity.this,"Please wait Your account is creating",Toast.LENGTH_SHORT).show();
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_verify_done);


        backToContactView =  findViewById(R.id.backToContact);
        backToContactView.setOnClickListener(this);

        continueButton =  findViewById(R.id.continueBtn);
        continueButton.setOnClickListener(this);

        loadingView =  findViewById(R.id.loadingProgress);
        // The spinner starts hidden; startVerification shows it.
        loadingView.setVisibility(View.GONE);


    }



    /**
     * Posts the init request off the main thread, then on the main thread routes the reply either
     * to account setup or back to the idle state. Its result lives only in the outer initResponse
     * field.
     */
    public class InitServerTask extends AsyncTask<Void, Void, Void> {
        String username, password,initUrl;
        Context context;

        public InitServerTask(Context context,String username, String password,String initUrl) {
            this.context = context;
            this.username = username;
            this.password = password;
            this.initUrl = initUrl;
        }

        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            api.ApiClient jsonParser = new api.ApiClient();

            try {
                // On an IOException initResponse is not assigned; the double-brace map is an
                // anonymous HashMap subclass filled in its initializer.
                initResponse = jsonParser.sendRequest(this.initUrl, new HashMap<String, String>() {{

                    put("method","init");
                    put("returnformat","json");
                    put("username",username);
                    put("isp", getCarrierName());
                    put("app_version", "5094");
                    put("android_os", android.os.Build.VERSION.RELEASE);
                }});

            } catch (IOException e) {
                e.printStackTrace();

            }


            return null;

        }

        protected void onPostExecute(Void result){
            // Hidden first so that every outcome below leaves the spinner off.
            loadingView.setVisibility(View.GONE);

            if (initResponse != null){
                try {
                    try{

                        JSONObject jsonObj = new JSONObject(initResponse);
                        // A reply without Result throws JSONException into the catch below, which
                        // re-reads the reply for a blocked flag; a Result other than 0 only
                        // re-enables submission.
                        String successful = jsonObj.getString("Result");
                        if(successful.equals("0")){

                            final String domain = jsonObj.getString("domain");
                            final String proxy = jsonObj.getString("proxy");
                            final String defaultOrInit = jsonObj.getString("ds");

                            // A missing domain, proxy, ds, activecli or webservice key also throws
                            // into the catch before anything is applied.
                            SharedPreferences.Editor system_details = getSharedPreferences("SaveUserDetails", 0).edit();
                            system_details.putString("activeCliNum",jsonObj.getString("activecli"));
                            system_details.putString("apiDomainName",jsonObj.getString("webservice"));
                            system_details.putString("tempCliNum","N/A");
                            system_details.apply();

                            SharedPreferences.Editor getNewDate = getSharedPreferences("getDateAndTime", 0).edit();
                            // finishVerificationAndLaunch overwrites this with 0 once setup runs.
                            getNewDate.putString("defaultOrInit", defaultOrInit);
                            getNewDate.apply();



                            // NumNotVerified is the default from startVerification, so an unsaved
                            // password skips the advertising-id request and configures the account
                            // at once.
                            if (!password.equals("NumNotVerified")){
                               // The HMS id is used only when the brand is HUAWEI and Play
                               // services are unavailable; every other device uses the Google id.
                               if (isHuaweiDevice() && !isPlayServicesAvailable()) {
                                    fetchHuaweiAdIdAndRegister(username, password, domain, proxy);
                                } else {
                                    fetchGoogleAdIdAndRegister(username, password, domain, proxy);
                                }

                            } else {
                                finishVerificationAndLaunch(username, password, domain, proxy);
                            }

                        }else{
                            readyToSubmit = true;
                        }

                    } catch (JSONException e) {
                        readyToSubmit = true;
                        // Re-parses the reply to read blocked; a missing key or an unparsable
                        // reply lands in the inner catch and shows a toast instead.
                        try {
                            JSONObject jsonObj = new JSONObject(initResponse);
                            String blocked = jsonObj.getString("blocked");

                            if (blocked.equals("1")) {
                                // The dialog appears only when LinphoneActivity has an instance;
                                // otherwise the only effect is that submission is re-enabled.
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Init 04");
                                }
                            }
                        } catch (Exception e1) {
                            Toast.makeText(PhoneVerifyDoneActivity.this, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }

                } catch (Exception e) {
                    // Any other exception from parsing or from starting the next step re-enables
                    // submission.
                    readyToSubmit = true;
                    e.printStackTrace();
                }

            } else {
                // A null reply, as after an IOException, is treated as an unreachable network.
                readyToSubmit = true;
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Init 04");
                }
            }
        }

    }

    /**
     * The brand is compared case-insensitively, so Huawei and HUAWEI both match.
     */
    public static boolean isHuaweiDevice() {
        return "HUAWEI".equalsIgnoreCase(Build.BRAND);
    }
    /**
     * Fetches the Play services advertising id off the main thread, then starts AdjustRegisterTask
     * with it under the gps_adid key, alongside the id from Adjust.getAdid().
     */
    public void fetchGoogleAdIdAndRegister(final String username, final String password, final String domain, final String proxy) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // If the lookup failed, adInfo is null and getId throws, so the id stays null and
                // the fallback in onPostExecute applies.
                String gpsAdId = null;
                try {
                    gpsAdId = adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return gpsAdId;
            }

            @Override
            protected void onPostExecute(String gpsAdId) {
                // A missing id is replaced by a fixed string so the request always carries the
                // key.
                if (gpsAdId == null) {
                    gpsAdId = "00000000-0000-0000-0000-000000000000";
                }
                // Pass the advertising id to AdjustRegisterTask
                registerTask = new AdjustRegisterTask(username, password, Adjust.getAdid(), "gps_adid", gpsAdId, domain, proxy);
                registerTask.execute();
            }
        }.execute();
    }
    /**
     * Same flow as the Google path, but reads the HMS id and sends it under the oaid key.
     */
    public void fetchHuaweiAdIdAndRegister(final String username, final String password, final String domain, final String proxy) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                com.huawei.hms.ads.identifier.AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                String oaid = null;
                try {
                    oaid = adInfo.getId();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return oaid;
            }

            @Override
            protected void onPostExecute(String oaid) {
                if (oaid == null) {
                    oaid = "00000000-0000-0000-0000-000000000000";
                }
                registerTask = new AdjustRegisterTask(username, password, Adjust.getAdid(), "oaid", oaid, domain, proxy);
                registerTask.execute();
            }
        }.execute();
    }
    /**
     * Registers a listener at the database root and removes it on the first result, so the lookup
     * acts as a single read; whether the snapshot exists decides the branch.
     */
    public void fetchInitUrl(String username,String password) {
        databaseRef = FirebaseDatabase.getInstance("https://app-realtime-db.example").getReference();
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {

                    DataSnapshot initUrlSnap =  snapshot.child("initUrl");

                    initUrl = initUrlSnap.getValue().toString();
                    new InitServerTask(PhoneVerifyDoneActivity.this,username,password,initUrl).execute();

                    // Removing the listener after the first result stops later database changes
                    // from starting another init request.
                    if (valueListener != null) databaseRef.removeEventListener(valueListener);
                 }else{
                    readyToSubmit = true;
                    loadingView.setVisibility(View.GONE);
                    Toast.makeText(PhoneVerifyDoneActivity.this,"Please Contact Support",Toast.LENGTH_SHORT).show();
                    if (valueListener != null) databaseRef.removeEventListener(valueListener);
                 }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE);
                readyToSubmit = true;
                continueButton.setEnabled(true);
                if (valueListener != null) databaseRef.removeEventListener(valueListener);

            }
        };
        databaseRef.addValueEventListener(listener);
        // Stored so that onDestroy and the callbacks can unregister it.
        valueListener = listener;

    }
    /**
     * Posts the advertising ids to the init URL, then finishes setup whether or not the request
     * succeeded; an IOException is only logged.
     */
    public class AdjustRegisterTask extends AsyncTask<Void, Void, Void> {
        String username, password, adid, adidKey, adidValue, domain,proxy;

        public AdjustRegisterTask(String username, String password, String adid, String adidKey, String adidValue,  String domain,String proxy) {
            this.username = username;
            this.password = password;
            this.adid = adid;
            this.adidKey = adidKey;
            this.adidValue = adidValue;
            this.domain = domain;
            this.proxy = proxy;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voids) {
            api.ApiClient jsonParser = new api.ApiClient();

            try {
                verifyResponse = jsonParser.sendRequest(initUrl, new HashMap<String, String>() {
                    {
                        put("method", "adjust");
                        put("returnformat", "json");
                        put("username", username);
                        put("password", password);
                        put("adid", adid);
                        // adidKey is gps_adid or oaid, depending on which path built the task.
                        put(adidKey, adidValue);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            finishVerificationAndLaunch(username, password, domain, proxy);

        }
    }

    /**
     * Resets defaultOrInit to 0 and replaces the first proxy config with a TLS account built by
     * AccountConfigurator. It then clears STUN, enables only PCMU and PCMA with default payload
     * numbers, flags a balance update and restarts the app at the launcher.
     */
    public void finishVerificationAndLaunch(String username,String password,String domain,String proxy){
        final UserSession settings = UserSession.getInstance();
        final String defaultD = "0";

        SharedPreferences.Editor getNewDate = getSharedPreferences("getDateAndTime", 0).edit();
        getNewDate.putString("defaultOrInit", defaultD);
        getNewDate.apply();

        // The old config is removed first because the steps below take element 0 of the proxy list
        // as the new account, so they need configureAccount to have added one.
        clearProxyConfig();
        TransportType transport = TransportType.Tls;

        AccountConfigurator account = new AccountConfigurator();

        account.setContext(PhoneVerifyDoneActivity.this);

        account.configureAccount(username, username, password, username, null, domain, proxy, transport,defaultD);

        settings.setCodecBitrateLimit(36);

        settings.setMediaEncryption(MediaEncryption.None);

        Core lc = CoreHolder.getCore();



        settings.setStunServer("");


        ProxyConfig cfg = lc.getProxyConfigList()[0];
        NatPolicy nPol = cfg.getNatPolicy();

        // The config's existing policy is discarded, and a fresh one with an empty STUN server
        // replaces it.
        nPol = lc.createNatPolicy();
        cfg.setNatPolicy(nPol);
        nPol.setStunServer("");

        /*  CODEC PCMU/8000/1(now0), PCMA/8000/1(now8), G729/8000/1(18),*/

        Core corePayload = CoreHolder.getCore();

        // Only PCMU and PCMA are enabled; defaultD is 0 here, so applyCodecSettings takes its
        // default numbering branch.
        applyCodecSettings(corePayload, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,defaultD);

        SharedPreferences.Editor update_ok = getSharedPreferences("UpdateBalanceOk", 0).edit();
        update_ok.putString("setToUpdate","updateNow");
        update_ok.apply();


        Intent MainActivity = new Intent(PhoneVerifyDoneActivity.this, LinphoneLauncherActivity.class);
        // CLEAR_TASK with NEW_TASK drops this activity's task, so back cannot return to
        // verification; finish ends this instance at once.
        MainActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(MainActivity);
        finish();

    }


    /**
     * Returns the network operator name reduced to ASCII letters, or tempnetwork when the name is
     * empty or cannot be read. For example, Net 4G+ becomes Net4G+ after whitespace removal and
     * NetG after the letter filter; a name made only of digits or symbols gives an empty string.
     */
    public String getCarrierName(){

        String carrierName = "tempnetwork";

        try{
            TelephonyManager manager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);


            carrierName = manager.getNetworkOperatorName();

            if(carrierName == null || carrierName.isEmpty()){
                carrierName = "tempnetwork";
            } else{
                carrierName = carrierName.replaceAll("\\s", "");

            }
        }catch (Exception e){

        }

        carrierName = carrierName.replaceAll("[^A-Za-z]+", "");

        return carrierName;
    }
    /**
     * Removes the core's first proxy config and the auth info it resolves to, leaving any further
     * configs in place.
     */
    public void clearProxyConfig() {
        Core lc = CoreHolder.getCore();

        if (lc != null && lc.getProxyConfigList().length > 0) {

            // Skipped when there is no core or the core has no proxy config yet.
            ProxyConfig tempCfg = lc.getProxyConfigList()[0];

            tempCfg.getRoutes();


            // Looked up before the config is removed so both can be dropped together.
            AuthInfo authInfo = tempCfg.findAuthInfo();

            lc.removeProxyConfig(tempCfg);

            if (authInfo != null)
                lc.removeAuthInfo(authInfo);

        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the database listener if the activity closes before a result arrived.
        if (valueListener != null) databaseRef.removeEventListener(valueListener);
    }

    /**
     * Enables or disables each listed payload type from its matching flag, then renumbers PCMU,
     * PCMA or G729 from defaultD and records the choice in checkNewVerison. Any exception, such as
     * one from a bad defaultD, stops the remaining steps, including the preference write, and is
     * only logged.
     */
    public void applyCodecSettings(Core coreS, Boolean pcmu, Boolean pcma, Boolean g729, Boolean gsm, Boolean g722, Boolean opus, Boolean speex8, Boolean speex16, Boolean speex32, Boolean l16, Boolean l16Mono, Boolean isac, Boolean ilbc, Boolean silk24, Boolean silk16, Boolean silk12, Boolean silk8,String defaultD) {

        try{

            PayloadType pt_pcmu = coreS.getPayloadType("PCMU", 8000, 1);
            pt_pcmu.enable(pcmu);

            PayloadType pt_pcma = coreS.getPayloadType("PCMA", 8000, 1);
            pt_pcma.enable(pcma);

            PayloadType pt_g729 = coreS.getPayloadType("G729", 8000, 1);
            pt_g729.enable(g729);

            PayloadType pt_gsm = coreS.getPayloadType("GSM", 8000, 1);
            pt_gsm.enable(gsm);

            PayloadType pt_g722 = coreS.getPayloadType("G722", 8000, 1);
            pt_g722.enable(g722);

            PayloadType pt_opus = coreS.getPayloadType("opus", 48000, 2);
            pt_opus.enable(opus);

            PayloadType pt_speex8 = coreS.getPayloadType("speex", 8000, 1);
            pt_speex8.enable(speex8);

            PayloadType pt_speex16 = coreS.getPayloadType("speex", 16000, 1);
            pt_speex16.enable(speex16);

            PayloadType pt_speex32 = coreS.getPayloadType("speex", 32000, 1);
            pt_speex32.enable(speex32);

            PayloadType pt_stereoL16_44100 = coreS.getPayloadType("L16", 44100, 2);
            pt_stereoL16_44100.enable(l16);

            PayloadType pt_monoL16_44100 = coreS.getPayloadType("L16", 44100, 1);
            pt_monoL16_44100.enable(l16Mono);

            PayloadType pt_isac = coreS.getPayloadType("iSAC", 16000, 1);
            pt_isac.enable(isac);

            PayloadType pt_ilbc = coreS.getPayloadType("iLBC", 8000, 1);
            pt_ilbc.enable(ilbc);

            PayloadType pt_silk24 = coreS.getPayloadType("SILK", 24000, 1);
            pt_silk24.enable(silk24);

            PayloadType pt_silk16 = coreS.getPayloadType("SILK", 16000, 1);
            pt_silk16.enable(silk16);

            PayloadType pt_silk12 = coreS.getPayloadType("SILK", 12000, 1);
            pt_silk12.enable(silk12);

            PayloadType pt_silk8 = coreS.getPayloadType("SILK", 8000, 1);
            pt_silk8.enable(silk8);


            // A value of 0 sets the static numbers 0, 8 and 18 for PCMU, PCMA and G729.
            if(defaultD.equals("0")){
                pt_pcmu = coreS.getPayloadType("PCMU", 8000, 1);
                pt_pcmu.setNumber(0);

                pt_pcma = coreS.getPayloadType("PCMA", 8000, 1);
                pt_pcma.setNumber(8);

                pt_g729 = coreS.getPayloadType("g729", 8000, 1);
                pt_g729.setNumber(18);
            }else{

                // Other values take the form codec-number: for 18-101, whichOne is 18 and
                // withValue is 101, so only G729 is renumbered, to 101. Without a dash, indexOf
                // returns -1, substring throws and the catch ends the method.
                String whichOne = defaultD.substring(0, defaultD.indexOf("-")); // Before -
                String withValue = defaultD.substring(defaultD.indexOf("-") + 1); // After -

                if(whichOne.equals("0")){
                    pt_pcmu = coreS.getPayloadType("PCMU", 8000, 1);
                    pt_pcmu.setNumber(Integer.parseInt(withValue));
                }

                if(whichOne.equals("8")){
                    pt_pcma = coreS.getPayloadType("PCMA", 8000, 1);
                    pt_pcma.setNumber(Integer.parseInt(withValue));
                }

                if(whichOne.equals("18")){
                    pt_g729 = coreS.getPayloadType("g729", 8000, 1);
                    pt_g729.setNumber(Integer.parseInt(withValue));
                }

            }



            SharedPreferences.Editor checkNewCodec = getSharedPreferences("checkNewVerison", Context.MODE_PRIVATE).edit();
            checkNewCodec.putString("payloadSet", defaultD);
            // Only the defaultD string and the G729 and PCMU flags are saved.
            checkNewCodec.putBoolean("getBool_g729", g729);
            checkNewCodec.putBoolean("getBool_pcmu", pcmu);
            checkNewCodec.apply();


        }catch (Exception ex){
            ex.printStackTrace();
        }


    }

    /**
     * Back does not leave the screen; it starts the same verification as the buttons, or shows the
     * wait toast.
     */
    @Override
    public void onBackPressed()
    {

        startVerification();


    }

}
