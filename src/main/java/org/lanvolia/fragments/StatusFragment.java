package org.lanvolia.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import api.ApiClient;
import api.BalanceApi;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.messaging.FirebaseMessaging;
import com.onesignal.OneSignal;

import app.rates.CountryNameResolver;


import app.sip.contact.EventDispatcher;


import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import com.google.firebase.database.ValueEventListener;


import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.AuthInfo;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.MediaEncryption;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;
import org.linphone.core.tools.Log;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.LinphoneService;
import org.lanvolia.call.CallActivity;
import org.lanvolia.call.CallIncomingActivity;
import org.lanvolia.call.CallOutgoingActivity;
import org.lanvolia.payments_lanvolia.PaymentLauncher;
import org.lanvolia.rates_lanvolia.UpdateRateActivity;
import org.lanvolia.settings_new.my_offers.OffersModel;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import session.UserSession;

import tracking.AdjustEventTracker;

import ui.BalanceLowDialog;
import app.styles.LoadingDialog;
import ui.NotificationDialog;
import ui.OffersCountdownDialog;
import ui.UpdatePopupDialog;

public class StatusFragment extends Fragment implements View.OnClickListener {
    public static StatusFragment instance;
    private final Handler handler = new Handler();
    CountryNameResolver contactCountries;
    ArrayList<String> pendingContacts;
    SharedPreferences contactPrefs;
    boolean attached = false;
    String unusedText = "";
    View rootView;
    ValueEventListener firebaseListenerKey;
    String cliNumber;
    int updateRequired = 0;
    String balanceState = "";
    String startRequested = "";
    int accountRemoved = 0;
    CountDownTimer balanceTimer;
    String referralResponse = "";
    String cliResponse = "";
    String supportResponse = "";
    String devicesResponse = "";
    String eventsResponse = "";
    String contactCountriesText = "";
    private CoreListenerStub coreListener;
    private ImageView callQuality, menuButton;
    private ImageView encryptionIcon;
    // Pending call quality refresh, cleared when the call ends or the view pauses
    private Runnable qualityUpdater;
    private Dialog zrtpDialog = null;
    private boolean inCallScreen;
    private int lastQualityLevel = -1;
    UserSession accountManager;
    TextView statusText;
    private ImageView addCreditButton;
    TextView usernameText;
    ImageView ledView;
    TextView voicemailCount;
    ImageView voicemailIcon;
    LinearLayout addCreditsLayout;
    LinearLayout verifyLayout;
    LinearLayout refreshBalanceLayout;
    CountDownTimer registrationTimer;
    int popupChecked = 0;
    int countryChecked = 0;
    String countryResponse = "";
    String popupResponse = "";
    String creditsResponse = "";
    String today = "";
    int secondsOfDay = 0;
    String userNumber, noFlag = "no", userPassword, connectedOnce = "yes";
    SharedPreferences.Editor contactEditor;
    int contactsSynced = 0;
    public TextView balanceText;
    String startupFlag = "no";
    int retryCount = 0, lastRetry = 0, spareCounter = 0, attemptCount = 0;
    int offersChecked = 0;
    int emptyCounter = 0;
    String offerPending = "", pendingMessage = "", lastStatus = "";
    String balanceResponse = "", balance = "";
    String extraValue = "";
    String avertionResponse = "";
    DatabaseReference firebaseListener;
    int failureCount = 0;

    private void syncOneSignalId(String myToken) {
        if (com.google.android.gms.common.GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(getActivity()) != 0) {
            String oneSignalId = OneSignal.getDeviceState().getUserId();
            if (oneSignalId != null) {
                // Only a OneSignal id that differs from the stored sent id is posted, so repeated
                // starts do not resend it.
                if (!myToken.equals(oneSignalId)) {
                    // Token slot "0" with pro "1" marks a OneSignal registration. On success,
                    // AndroidTokenTask stores the OneSignal id as the sent id because the token is
                    // "0".
                    new AndroidTokenTask("0", oneSignalId, "1").execute();
                }
            }
        }
    }

    final int ledForState(RegistrationState state) {
        try {
            Core lc = org.lanvolia.CoreHolder.getCore();
            boolean networkConnected;
            networkConnected = lc != null
                    && lc.getDefaultProxyConfig() != null
                    && lc.getDefaultProxyConfig().getState() == RegistrationState.Ok;
            // Connected needs both the reported state and the default proxy to be Ok. An Ok state
            // for another proxy shows as disconnected.
            if (state == RegistrationState.Ok && networkConnected) {
                return org.lanvolia.R.drawable.led_connected;
            } else if (state == RegistrationState.Progress) {
                return org.lanvolia.R.drawable.led_inprogress;
            } else if (state == RegistrationState.Failed) {
                return org.lanvolia.R.drawable.led_error;
            } else {
                return org.lanvolia.R.drawable.led_disconnected;
            }
        } catch (Exception e) {
            Log.e(e);
        }

        return org.lanvolia.R.drawable.led_disconnected;
    }

    final String statusFor(RegistrationState state) {


        Context context = getActivity();
        // After detach, strings come from the main activity or the service, because getActivity()
        // can be null on background threads.
        if (!attached && LinphoneActivity.isInstantiated()) {
            context = LinphoneActivity.instance();
        } else if (!attached && LinphoneService.isReady()) {
            context = LinphoneService.getInstance();
        }
        try {
            // Any exception, such as no core or no default proxy, falls through to the in-progress
            // text below.
            if (state == RegistrationState.Ok && org.lanvolia.CoreHolder.getCore().getDefaultProxyConfig().getState() == RegistrationState.Ok) {
                // Reaching Online clears the activity's connecting flag and restores connectedOnce
                // to "yes".
                if(LinphoneActivity.instance().connectingFlag ==1 || connectedOnce.equals("no")){
                    LinphoneActivity.instance().connectingFlag = 0;
                    connectedOnce="yes";
                    }

                return context.getString(org.lanvolia.R.string.status_connected);
            } else if (state == RegistrationState.Progress) {
                return context.getString(org.lanvolia.R.string.status_in_progress);
            } else if (state == RegistrationState.Failed) {
                // A failure while the activity is still connecting is shown as "Connecting...."
                // instead of the error text.
                if (LinphoneActivity.instance().connectingFlag == 1 ) {return "Connecting....";} else {return context.getString(org.lanvolia.R.string.status_error);}
            } else {
                return context.getString(org.lanvolia.R.string.status_in_progress);
            }
        } catch (Exception e) {
            Log.e(e);
        }
        return context.getString(org.lanvolia.R.string.status_in_progress);
    }

    private void registerOneSignal(String mytoken) {
        SharedPreferences oneSignal = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        String isOneSignal = oneSignal.getString("isOneSignal","N/A");

        // The first call initialises OneSignal and marks it done. The id is checked 9 seconds
        // later, so it is only requested after initialisation has had time to run. Later calls
        // check at once.
        if (isOneSignal.equals("yes")) {syncOneSignalId(mytoken);} else {

            OneSignal.setLogLevel(OneSignal.LOG_LEVEL.VERBOSE, OneSignal.LOG_LEVEL.NONE);
            OneSignal.initWithContext(getActivity().getApplicationContext());
            OneSignal.setAppId(getActivity().getString(org.lanvolia.R.string.oneSignalId));
            OneSignal.promptForPushNotifications();

            SharedPreferences.Editor editor = oneSignal.edit();
            editor.putString("isOneSignal", "yes");
            editor.apply();

            Thread thread3 = new Thread() {

                @Override
                public void run() {
                    try {
                        sleep(9000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } finally {
                        // runOnUiThread is in finally, so the check runs even when the sleep is
                        // interrupted. getActivity() may be null by then if the fragment has
                        // detached.
                        getActivity().runOnUiThread(() -> syncOneSignalIdLater(mytoken));
                    }
                }
                private void syncOneSignalIdLater(String appToken) {
                    syncOneSignalId(appToken);
                }
            };
            thread3.start();
        }
    }

    private void updateAccountViews() {

        if ( org.lanvolia.CoreHolder.isInstantiated() && org.lanvolia.CoreHolder.getCore() != null) {
            voicemailCount.setVisibility(View.GONE);
            // The voicemail count is shown only outside the call screens, and only while the core
            // is ready.
            if (!(!inCallScreen || !attached)) {
            } else if (!inCallScreen) {
                voicemailCount.setVisibility(View.VISIBLE);
            }

            // With no proxy configs at all, the status shows "no account" and a disconnected LED.
            if (org.lanvolia.CoreHolder.getCore().getProxyConfigList().length == 0) {
                ledView.setImageResource(org.lanvolia.R.drawable.led_disconnected);
                statusText.setText(getString(org.lanvolia.R.string.no_account));
            }
        }
    }

    /**
     * Reapplies the payload numbering saved by applyCodecSettings. Nothing runs if no setting was
     * saved.
     */
    final void restorePayloadSettings(){
        SharedPreferences payloadPrefs = this.getActivity().getSharedPreferences("checkNewVerison",Context.MODE_PRIVATE);
        String payloadSet = payloadPrefs.getString("payloadSet", "N/A");
        boolean pvalueG729 = payloadPrefs.getBoolean("getBool_g729", true);
        boolean pvaluePcmu = payloadPrefs.getBoolean("getBool_pcmu", true);


        if (!payloadSet.equals("N/A")) {
            try {
                Core iLC = org.lanvolia.CoreHolder.getCore();
                String setType = "";
                String setNumber = "";

                // "0" restores the standard numbers 0, 8 and 18. Otherwise the stored value is
                // "type-number": "8-97" renumbers the PCMA payload type to 97. Any failure, such
                // as a value with no dash, is swallowed.
                if (payloadSet.equals("0")) {

                    iLC.getPayloadType("PCMU", 8000, 1).setNumber(0);
                    iLC.getPayloadType("PCMA", 8000, 1).setNumber(8);
                    iLC.getPayloadType("g729", 8000, 1).setNumber(18);

                } else {
                    setType = payloadSet.substring(0, payloadSet.indexOf("-"));
                    setNumber = payloadSet.substring(payloadSet.indexOf("-") + 1);

                    if (setType.equals("0")) {
                        iLC.getPayloadType("PCMU", 8000, 1).setNumber(Integer.parseInt(setNumber));
                    }

                    if (setType.equals("8")) {
                        iLC.getPayloadType("PCMA", 8000, 1).setNumber(Integer.parseInt(setNumber));
                    }

                    if (setType.equals("18")) {
                        iLC.getPayloadType("g729", 8000, 1).setNumber(Integer.parseInt(setNumber));
                    }
                }
            } catch (final Exception ilcException) {

            }



        }

    }

    private void startQualityMonitor() {
        callQuality.setVisibility(View.VISIBLE);

        handler.postDelayed(
                qualityUpdater =
                        new Runnable() {
                            // The call is captured once, when the runnable is created. The loop
                            // keeps polling that call while inCallScreen is true, and stops with
                            // qualityUpdater cleared when there was no call.
                            final Call call = org.lanvolia.CoreHolder.getCore().getCurrentCall();

                            @Override
                            public void run() {
                                if (call == null) {
                                    qualityUpdater = null;
                                    return;
                                }
                                float quality = call.getCurrentQuality();
                                updateQualityIcon(quality);
                                if (inCallScreen) {
                                    handler.postDelayed(this, /* every */ 1000);
                                } else {
                                    qualityUpdater = null;
                                }
                            }
                        },
                /* first try is after */      1000);
    }

    private void updateQualityIcon(float quality) {
        // The icon changes only when the integer part of the quality changes. A drop from 3.9 to
        // 3.1 keeps level 3 and redraws nothing.
        if ((int) quality == lastQualityLevel) {
            return;
        }

        // Quality maps to five icons by whole steps: 4 and above, 3, 2, 1, and below 1.
        if (quality >= 4) {
            callQuality.setImageResource(org.lanvolia.R.drawable.call_quality_indicator_4);
        } else if (quality >= 3) {
            callQuality.setImageResource(org.lanvolia.R.drawable.call_quality_indicator_3);
        } else if (quality >= 2) {
            callQuality.setImageResource(org.lanvolia.R.drawable.call_quality_indicator_2);
        } else if (quality >= 1) {
            callQuality.setImageResource(org.lanvolia.R.drawable.call_quality_indicator_1);
        } else {
            callQuality.setImageResource(org.lanvolia.R.drawable.call_quality_indicator_0);
        }

        lastQualityLevel = (int) quality;
    }



    final void clearAppData(){
        try {
            ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            am.clearApplicationUserData();
        } catch (Exception ex){ex.printStackTrace();}
    }

    private Date parseDate(String dateString) throws Exception
    {
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
        Date date=sdf.parse(dateString);
        return date;
    }


    public void startRegistrationTimer(RegistrationState state) {

        // Counts down 3 seconds in 1-second ticks, passing the registration state through to the
        // timer.
        registrationTimer = new RegistrationCountdownTimer(this, 3000, 1000,state).start();
    }

    public String getProxyField(String reqField) {
        String field_result = "notfound";
        Core iCore = org.lanvolia.CoreHolder.getCore();

        // Always reads the first proxy config. Unknown field names, or no core, return "notfound".
        if (iCore != null && reqField.equals("proxy")) {
            ProxyConfig proxy_list[] = iCore.getProxyConfigList();
            ProxyConfig mSetting = proxy_list[0];
            field_result = mSetting.getServerAddr();
        } else if (iCore != null && reqField.equals("domain")) {
            ProxyConfig proxy_list[] = iCore.getProxyConfigList();
            ProxyConfig mSetting = proxy_list[0];

            field_result = mSetting.getDomain();
        }

        return field_result;
    }

    public boolean isNetworkAvailable(Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    public String getOperatorName() {
        String operator = "tempnetwork";
        try {
            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String networkOperator = manager.getNetworkOperatorName();
            if (networkOperator != null && !networkOperator.isEmpty()) {
                operator = networkOperator.replaceAll("\\s", "");
            }
        } catch (Exception e) {

        }
        // Spaces are removed first, then anything that is not an ASCII letter, so "Air Tel 4G"
        // gives "AirTelG". Without an operator name the result is "tempnetwork".
        return operator.replaceAll("[^A-Za-z]+", "");
    }

    public void updateEncryptionIcon(final Call call) {
        if (call != null) {
            voicemailCount.setVisibility(View.GONE);
            MediaEncryption encryption = call.getCurrentParams().getMediaEncryption();
            encryptionIcon.setVisibility(View.VISIBLE);

            // SRTP, DTLS and verified ZRTP all show as secure. Unverified ZRTP shows as pending.
            // Anything else shows as insecure, and the icon is hidden when encryption is set to
            // None.
            if (encryption == MediaEncryption.SRTP
                    || (encryption == MediaEncryption.ZRTP
                    && call.getAuthenticationTokenVerified())
                    || encryption == MediaEncryption.DTLS) {
                encryptionIcon.setImageResource(org.lanvolia.R.drawable.security_ok);
            } else if (encryption == MediaEncryption.ZRTP
                    && !call.getAuthenticationTokenVerified()) {
                encryptionIcon.setImageResource(org.lanvolia.R.drawable.security_pending);
            } else {
                encryptionIcon.setImageResource(org.lanvolia.R.drawable.security_ko);
                if (UserSession.getInstance().getMediaEncryption() == MediaEncryption.None) {
                    encryptionIcon.setVisibility(View.GONE);
                }
            }

            // Only ZRTP calls get a tap handler, for opening the verification dialog. Other modes
            // clear any handler left from an earlier call.
            if (encryption == MediaEncryption.ZRTP) {
                encryptionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showZrtpDialog(call);
                    }
                });
            } else {
                encryptionIcon.setOnClickListener(null);
            }
        }
    }

    /**
     * Fetches the balance for the first account's username. The label shows "Checking" until the
     * reply arrives.
     */
    public void refreshBalance() {
        String mUsername = UserSession.getInstance().getAccountUsername(0);
        new BalanceTask(mUsername).execute();
    }

    /**
     * Runs every startup check, each on its own thread. Tasks gated on updateRequired == 0 see the
     * value at the time they are scheduled, and any task that sets it blocks those scheduled after
     * it.
     */
    public void runStartupTasks(final RegistrationState state) {
        String runNowPopUp = "";

        //Checking balance
        new Thread() {

            @Override
            public void run() {
                try {
                    String connectionStatus = statusFor(state);


                    // While a delayed balance check is pending, this path marks it as stopped and
                    // schedules checkBalanceLater, which reads the balance after 5 seconds. The
                    // return skips the immediate balance fetch below, but the other startup checks
                    // still run.
                    if (connectionStatus.equals("Online") && balanceState.equals("runCounterForBal"  )) {
                        if(isNetworkAvailable(getActivity())) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    balanceState = "stopUpdate";
                                    balanceText.setText("Checking");
                                    SharedPreferences balnceDatePrefs;
                                    SharedPreferences.Editor balnceDateEditor;
                                    balnceDatePrefs = getActivity().getSharedPreferences("UpdateBalanceOk", Context.MODE_PRIVATE);
                                    balnceDateEditor = balnceDatePrefs.edit();
                                    balnceDateEditor.putString("setToUpdate", "stopUpdate");
                                    balnceDateEditor.apply();
                                    checkBalanceLater();
                                }
                            });
                            return;
                        }
                    }


                    // The balance is fetched when no update has been flagged yet, or when
                    // balanceState asks for it. In both cases registration must be reported as
                    // "Online".
                    if ((updateRequired == 0 || balanceState.equals("updateNow")) && connectionStatus.equals("Online")) {
                            try {
                                String mUsername = userNumber;
                                BalanceApi balanceApi = new BalanceApi();

                            balanceResponse = balanceApi.fetchBalance(LinphoneActivity.instance().getApiUrl(), mUsername);


                        } catch (Exception ex) {
                            if (getActivity() !=null){
                                Toast.makeText(getActivity(), "Balance service temporarily down",Toast.LENGTH_SHORT);
                            }

                        }



                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        updateRequired = 1;

                                        SharedPreferences.Editor balnceDateEditor;
                                        balnceDateEditor = getActivity().getSharedPreferences("UpdateBalanceOk", Context.MODE_PRIVATE).edit();
                                        balnceDateEditor.putString("setToUpdate", "stopUpdate");
                                        balnceDateEditor.apply();

                                        if(balanceResponse !=null) {
                                            JSONObject jObj = new JSONObject(balanceResponse);
                                            String blnceMsg = jObj.getString("balance");
                                            if (blnceMsg != null) {
                                                // Rounds to cents. 1.2349 gives round(123.49) = 123,
                                                // which is 1.23.
                                                double innerBalance = (double) Math.round(Double.valueOf(blnceMsg) * 100.00) / 100.00;
                                                balance = String.valueOf(innerBalance);
                                                balanceText.setText("USD " + balance);
                                                SharedPreferences.Editor balanceEditor;
                                                balanceEditor = getActivity().getSharedPreferences("BalanceAmount", Context.MODE_PRIVATE).edit();
                                                balanceEditor.putString("saveAmount", balance);
                                                balanceEditor.apply();

                                                // The alert bands are (1, 2), (0.10, 1] and below
                                                // 0.10. Exactly 0.10 is excluded by the first test,
                                                // so it raises no alert and leaves the flags
                                                // unchanged. The inner branch for above 2.00 can
                                                // never be reached here, because the outer test
                                                // requires a value below 2.00.
                                                if (innerBalance != 0.10 && innerBalance < (double) 2.00) {
                                                    SharedPreferences updateDialogBalance;
                                                    String showLessThantwo = "", showLessThanOne = "", showLessThanZero = "";
                                                    updateDialogBalance = getActivity().getSharedPreferences("UpdateDialogBalance", Context.MODE_PRIVATE);

                                                    showLessThantwo = updateDialogBalance.getString("lessThanTwo", "N/A");
                                                    showLessThanOne = updateDialogBalance.getString("lessThanOne", "N/A");
                                                    showLessThanZero = updateDialogBalance.getString("lessThanZero", "N/A");

                                                    if (innerBalance > (double) 1.00 && innerBalance < (double) 2.00) {

                                                        // Each band shows its alert once. Entering a band
                                                        // marks it "done" and resets the other two, so
                                                        // dropping from 1.5 to 0.8 alerts again, while a
                                                        // second reading of 1.4 does not.
                                                        if (!showLessThantwo.equals("done")) { //Checking if show has been triggered
                                                            SharedPreferences.Editor dialogEditor;
                                                            dialogEditor = getActivity().getSharedPreferences("UpdateDialogBalance", Context.MODE_PRIVATE).edit();
                                                            dialogEditor.putString("lessThanTwo", "done");
                                                            dialogEditor.putString("lessThanOne", "NotDone");
                                                            dialogEditor.putString("lessThanZero", "NotDone");
                                                            dialogEditor.apply();

                                                            BalanceLowDialog balanceLowDialog = new BalanceLowDialog();
                                                            balanceLowDialog.create(getActivity(), "Balance Low Alert", true);
                                                            balanceLowDialog.show();
                                                        }
                                                    } else if (innerBalance > (double) 0.10 && innerBalance <= (double) 1.00) {

                                                        if (!showLessThanOne.equals("done")) {
                                                            SharedPreferences.Editor dialogEditor;
                                                            dialogEditor = getActivity().getSharedPreferences("UpdateDialogBalance", Context.MODE_PRIVATE).edit();
                                                            dialogEditor.putString("lessThanOne", "done");
                                                            dialogEditor.putString("lessThanTwo", "NotDone");
                                                            dialogEditor.putString("lessThanZero", "NotDone");
                                                            dialogEditor.apply();

                                                            BalanceLowDialog balanceLowDialog = new BalanceLowDialog();
                                                            balanceLowDialog.create(getActivity(), "Balance Low Alert", true);
                                                            balanceLowDialog.show();
                                                        }
                                                    } else if (innerBalance < (double) 0.10) {

                                                        if (!showLessThanZero.equals("done")) {
                                                            SharedPreferences.Editor dialogEditor;
                                                            dialogEditor = getActivity().getSharedPreferences("UpdateDialogBalance", Context.MODE_PRIVATE).edit();
                                                            dialogEditor.putString("lessThanZero", "done");
                                                            dialogEditor.putString("lessThanTwo", "NotDone");
                                                            dialogEditor.putString("lessThanOne", "NotDone");
                                                            dialogEditor.apply();

                                                            BalanceLowDialog balanceLowDialog = new BalanceLowDialog();
                                                            balanceLowDialog.create(getActivity(), "Balance Low Alert", true);
                                                            balanceLowDialog.show();
                                                        }
                                                    } else if (innerBalance > (double) 2.00) {
                                                        SharedPreferences.Editor dialogEditor;
                                                        dialogEditor = getActivity().getSharedPreferences("UpdateDialogBalance", Context.MODE_PRIVATE).edit();
                                                        dialogEditor.putString("lessThanTwo", "NotDone");
                                                        dialogEditor.putString("lessThanOne", "NotDone");
                                                        dialogEditor.putString("lessThanZero", "NotDone");
                                                        dialogEditor.apply();
                                                    }
                                                }
                                            }
                                            // Payment analytics are sent after every successful
                                            // balance parse, whatever the balance value.
                                            trackPayment(jObj);
                                        } else {
                                            if (LinphoneActivity.isInstantiated()) {
                                                LinphoneActivity.instance().showNetworkUnreachableDialog("Balance 01");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A reply without a "balance" field is checked for
                                        // "blocked" = "1", which reports the IP block to the
                                        // activity.
                                        if(balanceResponse !=null) {
                                            try {
                                                JSONObject jObj = new JSONObject(balanceResponse);
                                                String offlineRequest = jObj.getString("blocked");
                                                if (offlineRequest.equals("1")) {
                                                    if (LinphoneActivity.isInstantiated()) {
                                                        LinphoneActivity.instance().showBlockedIpDialog("Balance 01");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                if (getActivity() !=null){
                                                    Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);
                                                }

                                            }

                                        }

                                    }
                                }
                            });
                    }
                } catch (Exception exceptionHere) {
                }

            }
        }.start();


        //Popup notification
        if (popupChecked == 0 && startupFlag.equals("no") && isNetworkAvailable(getActivity())) {
                // Flag is set before the request, so the popup check runs at most once per
                // fragment instance even if the request fails.
                popupChecked = 1;
                final LoadingDialog LoadingDialog = new LoadingDialog();

                String timeSaved_PopUp = "";
                SimpleDateFormat curFormater;
                Date dateObj;
                int result;


                try {

                    SharedPreferences prefsPopUp = getActivity().getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE);
                    timeSaved_PopUp = prefsPopUp.getString("timeSaved_PopUp", "0");
                    String dateSaved_PopUp = prefsPopUp.getString("dateSaved_PopUp", "2019-Mar-20");
                    runNowPopUp = prefsPopUp.getString("runNowPopUp", "no");

                    Date dateObscustomerV = Calendar.getInstance().getTime();
                    DateFormat dfobscustomerV = new SimpleDateFormat("HH");
                    DateFormat dfobscustomerV2 = new SimpleDateFormat("mm");
                    String dftimeV = dfobscustomerV.format(dateObscustomerV);
                    String dfmin = dfobscustomerV2.format(dateObscustomerV);

                    DateFormat dateFormatToday = new SimpleDateFormat("yyyy-MMM-dd");
                    today = dateFormatToday.format(new Date());

                    // Seconds since midnight at minute precision, with seconds ignored. 09:05
                    // gives 9*3600 + 5*60 = 32700.
                    secondsOfDay = (Integer.parseInt(dftimeV) * 60 * 60) + (Integer.parseInt(dfmin) * 60);


                    curFormater = new SimpleDateFormat("yyyy-MMM-dd", Locale.ENGLISH);
                    dateObj = curFormater.parse(today);
                    Date dateObj2 = curFormater.parse(dateSaved_PopUp);

                    // Both dates are parsed back from the day-only pattern, so compareTo returns
                    // -1, 0 or 1 by calendar day alone. Only a result of exactly 1 counts as a
                    // later day.
                    result = dateObj.compareTo(dateObj2);

                } catch (ParseException e) {
                    e.printStackTrace();
                    // An unparsable saved date is treated as the same day, so the time-of-day test
                    // then decides.
                    result = 0;
                }

                    // The popup runs when forced, when today is after the saved date, or on the
                    // saved date once the current minute of the day passes the saved second count.
                    // Both values are in seconds since midnight: 14:30 is 14*3600 + 30*60 = 52200.
                    if (runNowPopUp.equals("yes") || result == 1 || (result == 0 && secondsOfDay > Integer.parseInt(timeSaved_PopUp))) {
                        LoadingDialog.create(getActivity());
                        // The loading spinner is shown only for a forced run. Scheduled runs fetch
                        // quietly in the background.
                        if (runNowPopUp.equals("yes")) {
                            LoadingDialog.show();
                        }

                        Thread thread2 = new Thread() {
                            @Override
                            public void run() {
                                statusFor(state);

                                try {

                                    String mUsername = userNumber;

                                    ApiClient popupApi = new ApiClient();

                                    try {
                                        popupResponse = popupApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                                            {
                                                put("method", "popup");
                                                put("returnformat", "json");
                                                put("username",mUsername);
                                            }
                                        });
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                               } catch (Exception ex) {
                                    try {
                                        if (getActivity() !=null){
                                            Toast.makeText(getActivity(), "Init service temporarily down",Toast.LENGTH_SHORT);
                                        }
                                    } catch (Exception toastEx) {
                                        return;
                                    }
                                }

                                try {
                                    getActivity().runOnUiThread(new Runnable() {
                                        public void run() {
                                            try {

                                                if(popupResponse !=null) {
                                                    JSONObject jObj_ = new JSONObject(popupResponse);
                                                    String resultPopUp = jObj_.getString("Result");

                                                    int sleepTime = 24; //Time for the next alert in hours

                                                    // The next popup time is set to 24 hours from now
                                                    // and saved as a day string plus seconds since
                                                    // midnight. This is written before the result is
                                                    // checked, so even a "no popup" reply pushes the
                                                    // next check back a day.
                                                    Date d = new Date(Calendar.getInstance().getTime().getTime() + sleepTime * (3600 * 1000L));
                                                    DateFormat dfobs = new SimpleDateFormat("HH");
                                                    DateFormat dfobs2 = new SimpleDateFormat("mm");
                                                    String dftime = dfobs.format(d);
                                                    String dfmin = dfobs2.format(d);

                                                    DateFormat dateFormatToday = new SimpleDateFormat("yyyy-MMM-dd");
                                                    String today = dateFormatToday.format(d);

                                                    int timeSaved = (Integer.parseInt(dftime) * 60 * 60) + (Integer.parseInt(dfmin) * 60);


                                                    SharedPreferences.Editor timeEditor;
                                                    timeEditor = getActivity().getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE).edit();
                                                    timeEditor.putString("timeSaved_PopUp", String.valueOf(timeSaved));
                                                    timeEditor.putString("dateSaved_PopUp", today);
                                                    timeEditor.putString("runNowPopUp", "no");
                                                    timeEditor.apply();

                                                    // Only result "2" carries a dialog. Any other result
                                                    // just closes the loading dialog and reports the
                                                    // popup step as finished.
                                                    if (resultPopUp.equals("2")) {

                                                        String btn_name;
                                                        String notificationId;
                                                        String textone, texttwo, textthree, urltext, btnaction;


                                                        textone = jObj_.getString("text1");
                                                        notificationId = jObj_.getString("notiid");
                                                        texttwo = jObj_.getString("URL");
                                                        urltext = jObj_.getString("text2");
                                                        textthree = jObj_.getString("text3");
                                                        btn_name = jObj_.getString("button_name");
                                                        btnaction = jObj_.getString("action");

                                                        LoadingDialog.dismiss();


                                                        SharedPreferences SavedNotoficationId;
                                                        String notificationIDPref = "";
                                                        SavedNotoficationId = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                                                        notificationIDPref = SavedNotoficationId.getString("notificationId", "no_id");

                                                        if (!notificationId.equals(notificationIDPref)) {

                                                            LoadingDialog.dismiss();
                                                            // A stored notification id made only of digits (for
                                                            // example "12" or "3.5") means one was already
                                                            // recorded, so the popup is skipped and the activity
                                                            // is told popups are done. The default "no_id" fails
                                                            // the pattern and lets the dialog show.
                                                            if (notificationIDPref.matches("^[1-9]\\d*(\\.\\d+)?$")) {
                                                                LinphoneActivity.instance().onPopupFinished();

                                                            } else {
                                                                NotificationDialog openDialog = new NotificationDialog();
                                                                openDialog.create(getActivity(), textone, texttwo, urltext, textthree, btn_name, btnaction, userNumber);
                                                                openDialog.show();
                                                            }
                                                        } else {

                                                            // Same notification again: reset the stored message state
                                                            SharedPreferences.Editor editor;
                                                            editor = SavedNotoficationId.edit();
                                                            editor.putString("displayMsgDialog", "no");
                                                            editor.putString("hasClickAction", "no");
                                                            editor.putString("messsage", "N/A");
                                                            editor.putString("messsageTitle", "N/A");
                                                            editor.putString("messsageLable", "N/A");
                                                            editor.putString("messsageImgId", "N/A");
                                                            editor.putString("messsageImgUrl", "N/A");
                                                            editor.putString("messsageBtnAction", "Close");
                                                            editor.putString("view_msg_name", "View Message");
                                                            editor.putString("notificationId", "no_id");
                                                            editor.apply();

                                                            NotificationDialog openDialog = new NotificationDialog();
                                                            openDialog.create(getActivity(), textone, texttwo, urltext, textthree, btn_name, btnaction, userNumber);
                                                            openDialog.show();
                                                        }


                                                    } else {
                                                        LoadingDialog.dismiss();
                                                        LinphoneActivity.instance().onPopupFinished();
                                                    }
                                                }

                                            } catch (Exception e) {
                                                if(popupResponse !=null) {
                                                    try {
                                                        JSONObject jObj = new JSONObject(popupResponse);
                                                        String offlineRequest = jObj.getString("blocked");
                                                        if (offlineRequest.equals("1")) {
                                                            if (LinphoneActivity.isInstantiated()) {
                                                                LinphoneActivity.instance().showBlockedIpDialog("Popup");
                                                            }
                                                        }
                                                    } catch (Exception ex) {
                                                        if (getActivity() !=null){
                                                            Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);
                                                        }

                                                    }

                                                }

                                            }
                                        }
                                    });
                                } catch (Exception ex) {
                                }
                            }
                        };
                        thread2.start();
                    }
        }

        //Offers
        if (offersChecked == 0 && isNetworkAvailable(getActivity()) && startupFlag.equals("no")) {
            offersChecked = 1;

            Thread thread2 = new Thread() {
                @Override
                public void run() {

                    try {

                        String Refer_ID = Settings.Secure.getString(getActivity().getContentResolver(),
                                Settings.Secure.ANDROID_ID);

                        ApiClient creditsApi = new ApiClient();

                        try {
                            creditsResponse = creditsApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                                {
                                    put("method", "mycreditsv3");
                                    put("password",userPassword);
                                    put("username", userNumber);
                                    put("uuid", Refer_ID);
                                    put("returnformat", "json");
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        try {
                            if (getActivity() !=null){
                                Toast.makeText(getActivity(), "Init service temporarily down",Toast.LENGTH_SHORT);
                            }
                        } catch (Exception toastEx) {
                            return;
                        }

                    }

                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    JSONObject jObj_ = new JSONObject(creditsResponse);
                                    // Any "error" key in the reply sets the offer to run again on
                                    // the next start, with no date stored.
                                    if (jObj_.toString().contains("\"error\":")) {
                                        SharedPreferences.Editor timeEditor;
                                        timeEditor = getActivity().getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE).edit();
                                        timeEditor.putString("runNowOffer", "yes");
                                        timeEditor.apply();

                                        return;
                                    }

                                    // "Result" is a string "1" when there are no offers and an
                                    // array otherwise. A "1" reply forces a retry next start. For
                                    // any other string, getJSONArray throws and control drops to
                                    // the blocked check below.
                                    String resultOffer = jObj_.getString("Result");

                                    if (resultOffer.equals("1")) {
                                        SharedPreferences.Editor timeEditor;
                                        timeEditor = getActivity().getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE).edit();
                                        timeEditor.putString("runNowOffer", "yes");
                                        timeEditor.apply();
                                        return;
                                    }

                                    JSONArray msgData = jObj_.getJSONArray("Result");

                                    //Offer list not empty

                                    if (msgData.length() > 0) {

                                        // A non-empty offer list sets the activity's offer status
                                        // to 0 before any schedule or ownership check.
                                        LinphoneActivity.offersStatus = 0;
                                        JSONObject entry = null;
                                        String validTill = null, countdowned = "", owned = "", credit = "", discount = "", voucher_msg = "";
                                        OffersModel dataObj = null;

                                        validTill = "";


                                        SharedPreferences prefsOffer = getActivity().getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE);
                                        String timeSaved_Offer = prefsOffer.getString("timeSaved_Offer", "0");
                                        String dateSaved_Offer = prefsOffer.getString("dateSaved_Offer", "2019-Mar-20");
                                        String runNowOffer = prefsOffer.getString("runNowOffer", "no");

                                        Date dateObscustomerV = Calendar.getInstance().getTime();
                                        DateFormat dfobscustomerV = new SimpleDateFormat("HH");
                                        DateFormat dfobscustomerV2 = new SimpleDateFormat("mm");
                                        String dftimeV = dfobscustomerV.format(dateObscustomerV);
                                        String dfmin = dfobscustomerV2.format(dateObscustomerV);

                                        DateFormat dateFormatToday = new SimpleDateFormat("yyyy-MMM-dd");
                                        String today = dateFormatToday.format(new Date());

                                        int secondsOfDay = (Integer.parseInt(dftimeV) * 60 * 60) + (Integer.parseInt(dfmin) * 60);


                                        SimpleDateFormat curFormater;
                                        Date dateObj, dateObj2;

                                        curFormater = new SimpleDateFormat("yyyy-MMM-dd", Locale.ENGLISH);
                                        dateObj = curFormater.parse(today);
                                        dateObj2 = curFormater.parse(dateSaved_Offer);

                                        int result = dateObj.compareTo(dateObj2);


                                        // Same schedule test as the popup, using the separate
                                        // offer date and time keys in the same preference file.
                                        if (runNowOffer.equals("yes") || result == 1 || (result == 0 && secondsOfDay > Integer.parseInt(timeSaved_Offer))) {


                                            boolean hasOffer = false, hasActiveOffer = false;
                                            for (int i = 0; i < msgData.length(); i++) {
                                                entry = msgData.getJSONObject(i);

                                                countdowned = entry.getString("countdown");

                                                // Only entries with countdown "1" and a non-zero
                                                // discount are candidates. An unowned entry wins and
                                                // stops owned entries from replacing it. Later
                                                // unowned entries still overwrite the earlier one,
                                                // so the last unowned entry is shown.
                                                if (countdowned.equals("1")) {

                                                    owned = entry.getString("owned");

                                                    if (owned.equals("0")) {

                                                        if (!entry.getString("discount").equals("0")) {
                                                            validTill = entry.getString("validtill");
                                                            credit = entry.getString("Credit");
                                                            discount = entry.getString("discount");
                                                            voucher_msg = entry.getString("Voucher");
                                                            JSONArray jsonArray = entry.getJSONArray("dvalid");

                                                            dataObj = new OffersModel(validTill, owned, countdowned, credit, discount, voucher_msg, jsonArray);
                                                            hasOffer = true;
                                                            hasActiveOffer = true; //To skip other valid offers
                                                        }
                                                    } else {
                                                        // Owned entries are used only while no unowned entry
                                                        // has been found yet, and the last such one is kept.
                                                        if (!hasActiveOffer) {
                                                            if (owned.equals("1")) {

                                                                if (!entry.getString("discount").equals("0")) {

                                                                    validTill = entry.getString("validtill");
                                                                    credit = entry.getString("Credit");
                                                                    discount = entry.getString("discount");
                                                                    voucher_msg = entry.getString("Voucher");
                                                                    JSONArray jsonArray = entry.getJSONArray("dvalid");

                                                                    dataObj = new OffersModel(validTill, owned, countdowned, credit, discount, voucher_msg, jsonArray);
                                                                    hasOffer = true;
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // Showing an offer moves the next showing 24 hours
                                            // ahead. If nothing qualified, runNowOffer is set so
                                            // the check repeats on the next start instead of
                                            // waiting a day.
                                            if (hasOffer && dataObj != null) {

                                                int sleepTime = 24; //Time for the next show in hours
                                                Date d = new Date(Calendar.getInstance().getTime().getTime() + sleepTime * (3600 * 1000L));
                                                DateFormat dfobs = new SimpleDateFormat("HH");
                                                DateFormat dfobs2 = new SimpleDateFormat("mm");
                                                String dftime = dfobs.format(d);
                                                String nextMin = dfobs2.format(d);

                                                DateFormat dateFormatNext = new SimpleDateFormat("yyyy-MMM-dd");
                                                String nextDay = dateFormatNext.format(d);

                                                int nextTimeSaved = (Integer.parseInt(dftime) * 60 * 60) + (Integer.parseInt(nextMin) * 60);


                                                SharedPreferences.Editor timeEditor;
                                                timeEditor = getActivity().getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE).edit();
                                                timeEditor.putString("timeSaved_Offer", String.valueOf(nextTimeSaved));
                                                timeEditor.putString("dateSaved_Offer", nextDay);
                                                timeEditor.putString("runNowOffer", "no");
                                                timeEditor.apply();


                                                final OffersCountdownDialog offerWindow = new OffersCountdownDialog();
                                                offerWindow.show(getActivity(), dataObj, userNumber);
                                                offerWindow.setupViews();


                                            } else {

                                                SharedPreferences.Editor timeEditor;
                                                timeEditor = getActivity().getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE).edit();
                                                timeEditor.putString("runNowOffer", "yes");
                                                timeEditor.apply();
                                            }


                                        }


                                    } else {

                                        SharedPreferences.Editor timeEditor;
                                        timeEditor = getActivity().getSharedPreferences("NextPopupDateAndTime", Context.MODE_PRIVATE).edit();
                                        timeEditor.putString("runNowOffer", "yes");
                                        timeEditor.apply();
                                    }
                                } catch (Exception ex) {


                                    if(creditsResponse !=null) {
                                        try {
                                            JSONObject jObj = new JSONObject(creditsResponse);
                                            String offlineRequest = jObj.getString("blocked");
                                            if (offlineRequest.equals("1")) {
                                                if (LinphoneActivity.isInstantiated()) {
                                                    LinphoneActivity.instance().showBlockedIpDialog("mycreditsv3");
                                                }
                                            }
                                        } catch (Exception ex2) {
                                            if (getActivity() !=null){
                                                Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);
                                            }

                                        }

                                    }

                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            };
            thread2.start();
        }

        //App version and rates check
        if (updateRequired == 0) {

            Thread thread3 = new Thread() {

                @Override
                public void run() {

                    try {
                        String connectionStatus = statusFor(state);
                     if (connectionStatus.equals("Online")) {



                         try {

                             ApiClient avertionApi = new ApiClient();

                             avertionResponse = avertionApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                                 {
                                     put("method", "avertion");
                                     put("returnformat", "json");
                                 }
                             });
                         } catch (Exception ex) {
                             ex.printStackTrace();
                         }


                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        if(avertionResponse !=null) {
                                            JSONObject jObj_ = new JSONObject(avertionResponse);
                                                    String numberRequest = jObj_.getString("result");
                                                    String latestRates = jObj_.getString("rate");

                                                    // Server reports a newer app version code
                                                    if (Integer.parseInt(numberRequest) > 5094) {
                                                        updateRequired = 1;
                                                        final UpdatePopupDialog updateDialog = new UpdatePopupDialog();
                                                        updateDialog.create(getActivity());
                                                        updateDialog.show();
                                                        updateDialog.setMessage("Would you like to update the latest version? ");


                                                    }
                                                    //check for rate

                                            SharedPreferences localrateversion = getActivity().getSharedPreferences("rate_version_code", Context.MODE_PRIVATE);
                                            String localrate = localrateversion.getString("versionCode", "N/A");

                                            if(localrate.equals("N/A")){
                                                // With no stored rate version, "4.6" is the
                                                // baseline, so a server rate above 4.6 opens the
                                                // rate update screen.
                                                localrate = "4.6";
                                            }

                                            // Both values are parsed as doubles, so "4.10"
                                            // compares as 4.1 and is lower than "4.6".
                                            if(Double.parseDouble(latestRates) > Double.parseDouble(localrate)){
                                                Intent rates = new Intent(getActivity(), UpdateRateActivity.class);
                                                getActivity().startActivity(rates);

                                            }
                                        } else {
                                            if (LinphoneActivity.isInstantiated()) {
                                                LinphoneActivity.instance().showNetworkUnreachableDialog("Avertion");
                                            }
                                        }
                                    } catch (JSONException e) {
                                        if(avertionResponse !=null) {
                                            try {
                                                JSONObject jObj = new JSONObject(avertionResponse);
                                                String offlineRequest = jObj.getString("blocked");
                                                if (offlineRequest.equals("1")) {
                                                    if (LinphoneActivity.isInstantiated()) {
                                                        LinphoneActivity.instance().showBlockedIpDialog("Avertion");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                if (getActivity() !=null){
                                                    Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);
                                                }

                                            }

                                        }
                                    }
                                }
                            });


                        }
                    }catch (Exception exceptionHere){

                    }
                }
            };
            thread3.start();
        }

        //Push token
        if (updateRequired == 0) {
            new Thread() {
                private void onTokenReceived(String savedToken, String token) {
                    // A new push token is sent only when it differs from the one stored after the
                    // last successful send. An empty or null token, or a failed token request,
                    // falls back to the OneSignal path.
                    if (token != null && !token.isEmpty() && !token.equals("")) {
                        if (!savedToken.equals(token)) {
                            // The arguments are token, OneSignal id and pro flag. "0" in the
                            // OneSignal slot marks this as a plain push token registration.
                            new AndroidTokenTask(token, "0", "0").execute();
                        }
                    } else {
                        registerOneSignal(savedToken);
                    }
                }

                @Override
                public void run() {
                    try {
                        String connectionStatus = statusFor(state);
                        // Accounts whose password is "NumNotVerified" never register a push token.
                        if (!userPassword.equals("NumNotVerified") && connectionStatus.equals("Online")) {
                            String savedToken = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE).getString("sendInstantID", "N/A");
                            // The token listeners run on the main thread, which is where the send
                            // task must start.
                            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> onTokenReceived(savedToken, token))
                                    .addOnFailureListener(e -> onTokenFailed(savedToken, e));
                        }
                    } catch (Exception exceptionHere) {
                    }
                }

                private void onTokenFailed(String savedToken, Exception e) {
                    registerOneSignal(savedToken);
                }
            }.start();
        }

        //Device details
        if (updateRequired == 0 && isNetworkAvailable(getActivity())) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        String connectionStatus = statusFor(state);
                        String osVersion = Build.VERSION.RELEASE;
                        PackageInfo info = null;
                        try {
                            info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        String appVersion = info.versionName;
                        SharedPreferences userDetails = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                        String savedOsVersion = userDetails.getString("appOsversion", "N/A");
                        String savedAppVersion = userDetails.getString("appVSersionNum", "N/A");

                        // Device details are posted only when the OS or app version differs from
                        // the last one the server accepted. Both are saved only on result "0", so
                        // a failed update is tried again on the next start.
                        if (connectionStatus.equals("Online") && (!savedOsVersion.equals(osVersion) || !savedAppVersion.equals(appVersion))) {
                            try {
                                // Setting updateRequired here, on the background thread, makes any
                                // later task that has not yet checked it skip its request.
                                updateRequired = 1;
                                String mUsername = userNumber;
                                String deviceModel = Build.MANUFACTURER + "-" + Build.MODEL;
                                String androidId = Settings.Secure.getString(getActivity().getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
                                ApiClient devicesUpdateApi = new ApiClient();
                                try {
                                    devicesResponse = devicesUpdateApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                                        {
                                            put("method", "Devices_update");
                                            put("returnformat", "json");
                                            put("username", mUsername);
                                            put("Model", deviceModel);
                                            put("device", "Android");
                                            put("os", osVersion);
                                            put("imei", androidId);
                                            put("appver", appVersion);
                                        }
                                    });
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception ex) {
                                if (getActivity() != null) {
                                    Toast.makeText(getActivity(), "Devices_update service temporarily down", Toast.LENGTH_SHORT);
                                }
                            }

                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    if (devicesResponse != null) {
                                        try {
                                            JSONObject jObj = new JSONObject(devicesResponse);
                                            if (jObj.getString("Result").equals("0")) {
                                                SharedPreferences.Editor editor;
                                                editor = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).edit();
                                                editor.putString("appOsversion", osVersion);
                                                editor.putString("appVSersionNum", appVersion);
                                                editor.apply();
                                            }
                                        } catch (JSONException e) {
                                            try {
                                                JSONObject jObj = new JSONObject(devicesResponse);
                                                String offlineRequest = jObj.getString("blocked");
                                                if (offlineRequest.equals("1")) {
                                                    if (LinphoneActivity.isInstantiated()) {
                                                        LinphoneActivity.instance().showBlockedIpDialog("Devices update");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                if (getActivity() != null) {
                                                    Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT);
                                                }
                                            }
                                            e.printStackTrace();
                                        }
                                    } else {
                                        if (LinphoneActivity.isInstantiated()) {
                                            LinphoneActivity.instance().showNetworkUnreachableDialog("Devices update");
                                        }
                                    }
                                }
                            });
                        }
                    } catch (Exception exceptionHere) {
                    }
                }
            }.start();
        }

        //Cli status
        if (updateRequired == 0 && isNetworkAvailable(getActivity())) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        ApiClient cliApi = new ApiClient();
                        try {
                            cliResponse = cliApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                                {
                                    put("method", "cli");
                                    put("returnformat", "json");
                                    put("username", userNumber);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (cliResponse != null) {
                                        JSONObject jObj = new JSONObject(cliResponse);
                                        if (jObj.getString("Result").equals("0")) {
                                            LinphoneActivity.cliStatus = 0;
                                        } else {
                                            LinphoneActivity.cliStatus = 1;
                                        }
                                    } else {
                                        if (LinphoneActivity.isInstantiated()) {
                                            LinphoneActivity.instance().showNetworkUnreachableDialog("Cli Status");
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (cliResponse != null) {
                                        try {
                                            JSONObject jObj = new JSONObject(cliResponse);
                                            String offlineRequest = jObj.getString("blocked");
                                            if (offlineRequest.equals("1")) {
                                                if (LinphoneActivity.isInstantiated()) {
                                                    LinphoneActivity.instance().showBlockedIpDialog("Cli Status");
                                                }
                                            }
                                        } catch (Exception ex) {
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }.start();
        }

        //Referral status
        if (updateRequired == 0 && isNetworkAvailable(getActivity())) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        ApiClient referralApi = new ApiClient();
                        try {
                            referralResponse = referralApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                                {
                                    put("method", "referral");
                                    put("returnformat", "json");
                                    put("username", userNumber);
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (referralResponse != null) {
                                        JSONObject jObj = new JSONObject(referralResponse);
                                        if (jObj.getString("Result").equals("0")) {
                                            LinphoneActivity.referralStatus = 0;
                                        } else {
                                            LinphoneActivity.referralStatus = 1;
                                        }
                                    } else {
                                        if (LinphoneActivity.isInstantiated()) {
                                            LinphoneActivity.instance().showNetworkUnreachableDialog("Referral Status");
                                        }
                                    }
                                } catch (JSONException e) {
                                    if (referralResponse != null) {
                                        try {
                                            JSONObject jObj = new JSONObject(referralResponse);
                                            String offlineRequest = jObj.getString("blocked");
                                            if (offlineRequest.equals("1")) {
                                                if (LinphoneActivity.isInstantiated()) {
                                                    LinphoneActivity.instance().showBlockedIpDialog("Referral Status");
                                                }
                                            }
                                        } catch (Exception ex) {
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }.start();
        }

        //Support status
        if (updateRequired == 0 && isNetworkAvailable(getActivity())) {
            new Thread() {
                @Override
                public void run() {
                    try {
                        ApiClient supportApi = new ApiClient();
                        try {
                            supportResponse = supportApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                                {
                                    put("method", "supportv2");
                                    put("returnformat", "json");
                                }
                            });
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    if (supportResponse != null) {
                                        String resultSupport = new JSONObject(supportResponse).getString("Result");
                                        if (resultSupport.equals("0")) {
                                            LinphoneActivity.instance().supportStatus = 0;
                                        } else if (resultSupport.equals("2")) {
                                            LinphoneActivity.instance().supportStatus = 2;
                                        } else {
                                            LinphoneActivity.instance().supportStatus = 1;
                                        }
                                    } else {
                                        if (LinphoneActivity.isInstantiated()) {
                                            LinphoneActivity.instance().showNetworkUnreachableDialog("Support");
                                        }
                                    }
                                } catch (Exception e) {
                                    if (supportResponse != null) {
                                        try {
                                            JSONObject jObj = new JSONObject(supportResponse);
                                            String offlineRequest = jObj.getString("blocked");
                                            if (offlineRequest.equals("1")) {
                                                if (LinphoneActivity.isInstantiated()) {
                                                    LinphoneActivity.instance().showBlockedIpDialog("Support");
                                                }
                                            }
                                        } catch (Exception ex) {
                                            if (getActivity() != null) {
                                                Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT);
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    } catch (Exception ex) {
                    }
                }
            }.start();
        }


        //First and second open events
        if (updateRequired == 0) {

            Thread thread5 = new Thread() {

                @Override
                public void run() {

                    try {

                        SharedPreferences checkZohoData;

                        checkZohoData = getActivity().getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE);
                        String checkTime = checkZohoData.getString("FIRST_TIME_REGISTER", "firstopen");
                        String connectionStatus = statusFor(state);

                        // The first-open and second-open events are sent once each. On result "0"
                        // or "1" the stored state moves firstopen to secondTimeLater, or
                        // secondopen to FINISHED. Any other reply leaves the state as it was, so
                        // it is retried.
                        if (connectionStatus.equals("Online") && (checkTime.equals("firstopen") || checkTime.equals("secondopen"))) {

                            updateRequired = 1;
                            try {

                                ApiClient updatesdevice = new ApiClient();

                                eventsResponse = updatesdevice.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                                    {
                                        put("method", "events");
                                        put("returnformat", "json");
                                        put("username", UserSession.getInstance().getAccountUsername(0));
                                        put("event", checkTime);
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                            }


                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        if(eventsResponse !=null) {
                                            JSONObject jObj = new JSONObject(eventsResponse);
                                            String resultMSG = jObj.getString("Result");

                                            if (resultMSG.equals("0")) {
                                                if (checkTime.equals("firstopen")) {

                                                    SharedPreferences.Editor editor;
                                                    editor = getActivity().getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE).edit();
                                                    editor.putString("FIRST_TIME_REGISTER", "secondTimeLater");
                                                    editor.apply();

                                                    AdjustEvent adjustEvent = new AdjustEvent("ADJUST_TOKEN_FIRST_OPEN");
                                                    Adjust.trackEvent(adjustEvent);

                                                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                    firebaseAnalytics.logEvent("first_open_lanvolia", new Bundle());
                                                    AdjustEventTracker Tracker = AdjustEventTracker.getInstance(getActivity());
                                                    Tracker.logEvent("first_open_lanvolia");
                                                    Tracker.flush();


                                                }
                                                // Nothing here sets "secondopen". After a first open
                                                // this branch runs only if something else has
                                                // written that value.
                                                if (checkTime.equals("secondopen")) {

                                                    SharedPreferences.Editor editor;
                                                    editor = getActivity().getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE).edit();
                                                    editor.putString("FIRST_TIME_REGISTER", "FINISHED");
                                                    editor.apply();

                                                    AdjustEvent adjustEvent = new AdjustEvent("ADJUST_TOKEN_SECOND_OPEN");
                                                    Adjust.trackEvent(adjustEvent);

                                                    FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
                                                    firebaseAnalytics.logEvent("second_open_lanvolia", new Bundle());
                                                    AdjustEventTracker Tracker = AdjustEventTracker.getInstance(getActivity());
                                                    Tracker.logEvent("second_open_lanvolia");
                                                    Tracker.flush();


                                                }

                                            } else if (resultMSG.equals("1")) {
                                                SharedPreferences.Editor editor;
                                                editor = getActivity().getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE).edit();
                                                if (checkTime.equals("firstopen")) {
                                                    editor.putString("FIRST_TIME_REGISTER", "secondTimeLater");


                                                } else {
                                                    editor.putString("FIRST_TIME_REGISTER", "FINISHED");

                                                }
                                                editor.apply();
                                            }
                                        } else {
                                            if (LinphoneActivity.isInstantiated()) {
                                                LinphoneActivity.instance().showNetworkUnreachableDialog("Support");
                                            }
                                        }
                                    } catch (Exception e) {
                                        if(eventsResponse !=null) {
                                            try {
                                                JSONObject jObj = new JSONObject(eventsResponse);
                                                String offlineRequest = jObj.getString("blocked");
                                                if (offlineRequest.equals("1")) {
                                                    if (LinphoneActivity.isInstantiated()) {
                                                        LinphoneActivity.instance().showBlockedIpDialog("Events");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                if (getActivity() !=null){
                                                    Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);
                                                }

                                            }

                                        }

                                    }
                                }
                            });


                        }
                    }catch (Exception exceptionHere){

                    }
                }
            };
            thread5.start();
        }

        // The first-call check starts only when startRequested equals "run".
        if(startRequested.equals("run")){
        new FirstCallCheckThread(this,state).start();
        }

        //Get local country code
        if (countryChecked == 0 && isNetworkAvailable(getActivity())) {
            countryChecked = 1;

            SharedPreferences CountryName;
            CountryName = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE);
            String myCurrency = CountryName.getString("country_currency_code", "N/A");
            String myTCurrtency = CountryName.getString("home_currency_code", "N/A");

            // With no stored currency ("N/A" or "NA"), the phone country is looked up first.
            // Otherwise the home country lookup runs only when the saved home currency differs,
            // and the exchange rate is fetched directly when it matches.
            if (myCurrency.equals("N/A") || myCurrency.equals("NA")) {

                Thread thread1 = new Thread() {
                    @Override
                    public void run() {
                        //Getting Country Name and Code
                        try {

                            String mUsername = userNumber;

                            ApiClient formhttpClient = new ApiClient();

                            try {
                                countryResponse = formhttpClient.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                                    {
                                        put("method", "phonecountry");
                                        put("returnformat", "json");
                                        put("username", mUsername);
                                    }
                                });
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {

                            try {
                                if (getActivity() !=null){
                                    Toast.makeText(getActivity(), "Init service temporarily down",Toast.LENGTH_SHORT);
                                }
                            } catch (Exception toastEx) {
                                return;
                            }
                        }
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                   if(countryResponse !=null) {

                                        JSONObject jObj = new JSONObject(countryResponse);

                                        // An empty currency code counts as a failed lookup:
                                        // nothing is stored and no follow-up request runs.
                                        if (jObj.getString("Result").equals("0") && !jObj.getString("Currency_Code").equals("")) {

                                            SharedPreferences.Editor editor;
                                            editor = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE).edit();
                                            editor.putString("country", jObj.getString("ISO"));
                                            editor.putString("countryName", jObj.getString("Country"));
                                            editor.putString("country_code", jObj.getString("Code"));
                                            editor.putString("country_currency_code", jObj.getString("Currency_Code"));
                                            editor.apply();

                                            new HomeCountryTask(userNumber, jObj.getString("Currency_Code")).execute();
                                        }
                                    }

                                } catch (Exception e) {


                                        if(countryResponse !=null) {
                                            try {
                                                JSONObject jObj = new JSONObject(countryResponse);
                                                String offlineRequest = jObj.getString("blocked");
                                                if (offlineRequest.equals("1")) {
                                                    if (LinphoneActivity.isInstantiated()) {
                                                        LinphoneActivity.instance().showBlockedIpDialog("phonecountry");
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                if (getActivity() !=null){
                                                    Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);
                                                }

                                            }

                                        }

                                    }
                                }
                            });




                        } catch (Exception e) {

                        }
                    }
                };
                thread1.start();


            } else {

                if (!myCurrency.equals(myTCurrtency)) {
                    new HomeCountryTask(userNumber, myCurrency).execute();
                } else {
                    new FinanceTask(myCurrency).execute();
                }
            }

        }
        //End of getting Country Code


    }

    /**
     * Forwards payment outcome events named in a balance reply. Both keys must be present.
     */
    public void trackPayment(JSONObject response) throws JSONException {

        String cValue = response.getString("ADJUST");
        String cValueFB = response.getString("FIREBASE");

        // The analytics networks are chosen separately. "ADJUST" picks the event token and
        // "FIREBASE" picks the event name. Unknown values are ignored, but a missing key throws
        // JSONException to the caller.
        switch (cValue) {

            case "payment_success_lanvolia":
                LinphoneActivity.instance().trackAdjustEvent("ADJUST_TOKEN_PAYMENT_SUCCESS");
                break;

            case "payment_first_success_lanvolia":
                LinphoneActivity.instance().trackAdjustEvent("ADJUST_TOKEN_FIRST_PAYMENT_SUCCESS");
                break;

            case "payment_first_fail_lanvolia":
                LinphoneActivity.instance().trackAdjustEvent("ADJUST_TOKEN_FIRST_PAYMENT_FAIL");
                break;

            default:
                break;

        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        AdjustEventTracker Tracker = AdjustEventTracker.getInstance(getActivity());

        Bundle params = new Bundle();
        switch (cValueFB) {

            case "payment_success_lanvolia":
                firebaseAnalytics.logEvent("payment_success_lanvolia", params);
                Tracker.logEvent("payment_success_lanvolia");
                Tracker.flush();
                break;

            case "payment_first_success_lanvolia":
                firebaseAnalytics.logEvent("payment_first_success_lanvolia", params);
                Tracker.logEvent("payment_first_success_lanvolia");
                Tracker.flush();
                break;

            case "payment_first_fail_lanvolia":
                firebaseAnalytics.logEvent("payment_first_fail_lanvolia", params);
                Tracker.logEvent("payment_first_fail_lanvolia");
                Tracker.flush();
                break;

            default:
                break;

        }

    }

    public void markCheckFailed(){
        SharedPreferences.Editor editor;
        editor = getActivity().getSharedPreferences("UpdateBalanceOk", Context.MODE_PRIVATE).edit();
        editor.putString("checkFirstCall_Fail", "stop");
        editor.apply();
    }

    /**
     * Sends the numbers from index x to the end as one comma-joined request, after first pushing
     * the next upload time six hours forward.
     */
    public void uploadContacts(ArrayList<String> nois, int x) {

        DateFormat df = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Date dt = new Date();
        String thistime = df.format(dt);  //Current time of device


        try {

            Date thisDate = df.parse(thistime);
            cal.setTime(thisDate);
            // The next allowed upload time is six hours ahead. It is stored in the same
            // "yyyy:MM:dd:HH:mm:ss" form that parseDate reads back in syncPhoneContacts.
            cal.add(Calendar.HOUR, 6); //next contacts update
            Date nextDate = df.parse(df.format(cal.getTime()));
            String nextContactTime = df.format(cal.getTime());


            contactEditor.putString("Next_Get_Contact_Time", nextContactTime);
            contactEditor.apply();
        } catch (ParseException c) {

            c.printStackTrace();

        }

        String contacts_num = "";

        // Empty strings are skipped, but the request fires only when the last list element is
        // non-empty. If the list ends in an empty entry, nothing from index x on is sent.
        for (int i = x; i < nois.size(); i++) {
            if (!nois.get(i).equals("")) {
                contacts_num += nois.get(i) + ",";

                int lastNum = i + 1;
                if (lastNum == nois.size()) {
                    // Removes the trailing comma the loop appends, so "a,b," is sent as "a,b".
                    contacts_num = contacts_num.substring(0, contacts_num.length() - 1);

                    new PcContactsTask(contacts_num, "yes").execute();
                }

            }
        }

    }

    /**
     * Splits contact numbers into comma-joined batches of 250 for the contacts service. Only the
     * final call, made with refresh "yes", triggers country resolution of the collected results.
     */
    public void uploadContactBatches(ArrayList<String> nois) {

        /**
         *Check if number of contacts > 250 and splits it into batches
         */
        pendingContacts = new ArrayList<String>();


        // Lists of 250 or fewer skip batching and go straight to uploadContacts from index 0 as a
        // single request.
        if (nois.size() > 250) {

            int packNoC = 0;
            String newSet = "";
            int totalPassedBatchLoad = 0;
            for (int i = 0; i < nois.size(); i++) {

                // packNoC counts up to 250 and returns to 0 only after a batch is sent, so each
                // full block of 250 entries is considered once.
                if (++packNoC == 250) {

                    newSet = "";
                    for (int j = 0; j < packNoC; j++) {

                        // The index (i + j) - (packNoC - 1) walks back over the 250 items that
                        // ended at i. When i is 249 it covers indexes 0 through 249.
                        if (!nois.get((i + j) - (packNoC - 1)).equals("")) {
                            newSet += nois.get((i + j) - (packNoC - 1)) + ",";

                            int lastNum = j + 1;
                            if (lastNum == packNoC) {
                                totalPassedBatchLoad = totalPassedBatchLoad + packNoC + 1;
                                newSet = newSet.substring(0, newSet.length() - 1);

                                new PcContactsTask(newSet, "no").execute();

                                if ((nois.size() - totalPassedBatchLoad) < 250) {

                                    // Send the remaining contacts as the last batch
                                    uploadContacts(nois, i + 1);
                                    // Setting i to the list size ends the outer loop, so contacts
                                    // already handed to uploadContacts are not batched a second
                                    // time.
                                    i = nois.size();
                                }

                                packNoC = 0;
                            }


                        }
                    }

                }

            }
        } else {
            uploadContacts(nois, 0);
        }
    }

    /**
     * Enables or disables each codec by name, rate and channel count, then saves the numbering so
     * restorePayloadSettings can apply it again later.
     */
    public void applyCodecSettings(Core core, Boolean pcmu, Boolean pcma, Boolean g729, Boolean gsm, Boolean g722,
                                   Boolean opus, Boolean speexnb, Boolean speexwb, Boolean speexuwb,
                                   Boolean l16stereo, Boolean l16mono, Boolean isac, Boolean ilbc, Boolean silk24, Boolean silk16,
                                   Boolean silk12, Boolean silk8, String payloadSet) {

        try {
            core.getPayloadType("PCMU", 8000, 1).enable(pcmu);
            core.getPayloadType("PCMA", 8000, 1).enable(pcma);
            core.getPayloadType("G729", 8000, 1).enable(g729);
            core.getPayloadType("GSM", 8000, 1).enable(gsm);
            core.getPayloadType("G722", 8000, 1).enable(g722);
            core.getPayloadType("opus", 48000, 2).enable(opus);
            core.getPayloadType("speex", 8000, 1).enable(speexnb);
            core.getPayloadType("speex", 16000, 1).enable(speexwb);
            core.getPayloadType("speex", 32000, 1).enable(speexuwb);
            core.getPayloadType("L16", 44100, 2).enable(l16stereo);
            core.getPayloadType("L16", 44100, 1).enable(l16mono);
            core.getPayloadType("iSAC", 16000, 1).enable(isac);
            core.getPayloadType("iLBC", 8000, 1).enable(ilbc);
            core.getPayloadType("SILK", 24000, 1).enable(silk24);
            core.getPayloadType("SILK", 16000, 1).enable(silk16);
            core.getPayloadType("SILK", 12000, 1).enable(silk12);
            core.getPayloadType("SILK", 8000, 1).enable(silk8);


            // Same "type-number" rule as restorePayloadSettings. The value is saved only after
            // every step succeeds, so a failed codec lookup keeps the previous stored setting.
            if (payloadSet.equals("0")) {

                core.getPayloadType("PCMU", 8000, 1).setNumber(0);
                core.getPayloadType("PCMA", 8000, 1).setNumber(8);
                core.getPayloadType("g729", 8000, 1).setNumber(18);

            } else {
                String setType = payloadSet.substring(0, payloadSet.indexOf("-"));
                String setNumber = payloadSet.substring(payloadSet.indexOf("-") + 1);

                if (setType.equals("0")) {
                    core.getPayloadType("PCMU", 8000, 1).setNumber(Integer.parseInt(setNumber));
                }

                if (setType.equals("8")) {
                    core.getPayloadType("PCMA", 8000, 1).setNumber(Integer.parseInt(setNumber));
                }

                if (setType.equals("18")) {
                    core.getPayloadType("g729", 8000, 1).setNumber(Integer.parseInt(setNumber));
                }
            }


            SharedPreferences checkData;
            checkData = getActivity().getSharedPreferences("checkNewVerison", Context.MODE_PRIVATE);
            SharedPreferences.Editor checkEditor;

            checkEditor = checkData.edit();
            checkEditor.putString("payloadSet", payloadSet);
            checkEditor.putBoolean("getBool_g729", g729);
            checkEditor.putBoolean("getBool_pcmu", pcmu);
            checkEditor.apply();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void showUserNumber() {
        SharedPreferences showNum;
        SharedPreferences showCliNum;

        showNum = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        userNumber = showNum.getString("mNumber", "N/A");

        showCliNum = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        cliNumber = showCliNum.getString("activeCliNum", "N/A");


        // The active caller id number is shown when one is stored. Otherwise the account number is
        // shown.
        if (cliNumber.equals("N/A")) {
            usernameText.setText(userNumber);
        } else {
            usernameText.setText(cliNumber);
        }
    }

    /**
     * Shows the ZRTP short authentication string for the user to confirm or deny. The choice sets
     * the call's verified flag and the icon.
     */
    public void showZrtpDialog(final Call call) {
        if (getActivity() == null) {
            Log.w("Can't display ZRTP popup, no Activity");
            return;
        }

        // Only one verification dialog is shown at a time. Repeated taps while it is showing do
        // nothing.
        if (zrtpDialog != null && zrtpDialog.isShowing()) {
            return;
        }

        String token = call.getAuthenticationToken();
        if (token == null) {
            Log.w("Can't display ZRTP popup, no token !");
            return;
        } else if (token.length() < 4) {
            Log.w("Can't display ZRTP popup, token is invalid (" + token + ")");
            return;
        }

        zrtpDialog = new Dialog(getActivity());
        zrtpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        zrtpDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        zrtpDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        zrtpDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Drawable d = new ColorDrawable(ContextCompat.getColor(getActivity(), org.lanvolia.R.color.dark_grey_color));
        d.setAlpha(200);
        zrtpDialog.setContentView(org.lanvolia.R.layout.dialog);
        zrtpDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        zrtpDialog.getWindow().setBackgroundDrawable(d);

        String first, second;
        if (call.getDir().equals(Call.Dir.Incoming)) {
            // The first two characters of the token belong to the side that received the call. For
            // an outgoing call the halves swap, so "ab12" shows AB locally and 12 remotely on the
            // incoming side, and the reverse on the caller.
            first = token.substring(0, 2);
            second = token.substring(2);
        } else {
            second = token.substring(0, 2);
            first = token.substring(2);
        }


        ((TextView) zrtpDialog.findViewById(org.lanvolia.R.id.zrtp_sas_local)).setText(first.toUpperCase());
        ((TextView) zrtpDialog.findViewById(org.lanvolia.R.id.zrtp_sas_remote)).setText(second.toUpperCase());

        zrtpDialog.findViewById(org.lanvolia.R.id.dialog_message).setVisibility(View.GONE);
        zrtpDialog.findViewById(org.lanvolia.R.id.dialog_zrtp_layout).setVisibility(View.VISIBLE);

        TextView title = zrtpDialog.findViewById(org.lanvolia.R.id.dialog_title);
        title.setText(getString(org.lanvolia.R.string.zrtp_dialog_title));
        title.setVisibility(View.VISIBLE);


        Button deny = zrtpDialog.findViewById(org.lanvolia.R.id.dialog_delete_button);
        deny.setText(org.lanvolia.R.string.deny);

        zrtpDialog.findViewById(org.lanvolia.R.id.dialog_cancel_button).setVisibility(View.GONE);

        Button ok = zrtpDialog.findViewById(org.lanvolia.R.id.dialog_ok_button);
        ok.setVisibility(View.VISIBLE);
        ok.setText(org.lanvolia.R.string.accept);

        ImageView icon = zrtpDialog.findViewById(org.lanvolia.R.id.dialog_icon);
        icon.setVisibility(View.VISIBLE);
        icon.setImageResource(org.lanvolia.R.drawable.security_2_indicator);

        deny.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        if (call != null) {
                            if (LinphoneActivity.isInstantiated()) {
                                // Denial is also recorded on the core holder, but only while the
                                // main activity exists.
                                org.lanvolia.CoreHolder.getInstance().setSasDenied(true);
                            }
                            call.setAuthenticationTokenVerified(false);
                            if (encryptionIcon != null) {
                                encryptionIcon.setImageResource(org.lanvolia.R.drawable.security_ko);
                            }
                        }
                        zrtpDialog.dismiss();
                    }
                });

        ok.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        call.setAuthenticationTokenVerified(true);
                        if (encryptionIcon != null) {
                            encryptionIcon.setImageResource(org.lanvolia.R.drawable.security_ok);
                        }
                        zrtpDialog.dismiss();
                    }
                });

        zrtpDialog.show();
    }

    /**
     * Delayed balance check used by runStartupTasks. It fetches, shows and stores the balance and
     * applies the same low balance alert rules.
     */
    public void checkBalanceLater() {


        // Waits 5 seconds, then fetches the balance once. onTick does nothing, and onFinish also
        // cancels the timer.
        balanceTimer = new CountDownTimer(5000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                balanceTimer.cancel();


                Thread thread4 = new Thread() {
                    @Override
                    public void run() {
                        //Checking Balance
                        try {
                            String mUsername =  userNumber;
                            BalanceApi balanceApi = new BalanceApi();

                            balanceResponse = balanceApi.fetchBalance(LinphoneActivity.instance().getApiUrl(), mUsername);

                        } catch (Exception e) {
                            try {
                                if (getActivity() !=null){
                                    Toast.makeText(getActivity(), "Balance service temporarily down",Toast.LENGTH_SHORT);
                                }
                            } catch (Exception toastEx) {
                                return;
                            }

                        }

                        try {
                        getActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                try{
                                    updateRequired = 1;
                                    SharedPreferences.Editor balnceDateEditor;
                                    balnceDateEditor = getActivity().getSharedPreferences("UpdateBalanceOk", Context.MODE_PRIVATE).edit();
                                    balnceDateEditor.putString("setToUpdate", "stopUpdate");
                                    balnceDateEditor.apply();

                                    if(balanceResponse !=null) {
                                        JSONObject jObj = new JSONObject(balanceResponse);
                                        String blnceMsg = jObj.getString("balance");
                                        if (blnceMsg != null) {
                                            double innerBalance = (double) Math.round(Double.valueOf(blnceMsg) * 100.00) / 100.00;
                                            balance = String.valueOf(innerBalance);
                                            balanceText.setText("USD " + balance);
                                            SharedPreferences.Editor balanceEditor;
                                            balanceEditor = getActivity().getSharedPreferences("BalanceAmount", Context.MODE_PRIVATE).edit();
                                            balanceEditor.putString("saveAmount", balance);
                                            balanceEditor.apply();


                                            // Same once-per-band low balance alert rules as in
                                            // runStartupTasks. Exactly 0.10 raises no alert.
                                            if (innerBalance != 0.10 && innerBalance < (double) 2.00) {

                                                SharedPreferences updateDialogBalance;
                                                String showLessThantwo = "", showLessThanOne = "", showLessThanZero = "";
                                                updateDialogBalance = getActivity().getSharedPreferences("UpdateDialogBalance", Context.MODE_PRIVATE);

                                                showLessThantwo = updateDialogBalance.getString("lessThanTwo", "N/A");
                                                showLessThanOne = updateDialogBalance.getString("lessThanOne", "N/A");
                                                showLessThanZero = updateDialogBalance.getString("lessThanZero", "N/A");

                                                if (innerBalance > (double) 1.00 && innerBalance < (double) 2.00) {

                                                    if (!showLessThantwo.equals("done")) { //Checking if show has been triggered
                                                        SharedPreferences.Editor dialogEditor;
                                                        dialogEditor = getActivity().getSharedPreferences("UpdateDialogBalance", Context.MODE_PRIVATE).edit();
                                                        dialogEditor.putString("lessThanTwo", "done");
                                                        dialogEditor.putString("lessThanOne", "NotDone");
                                                        dialogEditor.putString("lessThanZero", "NotDone");
                                                        dialogEditor.apply();

                                                        BalanceLowDialog balanceLowDialog = new BalanceLowDialog();
                                                        balanceLowDialog.create(getActivity(), "Balance Low Alert", true);
                                                        balanceLowDialog.show();
                                                    }
                                                } else if (innerBalance > (double) 0.10 && innerBalance <= (double) 1.00) {

                                                    if (!showLessThanOne.equals("done")) {
                                                        SharedPreferences.Editor dialogEditor;
                                                        dialogEditor = getActivity().getSharedPreferences("UpdateDialogBalance", Context.MODE_PRIVATE).edit();
                                                        dialogEditor.putString("lessThanOne", "done");
                                                        dialogEditor.putString("lessThanTwo", "NotDone");
                                                        dialogEditor.putString("lessThanZero", "NotDone");
                                                        dialogEditor.apply();

                                                        BalanceLowDialog balanceLowDialog = new BalanceLowDialog();
                                                        balanceLowDialog.create(getActivity(), "Balance Low Alert", true);
                                                        balanceLowDialog.show();
                                                    }
                                                } else if (innerBalance < (double) 0.10) {

                                                    if (!showLessThanZero.equals("done")) {
                                                        SharedPreferences.Editor dialogEditor;
                                                        dialogEditor = getActivity().getSharedPreferences("UpdateDialogBalance", Context.MODE_PRIVATE).edit();
                                                        dialogEditor.putString("lessThanZero", "done");
                                                        dialogEditor.putString("lessThanTwo", "NotDone");
                                                        dialogEditor.putString("lessThanOne", "NotDone");
                                                        dialogEditor.apply();

                                                        BalanceLowDialog balanceLowDialog = new BalanceLowDialog();
                                                        balanceLowDialog.create(getActivity(), "Balance Low Alert", true);
                                                        balanceLowDialog.show();
                                                    }
                                                } else if (innerBalance > (double) 2.00) {
                                                    SharedPreferences.Editor dialogEditor;
                                                    dialogEditor = getActivity().getSharedPreferences("UpdateDialogBalance", Context.MODE_PRIVATE).edit();
                                                    dialogEditor.putString("lessThanTwo", "NotDone");
                                                    dialogEditor.putString("lessThanOne", "NotDone");
                                                    dialogEditor.putString("lessThanZero", "NotDone");
                                                    dialogEditor.apply();
                                                }
                                            }
                                        }
                                        trackPayment(jObj);
                                    } else {
                                        if (LinphoneActivity.isInstantiated()) {
                                            LinphoneActivity.instance().showNetworkUnreachableDialog("Balance 02");
                                        }
                                    }
                                } catch (JSONException e) {
                                    if(balanceResponse !=null) {
                                        try {
                                            JSONObject jObj = new JSONObject(balanceResponse);
                                            String offlineRequest = jObj.getString("blocked");
                                            if (offlineRequest.equals("1")) {
                                                if (LinphoneActivity.isInstantiated()) {
                                                    LinphoneActivity.instance().showBlockedIpDialog("Balance 02");
                                                }
                                            }
                                        } catch (Exception ex) {
                                            if (getActivity() !=null){
                                                Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);
                                            }

                                        }

                                    }


                                }
                            }
                        });
                        } catch (Exception ex) {
                        }

                    }
                };
                thread4.start();


            }
        }.start();
    }

    /**
     * Reads the phone contacts on a background thread, normalises each number to international
     * digits, records the country of each number and may schedule an upload.
     */
    public void syncPhoneContacts() {
        PackageManager pm = getActivity().getPackageManager();
        int hasPerm = pm.checkPermission(
                Manifest.permission.READ_CONTACTS,
                getActivity().getPackageName());


        // contactsSynced is set before the thread starts, so repeated calls during the fragment's
        // life read contacts only once. Permission and network are both checked before any work.
        if (hasPerm == PackageManager.PERMISSION_GRANTED && contactsSynced == 0 && isNetworkAvailable(getActivity())) {
            contactsSynced = 1;
            Thread t = new Thread() {

                public void run() {
                    ArrayList<String> nois;
                    try {
                        nois = new ArrayList<String>();
                        LinphoneActivity.contactCountryCodes = new ArrayList<String>();
                        // "IN" is always the first entry, so the country list is never empty even
                        // when no contact number parses.
                        LinphoneActivity.contactCountryCodes.add("IN");

                        String[] PROJECTION = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                                ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.PHOTO_URI
                        };

                        String ORDER_BY = "UPPER(display_name)ASC";
                        Cursor iCur = null;
                        try {
                            iCur = getActivity().getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null, ORDER_BY);
                        } catch (SecurityException e) {
                        }


                        if (iCur != null) {
                            try {
                                // the HashSet skips numbers already seen
                                Set<String> phoneSet = new HashSet<String>();
                                int Index = iCur.getColumnIndex("data1");

                                String oldiCur = "0";
                                while (iCur.moveToNext()) {
                                    // HashSet.add returns false for a raw number already seen, so
                                    // duplicate entries for the same number are skipped before any
                                    // formatting work.
                                    if (phoneSet.add(iCur.getString(Index))) {

                                        String ContactNumPhone = iCur.getString(Index).trim();
                                        ContactNumPhone = ContactNumPhone.replaceAll("\\D+", "");
                                        String ccode = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE).getString("country_code", "N/A");

                                        // oldiCur holds the previous digits-only number. Two raw
                                        // strings that differ only in spacing or punctuation
                                        // reduce to the same digits and are counted once when they
                                        // come back to back.
                                        if(!ContactNumPhone.equals(oldiCur)) {

                                            String formattedNumber;
                                            // Numbers starting with "011" lose that prefix. For a
                                            // stored country code other than 1, 44 or 61, the
                                            // result is then replaced by the local-zero rule or by
                                            // the raw digits, so the stripped form is kept only
                                            // for those three codes.
                                            if (ContactNumPhone.length() > 3 && ContactNumPhone.substring(0, 3).equals("011")) {

                                                formattedNumber = ContactNumPhone.replace(ContactNumPhone.substring(0, 3), "");

                                                if (!ccode.equals("1") && !ccode.equals("44") && !ccode.equals("61")) {

                                                    if (ContactNumPhone.length() > 0 && ContactNumPhone.substring(0, 1).equals("0") && !ccode.equals("N/A")) {
                                                        formattedNumber = ccode + ContactNumPhone.substring(1);
                                                    } else {
                                                        formattedNumber = ContactNumPhone;
                                                    }
                                                }

                                            } else if (ContactNumPhone.length() > 2 && ContactNumPhone.substring(0, 2).equals("00")) {
                                                // replaceFirst takes a regex. The first two
                                                // characters here are always "00", which matches
                                                // literally, so only the leading "00" is removed:
                                                // "0044207" becomes "44207".
                                                formattedNumber = ContactNumPhone.replaceFirst(ContactNumPhone.substring(0, 2), "");

                                            } else if (ContactNumPhone.length() > 0 && ContactNumPhone.substring(0, 1).equals("0") && !ccode.equals("N/A")) {
                                                // A single leading zero is treated as a national
                                                // trunk prefix and swapped for the stored country
                                                // code. With code "44", "07700" becomes "447700".
                                                // When no country code is stored yet the number is
                                                // kept as is.
                                                formattedNumber = ccode + ContactNumPhone.substring(1);
                                            } else {
                                                formattedNumber = ContactNumPhone;
                                            }

                                            nois.add(formattedNumber);

                                            PhoneNumberUtil instance = PhoneNumberUtil.getInstance();


                                            try {
                                                // Parsing with a leading "+" treats the formatted
                                                // digits as an international number. Numbers that
                                                // fail to parse add no region, but they stay in the
                                                // upload list.
                                                Phonenumber.PhoneNumber phone = instance.parse("+" + formattedNumber, "");
                                                String b = instance.getRegionCodeForNumber(phone);

                                                if (b != null) {

                                                    LinphoneActivity.contactCountryCodes.add(b);
                                                }
                                            } catch (Exception ex) {

                                                System.err.println("NumberParseException was thrown: " + ex.toString());

                                            }

                                            oldiCur = ContactNumPhone;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }

                    try {
                        Date dt = new Date();
                        DateFormat df = new SimpleDateFormat("yyyy:MM:dd:HH:mm:ss");
                        String thistime = df.format(dt);  //Current time of device
                        Date thisDate = df.parse(thistime);
                        String contact_next_time = contactPrefs.getString("Next_Get_Contact_Time", null);

                        LinphoneActivity.mostUsedIsoCodes = new ArrayList<>();

                        // The country list is rebuilt from every region code collected in the loop
                        // above, including the "IN" entry seeded at the start.
                        LinphoneActivity.mostUsedIsoCodes = LinphoneActivity.instance().buildCountryList(LinphoneActivity.contactCountryCodes);

                        boolean enableUpload = false;
                        if (getActivity() !=null){
                               // Contact upload is opt-in. The flag defaults to false, so with no
                               // stored preference the numbers are read and resolved but never
                               // sent.
                               enableUpload = getActivity().getSharedPreferences("CONTACT_UPLOAD_PREF", Context.MODE_PRIVATE).getBoolean("isContactUpload", false); }

                        if (contact_next_time == null) {

                            if (enableUpload) {
                                uploadContactBatches(nois);
                            }

                            new AbTestTask(UserSession.getInstance().getAccountUsername(0), 1).execute();

                        } else {
                            Date d = parseDate(contact_next_time);
                            // Uploads only once the stored next-upload time is in the past. A
                            // first run with no stored time always uploads and also sends the A/B
                            // test request with ui 1.
                            if (d.compareTo(thisDate) < 0) {
                                if (enableUpload) {
                                    uploadContactBatches(nois);
                                }


                            }
                        }

                    } catch (Exception e) {

                        e.printStackTrace();

                    }

                }
            };
            t.start();


        }


    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == org.lanvolia.R.id.btnAddCredit) {

            PaymentLauncher updatenow = new PaymentLauncher();
            updatenow.showPaymentDialog(getActivity(), userNumber, "no");
            updatenow.setupViews();

        } else if (id == org.lanvolia.R.id.btn_refresh_balance_layout) {

            refreshBalance();

        } else if (id == org.lanvolia.R.id.verify_layout) {

            SharedPreferences.Editor verifyFragment;
            verifyFragment = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE).edit();
            verifyFragment.putBoolean("isWhatsAppSend", false);
            // Marks the verification flow as type "5" with no WhatsApp send before opening
            // verification.
            verifyFragment.putString("verificationType", "5");
            verifyFragment.apply();
            LinphoneActivity.instance().displayNumberVerification(true, "no");

        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(org.lanvolia.R.layout.status, container, false);

        instance = this;
        statusText = view.findViewById(org.lanvolia.R.id.status_text);
        ledView = view.findViewById(org.lanvolia.R.id.status_led);
        callQuality = view.findViewById(org.lanvolia.R.id.call_quality);
        encryptionIcon = view.findViewById(org.lanvolia.R.id.encryption);
        menuButton = view.findViewById(org.lanvolia.R.id.side_menu_button);
        voicemailIcon = view.findViewById(org.lanvolia.R.id.voicemail);
        voicemailCount = view.findViewById(org.lanvolia.R.id.voicemail_count);
        usernameText = view.findViewById(org.lanvolia.R.id.username);
        addCreditsLayout = view.findViewById(org.lanvolia.R.id.add_credits_layout);
        balanceText = view.findViewById(org.lanvolia.R.id.balance_t);
        verifyLayout = view.findViewById(org.lanvolia.R.id.verify_layout);
        verifyLayout.setOnClickListener(this);


        accountManager = UserSession.getInstance();



        addCreditButton = view.findViewById(org.lanvolia.R.id.btnAddCredit);
        addCreditButton.setOnClickListener(this);

        refreshBalanceLayout = view.findViewById(org.lanvolia.R.id.btn_refresh_balance_layout);
        refreshBalanceLayout.setOnClickListener(this);


        SharedPreferences accountChecks = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        userNumber = accountChecks.getString("mNumber", "N/A");
        userPassword = accountChecks.getString("uPassword", "N/A");
        cliNumber = accountChecks.getString("activeCliNum", "N/A");


        // Unverified accounts see the verify prompt instead of the credit and status views.
        if (!userPassword.equals("NumNotVerified")) {
            addCreditsLayout.setVisibility(View.VISIBLE);
            statusText.setVisibility(View.VISIBLE);
            verifyLayout.setVisibility(View.GONE);
        } else {
            addCreditsLayout.setVisibility(View.GONE);
            statusText.setVisibility(View.GONE);
            verifyLayout.setVisibility(View.VISIBLE);
        }

        contactEditor = getActivity().getSharedPreferences("GET_LANVOLIA_CONTACT_DETAILS", Context.MODE_PRIVATE).edit();
        contactPrefs = getActivity().getSharedPreferences("GET_LANVOLIA_CONTACT_DETAILS", Context.MODE_PRIVATE);

        updateAccountViews();
        coreListener = new RegistrationListener(this);

        attached = true;
        Activity activity = getActivity();
        if (activity instanceof LinphoneActivity) {
            ((LinphoneActivity) activity).setStatusFragment(this);
        } else if (activity instanceof CallActivity) {
        }
        inCallScreen = false;
        // inCallScreen is decided once, from the host activity type. It controls the quality loop
        // and the in-call status display.
        if (activity instanceof CallActivity
                || activity instanceof CallIncomingActivity
                || activity instanceof CallOutgoingActivity) {
            inCallScreen = true;
        }
        rootView = view;
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (instance != null) {
            // The static instance is cleared with the view, so code reaching
            // StatusFragment.instance after this sees null.
            instance = null;
        }
        if (firebaseListenerKey != null) {
            firebaseListener.removeEventListener(firebaseListenerKey);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        Core iCore = org.lanvolia.CoreHolder.getCore();
        // The listener is removed on pause and added on resume, so it is registered once per
        // visible period.
        if (iCore != null)
            iCore.removeListener(coreListener);

        // Stops the repeating quality refresh so it does not run while the view is paused.
        if (qualityUpdater != null) {
            handler.removeCallbacks(qualityUpdater);
            qualityUpdater = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        Core iCore = org.lanvolia.CoreHolder.getCore();
        if (iCore != null) {
            iCore.addListener(coreListener);
            ProxyConfig iCPC = iCore.getDefaultProxyConfig();
            if (iCPC != null) {
                // The listener is fed the current state at once, so the status shows right away
                // instead of waiting for the next registration change.
                coreListener.onRegistrationStateChanged(iCore, iCPC, iCPC.getState(), null);
            }

            boolean isInCall = false;
            Call call = iCore.getCurrentCall();
            // Counts as in a call when there is a current call, a conference of more than one, or
            // any calls at all. The quality monitor and encryption icon need a current call.
            if (call != null || iCore.getConferenceSize() > 1 || iCore.getCallsNb() > 0) {
                isInCall = true;
            }

            if (inCallScreen && isInCall) {
                if (call != null) {
                    startQualityMonitor();
                    updateEncryptionIcon(call);
                }

                menuButton.setVisibility(View.INVISIBLE);
                callQuality.setVisibility(View.VISIBLE);
                if (iCore.getDefaultProxyConfig() == null) {
                    ledView.setImageResource(org.lanvolia.R.drawable.led_disconnected);
                    statusText.setText(getString(org.lanvolia.R.string.no_account));
                }else {
                    ledView.setImageResource(ledForState(iCore.getDefaultProxyConfig().getState()));
                    statusText.setText(statusFor(iCore.getDefaultProxyConfig().getState()));

                    if(isNetworkAvailable(getActivity())){

                        // When the network is up, "Authorization Failed" and "Offline" are shown
                        // as "Connecting". With no network the label reads "Offline" whatever the
                        // registration state.
                        if (statusFor(iCore.getDefaultProxyConfig().getState()).equals("Authorization Failed") || statusFor(iCore.getDefaultProxyConfig().getState()).equals("Offline")) {
                          statusText.setText("Connecting");
                      }else {statusText.setText(statusFor(iCore.getDefaultProxyConfig().getState()));}


                    }else {statusText.setText("Offline");}
                }

            }
        }else {
            statusText.setVisibility(View.VISIBLE);
            encryptionIcon.setVisibility(View.GONE);
                   }
    }


    public void removeAccount() {

        accountRemoved = 1;
        Core iCore = org.lanvolia.CoreHolder.getCore();


        if (iCore != null) {
            ProxyConfig proxy_list[] = iCore.getProxyConfigList();
            // Removes the first proxy config together with its auth info. The auth info is looked
            // up before removal, while the config still links to it.
            ProxyConfig mSetting = proxy_list[0];
            mSetting.getRoutes();
            AuthInfo authInfo = mSetting.findAuthInfo();
            iCore.removeProxyConfig(mSetting);
            if (authInfo != null) {                iCore.removeAuthInfo(authInfo);  }
        }



    }

    public void showCreditTutorial(){

        if (rootView != null) {

                    TapTargetView.showFor(getActivity(),
                            TapTarget.forView(rootView.findViewById(org.lanvolia.R.id.btnAddCredit), "Add Credit", "Tap here to top-up your Callwise account")
                                    .outerCircleColor(org.lanvolia.R.color.lanvolia_theme_blue_color).outerCircleAlpha(0.90f).targetCircleColor(org.lanvolia.R.color.white_color).titleTextSize(20)
                                    .titleTextColor(org.lanvolia.R.color.white_color).descriptionTextSize(15)
                                    .descriptionTextColor(org.lanvolia.R.color.red_color)
                                    .textColor(org.lanvolia.R.color.white_color)
                                    .textTypeface(Typeface.SANS_SERIF)
                                    .dimColor(org.lanvolia.R.color.black_color).drawShadow(true).cancelable(true).tintTarget(true).transparentTarget(false).targetRadius(60), new TapTargetView.Listener() {
                                @Override
                                public void onTargetClick(TapTargetView view) {
                                    super.onTargetClick(view);
                                }
                            });

        }


    }

    /**
     * Runs once the post-registration checks are done: the codec numbering saved from the last
     * init comes back, and the shown number is read again.
     */
    public void onRegistrationChecked() {
        restorePayloadSettings();
        showUserNumber();
    }

    public void refreshRegistration() {
        // Registration refresh runs only while the main activity exists.
        if (LinphoneActivity.isInstantiated()) { org.lanvolia.CoreHolder.getInstance().refreshRegisters(); }
    }



//Contacts fetch task
    public class PcContactsTask extends AsyncTask<Void, Void, Void> {

        String number;
        String response;
        String refreshList;

        public PcContactsTask(String numbers, String refreshMyList) {
            this.number = numbers;
            this.refreshList = refreshMyList;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voi) {

            //Contacts service
            ApiClient apiPcList = new ApiClient();

                try {
                    response = apiPcList.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                        private static final long serialVersionUID = 1L;
                        {
                        put("method", "pclist");
                        put("returnformat", "text");
                        put("number", number);
                    }});
                } catch (IOException e){
                    e.printStackTrace();
                }




            return null;
        }
        @Override
        protected void onPostExecute(Void result) {

            if(response !=null) {
                try {

                    JSONObject jObj = new JSONObject(response);
                    String resultResponse = jObj.getString("Result");
                    if (resultResponse.equals("0")) {

                        String data = "";



                        data = response;
                            JSONObject items = new JSONObject(data);
                            JSONArray usersArray = items.getJSONArray("users");

                            for (int j = 0; j < usersArray.length(); j++) {

                                JSONObject num_items = usersArray.getJSONObject(j);
                                pendingContacts.add(num_items.getString("num"));
                            }



                    }
                    // Country resolution runs only for the final batch, flagged "yes", once all
                    // earlier batches may have added their numbers. The batches are separate
                    // tasks, so earlier batches are not guaranteed to have finished by then.
                    if (refreshList.equals("yes")) {

                        if (pendingContacts.size() > 0) {
                            contactCountries = new CountryNameResolver(getActivity());
                          int resultC = contactCountries.insertMissingContacts(pendingContacts, getActivity());

                      // Listeners are notified only when the resolver reports at least one change.
                      if(resultC > 0) { EventDispatcher.getInstance().notifyContactsChanged();}

                        }

                    }


                } catch (Exception e) {

                   if(response !=null) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String offlineRequest = jObj.getString("blocked");
                            if (offlineRequest.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("PC LanvoliaContacts 01");
                                }
                            }
                        } catch (Exception ex) {
                            if (getActivity() !=null){
                                Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);
                            }

                        }

                    }

                }


            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("PC LanvoliaContacts 01");
                }
            }
        }



    }
//End of Contacts task

    //Balance fetch task
    public class BalanceTask extends AsyncTask<Void, Void, Void> {
        String username;
        String response;

        public BalanceTask(String mUsername) {
            this.username = mUsername;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the request, so the label reads "Checking" until
            // onPostExecute replaces it.
            balanceText.setText("Checking");
        }

        @Override
        protected Void doInBackground(Void... voi) {

            BalanceApi balanceApi = new BalanceApi();

            response = balanceApi.fetchBalance(LinphoneActivity.instance().getApiUrl(), username);


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(response !=null) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    String resultResponse = jObj.getString("result");

                    if (resultResponse.equals("0")) {

                        // Shown balance goes through formatBalance. Any result other than "0"
                        // falls back to the last saved amount instead of showing an error.
                        Double BalanceResponse = Double.parseDouble(jObj.getString("balance"));
                        String balance = LinphoneActivity.instance().formatAmount(BalanceResponse);
                        balanceText.setText("USD " + balance);
                        LinphoneActivity.instance().savePreference("BalanceAmount", "saveAmount", balance);
                        trackPayment(jObj);

                    } else {

                        String respondedBalance = LinphoneActivity.instance().getPreference("BalanceAmount", "saveAmount");
                        balanceText.setText("USD " + respondedBalance);
                    }
                } catch (Exception e) {

                    if(response !=null) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String offlineRequest = jObj.getString("blocked");
                            if (offlineRequest.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Balance 03");
                                }
                            }
                        } catch (Exception ex) {
                            if (getActivity() !=null){
                                Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);
                            }

                        }

                    }

                }

            }else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Balance 03");
                    //use saved balance
                    String respondedBalance = LinphoneActivity.instance().getPreference("BalanceAmount", "saveAmount");
                    balanceText.setText("USD " + respondedBalance);
                }

            }
        }


    }
//End of Balance task

    //Home country task
    public class HomeCountryTask extends AsyncTask<Void, Void, Void> {

        String number;
        String response;
        String currency;

        public HomeCountryTask(String numbers, String curr) {
            this.number = numbers;
            this.currency = curr;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voi) {

            ApiClient countryApi = new ApiClient();

                try {
                    response = countryApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                        {
                            put("method", "homecountry");
                            put("returnformat", "json");
                            put("type", "0");
                            put("username", number);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(response !=null) {
                try {

                    JSONObject jObj = new JSONObject(response);

                    if (jObj.getString("Result").equals("0") && !jObj.getString("Currency_Code").equals("")) {

                        SharedPreferences.Editor editor;
                        editor = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE).edit();
                        editor.putString("country", jObj.getString("ISO"));
                        editor.putString("countryName", jObj.getString("Country"));
                        editor.putString("country_code", jObj.getString("Code"));
                        editor.putString("country_currency_code", jObj.getString("Currency_Code"));
                        // A successful home country lookup stores the currency as both the current
                        // and the home currency, then fetches its exchange rate. A failed lookup
                        // still fetches the rate for the currency passed in.
                        editor.putString("home_currency_code", jObj.getString("Currency_Code"));
                        editor.apply();

                        new FinanceTask(jObj.getString("Currency_Code")).execute();

                    } else {


                        new FinanceTask(currency).execute();

                    }
                } catch (JSONException e) {

                    if(response !=null) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String offlineRequest = jObj.getString("blocked");
                            if (offlineRequest.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("homeCountry");
                                }
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);

                        }

                    }
                    e.printStackTrace();

                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Finance");
                }
            }

        }
    }
//End of home country task

    //Finance task
    public class FinanceTask extends AsyncTask<Void, Void, Void> {

        String response;
        String currency;

        public FinanceTask(String curr) {

            this.currency = curr;
        }


        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... voi) {

            ApiClient countryApi = new ApiClient();

                try {
                    response = countryApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                        {
                            put("method", "finance");
                            put("to", currency);
                            put("returnformat", "json");
                        }
                    });

                } catch (IOException e) {
                    e.printStackTrace();
                }




            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            if(response !=null) {
                try {
                    JSONObject jObj = new JSONObject(response);
                    String cResult = jObj.getString("Result");
                    SharedPreferences.Editor editor;
                    editor = getActivity().getSharedPreferences("get_contry_name", Context.MODE_PRIVATE).edit();
                    editor.putString("todayCurrency", cResult);
                    // The home currency is recorded only after an exchange rate reply parses, so a
                    // failed fetch leaves the two currency keys different and the lookup runs
                    // again next start.
                    editor.putString("home_currency_code", currency);
                    editor.apply();


                } catch (JSONException e) {

                    if(response !=null) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            String offlineRequest = jObj.getString("blocked");
                            if (offlineRequest.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Finance");
                                }
                            }
                        } catch (Exception ex) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);

                        }

                    }
                    e.printStackTrace();

                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Finance");
                }
            }

        }
    }
//End of Finance task


    //A/B testing UI task
    public  class AbTestTask extends AsyncTask<Void, Void, Void> {
        String username;
        int uiVal;
        String response;

        public AbTestTask(String meno,int valI){
            this.username=meno;
            this.uiVal=valI;

        }
        @Override
        protected Void doInBackground(Void... voi) {

            ApiClient abtestApi = new ApiClient();

            try {
                response = abtestApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "ab");
                        put("returnformat", "json");
                        put("username", username);
                        put("ui", String.valueOf(uiVal));
                    }
                });
            } catch (IOException e){
                e.printStackTrace();
            }



            return null;
        }


        @Override
        protected void onPostExecute(Void result) {
            if(response !=null) {

                try {
                    JSONObject jObj = new JSONObject(response);
                    String resultResponse = jObj.getString("Result");
                    // Result "1" switches the activity to the A/B test UI. Any other result leaves
                    // the UI unchanged.
                    if (resultResponse.equals("1")) {

                        LinphoneActivity.instance().applyAbTestUi();

                    }
                }catch (Exception e){
                    try {
                        JSONObject jObj = new JSONObject(response);
                        String offlineRequest = jObj.getString("blocked");
                        if (offlineRequest.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("ABTesting UI 1");
                            }
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);

                    }

                }
            }else {

                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("ABTesting UI 1");
                }

            }



        }
    }
//End A/B testing task

    //Push Token task
    public class AndroidTokenTask extends AsyncTask<Void, Void, Void> {
        String token;
        String oneSignalId;
        String proFlag;
        String response;

        public AndroidTokenTask(String myToken,String oneSignalToken, String pro) {
            this.token = myToken;
            this.oneSignalId = oneSignalToken;
            this.proFlag = pro;

        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Posts the push token and OneSignal id with the device's ANDROID_ID under the "imei" key.
         */
        @Override
        protected Void doInBackground(Void... voi) {
            String IMEI_Number_Holder = Settings.Secure.getString(getActivity().getContentResolver(),
                    Settings.Secure.ANDROID_ID);

        ApiClient androidApi = new ApiClient();

            try {
                response = androidApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "androidtoken");
                        put("returnformat", "json");
                        put("username", userNumber);
                        put("password", userPassword);
                        put("token", token);
                        put("imei", IMEI_Number_Holder);
                        put("token_ones", oneSignalId);
                        put("pro", proFlag);
                    }
                });
            } catch (IOException e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(response !=null) {
                try {

                    JSONObject jObj = new JSONObject(response);
                    String resultResponse = jObj.getString("Result");

                    if (resultResponse.equals("0")) {

                        SharedPreferences SavedNotoficationId;
                        SavedNotoficationId = getActivity().getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor;
                        editor = SavedNotoficationId.edit();
                        // The stored sent id is whichever value this task carried: the push token,
                        // or the OneSignal id when the token slot is "0". Later runs compare
                        // against it to skip resends.
                        if(!token.equals("0")) {
                            editor.putString("sendInstantID", token);
                        } else { editor.putString("sendInstantID", oneSignalId); }
                        editor.apply();

                    }
                }catch (JSONException e){
                    try {
                        JSONObject jObj = new JSONObject(response);
                        String offlineRequest = jObj.getString("blocked");
                        if (offlineRequest.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Anroidtoken FB");
                            }
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getActivity(), "IP Blocked service temporarily down",Toast.LENGTH_SHORT);

                    }
                    e.printStackTrace();

                }
            }else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Anroidtoken FB");
                }

            }



        }
    }
//End push Token task


}
