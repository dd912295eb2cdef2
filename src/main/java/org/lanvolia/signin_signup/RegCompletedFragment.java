/*
 * Runs the last sign-up screen. On creation it loads the saved user details, applies default call
 * settings and audio codecs, and starts a chain of background steps: phone-country lookup, a
 * realtime-database read for the init URL, the init call, and an advertising-ID submit. The end of
 * that chain opens the register button. A tap then reports the device, and on success the screen
 * saves the SIP account, opens the main call activity and closes itself. The tasks share the
 * fragment's fields (credentials, domain, proxyAddress, initUrl and the response strings), and
 * registrationDone decides whether a tap registers or only shows "Please wait".
 */
package org.lanvolia.signin_signup;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.onesignal.OneSignal;

import api.ApiClient;

import tracking.AdjustEventTracker;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.Core;
import org.linphone.core.PayloadType;
import org.linphone.core.TransportType;
import org.lanvolia.CoreHolder;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;

import ui.BlockedIpDialog;
import ui.NetworkUnreachableDialog;

import api.ApiClient;
import session.UserSession;
import app.login.SupportChatLauncher;

/**
 * Serves as the click listener for both the register text and the support-chat row, and onClick
 * tells them apart by view id.
 */
public class RegCompletedFragment extends Fragment implements View.OnClickListener {

    /**
     * Held as a field so the lookup started in onCreateView stays reachable from outside the
     * fragment.
     */
    public RegCompletedFragment.CountryLookupTask countryTask;
    TextView registerButton, greetingText;
    LinearLayout supportChatRegLayout;
    /**
     * Filled from the "SaveUserDetails" preferences in onCreateView, with "N/A" when a key is
     * missing; phoneNumber is also sent as the username in every request.
     */
    String phoneNumber, password, email, country;
    /**
     * Default SIP domain; a successful init response replaces it, and DeviceRegisterTask then
     * passes the current value to saveAccount.
     */
    String domain = "t4.lanvolia.com";
    /**
     * Written by DeviceRegisterTask on its background thread and read in its onPostExecute; null
     * there means no response was received.
     */
    public String deviceResponse;
    String initResponse, countryResponse, adidResponse;
    /**
     * Stays empty until the database read supplies it; support chat opens only once it is
     * non-empty, and it is also the endpoint for the init and ADID requests.
     */
    String initUrl = "";
    /**
     * Default proxy, replaced by the "proxy" field of a successful init response before the
     * account is saved.
     */
    String proxyAddress = "sip:t4.lanvolia.com:443;transport=tls";
    DeviceRegisterTask deviceTask;
    /**
     * Gate for the register button. It starts false, so taps before the startup chain finishes
     * only show "Please wait". It is set true after the ADID submit, after an unverified-number
     * init, after a startup step that ends the chain early, or after a device registration that
     * does not succeed. It is set back to false while a device registration is in flight.
     */
    private boolean registrationDone = false;
    private AdidSubmitTask adidTask;
    private LottieAnimationView loadingView;
    /**
     * Session settings singleton; onCreateView fetches it again before writing the default call
     * options.
     */
    private UserSession settings = UserSession.getInstance();
    /**
     * Set together with valueListener in listenForInitUrl, so whenever valueListener is non-null
     * this reference is non-null too and onDestroy can detach it.
     */
    DatabaseReference databaseRef;
    ValueEventListener valueListener;

    /**
     * Returns true only when Play services reports SUCCESS; any exception while asking counts as
     * unavailable. InitTask uses the answer to pick the Huawei OAID path.
     */
    private boolean isPlayServicesAvailable() {
        try {
            int resultCode = com.google.android.gms.common.GoogleApiAvailability.getInstance()
                    .isGooglePlayServicesAvailable(getActivity());
            return resultCode == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The token arrives asynchronously; OneSignal is set up only as a fallback, when the token
     * comes back null or empty or the request fails.
     */
    private void fetchFcmToken() {
        FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(token -> handleFcmToken(token))
                .addOnFailureListener(e -> handleFcmTokenError(e));
    }

    /**
     * Runs the OneSignal setup at most once per install: the "isOneSignal" flag is written as
     * "yes" afterwards, so later calls find it and skip everything.
     */
    private void initOneSignal() {
        SharedPreferences pref = getActivity().getSharedPreferences("SaveUserDetails", 0);
        String checkOneSignal = pref.getString("isOneSignal", "N/A");
        if (!checkOneSignal.equals("yes")) {
            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
            OneSignal.initWithContext(getActivity().getApplicationContext());
            OneSignal.setAppId(getActivity().getString(R.string.oneSignalId));
            OneSignal.promptForPushNotifications();
            SharedPreferences.Editor osEdit = pref.edit();
            osEdit.putString("isOneSignal", "yes");
            osEdit.apply();
        }
    }

    /**
     * A non-empty token needs no further action here, so only the empty case falls through to
     * OneSignal.
     */
    private void handleFcmToken(String token) {
        if (token == null || token.isEmpty()) {
            initOneSignal();
        }
    }

    private void handleFcmTokenError(Exception e) {
        initOneSignal();
    }

    // Method to submit Google Advertising ID to the server
    public void submitGoogleAdId(final String username, final String password) {
        // The lookup runs in doInBackground because it blocks; onPostExecute then runs on the main
        // thread and chains the AdidSubmitTask.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String googleAdId = null;
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // Get the advertising ID information
                    adInfo = com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(getActivity().getApplicationContext());
                } catch (com.google.android.gms.common.GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (com.google.android.gms.common.GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Kept in a separate try so a failed lookup leaves adInfo null, the getId call
                // throws and is caught, and null is returned instead of crashing the task.
                try {
                    googleAdId = adInfo.getId(); // Retrieve the advertising ID
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return googleAdId;
            }

            @Override
            protected void onPostExecute(String adId) {
                if (adId == null) {
                    // If the advertising ID is null, set a default UUID as a fallback
                    adId = "00000000-0000-0000-0000-000000000000";
                }
                // Initialize the AdidSubmitTask with the context, username, password, ADID, and other parameters
                adidTask = new AdidSubmitTask(getActivity(), username, password, Adjust.getAdid(), "gps_adid", adId);
                adidTask.execute();
            }
        }.execute(); // Execute the AsyncTask
    }

    // Method to submit Huawei Open Advertising ID to the server
    public void submitHuaweiOaid(final String username, final String password) {
        // Same flow as submitGoogleAdId, but the ID is read through the Huawei identifier client,
        // for devices without Play services.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String oaid = null;
                com.huawei.hms.ads.identifier.AdvertisingIdClient.Info adInfo = null;
                try {
                    // Get the Huawei Open Advertising ID information
                    adInfo = com.huawei.hms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(getActivity().getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A lookup failure leaves adInfo null, so getId throws, is caught, and the task
                // returns null, which onPostExecute replaces with the fixed fallback.
                try {
                    oaid = adInfo.getId(); // Retrieve the advertising ID
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return oaid;
            }

            @Override
            protected void onPostExecute(String adId) {
                if (adId == null) {
                    // If the advertising ID is null, set a default UUID as a fallback
                    adId = "00000000-0000-0000-0000-000000000000";
                }
                // Initialize the AdidSubmitTask with the context, username, password, ADID, and other parameters
                adidTask = new AdidSubmitTask(getActivity(), username, password, Adjust.getAdid(), "oaid", adId);
                adidTask.execute();
            }
        }.execute(); // Execute the AsyncTask
    }

    // Method to check if the device is connected to a network
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // Check if there is an active network and if it is connected
        boolean isConnectedToNetwork = cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
        return isConnectedToNetwork;
    }

    @Override
    public void onClick(View v) {
        // Branch order matters. A register tap while offline fails the first test and is not the
        // support view, so it lands in the final connectivity toast.
        if (v.getId() == (R.id.textView3) && isNetworkConnected(getActivity())) {
            // Before the startup chain or a device registration has finished, a tap only shows
            // "Please wait".
            if (registrationDone) {
                try {
                    // Tracking is wrapped in its own try with an empty catch, so an analytics
                    // failure never stops the registration below.
                    Bundle params = new Bundle();
                    FirebaseAnalytics mFirebaseAnalytics;
                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                    mFirebaseAnalytics.logEvent("reg_success_lanvolia", params);

                    AdjustEventTracker eventLogger = AdjustEventTracker.getInstance(getActivity());
                    eventLogger.logEvent("reg_success_lanvolia");
                    eventLogger.flush();
                } catch (Exception ex) {

                }

                // Any stored value other than "firstopen", including the empty default, is
                // overwritten with "secondopen"; a stored "firstopen" is left alone.
                SharedPreferences checkTime = getActivity().getSharedPreferences("ADJUST_PREF", 0);
                String getFailState = checkTime.getString("FIRST_TIME_REGISTER", "");
                if (!getFailState.equals("firstopen")) {
                    SharedPreferences.Editor waitTime = checkTime.edit();
                    waitTime.putString("FIRST_TIME_REGISTER", "secondopen");
                    waitTime.apply();
                }
                // Marks the instance-ID token as not yet sent by writing "no" under
                // "sendInstantID".
                SharedPreferences instantIdTokenCheck = getActivity().getSharedPreferences("fireBaseNotification", 0);
                SharedPreferences.Editor instantIdTokenCheckEdit = instantIdTokenCheck.edit();
                instantIdTokenCheckEdit.putString("sendInstantID", "no");
                instantIdTokenCheckEdit.apply();

                String manufacturer = Build.MANUFACTURER;
                String model = Build.MODEL;
                String imei = Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID); // Android ID, sent as the device id
                String osVersion = android.os.Build.VERSION.RELEASE;
                PackageInfo pInfo = null;
                try {
                    pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e1) {
                }
                String appVersion = pInfo.versionName;
                // Closes the gate before the request so repeated taps show "Please wait" instead
                // of starting a second registration.
                registrationDone = false;
                loadingView.setVisibility(View.VISIBLE);
                // The model string joins manufacturer and model with a dash, and the task later
                // strips spaces, so "ABC" and "Phone 5" become "ABC-Phone5".
                deviceTask = new DeviceRegisterTask(getActivity(), manufacturer + "-" + model, osVersion, imei, phoneNumber, password, domain, appVersion);
                deviceTask.execute();

            } else {
                Toast.makeText(getActivity(), "Please wait", Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == (R.id.supportChatReg)) {
            // The launcher is skipped until the database read has filled initUrl, so an early tap
            // on the support row does nothing.
            if (!initUrl.equals("")) {
                SupportChatLauncher supportChatLauncher = new SupportChatLauncher(getActivity(),initUrl);
                supportChatLauncher.startCheck();
            }
        } else {
            // Reached when the register text is tapped with no active connection.
            Toast.makeText(getActivity(), "Check Your Connectivity", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The views are bound before the country task starts because that task's onPreExecute
        // shows loadingView right away.
        View view = inflater.inflate(R.layout.ss_account_reg_completed2, container, false);
        registerButton = (TextView) view.findViewById(R.id.textView3);
        registerButton.setOnClickListener(this);
        supportChatRegLayout = (LinearLayout) view.findViewById(R.id.supportChatReg);
        supportChatRegLayout.setOnClickListener(this);
        loadingView = view.findViewById(R.id.loadingProgress);
        loadingView.setVisibility(View.GONE);
        greetingText = (TextView) view.findViewById(R.id.userGreeting);
        // Load the saved user details
        SharedPreferences userInfo = getActivity().getSharedPreferences("SaveUserDetails", 0);
        phoneNumber = userInfo.getString("mNumber", "N/A");
        email = userInfo.getString("uEmail", "N/A");
        password = userInfo.getString("uPassword", "N/A");
        country = userInfo.getString("country", "N/A");
        // A stored "0" shows the support-chat row; any other value, including the "N/A" default,
        // hides it.
        String checkSupport = userInfo.getString("checkSupport", "N/A");

        fetchFcmToken();

        if (checkSupport.equals("0")) {
            supportChatRegLayout.setVisibility(View.VISIBLE);
        } else {
            supportChatRegLayout.setVisibility(View.GONE);
        }
        settings = UserSession.getInstance();
        // The "Welcome Back!!" greeting appears only when "checkRegi" is "reg"; the country lookup
        // later overwrites that key with "noReg".
        SharedPreferences check = getActivity().getSharedPreferences("registerdUser", 0);
        String regi_check = check.getString("checkRegi", "N/A");
        if (regi_check.equals("reg")) {
            greetingText.setText("Welcome Back!!");
        }

        // Look up the user's country
        countryTask = new CountryLookupTask(getActivity(), phoneNumber);
        // Starts the startup chain, which ends either with an opened register gate or with a
        // message to the user.
        countryTask.execute();

        // Apply the default settings
        settings.setPushNotificationEnabled(true);
        settings.setDebugEnabled(false);
        settings.setEchoCancellationEnabled(true);
        settings.setVideoEnabled(false);
        settings.setCodecBitrateLimit(36);
        settings.setAdaptiveRateControl(true);
        settings.setDisplayName("Lanvolia");
        settings.setUserAgent("lanvolia.android");

        // Enable PCMA and disable the other listed audio codecs
        Core core = CoreHolder.getCore();
        if (core != null) {
            // MIME types are matched exactly and case-sensitively: PCMA is enabled, PCMU, G729,
            // opus, SILK and speex are disabled, and any other type keeps its current state.
            for (final PayloadType pt : core.getAudioPayloadTypes()) {
                Preference codec = new CheckBoxPreference(getActivity());
                codec.setTitle(pt.getMimeType());
                //Fix aac-eld naming
                if (pt.getMimeType().equals("mpeg4-generic")) {
                    codec.setTitle("AAC-ELD");
                }

                if (pt.getMimeType().equals("PCMU")) {
                    // Each enable call has its own try, so a failure on one codec does not stop
                    // the remaining codecs from being set.
                    try {
                        pt.enable(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (pt.getMimeType().equals("PCMA")) {
                    try {
                        pt.enable(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (pt.getMimeType().equals("G729")) {
                    try {
                        pt.enable(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (pt.getMimeType().equals("opus")) {
                    try {
                        pt.enable(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (pt.getMimeType().equals("SILK")) {
                    try {
                        pt.enable(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (pt.getMimeType().equals("speex")) {
                    try {
                        pt.enable(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The summary shows the clock rate, for example 8000 becomes "8000 Hz".
                String title = pt.getClockRate() + " Hz";
                codec.setSummary(title);
                // The default mirrors the enabled state after the changes above, so PCMA reads as
                // checked.
                codec.setDefaultValue(pt.enabled());
                codec.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(
                                    Preference preference, Object o) {
                                // The change listener turns the payload type on or off to match
                                // the checkbox, and always accepts the change by returning true.
                                boolean enable = (Boolean) o;
                                try {
                                    pt.enable(enable);
                                } catch (Exception e) {
                                    org.linphone.mediastream.Log.e(e);
                                }
                                return true;
                            }
                        });
            }
        }
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the database listener only if listenForInitUrl ran, so no snapshot callback
        // reaches a destroyed fragment.
        if (valueListener!=null) {databaseRef.removeEventListener(valueListener);}
        loadingView.setVisibility(View.GONE);
    }

    /**
     * Reports the device to the API, and on success saves the SIP account and moves to the main
     * activity. The raw reply is kept in the fragment's deviceResponse.
     */
    public class DeviceRegisterTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String model;
        String osVersion;
        String imei;
        String username;
        String password;
        String domain;
        String appVersion;

        public DeviceRegisterTask(Context contx, String mdl, String os, String imei_num, String usr, String pass, String dmn, String app_ver) {
            context = contx;
            model = mdl;
            osVersion = os;
            imei = imei_num;
            username = usr;
            password = pass;
            domain = dmn;
            appVersion = app_ver;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient dvcListApi = new ApiClient();

            try {
                // Uses the assistant's API URL rather than initUrl, and strips spaces from the
                // model before it is sent.
                deviceResponse = dvcListApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "Devices");
                    put("returnformat", "json");
                    put("username", username);
                    put("Model", model.replaceAll(" ", ""));
                    put("device", "Android");
                    put("os", osVersion);
                    put("imei", imei);
                    put("appver", appVersion);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {

            if (deviceResponse != null) {
                try {
                    // Success is a substring test for the character 0 anywhere in the raw reply,
                    // not a parsed field.
                    if ((deviceResponse.contains("0"))) {
                        TransportType transport = TransportType.Tls;
                        // Saves the account over TLS with the current domain and proxyAddress,
                        // which a successful init may already have replaced.
                        AssistantActivity.getInstance().saveAccount(username, username, password, username, null, domain, proxyAddress, transport);

                        startActivity(new Intent().setClass(getActivity(), LinphoneActivity.class));
                        getActivity().finish();

                        // Records "confirm2" = "ok" and "showFtime" = "yes" after the account is
                        // saved and the main activity is started.
                        SharedPreferences check = getActivity().getSharedPreferences("Check_Regi2", 0);
                        SharedPreferences.Editor editor = check.edit();
                        editor.putString("confirm2", "ok");
                        editor.putString("showFtime", "yes");
                        editor.apply();

                        // Writes the "audioReset2" marker under "setAduio_Codes" in the
                        // "Check_Audio" preferences.
                        SharedPreferences codecCheck = getActivity().getSharedPreferences("Check_Audio", 0);
                        SharedPreferences.Editor codecCheckEdit = codecCheck.edit();
                        codecCheckEdit.putString("setAduio_Codes", "audioReset2");
                        codecCheckEdit.apply();
                        // Stores the OS and app versions used in this registration in the
                        // user-details preferences.
                        SharedPreferences osVerShare = getActivity().getSharedPreferences("SaveUserDetails", 0);
                        SharedPreferences.Editor osVerShareEdit = osVerShare.edit();
                        osVerShareEdit.putString("appOsversion", osVersion);
                        osVerShareEdit.putString("appVSersionNum", appVersion);
                        osVerShareEdit.apply();
                    } else {
                        // A reply without a 0 reopens the gate so the user can tap register again.
                        registrationDone = true;
                    }
                } catch (Exception e) {
                    // Any exception while saving or switching activity reopens the gate, then the
                    // reply is re-read as JSON to check for a block.
                    loadingView.setVisibility(View.GONE);
                    registrationDone = true;
                    try {
                        JSONObject jsonResponse = new JSONObject(deviceResponse);
                        String blockedResult = jsonResponse.getString("blocked");
                        // The blocked dialog appears only when "blocked" is "1" and the main
                        // activity exists; unparsable JSON or a missing key shows the toast
                        // instead.
                        if (blockedResult.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                BlockedIpDialog blockedIPDialog = new BlockedIpDialog();
                                blockedIPDialog.create(getActivity(), "Devices");
                                blockedIPDialog.show();
                            }
                        }
                    } catch (Exception ex2) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                // A null reply means the request never completed, so the gate reopens and the
                // network-unreachable dialog is shown.
                loadingView.setVisibility(View.GONE);
                registrationDone = true;
                NetworkUnreachableDialog networkDialog = new NetworkUnreachableDialog();
                networkDialog.create(getActivity(), "Devices");
                networkDialog.show();
            }
        }
    }

    /**
     * Calls the init endpoint fetched from the database, applies the returned server settings,
     * then starts the advertising-ID submit.
     */
    public class InitTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;
        String apiUrl;
        String verificationStatus;

        public InitTask(Context contx, String usr, String verStatus, String url) {
            context = contx;
            username = usr;
            verificationStatus = verStatus;
            apiUrl = url;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient initApi = new ApiClient();

            try {
                // The isp value comes from getCarrierName, and app_version is sent as a fixed
                // value rather than read from the package.
                initResponse = initApi.sendRequest(apiUrl, new HashMap<String, String>() {{
                    put("method", "init");
                    put("returnformat", "json");
                    put("username", username);
                    put("isp", getCarrierName());
                    put("app_version", "5094");
                    put("android_os", Build.VERSION.RELEASE);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Void result) {

            if (initResponse != null) {
                try {
                    //work with api response
                    try {
                        JSONObject jsonResponse = new JSONObject(initResponse);
                        String streamResult = jsonResponse.getString("Result");
                        // Only Result "0" replaces domain and proxyAddress and stores activecli,
                        // webservice and ds. A missing key throws JSONException and jumps to the
                        // blocked check, skipping the ADID submit.
                        if (streamResult.equals("0")) {
                            domain = jsonResponse.getString("domain");
                            proxyAddress = jsonResponse.getString("proxy");
                            String defaultOrInit = jsonResponse.getString("ds");

                            String apiDomain = jsonResponse.getString("webservice");
                            String activeCli = jsonResponse.getString("activecli");

                            // Also resets "tempCliNum" to "N/A" alongside the new active CLI and
                            // API domain.
                            SharedPreferences custom = getActivity().getSharedPreferences("SaveUserDetails", 0);
                            SharedPreferences.Editor customPref = custom.edit();
                            customPref.putString("activeCliNum", activeCli);
                            customPref.putString("apiDomainName", apiDomain);
                            customPref.putString("tempCliNum", "N/A");
                            customPref.apply();

                            SharedPreferences getDateAndTime = getActivity().getSharedPreferences("getDateAndTime", 0);
                            SharedPreferences.Editor getDateAndTimePref = getDateAndTime.edit();
                            getDateAndTimePref.putString("defaultOrInit", defaultOrInit);
                            getDateAndTimePref.apply();

                        }
                        // Runs whenever the JSON parsed, even when Result is not "0". The value
                        // passed in as verificationStatus is also what the ADID submit receives as
                        // its password argument.
                        if (!verificationStatus.equals("NumNotVerified")) {
                            // A Huawei-brand device without Play services gets the OAID path;
                            // every other device sends the Google advertising ID.
                            if (isHuaweiDevice()) {
                                if (!isPlayServicesAvailable()) {
                                    submitHuaweiOaid(username, verificationStatus);
                                } else {
                                    submitGoogleAdId(username, verificationStatus);
                                }
                            } else {
                                submitGoogleAdId(username, verificationStatus);
                            }
                        } else {
                            // number not verified yet
                            registrationDone = true;
                            loadingView.setVisibility(View.GONE);
                        }

                    } catch (JSONException ex) {
                        // The reply was not valid JSON or lacked a field, so it is parsed again
                        // only to look for a "blocked" flag.
                        loadingView.setVisibility(View.GONE);
                        try {
                            JSONObject jsonResponse = new JSONObject(initResponse);
                            String blockedResult = jsonResponse.getString("blocked");
                            if (blockedResult.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Init 04");
                                }
                            }
                        } catch (Exception ex2) {
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (Exception r) {
                    // Catches anything else thrown while handling the reply, so the task never
                    // crashes the screen; it only hides the loader.
                    loadingView.setVisibility(View.GONE);
                    r.printStackTrace();
                }
            } else {
                // With no response, the loading view is hidden, the register button is enabled
                // and the network dialog is shown.
                loadingView.setVisibility(View.GONE);
                registrationDone = true;
                // Prefers the main activity's own dialog when that activity exists, and otherwise
                // builds one on this fragment's activity if still attached.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Init 04");
                } else if (getActivity() != null) {
                    NetworkUnreachableDialog networkDialog = new NetworkUnreachableDialog();
                    networkDialog.create(getActivity(), "Init 04");
                    networkDialog.show();
                }
            }
        }
    }

    /**
     * Resolves the user's country from the phone number, stores it locally, and on Result "0"
     * moves the chain on to the database read.
     */
    public class CountryLookupTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;

        public CountryLookupTask(Context contx, String usr) {
            context = contx;
            username = usr;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient countryLookup = new ApiClient();

            try {
                countryResponse = countryLookup.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "phonecountry");
                    put("returnformat", "json");
                    put("username", username);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Shows the loader on the main thread before the request starts; later steps keep it
            // visible until the chain ends.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {

            if (countryResponse != null) {
                try {
                    JSONObject jsonResponse = new JSONObject(countryResponse);
                    String streamResult = jsonResponse.getString("Result");
                    if (streamResult.equals("0")) {
                        String countryName = jsonResponse.getString("Country");
                        String countryIso = jsonResponse.getString("ISO");
                        String countryCode = jsonResponse.getString("Code");
                        String countryCurrencyCode = jsonResponse.getString("Currency_Code");
                        // All four fields are saved only when every one is non-empty. Otherwise
                        // both branches store just "N/A" as the currency code; for example an
                        // empty ISO with a valid currency still gives "N/A".
                        if ((!countryName.equals("")) && (!countryIso.equals("")) && (!countryCode.equals("")) && (!countryCurrencyCode.equals(""))) {
                            //save country data locally
                            SharedPreferences custom = context.getSharedPreferences("get_contry_name", 0);
                            SharedPreferences.Editor customPref = custom.edit();
                            customPref.putString("country", countryIso);
                            customPref.putString("countryName", countryName);
                            customPref.putString("country_code", countryCode);
                            customPref.putString("country_currency_code", countryCurrencyCode);
                            customPref.apply();

                        } else if (countryCurrencyCode.equals("")) {
                            SharedPreferences custom = context.getSharedPreferences("get_contry_name", 0);
                            SharedPreferences.Editor customPref = custom.edit();
                            customPref.putString("country_currency_code", "N/A");
                            customPref.apply();
                        } else {
                            SharedPreferences custom = context.getSharedPreferences("get_contry_name", 0);
                            SharedPreferences.Editor customPref = custom.edit();
                            customPref.putString("country_currency_code", "N/A");
                            customPref.apply();
                        }

                        // fetch the init URL, then call the init api

                        listenForInitUrl();

                    } else {
                        // Any other Result ends the chain here, hiding the loader and opening the
                        // register gate.
                        loadingView.setVisibility(View.GONE);
                        registrationDone = true;
                    }
                } catch (JSONException ex) {
                    // A malformed reply is parsed again only to look for a "blocked" flag.
                    loadingView.setVisibility(View.GONE);
                    try {
                        JSONObject jsonResponse = new JSONObject(countryResponse);
                        String blockedResult = jsonResponse.getString("blocked");
                        if (blockedResult.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Homecountry 03");
                            }
                        }
                    } catch (Exception ex2) {
                        if (context != null) {
                            Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                // No reply at all ends the chain, opens the gate and shows the network dialog.
                loadingView.setVisibility(View.GONE);
                registrationDone = true;
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Homecountry 03");
                } else if (getActivity() != null) {
                    NetworkUnreachableDialog networkDialog = new NetworkUnreachableDialog();
                    networkDialog.create(getActivity(), "Homecountry 03");
                    networkDialog.show();
                }
            }

            // Runs after every outcome, including a null reply, so the next visit shows the
            // default greeting unless other code sets "reg" again.
            SharedPreferences check = context.getSharedPreferences("registerdUser", 0);
            SharedPreferences.Editor editor = check.edit();
            editor.putString("checkRegi", "noReg");
            editor.apply();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Records this screen as the last one shown each time the fragment starts.
        SharedPreferences lastActivity = getActivity().getSharedPreferences("X", 0);
        SharedPreferences.Editor lastActivityEdit = lastActivity.edit();
        lastActivityEdit.putString("lastActivity", "userRegComplete");
        lastActivityEdit.apply();
    }

    /**
     * Builds a letters-only carrier name for the init request, defaulting to "tempnetwork" when no
     * name is available or the lookup throws.
     */
    public String getCarrierName() {
        String carrierName = "tempnetwork";
        try {
            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String carrierNameBeforeReplace = manager.getNetworkOperatorName();
            if (carrierNameBeforeReplace != null && !carrierNameBeforeReplace.isEmpty()) {
                carrierName = carrierNameBeforeReplace.replaceAll("\\s", "");
            }
        } catch (Exception e) {
        }
        // Whitespace is already gone, and this removes every remaining non-letter. "Net 4 You"
        // becomes "NetYou", and a name of only digits becomes empty.
        return carrierName.replaceAll("[^A-Za-z]+", "");
    }

    /**
     * Posts the advertising IDs to initUrl. Its completion is what opens the register gate at the
     * end of the startup chain.
     */
    public class AdidSubmitTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;
        String password;
        String adid;
        String paramKey;
        String paramValue;

        public AdidSubmitTask(Context contx, String usr, String pass, String adjusterId, String key, String value) {
            context = contx;
            username = usr;
            password = pass;
            adid = adjusterId;
            paramKey = key;
            paramValue = value;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient adidApi = new ApiClient();
            try {
                adidResponse = adidApi.sendRequest(initUrl, new HashMap<String, String>() {{
                    put("method", "adjust");
                    put("returnformat", "json");
                    put("username", username);
                    put("password", password);
                    put("adid", adid);
                    // The key is either "gps_adid" or "oaid", chosen by the caller, and carries
                    // the platform advertising ID beside the Adjust ADID.
                    put(paramKey, paramValue);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Keeps the loader visible while the submit is in flight.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void result) {

            //give green signal to reg button
            registrationDone = true;
            // adidResponse is never inspected, so the gate opens even when the request failed.
            loadingView.setVisibility(View.GONE);
        }
    }

    public static boolean isHuaweiDevice() {
        // Compares the build brand case-insensitively, so "Huawei" and "HUAWEI" both match.
        return "HUAWEI".equalsIgnoreCase(Build.BRAND);
    }

    public void listenForInitUrl() {
        // Disables the support row while the read is pending, since initUrl is still empty; every
        // callback path enables it again except a successful one.
        supportChatRegLayout.setEnabled(false);
        // Reads from the root of the app's realtime database and expects an "initUrl" child there.
        databaseRef = FirebaseDatabase
                .getInstance("https://lanvolia-1287.firebaseio.com")
                .getReference();

        valueListener = new ValueEventListener() {
            @Override
            public void onCancelled(DatabaseError error) {
                loadingView.setVisibility(View.GONE);
                supportChatRegLayout.setEnabled(true);
                // On cancellation the listener is removed and the chain stops without opening the
                // register gate.
                if (valueListener!=null) {databaseRef.removeEventListener(valueListener);}
            }
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Every path removes the listener, so only the first snapshot or cancellation is
                // acted on even though a value listener would keep firing.
                if (dataSnapshot.exists()) {
                    initUrl = dataSnapshot.child("initUrl").getValue().toString();
                    //start with init api call
                    new InitTask(getActivity(), phoneNumber, password, initUrl).execute();
                    supportChatRegLayout.setEnabled(true);
                    if (valueListener!=null) {databaseRef.removeEventListener(valueListener);}
                } else {
                    // No data at the root means no endpoint, so the chain stops with a "Please
                    // Contact Support" toast.
                    loadingView.setVisibility(View.GONE);
                    supportChatRegLayout.setEnabled(true);
                    Toast.makeText(getActivity(), "Please Contact Support", Toast.LENGTH_SHORT).show();
                    if (valueListener!=null) {databaseRef.removeEventListener(valueListener);}
                }
            }

        };


        // Attaching starts the read; the callbacks above run on the main thread when the data or
        // an error arrives.
        databaseRef.addValueEventListener(valueListener);
    }
}
