/*
 * A settings screen that offers account resets, manual and preset SIP account setup, remote
 * provisioning, and shortcuts to other screens of the host activity. onCreateView binds each
 * control to this fragment, and onClick picks the action from the clicked view's id. For remote
 * provisioning, a Firebase read supplies a start URL. ProvisionTask then posts the user's number
 * and device details to that URL and, back on the main thread, rebuilds the Linphone account,
 * bitrate, encryption, STUN and codec settings from the JSON reply. Every path that changes the
 * account calls removeProxyConfig before configureAccount adds the new configuration.
 */
package org.lanvolia.settings_new;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import api.ApiClient;
import app.styles.LoadingDialog;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import session.UserSession;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.AuthInfo;
import org.linphone.core.Core;
import org.linphone.core.MediaEncryption;
import org.linphone.core.NatPolicy;
import org.linphone.core.ProxyConfig;
import org.linphone.core.TransportType;
import org.lanvolia.CoreHolder;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.LinphoneLauncherActivity;
import org.lanvolia.payments_lanvolia.PaymentLauncher;

/**
 * Serves as the single click listener for its views, so a new control needs both a binding in
 * onCreateView and an id branch in onClick.
 */
public class MoreOptionFragment extends Fragment implements View.OnClickListener {

    public TextView titleView;

    /**
     * Containers found in onCreateView; most act only as click targets that onClick tells apart by
     * resource id.
     */
    ViewGroup changeDomainLayout, mainLayout, fetchSettingLayout, txtlinLayout, audioTuningLayout, resetDataLayout, resetDataAndExitLayout,changePhoneLayout, troubleshootLayout;

    EditText domainBox, proxyBox, oldPasswordBox;

    //whether the call charges are displayed on the call screen or not
    CheckBox displayChargersBox;

    //buttons for other settings
    Button newAccountButton,  checkSettingsButton;

    /**
     * Fourteen preset buttons, each registered with this fragment in onCreateView; onClick has a
     * branch only for option1.
     */
    Button optionButton1, optionButton2, optionButton3, optionButton4, optionButton5, optionButton6, optionButton7, optionButton8, optionButton9, optionButton10, optionButton11, optionButton12, optionButton13, optionButton14;

    /**
     * Session object that ProvisionTask uses to store the bitrate limit, media encryption and STUN
     * server.
     */
    private UserSession preferences;
    ScrollView changeDomainScroll;
    /**
     * Read once in onCreateView, with "N/A" as the fallback; the manual and preset account paths
     * use these cached copies, while the provisioning path rereads the preferences.
     */
    String phoneNumber, password;

    /**
     * Created inside the Firebase callback, so at most one task starts per fetch tap, because the
     * listener unregisters after its first delivery.
     */
    ProvisionTask provisionTask;
    /**
     * Written by doInBackground on a worker thread and read by onPostExecute on the main thread;
     * AsyncTask orders the two calls. A request that throws leaves whatever value the field
     * already held.
     */
    String provisionResponse = "";
    /**
     * A new dialog is created on each fetch tap; it is dismissed by the Firebase callbacks, by
     * onPostExecute and by onDestroyView.
     */
    LoadingDialog loadingDialog;

    /**
     * Kept as fields so both the callback itself and onDestroyView can unregister the listener
     * from this reference.
     */
    DatabaseReference database;
    ValueEventListener dataListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Passing false leaves attaching the view to the fragment framework.
        View view = inflater.inflate(org.lanvolia.R.layout.setting_more_option, container, false);

        preferences = UserSession.getInstance();

        // Both values fall back to "N/A" when the user has never saved details.
        SharedPreferences userDetails = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        phoneNumber = userDetails.getString("mNumber", "N/A");
        password = userDetails.getString("uPassword", "N/A");

        titleView = view.findViewById(org.lanvolia.R.id.textView6);
        // A tap on the title does the same as Back: the key listener below makes the same two
        // host-activity calls.
        titleView.setOnClickListener(this);

        //layout to be shown/hidden
        mainLayout = view.findViewById(org.lanvolia.R.id.mainLayout);
        mainLayout.setVisibility(View.VISIBLE);
        // Only the main list is visible at start; the domain editor scroll area is hidden.
        changeDomainScroll = view.findViewById(org.lanvolia.R.id.changeDomainOption);
        changeDomainScroll.setVisibility(View.GONE);

        txtlinLayout = view.findViewById(org.lanvolia.R.id.txtlinLayout1);
        txtlinLayout.setOnClickListener(this);
        txtlinLayout.setVisibility(View.VISIBLE);

        audioTuningLayout = view.findViewById(org.lanvolia.R.id.audioTunning);
        audioTuningLayout.setOnClickListener(this);
        troubleshootLayout = view.findViewById(org.lanvolia.R.id.trobleshootLayout);
        troubleshootLayout.setOnClickListener(this);

        changePhoneLayout = view.findViewById(org.lanvolia.R.id.changePhonelayout);
        changePhoneLayout.setOnClickListener(this);
        changePhoneLayout.setVisibility(View.GONE);
        //the option to change the phone number is only visible while the state flag is 0
        if (LinphoneActivity.phoneChangeState == 0) {
            changePhoneLayout.setVisibility(View.VISIBLE);
        } else {
            changePhoneLayout.setVisibility(View.GONE);
        }

        fetchSettingLayout = view.findViewById(org.lanvolia.R.id.fetchSettingLayout);
        fetchSettingLayout.setOnClickListener(this);
        fetchSettingLayout.setVisibility(View.VISIBLE);

        resetDataLayout = view.findViewById(org.lanvolia.R.id.resetDataLayout);
        resetDataLayout.setOnClickListener(this);
        resetDataLayout.setVisibility(View.VISIBLE);

        resetDataAndExitLayout = view.findViewById(org.lanvolia.R.id.resetDataAndExitLayout);
        resetDataAndExitLayout.setOnClickListener(this);
        resetDataAndExitLayout.setVisibility(View.VISIBLE);


        changeDomainLayout = view.findViewById(org.lanvolia.R.id.changesettinglayout);
        changeDomainLayout.setVisibility(View.VISIBLE);
        domainBox = view.findViewById(org.lanvolia.R.id.domainBox);
        proxyBox = view.findViewById(org.lanvolia.R.id.proxyBox);

        //if the settings layout is visible show the current domain else show the defaults
        if (changeDomainLayout.getVisibility() == View.VISIBLE) {
            // getAccountField returns "notfound" when no core exists, and that text then appears
            // in the box. The proxy box is left empty on this path, so the new-account check
            // requires the user to type a proxy.
            domainBox.setText(getAccountField("domain"));
        }else{
            domainBox.setText("t4.voxaro.example");
            proxyBox.setText("1.relay.example");
        }

        //set the new button onclick listener
        newAccountButton = view.findViewById(org.lanvolia.R.id.newAccount);
        newAccountButton.setOnClickListener(this);

        //set the check settings button onclick listener
        checkSettingsButton = view.findViewById(org.lanvolia.R.id.checkSettings);
        checkSettingsButton.setOnClickListener(this);

        displayChargersBox = view.findViewById(org.lanvolia.R.id.checkbox1);
        // The listener writes the box state back into "Display_call_cahrgers" on every click.
        displayChargersBox.setOnClickListener(createCheckboxListener(displayChargersBox));
        SharedPreferences preferences = getActivity().getSharedPreferences("Display_call_cahrgers", Context.MODE_PRIVATE);
        String displayChargers = preferences.getString("displayChargers", "N/A");
        // Both a missing value and an explicit "N/A" read as unchecked, which matches what the
        // listener stores when the box is cleared; any other stored text reads as checked.
        if (displayChargers.equals("N/A")) {
            displayChargersBox.setChecked(false);
        }else{
            displayChargersBox.setChecked(true);
        }

        oldPasswordBox = view.findViewById(org.lanvolia.R.id.pwdOld);

        optionButton1 = view.findViewById(org.lanvolia.R.id.option1);
        optionButton1.setOnClickListener(this);

        optionButton2 = view.findViewById(org.lanvolia.R.id.option2);
        optionButton2.setOnClickListener(this);

        optionButton3 = view.findViewById(org.lanvolia.R.id.option3);
        optionButton3.setOnClickListener(this);

        optionButton4 = view.findViewById(org.lanvolia.R.id.option4);
        optionButton4.setOnClickListener(this);

        optionButton5 = view.findViewById(org.lanvolia.R.id.option5);
        optionButton5.setOnClickListener(this);

        optionButton6 = view.findViewById(org.lanvolia.R.id.option6);
        optionButton6.setOnClickListener(this);

        optionButton7 = view.findViewById(org.lanvolia.R.id.option7);
        optionButton7.setOnClickListener(this);

        optionButton8 = view.findViewById(org.lanvolia.R.id.option8);
        optionButton8.setOnClickListener(this);

        optionButton9 = view.findViewById(org.lanvolia.R.id.option9);
        optionButton9.setOnClickListener(this);

        optionButton10 = view.findViewById(org.lanvolia.R.id.option10);
        optionButton10.setOnClickListener(this);

        optionButton11 = view.findViewById(org.lanvolia.R.id.option11);
        optionButton11.setOnClickListener(this);

        optionButton12 = view.findViewById(org.lanvolia.R.id.option12);
        optionButton12.setOnClickListener(this);

        optionButton13 = view.findViewById(org.lanvolia.R.id.option13);
        optionButton13.setOnClickListener(this);

        optionButton14 = view.findViewById(org.lanvolia.R.id.option14);
        optionButton14.setOnClickListener(this);


        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("confromCall", Context.MODE_PRIVATE);
        String defaultCount = sharedPreferences.getString("callDialDefault", "N/A");

        // The root must be focusable and hold focus, or the hardware key events handled below
        // never reach it.
        view.setFocusableInTouchMode(true);
        view.requestFocus();

        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Only key-down acts, so one Back press navigates once and not on both down and
                // up.
                if( event.getAction() == KeyEvent.ACTION_DOWN )
                {
                    if( keyCode == KeyEvent.KEYCODE_BACK )
                    {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().displaySettings();
                        // Returning true consumes Back, so the activity does not also handle it;
                        // any other key returns false and is processed as usual.
                        return true;
                    }
                }
                return false;
            }
        });


        return view;
    }

    @Override
    public void onClick(View view) {

        // Each branch compares this id with a layout resource id; an id that matches no branch
        // does nothing.
        int id = view.getId();

        if (id == org.lanvolia.R.id.textView6) {
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().displaySettings();

        }else if (view.getId() == org.lanvolia.R.id.resetDataLayout) {
            // The reset runs only from the dialog's continue button; cancel just closes the
            // dialog.
            final Dialog dialog = LinphoneActivity.instance().createConfirmDialog("Reset Data will log you out of Voxaro, continue or not");

            Button continueButton = (Button) dialog.findViewById(org.lanvolia.R.id.dialog_delete_button);
            Button cancelButton = dialog.findViewById(org.lanvolia.R.id.dialog_cancel_button);
            continueButton.setText("Continue");
            continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Resets the last-activity marker to "N/A" and the registration flag to
                    // "aFaild"; other keys in these two files are kept.
                    SharedPreferences sharedPreferences = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    edit.putString("lastActivity", "N/A");
                    edit.apply();

                    SharedPreferences editor = getActivity().getSharedPreferences("Check_Regi2", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit2 = editor.edit();
                    edit2.putString("confirm2", "aFaild");
                    edit2.apply();

                    // Unlike the two files above, these two preference files are emptied
                    // completely.
                    getActivity().getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE).edit().clear().apply();
                    getActivity().getSharedPreferences("ON_BOARD_PREF", Context.MODE_PRIVATE).edit().clear().apply();

                    // The account is removed before the restart, so the launcher starts with the
                    // first proxy configuration gone whenever a core exists.
                    removeProxyConfig();
                    // Finishing the host activity after starting the launcher keeps Back from
                    // returning to this screen.
                    startActivity(new Intent().setClass(getActivity(), LinphoneLauncherActivity.class));
                    getActivity().finish();
                    dialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }else if (view.getId() == org.lanvolia.R.id.resetDataAndExitLayout) {
            final Dialog dialog = LinphoneActivity.instance().createConfirmDialog("Reset Data and Exit will log you out of Voxaro, continue or not");

            Button continueButton = dialog.findViewById(org.lanvolia.R.id.dialog_delete_button);
            Button cancelButton = dialog.findViewById(org.lanvolia.R.id.dialog_cancel_button);
            continueButton.setText("Continue");
            continueButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));
            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // On Android this call erases the app's stored data and the system then stops
                    // the app, so nothing after it is meant to matter.
                    clearAppData();
                    dialog.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else if (id == org.lanvolia.R.id.txtlinLayout1) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
            String result = sharedPreferences.getString("uPassword", "N/A");
            // The "NumNotVerified" value stored in place of the password marks an unverified
            // number. Such users get the verification screen, opened with the two flags stored
            // here, instead of the payment dialog.
            if (result.equals("NumNotVerified")) {
                SharedPreferences numberVeriVerti = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = numberVeriVerti.edit();
                editor.putBoolean("isWhatsAppSend", false);
                editor.putString("verificationType", "5");
                editor.apply();
                LinphoneActivity.instance().displayNumberVerification(true, "no");
            } else {
                PaymentLauncher paymentFragment2 = new PaymentLauncher();
                // Passes the username of account index 0 from the session and "no" as the final
                // argument; setupViews is called after the dialog is shown.
                paymentFragment2.showPaymentDialog(getActivity(), UserSession.getInstance().getAccountUsername(0), "no");
                paymentFragment2.setupViews();
            }
        } else if (id == org.lanvolia.R.id.audioTunning) {
            LinphoneActivity.instance().displayAudioTuning();
        } else if (id == org.lanvolia.R.id.trobleshootLayout) {
            LinphoneActivity.instance().displayTroubleshooting();
        } else if (id == org.lanvolia.R.id.changePhonelayout) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
            String result = sharedPreferences.getString("uPassword", "N/A");
            // Same verification gate as the payment row; verified users go to the phone-number
            // change screen.
            if (result.equals("NumNotVerified")) {
                SharedPreferences numberVeriVerti = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = numberVeriVerti.edit();
                editor.putBoolean("isWhatsAppSend", false);
                editor.putString("verificationType", "5");
                editor.apply();
                LinphoneActivity.instance().displayNumberVerification(true, "no");
            } else {
                LinphoneActivity.instance().displayChangePhoneNumber();
            }
        } else if (view.getId() == org.lanvolia.R.id.checkSettings) {
            // Only the exact text "old" or "Old" opens advanced settings; anything else, including
            // empty input, shows a toast.
            if (oldPasswordBox.getText().toString().equals("old") || oldPasswordBox.getText().toString().equals("Old")) {
                LinphoneActivity.instance().displayAdvancedSettings();

            } else {
                Toast.makeText(getActivity(), "Wrong password", Toast.LENGTH_LONG).show();
            }
        } else if (view.getId() == org.lanvolia.R.id.fetchSettingLayout) {
                // test whether the user has done phone verification
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                String result = sharedPreferences.getString("uPassword", "N/A");
                if (result.equals("NumNotVerified")) {
                    SharedPreferences numberVeriVerti = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = numberVeriVerti.edit();
                    editor.putBoolean("isWhatsAppSend", false);
                    editor.putString("verificationType", "5");
                    editor.apply();
                    LinphoneActivity.instance().displayNumberVerification(true, "no");
                } else {
                    // Sets the shared fetching flag and disables the row, so a second tap cannot
                    // start another fetch while this one runs; onPostExecute re-enables the row
                    // once the reply is handled.
                    LinphoneActivity.fetchingSettings = true;
                    fetchSettingLayout.setEnabled(false);

                    loadingDialog = new LoadingDialog(getActivity());
                    SharedPreferences preferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                    // Credentials are reread from preferences here rather than taken from the
                    // cached fields.
                    String pass = preferences.getString("uPassword", "N/A");
                    String phone = preferences.getString("mNumber", "N/A");

                    loadingDialog.show();
                    // firebase initialize
                    database = FirebaseDatabase.getInstance("https://voxaro-db.example").getReference();
                    // data change listener
                    ValueEventListener valueEventListener = new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A snapshot that does not exist means the root is empty; the dialog
                            // closes and a support toast appears without any provisioning.
                            if (dataSnapshot.exists()) {
                                // The start URL is read from the root's initUrl child and handed
                                // to a new task along with the freshly read number and password.
                                String url = dataSnapshot.child("initUrl").getValue().toString();
                                provisionTask = new ProvisionTask(getActivity(), phone, pass, url);
                                provisionTask.execute();
                            } else {
                                loadingDialog.dismiss();
                                Toast.makeText(getActivity(), "Please Contact Support", Toast.LENGTH_SHORT).show();
                            }
                            // remove listener
                            if (dataListener != null) {
                                // Unregistering after the first delivery makes this a one-shot
                                // read; left in place, each later change in the database would
                                // start another provisioning run.
                                database.removeEventListener(dataListener);
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {
                            // A cancelled read dismisses the dialog and unregisters, and starts no
                            // task.
                            loadingDialog.dismiss();

                            // remove listener
                            if (dataListener != null) {
                                database.removeEventListener(dataListener);
                            }
                        }
                    };
                    database.addValueEventListener(valueEventListener);
                    // The listener is stored after registering; the callbacks read dataListener
                    // only when they run, and onDestroyView also uses it.
                    dataListener = valueEventListener;
                }


        } else if (view.getId() == org.lanvolia.R.id.newAccount) {

            // Both boxes must hold at least two characters; otherwise nothing changes and a toast
            // asks for both values.
            if (domainBox.getText().toString().length() > 1 && proxyBox.getText().toString().length() > 1) {
                // The host activity's setup mode is set to 1 before the old account is swapped
                // out.
                LinphoneActivity.instance().accountSetupMode = 1;

                removeProxyConfig();

                AccountConfigurator account = new AccountConfigurator();
                account.setContext(getActivity());

                // The cached number fills three of the arguments, with the typed domain and proxy,
                // TLS transport, and "0" as the last argument; ProvisionTask passes its stun value
                // in that position.
                account.configureAccount(phoneNumber, phoneNumber, password, phoneNumber, null, domainBox.getText().toString(), proxyBox.getText().toString(), TransportType.Tls, "0");

                LinphoneActivity.instance().updateNavigationState();
                LinphoneActivity.instance().displaySettings();
            } else {
                Toast.makeText(getActivity(), "enter boh domain and proxy", Toast.LENGTH_SHORT).show();
            }

        } else if (view.getId() == org.lanvolia.R.id.option1) {
            // A preset that uses the same host as domain and proxy, enables only PCMA among the
            // codecs, and keeps the default payload numbers.
            provisionAccount("t4.voxaro.example", "t4.voxaro.example", false, true);

        }

    }

    /**
     * Any exception, including one from a detached activity, is printed and swallowed, so the tap
     * then has no effect.
     */
    private void clearAppData() {
        try {
            ((ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE))
                    .clearApplicationUserData();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only on the first proxy configuration, and does nothing when CoreHolder has no core.
     */
    public void removeProxyConfig() {

        Core core = CoreHolder.getCore();
        if (core != null) {
            ProxyConfig proxyConfig = core.getProxyConfigList()[0];
            proxyConfig.getRoutes();
            // The auth info is looked up before the config is removed, so both can be taken out of
            // the core together; a null result skips the auth removal.
            AuthInfo info = proxyConfig.findAuthInfo();

            core.removeProxyConfig(proxyConfig);
            if (info != null) {
                core.removeAuthInfo(info);
            }

        }
    }

    /**
     * Reads from the first proxy configuration: the server address for "proxy" or the domain for
     * "domain". Any other field name, or a missing core, yields "notfound".
     */
    public String getAccountField(String field) {
        Core core = CoreHolder.getCore();
        if (core != null && field.equals("proxy")) {
            return core.getProxyConfigList()[0].getServerAddr();
        } else if (core != null && field.equals("domain")) {
            return core.getProxyConfigList()[0].getDomain();
        }
        return "notfound";
    }

    /**
     * Replaces the account using the cached credentials, then sets the codecs. Only the two G.711
     * flags can be chosen here, every other codec is disabled, and payload "0" restores the
     * default payload numbers before the screen returns to settings.
     */
    public void provisionAccount(String user_provisioning_domain, String user_provisioning_proxy, boolean isPCMU, boolean isPCMA) {
        removeProxyConfig();

        AccountConfigurator account = new AccountConfigurator();
        account.setContext(getActivity());

        account.configureAccount(phoneNumber, phoneNumber, password, phoneNumber, null, user_provisioning_domain, user_provisioning_proxy, TransportType.Tls, "0");

        Core core = CoreHolder.getCore();
        applyCodecs(core, isPCMU, isPCMA, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, "0");

        LinphoneActivity.instance().updateNavigationState();
        LinphoneActivity.instance().displaySettings();
    }

    //Auto provisioning service
    public class ProvisionTask extends AsyncTask<Void, Void, Void> {

        /**
         * These fields shadow the fragment's phoneNumber and password, and doInBackground reads
         * these copies.
         */
        Context context;
        String phoneNumber, password, provisionUrl;


        public ProvisionTask(Context context, String phoneNumber, String password, String provisionUrl) {
            this.context = context;
            this.phoneNumber = phoneNumber;
            this.password = password;
            this.provisionUrl = provisionUrl;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a worker thread; the reply goes into the fragment's provisionResponse field
            // and not into a return value.
            ApiClient apiRequest = new ApiClient();
            try {
                // Posts six form fields. The username comes from the constructor, the carrier
                // comes from getCarrierName, and the app version is a fixed string.
                provisionResponse = apiRequest.sendRequest(provisionUrl, new HashMap<String, String>() {{
                    put("method", "init");
                    put("returnformat", "json");
                    put("username", phoneNumber);
                    put("isp", getCarrierName());
                    put("app_version", "5094");
                    put("android_os", Build.VERSION.RELEASE);
                }});

            } catch (IOException e) {
                // An IOException is only logged; provisionResponse then keeps its earlier value,
                // which is the empty string on a first run.
                e.printStackTrace();
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            // do nothing
        }

        @Override
        protected void onPostExecute(Void result) {

            //a null response means the request failed
            if (provisionResponse != null) {
                // This outer try catches anything thrown while the reply is applied, such as a
                // detached activity, and only prints it, which also skips the completion steps
                // below.
                try {

                    try {
                        // Text that is not a JSON object, or any missing key among those read
                        // below, throws JSONException and switches to the blocked-status check.
                        JSONObject jsonObjectResponse = new JSONObject(provisionResponse);
                        // A Result other than "0" applies no settings but still reaches the
                        // completion toast below.
                        if (jsonObjectResponse.getString("Result").equals("0")) {
                            String cb = jsonObjectResponse.getString("CB");
                            String codec = jsonObjectResponse.getString("C");
                            String domain = jsonObjectResponse.getString("domain");
                            String proxy = jsonObjectResponse.getString("proxy");
                            String stun = jsonObjectResponse.getString("stun");
                            String en = jsonObjectResponse.getString("en");
                            String payload = jsonObjectResponse.getString("ch");
                            String sipport = jsonObjectResponse.getString("rt");
                            String dateAnfTimeFormat = jsonObjectResponse.getString("ds");
                            String serviceurl = jsonObjectResponse.getString("webservice");

                            // The reply's webservice value is stored under apiDomainName in
                            // "SaveUserDetails".
                            LinphoneActivity.instance().savePreference("SaveUserDetails", "apiDomainName", serviceurl);

                            SharedPreferences date_anfTime = getActivity().getSharedPreferences("getDateAndTime", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor_date_anfTime = date_anfTime.edit();
                            editor_date_anfTime.putString("defaultOrInit", dateAnfTimeFormat);
                            editor_date_anfTime.apply();


                            SharedPreferences userDetails = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                            // Credentials are reread from preferences rather than taken from the
                            // task's own fields, and the number serves as both display name and
                            // username.
                            String password = userDetails.getString("uPassword", "N/A");
                            String displayName = userDetails.getString("mNumber", "N/A");
                            String username = userDetails.getString("mNumber", "N/A");

                            removeProxyConfig();
                            // The transport is always TLS, whatever the reply contains.
                            TransportType transportType = TransportType.Tls;

                            AccountConfigurator account = new AccountConfigurator();
                            account.setContext(getActivity());
                            // The reply's stun value is passed through as the last argument, so
                            // the account is built with the same STUN choice handled below.
                            account.configureAccount(displayName, username, password, displayName, null, domain, proxy, transportType, stun);

                            // Maps cb codes "1" to "6" onto limits 10, 15, 20, 36, 64 and 128; for
                            // example, "4" sets 36. Any other code leaves the previous limit in
                            // place.
                            if (cb.equals("1")) {
                                preferences.setCodecBitrateLimit(10);
                            } else if (cb.equals("2")) {
                                preferences.setCodecBitrateLimit(15);
                            } else if (cb.equals("3")) {
                                preferences.setCodecBitrateLimit(20);
                            } else if (cb.equals("4")) {
                                preferences.setCodecBitrateLimit(36);
                            } else if (cb.equals("5")) {
                                preferences.setCodecBitrateLimit(64);
                            } else if (cb.equals("6")) {
                                preferences.setCodecBitrateLimit(128);
                            }

                            // Values other than "0", "zrtp", "srtp" and "dtls" leave the current
                            // encryption unchanged.
                            if (en.equals("0")) {
                                //none
                                preferences.setMediaEncryption(MediaEncryption.None);
                            } else if (en.equals("zrtp")) {
                                //zrtp
                                preferences.setMediaEncryption(MediaEncryption.ZRTP);
                            } else if (en.equals("srtp")) {
                                //srtp
                                preferences.setMediaEncryption(MediaEncryption.SRTP);
                            } else if (en.equals("dtls")) {
                                //dtls
                                preferences.setMediaEncryption(MediaEncryption.DTLS);
                            }

                            //STUN ENABLE AND DISABLE

                            if (!stun.equals("0")) {
                                // set the stun server
                                Core core = CoreHolder.getCore();
                                // When STUN is on, the account domain, not the stun field's text,
                                // becomes the STUN server, both in the session and on a new NAT
                                // policy. The new policy replaces whatever the first proxy
                                // configuration had; this must run after configureAccount so index
                                // 0 is the new account.
                                preferences.setStunServer(domain);
                                ProxyConfig proxyConfig = core.getProxyConfigList()[0];
                                NatPolicy natPolicy = proxyConfig.getNatPolicy();
                                natPolicy = core.createNatPolicy();
                                proxyConfig.setNatPolicy(natPolicy);
                                natPolicy.setStunServer(domain);
                            } else {
                                // clear the stun server
                                Core core = CoreHolder.getCore();
                                // A stun value of "0" clears the server in the session and sets an
                                // empty server on a fresh NAT policy.
                                preferences.setStunServer("");
                                ProxyConfig proxyConfig = core.getProxyConfigList()[0];
                                NatPolicy natPolicy = proxyConfig.getNatPolicy();
                                natPolicy = core.createNatPolicy();
                                proxyConfig.setNatPolicy(natPolicy);
                                natPolicy.setStunServer("");

                            }

                            //CODECS ENABLE AND DISABLE
                            Core core = CoreHolder.getCore();
                            // "9" enables PCMU, PCMA and G729 together. "1" to "5" each enable one
                            // of PCMU, PCMA, G729, GSM and G722. "11" to "22" each enable one
                            // codec from opus to SILK 8 kHz in parameter order; for example, "13"
                            // turns on only speex 16 kHz. Any other code leaves codec state
                            // untouched, and the reply's ch text becomes the payload mapping.
                            if (codec.equals("9")) {
                                applyCodecs(core, true, true, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, payload);
                            } else if (codec.equals("1")) {
                                applyCodecs(core, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, payload);
                            } else if (codec.equals("2")) {
                                applyCodecs(core, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, payload);
                            } else if (codec.equals("3")) {
                                applyCodecs(core, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, false, payload);
                            } else if (codec.equals("4")) {
                                applyCodecs(core, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, false, payload);

                            } else if (codec.equals("5")) {
                                applyCodecs(core, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, false, payload);

                            } else if (codec.equals("11")) {
                                applyCodecs(core, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, false, payload);

                            } else if (codec.equals("12")) {
                                applyCodecs(core, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, false, payload);

                            } else if (codec.equals("13")) {
                                applyCodecs(core, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, false, payload);

                            } else if (codec.equals("14")) {
                                applyCodecs(core, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, false, payload);

                            } else if (codec.equals("15")) {
                                applyCodecs(core, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, false, payload);

                            } else if (codec.equals("16")) {
                                applyCodecs(core, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, false, payload);

                            } else if (codec.equals("17")) {
                                applyCodecs(core, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, false, payload);

                            } else if (codec.equals("18")) {
                                applyCodecs(core, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, false, payload);
                            } else if (codec.equals("19")) {
                                applyCodecs(core, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, false, payload);
                            } else if (codec.equals("20")) {
                                applyCodecs(core, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, false, payload);
                            } else if (codec.equals("21")) {
                                applyCodecs(core, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, false, payload);
                            } else if (codec.equals("22")) {
                                applyCodecs(core, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true, payload);
                            }

                        }
                    } catch (JSONException j) {
                        try {
                            // The reply is parsed again only to read "blocked"; a value of "1"
                            // shows the blocked dialog when the host activity exists, and any
                            // other value does nothing here.
                            JSONObject jB = new JSONObject(provisionResponse);
                            String blockedStatus = jB.getString("blocked");
                            if (blockedStatus.equals("1")) {
                                if (LinphoneActivity.isInstantiated()) {
                                    LinphoneActivity.instance().showBlockedIpDialog("Init 03");
                                }


                            }
                        } catch (Exception e) {
                            // Reached when even that parse or key lookup fails; the toast appears
                            // only while the fragment is attached.
                            if (getActivity() != null) {
                                Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                            }
                        }

                    }
                    // Runs after both the success path and the blocked-status path. It re-enables
                    // the row, hides the dialog and tells the host activity that provisioning has
                    // finished.
                    Toast.makeText(context, "Voxaro auto provisioning completed.", Toast.LENGTH_SHORT).show();
                    fetchSettingLayout.setEnabled(true);
                    loadingDialog.dismiss();

                    LinphoneActivity.instance().onProvisioningFinished();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A null reply resets the flag, the row and the dialog, then shows the network
                // dialog if the host activity exists.
                loadingDialog.dismiss();
                fetchSettingLayout.setEnabled(true);
                LinphoneActivity.fetchingSettings = false;
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Init 03");
                }


            }
        }
    }

    /**
     * Returns a letters-only operator name for the request. For example, "Net-One 4G" loses its
     * whitespace to become "Net-One4G", then its other non-letters to become "NetOneG".
     */
    public String getCarrierName() {
        try {
            TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
            String carrierName = manager.getNetworkOperatorName();
            String operatorName = "tempnetwork";
            // An empty or null operator name keeps the "tempnetwork" fallback.
            if (carrierName != null && !carrierName.isEmpty()) {
                carrierName = carrierName.replaceAll("\\s", "");
                operatorName = carrierName;
            }

            // A name made only of digits or symbols ends up as an empty string, not as the
            // fallback.
            return operatorName.replaceAll("[^A-Za-z]+", "");
        } catch (Exception e) {

        }
        // Any exception, such as a detached activity or a missing service, also returns
        // "tempnetwork".
        return "tempnetwork";
    }

    /**
     * Each flag sets one payload type, looked up by name, clock rate and channel count. All
     * seventeen are set on every call, so a call replaces the whole codec state instead of adding
     * to it.
     */
    public void applyCodecs(Core core, Boolean pcmu,
                            Boolean pcma,
                            Boolean g729,
                            Boolean gsm,
                            Boolean g722,
                            Boolean opus,
                            Boolean speex8khz,
                            Boolean speex16khz,
                            Boolean speex32khz,
                            Boolean l16Stereo,
                            Boolean l16Mono,
                            Boolean isac,
                            Boolean ilbc,
                            Boolean silk24khz,
                            Boolean silk16khz,
                            Boolean silk12khz,
                            Boolean silk8khz, String payload) {
        try {

            core.getPayloadType("PCMU", 8000, 1).enable(pcmu);
            core.getPayloadType("PCMA", 8000, 1).enable(pcma);
            core.getPayloadType("G729", 8000, 1).enable(g729);
            core.getPayloadType("GSM", 8000, 1).enable(gsm);
            core.getPayloadType("G722", 8000, 1).enable(g722);
            core.getPayloadType("opus", 48000, 2).enable(opus);
            core.getPayloadType("speex", 8000, 1).enable(speex8khz);
            core.getPayloadType("speex", 16000, 1).enable(speex16khz);
            core.getPayloadType("speex", 32000, 1).enable(speex32khz);
            core.getPayloadType("L16", 44100, 2).enable(l16Stereo);
            core.getPayloadType("L16", 44100, 1).enable(l16Mono);
            core.getPayloadType("iSAC", 16000, 1).enable(isac);
            core.getPayloadType("iLBC", 8000, 1).enable(ilbc);
            core.getPayloadType("SILK", 24000, 1).enable(silk24khz);
            core.getPayloadType("SILK", 16000, 1).enable(silk16khz);
            core.getPayloadType("SILK", 12000, 1).enable(silk12khz);
            core.getPayloadType("SILK", 8000, 1).enable(silk8khz);


            // "0" assigns the static RTP numbers 0, 8 and 18 to PCMU, PCMA and g729.
            if (payload.equals("0")) {
                core.getPayloadType("PCMU", 8000, 1).setNumber(0);
                core.getPayloadType("PCMA", 8000, 1).setNumber(8);
                core.getPayloadType("g729", 8000, 1).setNumber(18);
            } else {
                // Other values take the form "code-number"; for example, "8-97" gives codecName
                // "8" and number "97", so PCMA becomes 97. A code other than 0, 8 or 18 changes
                // nothing, and a value without "-" makes substring throw, which the catch below
                // absorbs.
                String codecName = payload.substring(0, payload.indexOf("-"));
                String number = payload.substring(payload.indexOf("-") + 1);

                if (codecName.equals("0")) {
                    core.getPayloadType("PCMU", 8000, 1).setNumber(Integer.parseInt(number));
                }
                if (codecName.equals("8")) {
                    core.getPayloadType("PCMA", 8000, 1).setNumber(Integer.parseInt(number));
                }
                if (codecName.equals("18")) {
                    core.getPayloadType("g729", 8000, 1).setNumber(Integer.parseInt(number));
                }
            }


            // Stores the payload mapping and the G729 and PCMU flags; this runs only when every
            // step above finished without an exception.
            SharedPreferences g729Status = getActivity().getSharedPreferences("checkNewVerison", Context.MODE_PRIVATE);
            SharedPreferences.Editor g729StatusEdit = g729Status.edit();
            g729StatusEdit.putString("payloadSet", payload);
            g729StatusEdit.putBoolean("getBool_g729", g729);
            g729StatusEdit.putBoolean("getBool_pcmu", pcmu);
            g729StatusEdit.apply();

        } catch (Exception e) {
            // Any exception ends the method at that step, so the remaining codecs, the numbering
            // and the preference save are all skipped.
            e.printStackTrace();
        }
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Releases the dialog and the Firebase listener with the view, so a fetch still waiting
        // for its first snapshot cannot call back into a destroyed screen.
        if (loadingDialog != null) loadingDialog.dismiss();
        if (dataListener != null) {
            database.removeEventListener(dataListener);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // The isInstantiated check keeps instance() from being used when no host activity exists.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }

    }

    /**
     * The button argument is used only for the id check; the listener reads and writes the
     * displayChargersBox field.
     */
    View.OnClickListener createCheckboxListener(final Button button) {
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (button.getId() == org.lanvolia.R.id.checkbox1) {
                    // Android toggles a CheckBox before its click listener runs, so isChecked
                    // already shows the new state here.
                    if (displayChargersBox.isChecked()) {
                        displayChargersBox.setChecked(true);
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Display_call_cahrgers", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        // Any stored text other than "N/A" reads as checked in onCreateView; "N/A"
                        // is written when the box is cleared.
                        edit.putString("displayChargers", "display call chargers");
                        edit.apply();
                    } else {
                        displayChargersBox.setChecked(false);
                        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Display_call_cahrgers", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putString("displayChargers", "N/A");
                        edit.apply();
                    }
                }
            }
        };
        return onClickListener;
    }

}
