/*
 * Verifies a user's phone number by flash call: the server places a call, and the user types the
 * last four digits of the calling number, which are sent back for checking. onCreateView reads the
 * number, the remaining-call counter `callNo` and the user type from the "SaveUserDetails"
 * preferences, and all later methods depend on those fields. Each FlashCallRequest uses up one
 * call and restarts a 25-second countdown. When the countdown ends, `resendText` shows a label,
 * and onClick reads that label to choose between another call and SMS. Typing four digits, or
 * showOtpFromSms filling them in, starts SmsCodeVerifier, which either completes registration or
 * restores the resend label.
 */
package app.otp;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.airbnb.lottie.LottieAnimationView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.login.SupportChatLauncher;

import api.ApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;

public class IncomingCallOtpFragment extends Fragment implements View.OnClickListener {
    private LinearLayout supportChatLayout;
    private TextView changeNumberView, mobileNumberText,
            countDownText, resendText,infoText;
    private EditText phoneNumberEdit;
    private LinearLayout resendOptions;
    /**
     * Each task writes its raw server reply into the matching response field from its background
     * thread, and onPostExecute reads it back on the UI thread.
     */
    private SmsCodeVerifier smsCheckTask;
    private FlashCallRequest flashCallTask;
    /**
     * `callNo` is a remaining-call counter kept as text: FlashCallRequest steps "2" to "1" to "0",
     * and "0" means only the SMS route is offered.
     */
    private String smsResponse, flashResponse, mobileNumber, callNo, userType;
    private LottieAnimationView loadingView;
    CountDownTimer countDownTimer;
    DatabaseReference database;
    ValueEventListener listener;
    /**
     * Set to 1 on every countdown tick, and back to 0 when the countdown finishes or when
     * showOtpFromSms delivers a code.
     */
    int timerState = 0;

    // This method is used to hide keyboard
    private void hideSoftKeyboard() {

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Returns true only when the input method reports that it hid the keyboard, and returns false
     * at once for a null context or view.
     */
    public static boolean hideKeyboardForView(Context context, View view) {
        if (context == null || view == null) return false;
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        return inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.supportChatReg) {

            fetchInitUrl();

        } else if (view.getId() == R.id.changeNumber) {
            AssistantActivity.getInstance().showChangeNumber();
            // The keyboard of the focused view is hidden too, but only after hiding through the
            // clicked view has succeeded.
            if (hideKeyboardForView(getActivity(), view)) {
                hideSoftKeyboard();
            }
        } else if (view.getId() == R.id.resendText) {
            // The label text acts as the state. "Send OTP via SMS" means no calls are left or none
            // was offered, and "CALL ME AGAIN" means a call timed out with calls remaining. These
            // strings must match exactly those set in onCreateView, onFinish and SmsCodeVerifier.
            if (resendText.getText().toString().equals("Send OTP via SMS")) {
                // Login users get two preference flags and go to the SMS login screen. Any other
                // user type goes to the plain code-entry screen.
                if (userType.equals("login")) {
                    SharedPreferences prefs = getActivity().getSharedPreferences("registerdUser",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("checkRegi", "reg");
                    editor.apply();

                    AssistantActivity.getInstance().displaySmsOtpLogin();
                    SharedPreferences pref = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor2 = pref.edit();
                    editor2.putString("callme", "nocallMe");
                    editor2.apply();

                } else {
                    AssistantActivity.getInstance().showEnterCode();
                }
            } else if (resendText.getText().toString().equals("CALL ME AGAIN")) {
                resendOptions.setVisibility(View.VISIBLE);
                resendText.setVisibility(View.GONE);
                // Creating the request, not executing it, decrements `callNo` and restarts the
                // countdown.
                flashCallTask = new FlashCallRequest(getActivity(), mobileNumber);
                flashCallTask.execute();
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ss_call_otp, container, false);

        // Switches the resources to English before any text on this screen is set.
        setLocale("en");
        // Published statically so other code can reach this fragment, for example to call
        // showOtpFromSms; onDestroyView clears it.
        instance = this;
        supportChatLayout = (LinearLayout) view.findViewById(R.id.supportChatReg);
        supportChatLayout.setOnClickListener(this);

        loadingView = (LottieAnimationView) view.findViewById(R.id.loadingProgress);
        loadingView.setVisibility(View.GONE);


        changeNumberView = (TextView) view.findViewById(R.id.changeNumber);
        changeNumberView.setOnClickListener(this);
        phoneNumberEdit = (EditText) view.findViewById(R.id.getPhoneNumber);
        phoneNumberEdit.addTextChangedListener(phoneTextWatcher);
        mobileNumberText = (TextView) view.findViewById(R.id.mobileNmber);
        resendOptions = (LinearLayout) view.findViewById(R.id.resendOptions);
        countDownText = (TextView) view.findViewById(R.id.countDownTv);
        resendText = (TextView) view.findViewById(R.id.resendText);
        resendOptions.setVisibility(View.GONE);
        resendText.setVisibility(View.GONE);
        resendText.setOnClickListener(this);


        infoText= (TextView) view.findViewById(R.id.infoTxt);
        // The HTML markup breaks the hint over lines and shows the four masked digits in bold and
        // colour.
        infoText.setText(Html.fromHtml("Enter the last 4 digits<br>"+"of the incoming phone number</br>"
                +"<br>+XXX XX XX "+"<b><font color=#119CEC>****</font></b></br>"));
        // Records this screen as the last one shown. onStart writes the same value again each time
        // the fragment starts.
        SharedPreferences prefs = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastActivity", "incomingCall");
        editor.apply();


        // A missing key reads as "N/A". With `callNo` at "N/A", FlashCallRequest leaves it
        // unchanged and the call branch below can still be taken.
        SharedPreferences pref = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        mobileNumber = pref.getString("mNumber", "N/A");
        callNo = pref.getString("callno", "N/A");
        userType = pref.getString("userType", "N/A");
        String sendCall = pref.getString("sendcall", "N/A");
        String checkSupport = pref.getString("checkSupport", "N/A");


        mobileNumberText.setText("+" + mobileNumber);
        // The support-chat row is shown only when "checkSupport" is exactly "0".
        if (checkSupport.equals("0")) {
            supportChatLayout.setVisibility(View.VISIBLE);
        } else {
            supportChatLayout.setVisibility(View.GONE);
        }
        // A call is requested automatically only when "sendcall" is "0" and calls remain. For
        // example, with sendcall "0" and callno "2", a call is placed and `callNo` becomes "1";
        // otherwise the SMS option is shown.
        if (sendCall.equals("0") && !callNo.equals("0")) {
            resendOptions.setVisibility(View.VISIBLE);
            resendText.setVisibility(View.GONE);
            flashCallTask = new FlashCallRequest(getActivity(), mobileNumber);
            flashCallTask.execute();

        } else {
            resendOptions.setVisibility(View.GONE);
            resendText.setVisibility(View.VISIBLE);
            resendText.setText("Send OTP via SMS");
        }

        // The back key closes the whole activity rather than popping this fragment.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        getActivity().finish();
                        return true;
                    }
                }
                return false;
            }
        });


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the timer keeps onFinish from touching views after they are destroyed.
        // Detaching the database listener stops late support-chat callbacks.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (instance != null) {
            instance = null;
        }
        if (listener != null) {
            database.removeEventListener(listener);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences prefs = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("lastActivity", "incomingCall");
        editor.apply();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The code is submitted as soon as the field holds exactly four characters, with no
            // button press. Each edit that brings the length to four starts a new request.
            if (phoneNumberEdit.getText().toString().length() == 4) {
                smsCheckTask = new IncomingCallOtpFragment.SmsCodeVerifier(getActivity(), mobileNumber, phoneNumberEdit.getText().toString());
                smsCheckTask.execute();
            }
        }
    };

    /**
     * Strips every non-digit and keeps the last four digits. For example, "Code: 12-34" becomes
     * "1234" and then "1234". With fewer than four digits, the screen falls back to offering SMS.
     */
    public void showOtpFromSms(String smsMessage) {
        Log.d("Incoming33", smsMessage);

        String str = smsMessage.replaceAll("\\D+", "");
        final Pattern p = Pattern.compile("(\\d{4})$");
        Matcher m = p.matcher(str);
        if (m.find()) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            // A code has arrived, so the countdown stops. Setting the text fires the text watcher,
            // which submits the code.
            timerState = 0;
            phoneNumberEdit.setText(m.group(m.groupCount()));
        } else {
            resendOptions.setVisibility(View.GONE);
            resendText.setVisibility(View.VISIBLE);
            resendText.setText("Send OTP via SMS");
        }
    }


    /**
     * Shows the loading animation and disables the support row so repeated taps don't attach more
     * listeners. It then reads the support database root and opens the chat at its "initUrl"
     * child.
     */
    public void fetchInitUrl() {
        loadingView.setVisibility(View.VISIBLE);
        supportChatLayout.setEnabled(false);
        database = FirebaseDatabase.getInstance("https://support-db.example").getReference();
        ValueEventListener dbl = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.exists() == true) {
                    String url = dataSnapshot.child("initUrl").getValue().toString();
                    loadingView.setVisibility(View.GONE);
                    SupportChatLauncher supp = new SupportChatLauncher(getActivity(), url);
                    supp.startCheck();
                    supportChatLayout.setEnabled(true);
                    // Each outcome removes the listener, so a later change in the database does
                    // not launch the chat a second time.
                    if (listener != null) {
                        database.removeEventListener(listener);
                    }

                } else {
                    loadingView.setVisibility(View.GONE);
                    supportChatLayout.setEnabled(true);
                    Toast.makeText(getActivity(), "Please Contact Support", Toast.LENGTH_SHORT).show();
                    if (listener != null) {
                        database.removeEventListener(listener);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE);
                supportChatLayout.setEnabled(true);
                if (listener != null) {
                    database.removeEventListener(listener);
                }
            }
        };
        database.addValueEventListener(dbl);
        // Stored so that the callbacks and onDestroyView can detach it.
        listener = dbl;
    }

    /**
     * Changes both the JVM default locale and the activity's resource configuration. Any
     * exception, such as one from an unattached activity, is ignored and the locale stays as it
     * was.
     */
    public void setLocale(String lang) {
        try {
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getActivity().getResources().updateConfiguration(config,
                    getActivity().getResources().getDisplayMetrics());

        } catch (Exception e) {
        }
    }

    /**
     * Posts the typed digits with the "checksms" method. On the UI thread it shows the loading
     * animation before the request and hides it afterwards.
     */
    public class SmsCodeVerifier extends AsyncTask<Void, Void, Void> {
        Context context;
        String username, smsCode;

        public SmsCodeVerifier(Context context, String mobile, String smscode) {
            this.context = context;
            this.username = mobile;
            this.smsCode = smscode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient smsCheck = new ApiClient();

            try {
                smsResponse = smsCheck.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "checksms");
                    put("returnformat", "json");
                    put("os", "Android");
                    put("smscode_lanvolia", smsCode);
                    put("username_lanvolia", username);
                    put("sms", "2");
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingView.setVisibility(View.GONE);
            if (smsResponse != null) {
                try {
                    // If "result" or "pin" is missing, a JSONException is thrown, and the catch
                    // below treats the reply as a possible block notice.
                    JSONObject smsCheckObject = new JSONObject(smsResponse);

                    String result = smsCheckObject.getString("result");
                    String pin = smsCheckObject.getString("pin");
                    if (result.equals("0")) {

                        // On acceptance, the number and the returned pin are saved as the login
                        // credentials before the completion screen is shown.
                        SharedPreferences prefs = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("mNumber", username);
                        editor.putString("uPassword", pin);
                        editor.apply();
                        AssistantActivity.getInstance().showRegistrationComplete();

                    } else {
                        // On rejection, the resend label depends on whether any calls remain, just
                        // as when the countdown ends.
                        if (callNo.equals("0")) {
                            resendText.setText("Send OTP via SMS");
                        } else {
                            resendText.setText("CALL ME AGAIN");
                        }
                        resendText.setVisibility(View.VISIBLE);
                        resendOptions.setVisibility(View.GONE);
                        Toast.makeText(context, "Invalid OTP. Try Again", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // The reply is parsed again only to read the "blocked" flag. If that also
                    // fails, a toast reports that the service is down.
                    try {
                        JSONObject smsCheckObject = new JSONObject(smsResponse);
                        if (smsCheckObject.getString("blocked").equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Checksms_2");
                            }
                        }
                    } catch (Exception e1) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }
                }
            } else {
                // A null reply, for example after an IOException, shows the network-unreachable
                // dialog, but only when that activity exists.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Checksms_2");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server to place a verification call to the stored number.
     */
    public class FlashCallRequest extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;

        public FlashCallRequest(Context context, String mobile) {
            this.context = context;
            this.username = mobile;
            // The counter steps down one call per request and stops at "0"; other values pass
            // through unchanged. The new value is saved so that a recreated fragment sees the
            // calls already used.
            if (callNo.equals("2")) {
                callNo = "1";
            } else if (callNo.equals("1")) {
                callNo = "0";
            }
            startCountdown();
            SharedPreferences prefs = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("callno", callNo);
            editor.apply();
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient flashCallApi = new ApiClient();

            try {
                flashResponse = flashCallApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "flashcall");
                    put("returnformat", "json");
                    put("username", username);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingView.setVisibility(View.GONE);
            if (flashResponse != null) {
                try {
                    JSONObject flashCallObject = new JSONObject(flashResponse);
                    String flashResult = flashCallObject.getString("result");
                    // Any result other than "0" only shows a toast, and the countdown started in
                    // the constructor keeps running.
                    if (!flashResult.equals("0")) {
                        Toast.makeText(context, "Try again", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Handled in the same way as in SmsCodeVerifier, with "flashcall" passed as
                    // the dialog tag.
                    try {
                        JSONObject flashCallObject = new JSONObject(flashResponse);
                        if (flashCallObject.getString("blocked").equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("flashcall");
                            }
                        }
                    } catch (Exception e1) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("flashcall");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs for 25 seconds with one-second ticks, and each call replaces the `countDownTimer`
     * field. For example, with 24 500 ms left, seconds = 24 and minutes = 0, so the text shows
     * "00:24". The literal "0" prefix fits because minutes never reach 10 here.
     */
    public void startCountdown() {
        countDownTimer = new CountDownTimer(25000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timerState = 1;
                int seconds = (int) (millisUntilFinished / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                countDownText.setText("0" + minutes + ":" + String.format(new Locale("en"), "%02d", seconds));
            }

            @Override
            public void onFinish() {
                countDownText.setText("00:00");
                countDownTimer.cancel();
                timerState = 0;
                // When time runs out, the label offers another call if calls remain, and SMS
                // otherwise.
                if (callNo.equals("0")) {
                    resendText.setText("Send OTP via SMS");
                } else {
                    resendText.setText("CALL ME AGAIN");
                }
                resendText.setVisibility(View.VISIBLE);
                resendOptions.setVisibility(View.GONE);
            }
        };
        countDownTimer.start();
    }
    /**
     * Set in onCreateView and cleared in onDestroyView, so it is null while no view exists.
     */
    public static IncomingCallOtpFragment instance;


}
