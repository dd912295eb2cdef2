/*
 * Confirms a pending CLI number with a six-digit code. On view creation it reads the saved account
 * details; when the SendSms argument is 0, AddCliTask asks the server to send the code. A result
 * of "0" registers an SMS receiver and starts the user-consent flow, and the consented message
 * comes back through onActivityResult, which feeds the digits into the boxes. Each box's watcher
 * stores the digit in an enteredDigit field, masks the box with ✱ and moves focus, and the last
 * digit calls submitCodeIfComplete, which runs ChangeCliCompleteTask. Both tasks share the
 * responseBody field and the loading animation.
 */
package org.lanvolia.settings_new.add_cli;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import smsreceiver.SmsRetrieverReceiver;
import api.ApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.tools.Log;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

/**
 * Implements OnClickListener so the back-to-settings view can use the fragment itself as its click
 * handler, with onClick telling views apart by id.
 */
public class ConfirmCliNumberFragment extends Fragment implements View.OnClickListener {

    /**
     * Created only in registerSmsRetriever, after a successful addcli reply, and null otherwise,
     * which is why onStop checks it before unregistering.
     */
    private SmsRetrieverReceiver smsRetrieverReceiver;
    /**
     * The six single-character input boxes; once a digit is accepted a box shows only the mask ✱,
     * so its text never holds the real digit.
     */
    private EditText digitBox1;
    private EditText digitBox2;
    private EditText digitBox3;
    private EditText digitBox4;
    private EditText digitBox5;
    private EditText digitBox6;

    /**
     * Real digits behind the masked boxes, written by the box watchers or by a six-character entry
     * and joined in order by submitCodeIfComplete. A digit stays stored when its box is cleared,
     * but submission waits until every box holds one character again, and refilling that box
     * overwrites it.
     */
    private String enteredDigit1 = "";
    private String enteredDigit2 = "";
    private String enteredDigit3 = "";
    private String enteredDigit4 = "";
    private String enteredDigit5 = "";
    private String enteredDigit6 = "";

    /**
     * Read from the SaveUserDetails preferences in onCreateView with "N/A" as the default;
     * mobileNumber is sent as the username and password as the code field of addcli.
     */
    private String password;
    private String mobileNumber;
    private String tempCliNumber;
    private String deviceId;
    /**
     * Reply text shared by both tasks: doInBackground writes it off the main thread and
     * onPostExecute reads it back, where null leads to the network-unreachable dialog.
     */
    private String responseBody;

    private TextView tempCliNumberView;
    private TextView backButton;
    private LottieAnimationView loadingView;

    /**
     * Kept so onDestroy can cancel whichever requests were started.
     */
    private ChangeCliCompleteTask changeCliTask;
    private AddCliTask addCliTask;

    public ConfirmCliNumberFragment() {
        // Required empty public constructor
    }

    /**
     * Proceeds only when all six boxes hold exactly one non-blank character, which after masking
     * is normally ✱. The code itself comes from the enteredDigit fields, so stored digits 4, 8, 1,
     * 0, 2, 7 give "481027". Without a network it shows a toast and sends nothing.
     */
    public void submitCodeIfComplete() {

        if (digitBox1.getText().toString().trim().length() ==  1 && digitBox2.getText().toString().trim().length() ==  1 && digitBox3.getText().toString().trim().length() ==  1 && digitBox4.getText().toString().trim().length() ==  1 && digitBox5.getText().toString().trim().length() ==  1 && digitBox6.getText().toString().trim().length() ==  1 ){

            if (isNetworkAvailable(getActivity())) {

                String confirmationCode = "" +
                        enteredDigit1 +
                        enteredDigit2 +
                        enteredDigit3 +
                        enteredDigit4 +
                        enteredDigit5 +
                        enteredDigit6;

                // The mobile number goes out as the username and the saved pending number as the
                // phone being confirmed.
                changeCliTask = new ChangeCliCompleteTask(getActivity(), mobileNumber, tempCliNumber, confirmationCode);
                changeCliTask.execute();

            } else {

                Toast.makeText(getActivity(), "Please check your connectivity", Toast.LENGTH_SHORT).show();
            }

        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.confirm_cli_num, container, false);

        Bundle bundle = getArguments();
        // A missing SendSms argument counts as 1, so the code request below is skipped unless the
        // caller passes 0.
        int sendSms = bundle.getInt("SendSms", 1);

        tempCliNumberView = (TextView) v.findViewById(R.id.tempCliNumber);
        loadingView = (LottieAnimationView) v.findViewById(R.id.loadingProgress);
        digitBox1 = (EditText) v.findViewById(R.id.number1);
        digitBox2 = (EditText) v.findViewById(R.id.number2);
        digitBox3 = (EditText) v.findViewById(R.id.number3);
        digitBox4 = (EditText) v.findViewById(R.id.number4);
        digitBox5 = (EditText) v.findViewById(R.id.number5);
        digitBox6 = (EditText) v.findViewById(R.id.number6);
        backButton = (TextView) v.findViewById(R.id.backToSettings);
        backButton.setOnClickListener(this);

        // Mode 0 is MODE_PRIVATE. Either task resets tempCliNum to "N/A" when the flow ends, which
        // also keeps the request below from running on a later visit.
        SharedPreferences saveUserDetails = getActivity().getSharedPreferences("SaveUserDetails", 0);
        password = saveUserDetails.getString("uPassword", "N/A");
        mobileNumber = saveUserDetails.getString("mNumber", "N/A");
        tempCliNumber = saveUserDetails.getString("tempCliNum", "N/A");

        deviceId = Settings.Secure.getString(getActivity().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        tempCliNumberView.setText("+" + tempCliNumber);

        // Requests the SMS code only when a pending number exists; otherwise the screen waits for
        // typed digits with no SMS receiver registered.
        if (!tempCliNumber.equals("N/A") && sendSms == 0) {
            addCliTask = new AddCliTask(getActivity(), mobileNumber, password, tempCliNumber, deviceId);
            addCliTask.execute();
        }

        // Each box consumes the back key on key-down, refreshes navigation state and returns to
        // the previous screen. Returning false for every other key leaves digit and delete input
        // to the box. The handler is repeated on every box and on the root view because key events
        // go to whichever view has focus.
        digitBox1.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        digitBox2.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        digitBox3.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        digitBox4.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        digitBox5.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        digitBox6.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                }
                return false;
            }
        });

        // Making the root view focusable in touch mode and focusing it lets its back-key handler
        // work before any box has taken focus.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                if( keyEvent.getAction() == KeyEvent.ACTION_DOWN ) {
                    if (  (keyCode == KeyEvent.KEYCODE_BACK) ) {

                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();

                        return true;
                    }
                }
                return false;
            }
        } );

        digitBox1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // One typed character that is not the mask is stored and replaced by ✱. That
                // setText re-enters this watcher, which then sees ✱, skips both branches and only
                // moves focus. Six characters at once, such as "481027", are split across all six
                // digits, every box is masked and the code is submitted.
                if (digitBox1.getText().toString().trim().length() ==  1 && !digitBox1.getText().toString().equals("✱")){
                    enteredDigit1 = digitBox1.getText().toString();
                    digitBox1.setText("✱");
                } else if (digitBox1.getText().toString().trim().length() ==  6) {
                    enteredDigit1 = "" + digitBox1.getText().toString().trim().charAt(0);
                    enteredDigit2 = "" + digitBox1.getText().toString().trim().charAt(1);
                    enteredDigit3 = "" + digitBox1.getText().toString().trim().charAt(2);
                    enteredDigit4 = "" + digitBox1.getText().toString().trim().charAt(3);
                    enteredDigit5 = "" + digitBox1.getText().toString().trim().charAt(4);
                    enteredDigit6 = "" + digitBox1.getText().toString().trim().charAt(5);
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");

                    submitCodeIfComplete();
                }

                // Advances to the next box whenever this one shows the mask, whether after a typed
                // digit, a six-character entry or fillDigitBoxes.
                if (digitBox1.getText().toString().equals("✱")) {
                    digitBox2.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        digitBox2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (digitBox2.getText().toString().trim().length() ==  1 && !digitBox2.getText().toString().equals("✱")){
                    enteredDigit2 = digitBox2.getText().toString();
                    digitBox2.setText("✱");
                } else if (digitBox2.getText().toString().trim().length() ==  6)  {
                    enteredDigit1 = "" + digitBox2.getText().toString().trim().charAt(0);
                    enteredDigit2 = "" + digitBox2.getText().toString().trim().charAt(1);
                    enteredDigit3 = "" + digitBox2.getText().toString().trim().charAt(2);
                    enteredDigit4 = "" + digitBox2.getText().toString().trim().charAt(3);
                    enteredDigit5 = "" + digitBox2.getText().toString().trim().charAt(4);
                    enteredDigit6 = "" + digitBox2.getText().toString().trim().charAt(5);
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    submitCodeIfComplete();
                }

                if (digitBox2.getText().toString().equals("✱")) {
                    digitBox3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Emptying box 2, for example by deleting its mask, sends focus back to box 1 with
                // the cursor after its character so another delete clears it; boxes 3 to 6 repeat
                // this step backwards.
                if (digitBox2.getText().toString().isEmpty()) {
                    digitBox1.setSelection(digitBox1.getText().length());
                    digitBox1.requestFocus();
                }
            }
        });

        digitBox3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (digitBox3.getText().toString().trim().length() ==  1 && !digitBox3.getText().toString().equals("✱")){
                    enteredDigit3 = digitBox3.getText().toString();
                    digitBox3.setText("✱");
                } else if (digitBox3.getText().toString().trim().length() ==  6) {
                    enteredDigit1 = "" + digitBox3.getText().toString().trim().charAt(0);
                    enteredDigit2 = "" + digitBox3.getText().toString().trim().charAt(1);
                    enteredDigit3 = "" + digitBox3.getText().toString().trim().charAt(2);
                    enteredDigit4 = "" + digitBox3.getText().toString().trim().charAt(3);
                    enteredDigit5 = "" + digitBox3.getText().toString().trim().charAt(4);
                    enteredDigit6 = "" + digitBox3.getText().toString().trim().charAt(5);
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    submitCodeIfComplete();
                }

                if (digitBox3.getText().toString().equals("✱")) {
                    digitBox4.requestFocus();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (digitBox3.getText().toString().isEmpty()) {
                    digitBox2.setSelection(digitBox2.getText().length());
                    digitBox2.requestFocus();
                }
            }
        });

        digitBox4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (digitBox4.getText().toString().trim().length() ==  1 && !digitBox4.getText().toString().equals("✱")){
                    enteredDigit4 = digitBox4.getText().toString();
                    digitBox4.setText("✱");
                } else if (digitBox4.getText().toString().trim().length() ==  6) {
                    enteredDigit1 = "" + digitBox4.getText().toString().trim().charAt(0);
                    enteredDigit2 = "" + digitBox4.getText().toString().trim().charAt(1);
                    enteredDigit3 = "" + digitBox4.getText().toString().trim().charAt(2);
                    enteredDigit4 = "" + digitBox4.getText().toString().trim().charAt(3);
                    enteredDigit5 = "" + digitBox4.getText().toString().trim().charAt(4);
                    enteredDigit6 = "" + digitBox4.getText().toString().trim().charAt(5);
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    submitCodeIfComplete();
                }

                if (digitBox4.getText().toString().equals("✱")) {
                    digitBox5.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (digitBox4.getText().toString().isEmpty()) {
                    digitBox3.setSelection(digitBox3.getText().length());
                    digitBox3.requestFocus();
                }
            }
        });

        digitBox5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (digitBox5.getText().toString().trim().length() ==  1 && !digitBox5.getText().toString().equals("✱")){
                    enteredDigit5 = digitBox5.getText().toString();
                    digitBox5.setText("✱");
                } else if (digitBox5.getText().toString().trim().length() ==  6) {
                    enteredDigit1 = "" + digitBox5.getText().toString().trim().charAt(0);
                    enteredDigit2 = "" + digitBox5.getText().toString().trim().charAt(1);
                    enteredDigit3 = "" + digitBox5.getText().toString().trim().charAt(2);
                    enteredDigit4 = "" + digitBox5.getText().toString().trim().charAt(3);
                    enteredDigit5 = "" + digitBox5.getText().toString().trim().charAt(4);
                    enteredDigit6 = "" + digitBox5.getText().toString().trim().charAt(5);
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    submitCodeIfComplete();
                }

                if (digitBox5.getText().toString().equals("✱")) {
                    digitBox6.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (digitBox5.getText().toString().isEmpty()) {
                    digitBox4.setSelection(digitBox4.getText().length());
                    digitBox4.requestFocus();
                }
            }
        });

        digitBox6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Unlike boxes 1 to 5, the last box submits as soon as its digit is masked, and
                // submitCodeIfComplete then checks that the other five boxes are filled.
                if (digitBox6.getText().toString().trim().length() ==  1 && !digitBox6.getText().toString().equals("✱")){
                    enteredDigit6 = digitBox6.getText().toString();
                    digitBox6.setText("✱");

                    // Puts the cursor after the mask so a delete removes it and afterTextChanged
                    // can move focus back to box 5.
                    digitBox6.setSelection(digitBox6.getText().length());

                    submitCodeIfComplete();

                } else if (digitBox6.getText().toString().trim().length() ==  6)  {
                    enteredDigit1 = "" + digitBox6.getText().toString().trim().charAt(0);
                    enteredDigit2 = "" + digitBox6.getText().toString().trim().charAt(1);
                    enteredDigit3 = "" + digitBox6.getText().toString().trim().charAt(2);
                    enteredDigit4 = "" + digitBox6.getText().toString().trim().charAt(3);
                    enteredDigit5 = "" + digitBox6.getText().toString().trim().charAt(4);
                    enteredDigit6 = "" + digitBox6.getText().toString().trim().charAt(5);
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    submitCodeIfComplete();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses trim, so a box left holding only whitespace also counts as empty here.
                if (digitBox6.getText().toString().trim().length() == 0) {
                    digitBox5.setSelection(digitBox5.getText().length());
                    digitBox5.requestFocus();
                }
            }
        });

        return v;
    }

    /**
     * Returns false when there is no active network, since getActiveNetworkInfo then returns null,
     * and also when a network exists but is not yet connected.
     */
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null &&
                connectivityManager.getActiveNetworkInfo().isConnected();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The check avoids calling instance() when isInstantiated reports no activity.
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onDestroy() {
        // A cancelled AsyncTask skips onPostExecute, so neither task touches this fragment's views
        // or preferences after it is destroyed.
        if (addCliTask != null) {
            addCliTask.cancel(true);
        }
        if (changeCliTask != null) {
            changeCliTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        // Only the back-to-settings view registers this listener, so other ids are ignored.
        if (id == R.id.backToSettings) {
            LinphoneActivity.instance().updateNavigationState();
            LinphoneActivity.instance().goBack();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 525 matches the request code passed to startActivityForResult in registerSmsRetriever.
        // RESULT_OK arrives only when the user allows the message to be read, so denied or
        // dismissed consent is ignored.
        if (requestCode == 525 && resultCode == Activity.RESULT_OK && data != null) {
            // Get SMS message content
            String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");

            extractCodeFromSms(message);
        }

    }

    private void extractCodeFromSms(String message) {

        // Takes the first run of six consecutive digits anywhere in the message, because the empty
        // alternative lets the match start at any position: "Your code is 481027." yields
        // "481027". With no such run nothing is filled.
        Pattern p = Pattern.compile("(|^)\\d{6}");
        Matcher m = p.matcher(message);

        String authToken = "";
        if (m.find()) {
            authToken += m.group(0);
            fillDigitBoxes(authToken);

        }

    }

    /**
     * Each setText goes through that box's watcher, which stores the digit, masks the box and
     * moves focus; the last call reaches box 6, whose watcher submits the code. The six-digit
     * pattern guarantees the token has at least six characters.
     */
    private void fillDigitBoxes(String authToken) {

        digitBox1.setText(Character.toString(authToken.charAt(0)));
        digitBox2.setText(Character.toString(authToken.charAt(1)));
        digitBox3.setText(Character.toString(authToken.charAt(2)));
        digitBox4.setText(Character.toString(authToken.charAt(3)));
        digitBox5.setText(Character.toString(authToken.charAt(4)));
        digitBox6.setText(Character.toString(authToken.charAt(5)));
    }

    @Override
    public void onStop() {
        Thread.currentThread().interrupt();
        super.onStop();

        // unregisterReceiver throws when the receiver is not registered, so the call is wrapped
        // and only logged; the null check covers screens where the addcli request never succeeded.
        try {
            if (getActivity() != null && smsRetrieverReceiver != null) {
                getActivity().unregisterReceiver(smsRetrieverReceiver);
            }

        } catch (Exception e) {
            Log.e("[Manager] unregister receiver exception: " + e);
        }

    }

    /**
     * Sends the addcli request that triggers the code SMS to the pending number, then on success
     * starts listening for that message.
     */
    public class AddCliTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;
        String password;
        String fullPhone;
        String deviceId;

        /**
         * The constructor copies its values into fields so doInBackground can read them off the
         * main thread.
         */
        public AddCliTask(Context context, String username, String password, String fullPhone, String deviceId) {
            this.context = context;
            this.username = username;
            this.password = password;
            this.fullPhone = fullPhone;
            this.deviceId = deviceId;
        }

        @Override
        protected void onPreExecute() {
            // The loading animation stays visible until onPostExecute hides it.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Runs on a background thread; an IOException is only printed, leaving responseBody as
            // it was.
            ApiClient addCliRequest = new ApiClient();

            try {
                responseBody = addCliRequest.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "addcli");
                    put("returnformat", "json");
                    put("fullphone", fullPhone);
                    put("current_username_lanvolia", username);
                    put("code", password);
                    put("os", "Android");
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // Hidden first so the loader disappears on every outcome, including errors.
            loadingView.setVisibility(View.GONE);
            if (responseBody != null) {
                try {
                    JSONObject verificationResponse = new JSONObject(responseBody);

                    // A key named error marks a failure: its message is shown, the pending number
                    // is dropped from preferences and settings are shown again, which ends this
                    // flow.
                    if (verificationResponse.toString().contains("\"error\":")) {
                        Toast.makeText(getActivity(), verificationResponse.getString("error"), Toast.LENGTH_SHORT).show();

                        //  Clear the pending tempCliNum in Shared Preferences
                        SharedPreferences saveUserDetails = context.getSharedPreferences("SaveUserDetails", 0);
                        SharedPreferences.Editor saveUserDetailsEditor = saveUserDetails.edit();
                        saveUserDetailsEditor.putString("tempCliNum", "N/A");
                        saveUserDetailsEditor.apply();

                        LinphoneActivity.instance().displaySettings();

                    } else {

                        // On result "0" the receiver is registered before consent is requested, so
                        // it is listening when the consent broadcast arrives, and focus goes to
                        // box 1 for typing by hand. Any other result value only hides the loader.
                        if (verificationResponse.getString("result").equals("0")) {

                            registerSmsRetriever();
                            startSmsUserConsent4();
                            digitBox1.requestFocus();

                            Toast.makeText(context, "You will receive a SMS shortly", Toast.LENGTH_SHORT).show();

                        }
                    }

                } catch (JSONException e) {

                    // A JSONException means the reply was not JSON or had no error and no result
                    // key. The reply is parsed again looking for blocked, and "1" shows the
                    // blocked-IP dialog. If that also fails, a toast reports the IP-block check as
                    // unavailable.
                    try {

                        JSONObject verificationResponse = new JSONObject(responseBody);
                        String serverResponse = verificationResponse.getString("blocked");

                        if (serverResponse.equals("1")) {

                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("AddCLi");
                            }
                        }

                    } catch (Exception ex) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }

                    }

                    e.printStackTrace();
                }

            } else {
                // A null reply is reported through the shared network-unreachable dialog.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Login_1");
                }
            }

        }

    }

    /**
     * Sends changecli_complete with the joined code. On result "0" the pending number is cleared
     * and settings are shown; an error reply only shows its message.
     */
    public class ChangeCliCompleteTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;
        String fullPhone;
        String code;

        public ChangeCliCompleteTask(Context context, String username, String fullPhone, String code) {
            this.context = context;
            this.username = username;
            this.fullPhone = fullPhone;
            this.code = code;
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Void... voids) {

            ApiClient changeCliRequest = new ApiClient();
            try {
                responseBody = changeCliRequest.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "changecli_complete");
                    put("returnformat", "json");
                    put("fullphone", fullPhone);
                    put("current_username_lanvolia", username);
                    put("code", code);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            loadingView.setVisibility(View.GONE);

            if (responseBody != null) {
                try {
                    JSONObject verificationResponse = new JSONObject(responseBody);

                    // Unlike AddCliTask, an error reply keeps the pending number saved, so the
                    // user can stay on this screen and enter another code.
                    if (verificationResponse.toString().contains("\"error\":")) {
                        Toast.makeText(getActivity(), verificationResponse.getString("error"), Toast.LENGTH_SHORT).show();

                    } else {

                        if (verificationResponse.getString("result").equals("0")) {

                            // Clear the pending tempCliNum in Shared Preferences
                            SharedPreferences saveUserDetails = context.getSharedPreferences("SaveUserDetails", 0);
                            SharedPreferences.Editor saveUserDetailsEditor = saveUserDetails.edit();
                            saveUserDetailsEditor.putString("tempCliNum", "N/A");
                            saveUserDetailsEditor.apply();

                            LinphoneActivity.instance().displaySettings();
                        }
                    }

                } catch (JSONException e) {

                    // Same fallback as in AddCliTask, labelled ChangeCliComplete for the dialog; a
                    // blocked value other than "1" leaves the screen unchanged.
                    try {

                        JSONObject verificationResponse = new JSONObject(responseBody);
                        String serverResponse = verificationResponse.getString("blocked");

                        if (serverResponse.equals("1")) {

                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("ChangeCliComplete");
                            }

                        }

                    } catch (Exception ex) {

                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }

                    }
                }

            } else {

                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("ChangeCliComplete");
                }
            }

        }

    }


    /**
     * Registers a receiver for the SMS_RETRIEVED broadcast whose listener launches the consent
     * screen. The permission argument limits senders to apps holding the SMS API's SEND
     * permission. From Android 14 an export flag must be passed for such runtime receivers, and
     * exported is used because the broadcast comes from another app.
     */
    private void registerSmsRetriever() {
        smsRetrieverReceiver = new SmsRetrieverReceiver();
        smsRetrieverReceiver.listener = new SmsRetrieverReceiver.SmsRetrieverListener() {
            @Override
            public void onConsentIntent(Intent intent) {
                startActivityForResult(intent, 525);
            }

            // A timeout is ignored; the user can still type the code by hand.
            @Override
            public void onTimeout() {
            }

        };

        IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

            getActivity().registerReceiver(smsRetrieverReceiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(smsRetrieverReceiver, intentFilter, "com.google.android.gms.auth.api.phone.permission.SEND", null);
        }

    }

    private void startSmsUserConsent4() {
        // A null sender means a message from any number can trigger the consent prompt.
        SmsRetriever.getClient(getActivity()).startSmsUserConsent(null);
    }

}
