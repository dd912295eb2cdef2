/*
 * Runs the phone-number check by incoming "flash" call: the user types the last four digits of the
 * number that calls them, and once four characters are in the field a background task sends them,
 * with the stored number, to the server. Each flash-call request lowers a remaining-attempts
 * counter kept in preferences and starts a 25-second countdown. When the countdown ends or a check
 * fails, the resend link offers another call or an SMS code instead. autoFillOtp fills the field
 * from an incoming number, which sets off the same check through the text watcher. A support
 * button reads a chat start URL from a realtime database node.
 */
package app.otp2;

import android.annotation.SuppressLint;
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

import app.login.SupportChatLauncher;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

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

public class IncomingCallOtpFragment extends Fragment implements View.OnClickListener {
    /**
     * Static handle to the live fragment, set in onCreateView and cleared in onDestroyView, so
     * other code can call autoFillOtp; it is null while no view exists.
     */
    public static IncomingCallOtpFragment instance;
    private LinearLayout resendOptions;
    private LinearLayout supportChatLayout;
    private EditText phoneNumberInput;
    private LottieAnimationView loadingProgress;
    private TextView countDownText;
    private TextView mobileNumberText;
    private TextView infoText;
    private TextWatcher phoneNumberWatcher;
    private CheckSmsTask smsTask;
    private TextView resendText;
    private TextView changeNumberText;
    private FlashCallTask flashCallTask;
    /**
     * Both response strings are written in doInBackground and read in onPostExecute of their task;
     * an IOException leaves them unassigned by that run.
     */
    private String checkSmsResponse;
    private String flashCallResponse;
    /**
     * Remaining flash-call attempts as a string from preferences; the FlashCallTask constructor
     * steps it "2" to "1" to "0" and saves it back, and "0" makes every resend label offer SMS
     * instead of another call.
     */
    private String callNo;
    private String userType;
    private String phoneNumber;
    CountDownTimer countDownTimer;
    ValueEventListener listener;
    DatabaseReference database;
    /**
     * Set to 1 on each countdown tick and back to 0 when the countdown finishes or autoFillOtp
     * cancels it.
     */
    int timerActive = 0;

    public IncomingCallOtpFragment() {
        // The watcher is built in the constructor, before any view exists; it only reads
        // phoneNumberInput once onCreateView has attached it to that field.
        phoneNumberWatcher = new TextWatcher() {
            @SuppressLint("CommitPrefEdits")
            public void afterTextChanged(Editable s) {

                // The check fires only when the length is exactly 4, so a fifth character sends
                // nothing, while deleting back down to four sends the code again.
                if (phoneNumberInput.getText().toString().length() == 4) {
                    // verify the entered digits with the server
                    smsTask = new CheckSmsTask(getActivity(), phoneNumber, phoneNumberInput.getText().toString());
                    smsTask.execute();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        };


    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View loginView = inflater.inflate(R.layout.ss_call_otp, container, false);

        // Forces English before any text on this screen is set.
        setLocale("en");
        instance = this;

        supportChatLayout = loginView.findViewById(R.id.supportChatReg);
        supportChatLayout.setOnClickListener(this);

        loadingProgress = loginView.findViewById(R.id.loadingProgress);
        loadingProgress.setVisibility(View.GONE);


        changeNumberText = loginView.findViewById(R.id.changeNumber);
        changeNumberText.setOnClickListener(this);

        phoneNumberInput = loginView.findViewById(R.id.getPhoneNumber);
        phoneNumberInput.addTextChangedListener(phoneNumberWatcher);

        mobileNumberText=loginView.findViewById(R.id.mobileNmber);

        resendOptions=loginView.findViewById(R.id.resendOptions);
        countDownText = loginView.findViewById(R.id.countDownTv);
        resendText = loginView.findViewById(R.id.resendText);
        resendOptions.setVisibility(View.GONE);
        resendText.setVisibility(View.GONE);
        resendText.setOnClickListener(this);



        infoText=loginView.findViewById(R.id.infoTxt);
        infoText.setText(Html.fromHtml("Enter the last 4 digits" + "<br>of the incoming phone number</br>" + "<br>+XXX XX XX <b><font color=#119CEC>****</font></b></br>"));

        // Records this screen as the last one shown; onStart writes the same value again each time
        // the fragment restarts.
        SharedPreferences.Editor activity = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE).edit();
        activity.putString("lastActivity", "incomingCall");
        activity.apply();

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        // Missing keys read as "N/A", which matches none of the "0" tests below, so a missing
        // sendcall leads to the SMS branch and a missing callno is never decremented.
        phoneNumber = sharedPreferences.getString("mNumber", "N/A");
        callNo = sharedPreferences.getString("callno", "N/A");
        userType = sharedPreferences.getString("userType","N/A");
        String sendCall = sharedPreferences.getString("sendcall","N/A");

        String supportChk=sharedPreferences.getString("checkSupport","N/A");

        mobileNumberText.setText("+" + phoneNumber);

        // The support entry is shown only when checkSupport is exactly "0".
        if(supportChk.equals("0"))
        {
            supportChatLayout.setVisibility(View.VISIBLE);

        }
        else
        {
            supportChatLayout.setVisibility(View.GONE);
        }

        // Places a call at once only when sendcall is "0" and attempts remain; for example
        // sendcall "0" and callno "2" hides the link, starts the countdown and leaves callno at
        // "1".
        if(sendCall.equals("0")&&!callNo.equals("0")) {
            resendOptions.setVisibility(View.VISIBLE);
            resendText.setVisibility(View.GONE);

            // Constructing the task already lowers callNo and starts the countdown before execute
            // sends the request.
            flashCallTask = new FlashCallTask(getActivity(), phoneNumber);
            flashCallTask.execute();

        }

        else
        {
            resendOptions.setVisibility(View.GONE);
            resendText.setVisibility(View.VISIBLE);
            resendText.setText("Send OTP via SMS");
        }

        // A back press finishes the whole host activity, and returning true consumes the key; keys
        // reach this listener only while the root view holds focus.
        loginView.setOnKeyListener(new View.OnKeyListener() {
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



        return loginView;
    }
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.supportChatReg) {
            openSupportChat();
        } else if (v.getId() == R.id.changeNumber) {
            // Returns to the number-entry page; hideCurrentKeyboard also runs only when hiding
            // through the clicked view's window token reports success.
            LinphoneActivity.instance().openSignInPage(false, "numberPage");
            if (hideKeyboard(getActivity(), v)) {
                hideCurrentKeyboard();
            }
        } else if (v.getId() == R.id.resendText) {
            // Branches on the link's current label, set by onFinish, by a failed check or by
            // autoFillOtp, so these strings must match those exactly.
            if (resendText.getText().toString().equals("Send OTP via SMS")) {

                // For any user type other than "signup" the SMS label does nothing here.
                if (userType.equals("signup")) {

                    LinphoneActivity.instance().openSignInPage(false, "otpPage");
                }


            } else if (resendText.getText().toString().equals("CALL ME AGAIN")) {
                // A new task lowers callNo once more, so after the last call the next resend label
                // becomes the SMS offer.
                resendOptions.setVisibility(View.VISIBLE);
                resendText.setVisibility(View.GONE);

                flashCallTask = new FlashCallTask(getActivity(), phoneNumber);
                flashCallTask.execute();

            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Hides the keyboard for whatever view currently has focus in the activity; does nothing when
     * no view has focus.
     */
    private void hideCurrentKeyboard() {

        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }


    }

    /**
     * Returns whether the input method reported hiding the keyboard; false without calling it when
     * the context or view is null.
     */
    public static boolean hideKeyboard(Context context, View currentView) {
        boolean closed = false;
        if (context != null && currentView != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            closed = imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
        return closed;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling stops onFinish from writing to the views after they are gone, and removing
        // the listener stops a late database callback from opening the chat.
        if (countDownTimer != null)
            countDownTimer.cancel();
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

        SharedPreferences.Editor activity = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE).edit();
        activity.putString("lastActivity", "incomingCall");
        activity.apply();

    }

    public void autoFillOtp(String otpMessage) {

        Log.d("Incoming33",otpMessage);


        // Strips every non-digit and then takes the last four digits; "+44 20 7946 0123" becomes
        // "442079460123" and then "0123".
        String onlyNumbers=otpMessage.replaceAll("\\D+","");

        // the code is the last 4 digits of the incoming number
        Pattern pattern = Pattern.compile("(\\d{4})$");
        Matcher matcher = pattern.matcher(onlyNumbers);
        if (matcher.find()) {

            // Stops the countdown so its onFinish cannot swap the resend label while the
            // autofilled code is being checked.
            if (countDownTimer!=null)
            countDownTimer.cancel();

            timerActive=0;

            // The pattern has one group, so groupCount() is 1 and this is the four digits; setting
            // the text fires the watcher, which starts CheckSmsTask.
            phoneNumberInput.setText(matcher.group(matcher.groupCount()));

        }
        else
        {
            // With fewer than four digits in the message, the link offers SMS no matter how many
            // calls remain.
            resendOptions.setVisibility(View.GONE);
            resendText.setVisibility(View.VISIBLE);
            resendText.setText("Send OTP via SMS");
        }

    }


    public void openSupportChat(){

        // Shows progress and disables the support button until a database callback turns it back
        // on, so repeated taps do not add more listeners.
        loadingProgress.setVisibility(View.VISIBLE);
        supportChatLayout.setEnabled(false);

        // Reads the database root; the listener below looks for an "initUrl" child there.
        database = FirebaseDatabase.getInstance("https://realtime-db.example").getReference();

            ValueEventListener listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.exists()) {
                        // Stops the spinner and re-enables the button before handing the URL to
                        // the chat launcher with the host activity.
                        String supportInitUrl = snapshot.child("initUrl").getValue().toString();

                        loadingProgress.setVisibility(View.GONE);
                        new SupportChatLauncher(getActivity(), supportInitUrl).startCheck();
                        supportChatLayout.setEnabled(true);

                        // The field is assigned just after the listener is added; removing it on
                        // the first callback makes this value listener act as a single read.
                        if (IncomingCallOtpFragment.this.listener != null) {
                            database.removeEventListener(IncomingCallOtpFragment.this.listener);
                        }

                    } else {
                        loadingProgress.setVisibility(View.GONE);
                        supportChatLayout.setEnabled(true);
                        Toast.makeText(getActivity(), "Please Contact Support", Toast.LENGTH_SHORT).show();

                        if (IncomingCallOtpFragment.this.listener != null) {
                            database.removeEventListener(IncomingCallOtpFragment.this.listener);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    loadingProgress.setVisibility(View.GONE);
                    supportChatLayout.setEnabled(true);

                    if (IncomingCallOtpFragment.this.listener != null) {
                        database.removeEventListener(IncomingCallOtpFragment.this.listener);
                    }
                }
            };

            database.addValueEventListener(listener);

            // Stored in the field so the callbacks and onDestroyView can detach this same
            // listener.
            IncomingCallOtpFragment.this.listener = listener;
    }


    /**
     * Inner task that uses the fragment's views and callNo; it posts the typed code with the
     * stored number and, on a result of "0", saves the returned pin and opens the next page.
     */
    public class CheckSmsTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;
        String smsCode;


        public CheckSmsTask(Context context, String username, String smsCode) {
            this.context = context;
            this.username = username;
            this.smsCode = smsCode;
        }

        @Override
        protected void onPreExecute() {
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // send the entered code to the server for checking
            ApiClient api = new ApiClient();
            try {
                // The response body is kept as a string; parsing waits until onPostExecute on the
                // main thread.
                checkSmsResponse = api.sendRequest(LinphoneActivity.instance().getApiUrl(),
                            new HashMap<String, String>() {{

                            put("method", "checksms");
                            put("returnformat", "json");
                            put("os", "Android");
                            put("smscode_lanvolia", smsCode);
                            put("username_lanvolia", username);
                            put("sms","2");

                        }}
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }
        @SuppressLint("CommitPrefEdits")
        @Override
        protected void onPostExecute(Void unused) {
            loadingProgress.setVisibility(View.GONE);

            // No response string leads to the network-unreachable dialog, when the main activity
            // exists.
            if (checkSmsResponse != null) {

                JSONObject json_data;
                try {
                    json_data = new JSONObject(checkSmsResponse);

                    // Both "result" and "pin" are required here; a response missing either is
                    // handled by the catch below as a possible block notice.
                    String resultMsg = json_data.getString("result");
                    String pinMsg = json_data.getString("pin");

                    // "0" means the code was accepted: the pin becomes the stored password and
                    // SaveCallMe gets "resend" before the verifyDone page opens.
                    if (resultMsg.equals("0")) {
                        SharedPreferences.Editor editDetailsSend = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).edit();
                        editDetailsSend.putString("uPassword",pinMsg);
                        editDetailsSend.apply();

                        SharedPreferences.Editor savecallme = context.getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();

                        savecallme.putString("callme","resend");
                        savecallme.apply();

                        LinphoneActivity.instance().openSignInPage(false, "verifyDone");

                    } else {

                        // On a rejected code the label depends on remaining attempts: "0" offers
                        // SMS, anything else offers another call.
                        if (callNo.equals("0")) {
                            resendText.setText("Send OTP via SMS");
                        }
                        else
                        {
                            resendText.setText("CALL ME AGAIN");
                        }
                        resendText.setVisibility(View.VISIBLE);
                        resendOptions.setVisibility(View.GONE);

                        Toast.makeText(context, "Invalid OTP. Try Again", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {

                    // Parses the body again to look for "blocked" equal to "1"; a body that is not
                    // JSON or has no such key ends in the short toast instead.
                    JSONObject object = null;
                    try {
                        object = new JSONObject(checkSmsResponse);
                        if (object.getString("blocked").equals("1")) {
                            if (LinphoneActivity.isInstantiated())
                                LinphoneActivity.instance().showBlockedIpDialog("Checksms_2");
                        }
                    } catch (Exception ex) {
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }


            } else {
                if (LinphoneActivity.isInstantiated())
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Checksms_2");
            }
        }


    }

    /**
     * Inner task whose constructor runs on the calling thread and changes shared state at once: it
     * lowers callNo, restarts the countdown and saves the new count.
     */
    public class FlashCallTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;

        public FlashCallTask(Context context, String username) {
            this.context = context;
            this.username = username;

            // each flash call uses up one of the remaining call attempts
            if (callNo.equals("2")) {
                // Values other than "2" and "1", such as "0" or "N/A", stay unchanged.
                callNo = "1";
            } else if (callNo.equals("1")) {
                callNo = "0";
            }



            // The countdown starts when the task is created, before its request is even sent.
            startCountDown();

            // Saved so a recreated fragment reads the lowered count from preferences.
            SharedPreferences.Editor editDetailsCall = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).edit();
            editDetailsCall.putString("callno", callNo);
            editDetailsCall.apply();

        }

        @Override
        protected void onPreExecute() {
            loadingProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... unused) {
            // ask the server to place the flash call

            ApiClient api = new ApiClient();
            try {
                flashCallResponse = api.sendRequest(LinphoneActivity.instance().getApiUrl(),
                                new HashMap<String, String>() {{

                            // Only the method, format and username are sent; the server places the
                            // call to that number.
                            put("method", "flashcall");
                            put("returnformat", "json");
                            put("username", username);

                        }}
                );
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressLint("CommitPrefEdits")
        @Override
        protected void onPostExecute(Void unused) {
            loadingProgress.setVisibility(View.GONE);

            if (flashCallResponse != null) {

                JSONObject json_data;
                try {
                    json_data = new JSONObject(flashCallResponse);
                    String resultMsg = json_data.getString("result");


                    // A failed call request only shows a toast; the countdown keeps running and
                    // the resend link still appears when it ends.
                    if (!resultMsg.equals("0")) {

                        Toast.makeText(context, "Try again", Toast.LENGTH_SHORT).show();
                    }


                } catch (JSONException e) {

                    JSONObject object = null;
                    try {
                        object = new JSONObject(flashCallResponse);
                        if (object.getString("blocked").equals("1")) {
                            if (LinphoneActivity.isInstantiated())
                                LinphoneActivity.instance().showBlockedIpDialog("flashcall");
                        }
                    } catch (Exception ex) {
                        // Shown when the body is not JSON or has no "blocked" key.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }


            } else {
                if (LinphoneActivity.isInstantiated())
                    LinphoneActivity.instance().showNetworkUnreachableDialog("flashcall");
            }



        }

    }

    /**
     * Sets the default locale and the activity's resources to the given language; any exception,
     * such as a detached fragment with no activity, is swallowed.
     */
    public void setLocale(String lang)
    {

        try {
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            Configuration configuration = new Configuration();
            configuration.locale = myLocale;
            getActivity().getResources().updateConfiguration(configuration, getActivity().getResources().getDisplayMetrics());
        } catch (Exception e) {

        }
    }

    public void  startCountDown()
    {




        // Cancels the earlier timer so only one countdown writes to the text and label.
        if (countDownTimer != null)
            countDownTimer.cancel();
        // 25 seconds with one-second ticks.
        countDownTimer = new CountDownTimer(25000, 1000) {

            public void onTick(long millisUntilFinished) {
                timerActive = 1;
                long millis = millisUntilFinished;
                // For 24 500 ms left: seconds 24, minutes 0, seconds stays 24, text "00:24"; the
                // fixed leading "0" is enough because minutes never exceed 0 within 25 seconds.
                int seconds = (int) (millis / 1000);
                int minutes = seconds / 60;
                seconds = seconds % 60;
                countDownText.setText("0"+minutes+":"+String.format(new Locale("en"), "%02d", seconds));
            }

            public void onFinish() {
                countDownText.setText("00:00");
                countDownTimer.cancel();
                timerActive = 0;
                // Once the countdown ends, the label follows remaining attempts: callNo "0" offers
                // SMS, otherwise "CALL ME AGAIN", and the countdown area is hidden.
                if (callNo.equals("0")) {
                    resendText.setText("Send OTP via SMS");
                }
                else
                {
                    resendText.setText("CALL ME AGAIN");
                }
                resendText.setVisibility(View.VISIBLE);
                resendOptions.setVisibility(View.GONE);
            }
        }.start();


    }


}
