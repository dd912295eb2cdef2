/*
 * Drives a six-box screen where a phone number's one-time sign-in code is entered, filled in or
 * pasted. onCreateView reads flags from the "SaveUserDetails" and "SaveCallMe" preferences and
 * picks one start path: ask the app server for a code (vsms or login method), show a resend label
 * with a countdown, or open a dialog that offers another channel. A code reaches the boxes by
 * typing, by pasting, or through the SMS User Consent prompt (registerSmsReceiver,
 * startSmsUserConsent2, onActivityResult), and the sixth box then triggers checkAndSubmitOtp,
 * which runs LoginConfirmTask. On the vsms path a Firebase phone sign-in follows: its ID token is
 * checked by FirebaseVerifyTask, and a second LoginConfirmTask completes the login. Each AsyncTask
 * stores its server reply in the shared response field that its own onPostExecute parses, and the
 * resend label's text doubles as the state that onClick dispatches on.
 */
package app.otp;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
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
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.FirebaseException;

import app.login.SupportChatLauncher;

import smsreceiver.SmsRetrieverReceiver;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import api.ApiClient;


import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.tools.Log;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;
import org.lanvolia.signin_signup.FirebaseAppProvider;
import org.lanvolia.signin_signup.VerificationModel;

import ui.BlockedIpDialog;
import ui.NetworkUnreachableDialog;
import ui.VerificationCodeErrorDialog;
import ui.WhatsAppSupportDialog;

/** Provides logic to read an incoming confirmation code and submit it to the app. */
public class SmsVerificationFragment extends Fragment implements View.OnClickListener {
    /**
     * Once filled, a box shows only the mask character "✱"; the real digits are kept in
     * enteredDigit1..6, so the code can never be read back from the boxes.
     */
    EditText digitBox1, digitBox2,digitBox3,digitBox4,digitBox5, digitBox6;
    LinearLayout supportChatLayout, resendOptionsLayout, resendButtonLayout;
    /**
     * Shown by every AsyncTask in onPreExecute and hidden first thing in its onPostExecute, and
     * also toggled around the Firebase sign-in and the support lookup.
     */
    private LottieAnimationView loadingView;
    /**
     * Written by each task's doInBackground and read back by its onPostExecute. It stays null
     * until a request succeeds, and a null value is treated as having no network.
     */
    public String response;
    int retryCount=0;
    /**
     * Copied from preferences in onCreateView and compared only as strings such as "0", "1" and
     * "2". "N/A" marks a missing entry, except for fbVerificationType, which defaults to "2".
     */
    String phoneNumber, verificationType, fbVerificationType, whatsAppSupportFlag, smsSupportFlag, sendOtpFlag;
    /**
     * Set only in onCodeSent. signInWithCode pairs it with the typed code, so Firebase must have
     * reported the SMS as sent before a Firebase sign-in can be attempted.
     */
    private String verificationId;
    TextView changeNumberText, countDownText, mobileNumberText, enterPassText, resendText;
    /**
     * The countdown started by startCountdown. timerRunning is 1 from the first tick until
     * onFinish or a cancel; checkAndSubmitOtp cancels the timer only when timerRunning is 1, while
     * other callers cancel whenever the timer is not null.
     */
    CountDownTimer countDownTimer;
    int timerRunning=0;
    /**
     * One digit per box, in box order. checkAndSubmitOtp concatenates them to form the code sent
     * as smscode; clearing the boxes does not reset them, but new input overwrites them.
     */
    String enteredDigit1="", enteredDigit2="", enteredDigit3="", enteredDigit4="", enteredDigit5="", enteredDigit6="";
    /**
     * Set to "yes" after a submit or a go-back, and to "no" when a resend clears the boxes.
     */
    String submittedFlag="no";
    /**
     * auth is the default Firebase instance and lanvoliaAuth the one built from
     * FirebaseAppProvider. fbVerificationType "1" selects lanvoliaAuth, both when verification
     * starts and when the code is signed in.
     */
    FirebaseAuth auth, lanvoliaAuth;
    /**
     * Both hold the result of getCurrentUser() on their instance, captured just before phone
     * verification starts.
     */
    com.google.firebase.auth.FirebaseUser authResendToken, lanvoliaResendToken;
    /**
     * vsmsSent becomes true only when the vsms request returns Result "0". LoginConfirmTask passes
     * a code on to Firebase only while it is true and verificationType is "3".
     */
    private boolean resendRequested=false, vsmsSent = false;
    /**
     * Replaced on every registerSmsReceiver call and unregistered in onStop.
     */
    SmsRetrieverReceiver smsReceiver;
    String smsBody="";
    /**
     * loadSupportUrl sets this pair. Each of the listener's callbacks, and onDestroyView, removes
     * the listener so the support database stops calling back.
     */
    DatabaseReference databaseRef;
    ValueEventListener supportListener;
    /**
     * One field per kind of task. Each request builds a new instance, since an AsyncTask can be
     * executed only once.
     */
    LoginRequestTask loginTask;
    WhatsAppVerifyTask whatsAppTask;
    CallMeRequestTask callMeTask;
    FirebaseVerifyTask firebaseVerifyTask;
    public LoginConfirmTask loginConfirmTask;
    VsmsRequestTask vsmsTask;
    FirebaseUser currentUser;
/**
 * Callbacks handed to Firebase by startPhoneVerification; Firebase delivers them on the main
 * thread.
 */
private PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks =
        new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            @Override
            public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                // Listening for the code SMS starts only once Firebase reports that the message
                // was sent. The verification id kept here is what signInWithCode later needs.
                super.onCodeSent(verificationId, forceResendingToken);
                registerSmsReceiver();
                startSmsUserConsent2();
                SmsVerificationFragment.this.verificationId = verificationId;
            }

            // Nothing is done here; sign-in goes on only through signInWithCode with the code from
            // the boxes.
            @Override
            public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential){

            }

            @Override
            public void onVerificationFailed(FirebaseException error) {
                    // Shows Firebase's own error message; the spinner and the resend labels are
                    // left as they are.
                    Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_LONG).show();
            }
        };

    /**
     * The pattern's empty alternative can match at any position, so find() returns the first run
     * of six digits: for "Your code is 482913." group(0) is "482913". A longer run such as
     * "12345678" yields "123456", and a body with no six-digit run leaves the boxes untouched.
     */
    private void extractOtpFromSms(String smsBody) {
        Pattern pattern =Pattern.compile("(|^)\\d{6}");
        Matcher matcher = pattern.matcher(smsBody);
        if (matcher.find()) {
            String otp = matcher.group(0);
            // Filling the boxes fires their text watchers, which store and mask each digit; the
            // sixth box's watcher then calls checkAndSubmitOtp, so no explicit submit is needed
            // here.
            fillOtpBoxes(otp+"");

        }
    }
    /**
     * Uses the window token of the activity's focused view. If nothing has focus, nothing is
     * hidden.
     */
    private void hideKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager)
                    getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(view.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    /**
     * Returns hideSoftInputFromWindow's result, or false for a null context or view. onClick calls
     * hideKeyboard only when this returns true.
     */
    public static boolean hideSoftKeyboard(Context context, View view) {
        if (context != null && view != null) {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Opens the alternate-channel dialog. The flag ("whatsapp" or "contactSupport") is passed
     * through unchanged, together with sendOtpFlag and this fragment.
     */
    private void requestAlternateOtp(String whatsAppFlag) {
        WhatsAppSupportDialog whatsAppDialog = new WhatsAppSupportDialog();
        whatsAppDialog.createDialog(getActivity(), sendOtpFlag, null, this , whatsAppFlag,null);
        whatsAppDialog.showDialog();
    }

    /**
     * Writes a VerificationModel stamped with the current time in milliseconds under
     * LanvoliaUsers/android/<number> in a separately named database instance. setValue replaces
     * any record already at that path, so only the latest entry per number is kept, and the write
     * is not awaited.
     */
    private void pushUserToDatabase(String iNumber, String verificationTypes, String fbType, String countryCode) {
        FirebaseDatabase database = FirebaseDatabase.getInstance("https://verify-db.example");
        VerificationModel userModel =new VerificationModel( new Date().getTime(), verificationTypes, fbType, countryCode);
        database.getReference().child("LanvoliaUsers").child("android").child(iNumber).setValue(userModel);
    }

    private void registerSmsReceiver() {
        // Unregistering an earlier receiver first keeps a repeat call (a resend, or another
        // onCodeSent) from leaving two receivers registered. The try absorbs the exception Android
        // throws when onStop has already unregistered it.
        if (smsReceiver != null) {
            try {
                getActivity().unregisterReceiver(smsReceiver);
            } catch (Exception e) {
                Log.e("[Manager] unregister receiver exception: " + e);
            }
        }
        smsReceiver = new SmsRetrieverReceiver();
        // The receiver hands over the consent intent. Starting it shows the system prompt that
        // asks the user to share that one message, and the answer returns to onActivityResult
        // under request code 525. onTimeout does nothing, so if the prompt never appears the boxes
        // remain for typing.
        smsReceiver.listener =
                new SmsRetrieverReceiver.SmsRetrieverListener() {

                    @Override
                    public void onConsentIntent(Intent smsRetrieverIntent) {
                        startActivityForResult(smsRetrieverIntent, 525);
                    }

                    @Override
                    public void onTimeout() {

                    }
                };

        // Only senders holding the SEND permission named below can deliver this broadcast to the
        // receiver. From Android 14 (UPSIDE_DOWN_CAKE) a receiver registered at runtime must say
        // whether it is exported; it is exported because the broadcast comes from another app.
        IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getActivity().registerReceiver(smsReceiver, intentFilter,
                    "com.google.android.gms.auth.api.phone.permission.SEND", null, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(smsReceiver, intentFilter,
                    "com.google.android.gms.auth.api.phone.permission.SEND", null);
        }
    }

    /**
     * Signs in on the given FirebaseAuth instance. On success it force-refreshes the user's ID
     * token with getIdToken(true) and hands the token and uid to FirebaseVerifyTask. The listener
     * is scoped to the activity, so it is dropped once the activity stops.
     */
    private void signInWithCredential(PhoneAuthCredential credential, FirebaseAuth auth) {
        auth.signInWithCredential(credential)
                .addOnCompleteListener(
                        getActivity(),
                        new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    currentUser = task.getResult().getUser();

                                    currentUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        @Override
                                        public void onComplete(Task<GetTokenResult> task) {
                                            // The token task can finish after the fragment has
                                            // detached; without an activity neither branch runs.
                                            if (task.isSuccessful() && getActivity()!=null) {
                                                String idToken = task.getResult().getToken();
                                                // Argument order matters: the ID token goes into the
                                                // task's token parameter and the uid into its
                                                // idToken parameter. FirebaseVerifyTask later sends
                                                // that uid as smscode in a second LoginConfirmTask.
                                                SmsVerificationFragment.this.firebaseVerifyTask = new FirebaseVerifyTask(getActivity(), phoneNumber, fbVerificationType, idToken , currentUser.getUid());
                                                firebaseVerifyTask.execute();
                                            }else if(getActivity()!=null) {
                                                loadingView.setVisibility(View.GONE);
                                                Toast.makeText(getActivity(), "Invalid Token" , Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });
                                } else {
                                    // Sign in failed, display a message and update the UI
                                    if (task.getException() instanceof com.google.firebase.auth.FirebaseAuthInvalidCredentialsException) {
                                        // Only an invalid-credential failure is reported here;
                                        // other failure types take no action in this callback.
                                        if(getActivity()!=null){
                                            loadingView.setVisibility(View.GONE);
                                            Toast.makeText(getActivity(), "The verification code was invalid" , Toast.LENGTH_SHORT).show();}
                                    }
                                }
                            }
                        });
    }
    /**
     * A null sender lets the consent API accept the code SMS from any sender number.
     */
    private void startSmsUserConsent2() {
        SmsRetriever.getClient(getActivity()).startSmsUserConsent(null);
    }

    /**
     * Expects at least six characters; extractOtpFromSms always passes exactly six digits. The
     * countdown stops first because the code has arrived, and each setText runs that box's
     * watcher, with box six's watcher doing the submit.
     */
    private void fillOtpBoxes(String otp) {
        if(countDownTimer!=null)
        {countDownTimer.cancel();}
        timerRunning=0;
        digitBox1.setText(Character.toString(otp.charAt(0)));
        digitBox2.setText(Character.toString(otp.charAt(1)));
        digitBox3.setText(Character.toString(otp.charAt(2)));
        digitBox4.setText(Character.toString(otp.charAt(3)));
        digitBox5.setText(Character.toString(otp.charAt(4)));
        digitBox6.setText(Character.toString(otp.charAt(5)));
    }

    /**
     * Builds a credential from the stored verificationId and the code that the server step already
     * received. If getCredential throws IllegalArgumentException, a toast is shown and no sign-in
     * starts.
     */
    private void signInWithCode(String code, FirebaseAuth auth) {
        try {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithCredential(credential, auth);
        } catch (IllegalArgumentException e) {
            Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT).show();
        }

    }
    public void checkAndSubmitOtp() {
        // A box counts as filled when its trimmed text has length 1, which the mask "✱" satisfies,
        // while the code itself comes from enteredDigit1..6. Example: typing 4, 8, 2, 9, 1, 3
        // leaves every box showing "✱" and builds sNumber "482913".
        if((digitBox1.getText().toString().trim().length())==1 && ((digitBox2.getText().toString().trim().length())==1 && ((digitBox3.getText().toString().trim().length())==1 && (((digitBox4.getText().toString().trim().length())==1 && (((digitBox5.getText().toString().trim().length())==1 && ((digitBox6.getText().toString().trim().length())==1))))))))
        {

            // send the entered code for login confirmation
            if(isNetworkAvailable(getActivity()))
            {
                // Stopping the timer keeps onFinish from rewriting the resend labels while the
                // code is being checked.
                if(timerRunning==1)
                {countDownTimer.cancel();
                    timerRunning=0;
                }
                submittedFlag="yes";
                SharedPreferences pref = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                // Read only to pass along; LoginConfirmTask does not send it but saves it back on
                // a successful login.
                String countryCode = pref.getString("country", "N/A");
                String sNumber = enteredDigit1+enteredDigit2+enteredDigit3+enteredDigit4+enteredDigit5+enteredDigit6;
                // The spinner is hidden here and shown again by LoginConfirmTask.onPreExecute.
                loadingView.setVisibility(View.GONE);
                loginConfirmTask = new LoginConfirmTask(getActivity(), phoneNumber, countryCode, sNumber);
                loginConfirmTask.execute();
            }
            else
            {Toast.makeText(getActivity(), "Please check your connectivity", Toast.LENGTH_SHORT).show();}
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no default network; otherwise the network
     * must also report itself as connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        return conManager.getActiveNetworkInfo() != null
                && conManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Reads the root of the support database. The spinner shows and the support row is disabled,
     * so repeat taps are ignored until a callback arrives. All three outcomes re-enable the row
     * and remove the listener, so later changes in the database do not reopen the chat.
     */
    public void loadSupportUrl() {

        loadingView.setVisibility(View.VISIBLE);
        supportChatLayout.setEnabled(false);
        databaseRef = FirebaseDatabase.getInstance("https://support-db.example").getReference();
        ValueEventListener postListener = new ValueEventListener() {

            @Override
            public void onCancelled(DatabaseError databaseError) {
                loadingView.setVisibility(View.GONE);
                supportChatLayout.setEnabled(true);
                if(supportListener!=null) {
                    databaseRef.removeEventListener(supportListener);
                }
            }
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.exists())
                {String url = dataSnapshot.child("initUrl").getValue().toString();
                    loadingView.setVisibility(View.GONE);
                    SupportChatLauncher supportChatLauncher = new SupportChatLauncher(getActivity(), url);
                    supportChatLauncher.startCheck();
                    supportChatLayout.setEnabled(true);
                    if(supportListener!=null) {
                        databaseRef.removeEventListener(supportListener);
                    }
                }
                else{
                    // no support URL is configured
                    loadingView.setVisibility(View.GONE);
                    supportChatLayout.setEnabled(true);
                    // Shown when the database root holds no data.
                    Toast.makeText(getActivity(), "Please Contact Support", Toast.LENGTH_SHORT).show();
                    if(supportListener!=null) {
                        databaseRef.removeEventListener(supportListener);
                    }
                }

            }
        };
        // Storing the listener after registering is enough, because the callbacks arrive later on
        // the main thread; both the callbacks and onDestroyView rely on this field to remove it.
        databaseRef.addValueEventListener(postListener);
        supportListener= postListener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 525 matches the request code used when the consent intent is launched. RESULT_OK comes
        // only when the user allows sharing, and the extra then holds the full message text.
        if (requestCode == 525) {
            if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                // Extract the one-time code from the SMS message content
                extractOtpFromSms(data.getStringExtra(
                        "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE"));

            }
        }
    }
    @Override
    public void onClick(View v) {
        // The resend label's text selects the action. Labels built with Html.fromHtml compare as
        // plain text, because toString drops the underline span: "<u>RE-SEND SMS</u>" reads back
        // as "RE-SEND SMS".
        if (v.getId() == R.id.resendText) {
            resendRequested=true;
            // Matched exactly. After a WhatsApp resend the label becomes "Go Back", so a second
            // tap leaves the screen instead of sending again.
            if(resendText.getText().toString().equals("RE-SEND over WhatsApp")) {
                if(isNetworkAvailable(getActivity())) {
                    submittedFlag = "no";
                    // Each cleared box runs its watcher's afterTextChanged, which moves focus back
                    // one box.
                    digitBox1.setText("");
                    digitBox2.setText("");
                    digitBox3.setText("");
                    digitBox4.setText("");
                    digitBox5.setText("");
                    digitBox6.setText("");
                    loadingView.setVisibility(View.GONE);
                    whatsAppTask = new WhatsAppVerifyTask(getActivity(), phoneNumber);
                    whatsAppTask.execute();
                    resendText.setText("Go Back");
                }
            }
            else if(resendText.getText().toString().equals("Go Back")) {
                submittedFlag="yes";
                // Leaves through the assistant activity; "yes" in submittedFlag records that the
                // screen was left on purpose.
                AssistantActivity.getInstance().goBack();
                if (SmsVerificationFragment.hideSoftKeyboard(getActivity(), v)) {
                    hideKeyboard();
                }
            }
            else {
                if(isNetworkAvailable(getActivity())) {
                    // Case is folded with Locale.ROOT so the match does not depend on the device's
                    // default locale, which setAppLocale also changes.
                    if(resendText.getText().toString().toUpperCase(Locale.ROOT).equals("RE-SEND SMS")) {
                        submittedFlag = "no";
                        digitBox1.setText("");
                        digitBox2.setText("");
                        digitBox3.setText("");
                        digitBox4.setText("");
                        digitBox5.setText("");
                        digitBox6.setText("");
                        loadingView.setVisibility(View.GONE);
                        // The receiver and the consent request are renewed before the new request
                        // so the next code SMS can be caught. CallMeRequestTask picks type "3"
                        // because the label reads "RE-SEND SMS".
                        registerSmsReceiver();
                        startSmsUserConsent2();
                        callMeTask = new CallMeRequestTask(getActivity(), phoneNumber);
                        callMeTask.execute();
                    }else if(resendText.getText().toString().toLowerCase(Locale.ROOT).equals("request otp via whatsapp")) {
                        // Opens the dialog rather than sending a request itself.
                        requestAlternateOtp("whatsapp");
                    }else if(resendText.getText().toString().toLowerCase(Locale.ROOT).equals("contact support to request otp")) {
                        loadSupportUrl();
                    }
                }
            }
        }else if (v.getId() == R.id.changeNumber) {
            // Same exit as "Go Back": submittedFlag becomes "yes", the assistant goes back, and
            // the keyboard is hidden.
            submittedFlag="yes";
            AssistantActivity.getInstance().goBack();
            if (SmsVerificationFragment.hideSoftKeyboard(getActivity(), v)) {
                hideKeyboard();
            }
        }
        else if (v.getId() == R.id.supportChatReg) {
            loadSupportUrl();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ss_sms_read_2, container, false);
        // English is forced before any text is set, so the labels written below and the later
        // label comparisons use one locale.
        setAppLocale("en");
        // Records this screen as the last one shown, in the "X" preferences; onStart writes the
        // same value again.
        SharedPreferences.Editor controlEdit = getActivity().getSharedPreferences("X",0).edit();
        controlEdit.putString("lastActivity", "smsRegUser");
        controlEdit.apply();
        digitBox1 = (EditText) view.findViewById(R.id.number1);
        digitBox2 = (EditText) view.findViewById(R.id.number2);
        digitBox3= (EditText) view.findViewById(R.id.number3);
        digitBox4 = (EditText) view.findViewById(R.id.number4);
        digitBox5 = (EditText) view.findViewById(R.id.number5);
        digitBox6= (EditText) view.findViewById(R.id.number6);
        resendOptionsLayout = (LinearLayout) view.findViewById(R.id.resendOptions);
        resendButtonLayout = (LinearLayout) view.findViewById(R.id.resendButtonLayout);
        countDownText = (TextView) view.findViewById(R.id.countDownTv);
        mobileNumberText = (TextView) view.findViewById(R.id.mobileNmber);
        resendText = (TextView) view.findViewById(R.id.resendText);
        enterPassText = (TextView) view.findViewById(R.id.enterPass);
        resendText.setOnClickListener(this);
        changeNumberText = (TextView) view.findViewById(R.id.changeNumber);
        changeNumberText.setOnClickListener(this);
        supportChatLayout = (LinearLayout) view.findViewById(R.id.supportChatReg);
        supportChatLayout.setOnClickListener(this);
        loadingView = (LottieAnimationView)  view.findViewById(R.id.loadingProgress);
        loadingView.setVisibility(View.GONE);
        enterPassText.setText("Enter the verification code for Sign-in");
        // Hardware back finishes the whole activity instead of popping this fragment.
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            getActivity().finish();
                            return true;
                    }
                }
                return false;
            }
        });
        //retrieve values from shared preferences
        SharedPreferences pref = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        // Defaults: "N/A" for missing strings and "2" for fbVerificationType; every check below
        // compares against these strings.
        phoneNumber  = pref.getString("mNumber", "N/A");
        verificationType = pref.getString("verification", "N/A");
        fbVerificationType = pref.getString("fbVerification", "2");
        String supportFlag = pref.getString("checkSupport", "N/A");
        whatsAppSupportFlag = pref.getString("whatsappsupport", "N/A");
        smsSupportFlag = pref.getString("smsno", "N/A");
        sendOtpFlag = pref.getString("sendotp", "N/A");
        // The support chat row is shown only when checkSupport is "0".
        if(supportFlag.equals("0")) {
            supportChatLayout.setVisibility(View.VISIBLE);
        }else{
            supportChatLayout.setVisibility(View.GONE);
        }
        mobileNumberText.setText("+"+phoneNumber);
        SharedPreferences callMePref = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
        String savePost  = callMePref.getString("callme", "N/A");
        // Main path, taken when sendotp is "0" and smsno is not "0". Example: sendotp "0", smsno
        // "2", callme unset and verification "1" reach the branch that registers the receiver and
        // sends LoginRequestTask. Any other sendotp, or smsno "0", goes to the final else, which
        // opens the alternate-channel dialog at once.
        if(sendOtpFlag.equals("0") && !smsSupportFlag.equals("0")) {
            // A stored "callMe" means another request was already used; only WhatsApp or support
            // is offered, and the matching dialog opens immediately.
            if(savePost.equals("callMe")) {
                resendButtonLayout.setVisibility(View.VISIBLE);
                resendOptionsLayout.setVisibility(View.GONE);
                if (whatsAppSupportFlag.equals("0")) {
                    resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                    resendText.setVisibility(View.VISIBLE);
                    requestAlternateOtp("whatsapp");
                } else {
                    resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                    requestAlternateOtp("contactSupport");
                    resendText.setVisibility(View.VISIBLE);
                }
                digitBox1.requestFocus();
                InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(digitBox1, 0);

            } else if(savePost.equals("resend")) {
                resendButtonLayout.setVisibility(View.VISIBLE);
                resendOptionsLayout.setVisibility(View.GONE);
                if(smsSupportFlag.equals("2")) {
                    resendText.setVisibility(View.VISIBLE);
                    resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                } else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("0")) {
                    resendText.setVisibility(View.VISIBLE);
                    resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                    requestAlternateOtp("whatsapp");
                }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("1")) {
                    resendText.setVisibility(View.VISIBLE);
                    resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                    requestAlternateOtp("contactSupport");
                }
                digitBox1.requestFocus();
                InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imgr.showSoftInput(digitBox1, 0);

            } else if (!verificationType.equals("2")) {
            loadingView.setVisibility(View.GONE);
            if(verificationType.equals("3")) {
                // The country code argument is the literal "5094", not the value stored under
                // "country".
                pushUserToDatabase(phoneNumber, "loginSms", fbVerificationType, "5094");
                vsmsTask = new VsmsRequestTask(getActivity(), phoneNumber);
                vsmsTask.execute();
            }else if(verificationType.equals("1")) {
                registerSmsReceiver();
                startSmsUserConsent2();
                loginTask = new LoginRequestTask(getActivity(), phoneNumber);
                loginTask.execute();
            }
        } else {
            // verification "2" sends nothing from here. The label offers a WhatsApp resend and the
            // countdown starts; onFinish sets the same label again.
            resendText.setText(Html.fromHtml("<u>RE-SEND over WhatsApp</u>"));
            startCountdown();
        }
        } else {
            // Reached when sendotp is not "0" or smsno is "0": no code request is made, and the
            // row offers only WhatsApp or support.
            resendText.setVisibility(View.VISIBLE);
            resendOptionsLayout.setVisibility(View.GONE);
            resendButtonLayout.setVisibility(View.VISIBLE);
            if (whatsAppSupportFlag.equals("0")) {
                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                requestAlternateOtp("whatsapp");
            } else {
                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                requestAlternateOtp("contactSupport");
            }
        }

        // Each box stores its digit and shows a mask; a pasted 6-digit code fills all boxes at once.
        digitBox1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A single non-mask character is stored in enteredDigit1 and replaced by the mask.
                // The nested setText re-enters this method, but "✱" fails both tests, so nothing
                // repeats; text of other lengths, such as a digit typed after an existing mask,
                // falls through both branches.
                if (digitBox1.getText().toString().trim().length() == 1 && !digitBox1.getText().toString().equals("✱")) {
                    enteredDigit1=digitBox1.getText().toString();
                    digitBox1.setText("✱");
                }  else if (digitBox1.getText().toString().trim().length() == 6) {
                    enteredDigit1=digitBox1.getText().toString().trim().charAt(0)+"";
                    enteredDigit2 =digitBox1.getText().toString().trim().charAt(1)+"";
                    enteredDigit3 =digitBox1.getText().toString().trim().charAt(2)+"";
                    enteredDigit4 =digitBox1.getText().toString().trim().charAt(3)+"";
                    enteredDigit5 =digitBox1.getText().toString().trim().charAt(4)+"";
                    enteredDigit6 =digitBox1.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    checkAndSubmitOtp();

                }
                // Focus moves forward once the box holds the mask, whether it came from typing or
                // from a paste.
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

                // Same handling as box one, storing into enteredDigit2; a paste here still fills
                // all six digits from the first.
                if (digitBox2.getText().toString().trim().length() == 1 && !digitBox2.getText().toString().equals("✱")) {
                    enteredDigit2=digitBox2.getText().toString();
                    digitBox2.setText("✱");
                }
                else if (digitBox2.getText().toString().trim().length() == 6) {
                    enteredDigit1=digitBox2.getText().toString().trim().charAt(0)+"";
                    enteredDigit2 =digitBox2.getText().toString().trim().charAt(1)+"";
                    enteredDigit3 =digitBox2.getText().toString().trim().charAt(2)+"";
                    enteredDigit4 =digitBox2.getText().toString().trim().charAt(3)+"";
                    enteredDigit5 =digitBox2.getText().toString().trim().charAt(4)+"";
                    enteredDigit6 =digitBox2.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    checkAndSubmitOtp();

                }
                // Forward focus to box three once this box is masked.
                if (digitBox2.getText().toString().equals("✱")) {digitBox3.requestFocus();}

            }
            @Override
            public void afterTextChanged(Editable s) {
                // Deleting the mask empties the box, so focus steps back to box one with the
                // cursor at the end of its text, ready for another delete.
                if(digitBox2.getText().toString().isEmpty()) {
                    digitBox1.setSelection(digitBox1.getText().length());
                    digitBox1.requestFocus();}

            }
        });

        digitBox3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same handling as box one, storing into enteredDigit3.
                if(digitBox3.getText().toString().trim().length()==1&& !digitBox3.getText().toString().equals("✱"))
                {enteredDigit3=digitBox3.getText().toString();
                    digitBox3.setText("✱");
                }  else if (digitBox3.getText().toString().trim().length() == 6) {
                    enteredDigit1=digitBox3.getText().toString().trim().charAt(0)+"";
                    enteredDigit2 =digitBox3.getText().toString().trim().charAt(1)+"";
                    enteredDigit3 =digitBox3.getText().toString().trim().charAt(2)+"";
                    enteredDigit4 =digitBox3.getText().toString().trim().charAt(3)+"";
                    enteredDigit5 =digitBox3.getText().toString().trim().charAt(4)+"";
                    enteredDigit6 =digitBox3.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    checkAndSubmitOtp();

                }
                // Forward focus to box four once masked.
                if(digitBox3.getText().toString().equals("✱")){digitBox4.requestFocus();}

            }
            @Override
            public void afterTextChanged(Editable s) {
                // An emptied box sends focus back to box two, with the cursor at the end of its
                // text.
                if(digitBox3.getText().toString().isEmpty()) {digitBox2.setSelection(digitBox2.getText().length());
                    digitBox2.requestFocus();}

            }
        });

        digitBox4.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same handling as box one, storing into enteredDigit4.
                if (digitBox4.getText().toString().trim().length() == 1 && !digitBox4.getText().toString().equals("✱")) {
                    enteredDigit4=digitBox4.getText().toString();
                    digitBox4.setText("✱");
                }
                else if (digitBox4.getText().toString().trim().length() == 6) {
                    enteredDigit1=digitBox4.getText().toString().trim().charAt(0)+"";
                    enteredDigit2 =digitBox4.getText().toString().trim().charAt(1)+"";
                    enteredDigit3 =digitBox4.getText().toString().trim().charAt(2)+"";
                    enteredDigit4 =digitBox4.getText().toString().trim().charAt(3)+"";
                    enteredDigit5 =digitBox4.getText().toString().trim().charAt(4)+"";
                    enteredDigit6 =digitBox4.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    checkAndSubmitOtp();

                }
                // Forward focus to box five once masked.
                if (digitBox4.getText().toString().equals("✱")) {digitBox5.requestFocus();}

            }
            @Override
            public void afterTextChanged(Editable s) {
                // An emptied box sends focus back to box three, with the cursor at the end of its
                // text.
                if (digitBox4.getText().toString().isEmpty()) {digitBox3.setSelection(digitBox3.getText().length());
                    digitBox3.requestFocus();}

            }
        });

        digitBox5.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same handling as box one, storing into enteredDigit5.
                if(digitBox5.getText().toString().trim().length()==1 && !digitBox5.getText().toString().equals("✱"))
                {enteredDigit5=digitBox5.getText().toString();
                    digitBox5.setText("✱");
                } else if (digitBox5.getText().toString().trim().length() == 6) {
                    enteredDigit1=digitBox5.getText().toString().trim().charAt(0)+"";
                    enteredDigit2 =digitBox5.getText().toString().trim().charAt(1)+"";
                    enteredDigit3 =digitBox5.getText().toString().trim().charAt(2)+"";
                    enteredDigit4 =digitBox5.getText().toString().trim().charAt(3)+"";
                    enteredDigit5 =digitBox5.getText().toString().trim().charAt(4)+"";
                    enteredDigit6 =digitBox5.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    checkAndSubmitOtp();

                }
                // Forward focus to box six once masked.
                if(digitBox5.getText().toString().equals("✱")){digitBox6.requestFocus();}

            }
            @Override
            public void afterTextChanged(Editable s) {
                // An emptied box sends focus back to box four, with the cursor at the end of its
                // text.
                if(digitBox5.getText().toString().isEmpty()) {digitBox4.setSelection(digitBox4.getText().length());
                    digitBox4.requestFocus();}

            }
        });

        digitBox6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // The last box submits right after storing and masking. Focus stays here, so the
                // cursor is moved after the mask. Both typing and fillOtpBoxes end on this path.
                if(digitBox6.getText().toString().trim().length()==1 && !digitBox6.getText().toString().equals("✱"))
                {enteredDigit6=digitBox6.getText().toString();
                    digitBox6.setText("✱");
                    digitBox6.setSelection(digitBox6.getText().length());
                    checkAndSubmitOtp();
                } else if (digitBox6.getText().toString().trim().length() == 6) {
                    enteredDigit1=digitBox6.getText().toString().trim().charAt(0)+"";
                    enteredDigit2 =digitBox6.getText().toString().trim().charAt(1)+"";
                    enteredDigit3 =digitBox6.getText().toString().trim().charAt(2)+"";
                    enteredDigit4 =digitBox6.getText().toString().trim().charAt(3)+"";
                    enteredDigit5 =digitBox6.getText().toString().trim().charAt(4)+"";
                    enteredDigit6 =digitBox6.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");
                    checkAndSubmitOtp();

                }
            }
            @Override
            public void afterTextChanged(Editable s) {
                // An emptied last box sends focus back to box five, with the cursor at the end of
                // its text.
                if(digitBox6.getText().toString().trim().length()==0) {digitBox5.setSelection(digitBox5.getText().length());
                    digitBox5.requestFocus();}
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // Cancelling the timer keeps onFinish from touching views that no longer exist. Removing
        // the support listener is the only cleanup left if the screen closes before the support
        // lookup answers.
        super.onDestroyView();
        if(countDownTimer!=null) {countDownTimer.cancel();}
        if(supportListener!=null) {databaseRef.removeEventListener(supportListener);}
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible again, re-recording it as the last one shown.
        SharedPreferences.Editor controlEdit = getActivity().getSharedPreferences("X",0).edit();
        controlEdit.putString("lastActivity", "smsRegUser");
        controlEdit.apply();
    }

    @Override
    public void onStop() {
        // The SMS receiver is unregistered whenever the screen leaves the foreground. The try
        // covers the case where none was registered, and registerSmsReceiver tolerates the
        // resulting state through its own try.
        super.onStop();
        try{
            if(getActivity()!=null && smsReceiver !=null) {
                getActivity().unregisterReceiver(smsReceiver);
            }
        }catch (Exception e) {
            Log.e("[Manager] unregister receiver exception: " + e);
        }

    }
    /**
     * Callers pass the stored number with a "+" prefix. A zero timeout turns off Firebase's own
     * SMS auto-retrieval, leaving the consent prompt and typing as the ways a code gets in. The
     * result arrives through verificationCallbacks.
     */
    public void startPhoneVerification(String phoneNumber, FirebaseAuth auth) {
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phoneNumber)
                .setTimeout(0L, TimeUnit.SECONDS)
                .setActivity(getActivity())
                .setCallbacks(verificationCallbacks)
                .build());
    }

    /**
     * Sets the process default locale and applies a configuration carrying that locale to the
     * activity's resources. Any exception, including one from a missing activity, is ignored so
     * view creation goes on.
     */
    public void setAppLocale(String localeCode) {
        try{
            Locale locale = new Locale(localeCode);
            Locale.setDefault(locale);
            Configuration conf = new Configuration();
            conf.locale = locale;
            getActivity().getResources().updateConfiguration(conf, getActivity().getResources().getDisplayMetrics());
        }catch (Exception E) {

        }
    }
    public void startCountdown() {
        // Runs for 41 seconds and ticks each second. Example: with 40500 ms left, timeLeft is 40,
        // minuteVal 0 and secondVal 40, giving "00:40"; the minute part stays "00" because the run
        // is shorter than a minute.
        countDownTimer = new CountDownTimer(41000,1000) {
            @Override public void onTick(long millisUntilFinished) {
                // Set on each tick rather than at start, so it reads 0 until the first tick
                // arrives.
                timerRunning=1;
                int timeLeft = (int) (millisUntilFinished/1000);
                int minuteVal = timeLeft/60;
                int secondVal = timeLeft%60;
                countDownText.setText("0"+minuteVal+":"+String.format(new Locale("en"),"%02d", secondVal));
            }

            // Shows the resend row with a label chosen from the call-me state. Writing "resend"
            // when call-me has not been used records that the first code timed out, so
            // onCreateView takes its resend branch the next time the screen opens.
            @Override public void onFinish() {
                countDownText.setText("00:00");
                countDownTimer.cancel();
                timerRunning=0;
                digitBox1.requestFocus();
                // Only the keyboard call is guarded; the preference reads below use getActivity()
                // without a check.
                if(getActivity()!=null) {
                    InputMethodManager imgr2 = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imgr2.showSoftInput(digitBox1, 0);
                }
                resendButtonLayout.setVisibility(View.VISIBLE);
                resendOptionsLayout.setVisibility(View.GONE);
                // decide what resend means depending on whether call me has been attempted or not
                SharedPreferences callMePref = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                String savePost  = callMePref.getString("callme", "N/A");
                if(savePost.equals("callMe")) {
                    if(whatsAppSupportFlag.equals("0"))
                    {resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                        resendText.setVisibility(View.VISIBLE);
                    }else{
                        resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                        resendText.setVisibility(View.VISIBLE);
                    }
                }else {
                    SharedPreferences.Editor callmeEdit = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                    callmeEdit.putString("callme", "resend");
                    callmeEdit.apply();
                    if(smsSupportFlag.equals("2")) {
                        resendText.setVisibility(View.VISIBLE);
                        resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                    }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("0")) {
                        //request otp via whatsapp
                        resendText.setVisibility(View.VISIBLE);
                        resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                    }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("1")) {
                        resendText.setVisibility(View.VISIBLE);
                        resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                    }
                }
                // A code sent over WhatsApp is sent again over WhatsApp, as on the sign-up code screen.
                if (verificationType.equals("2")) {
                    resendText.setText(Html.fromHtml("<u>RE-SEND over WhatsApp</u>"));
                }
            }
        }.start();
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
     * Asks the server (method vsms) to send the code SMS for the stored number. The reply's key is
     * "Result" with a capital R, unlike the other tasks' "result"; a reply without it goes to the
     * blocked check in the catch.
     */
    public class VsmsRequestTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String phoneNumber;

        public VsmsRequestTask(Context context, String phoneNumber) {
            this.context = context;
            this.phoneNumber = phoneNumber;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient sendOtp = new ApiClient();
            try {
                // The anonymous HashMap subclass fills the form fields in its instance initializer
                // and captures the task's phoneNumber.
                String response = sendOtp.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "vsms");
                    put("returnformat", "json");
                    put("username", phoneNumber);
                }});
                SmsVerificationFragment.this.response = response;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingView.setVisibility(View.GONE);
            // A null reply means no request has stored one yet, which is shown as the
            // network-unreachable dialog when LinphoneActivity exists.
            if (SmsVerificationFragment.this.response != null) {
                try{JSONObject jsonRootObject = new JSONObject(response);
                    String result = jsonRootObject.getString("Result");
                    // On Result "0", Firebase verification starts on the instance chosen by
                    // fbVerificationType with a "+"-prefixed number, and the countdown starts. The
                    // code the user later types goes first to the server and then, if needed, to
                    // Firebase.
                    if(result.equals("0")) {
                        // sms sent successfully
                        vsmsSent = true;
                        if(fbVerificationType.equals("1")) {
                            lanvoliaAuth = FirebaseAuth.getInstance(FirebaseAppProvider.getApp(getActivity()));
                            lanvoliaResendToken = lanvoliaAuth.getCurrentUser();
                            startPhoneVerification("+"+SmsVerificationFragment.this.phoneNumber, lanvoliaAuth);
                            startCountdown();
                        }else {
                            auth = FirebaseAuth.getInstance();
                            authResendToken = auth.getCurrentUser();
                            startPhoneVerification("+"+SmsVerificationFragment.this.phoneNumber, auth);
                            startCountdown();
                        }

                    } else {
                        // sending failed, offer the alternatives
                        vsmsSent = false;
                        // Any other Result sets sendOtpFlag to "1", so the dialog receives "1"
                        // from now on; the row then offers WhatsApp or support and opens that
                        // dialog.
                        sendOtpFlag = "1";
                        resendText.setVisibility(View.VISIBLE);
                        resendOptionsLayout.setVisibility(View.GONE);
                        resendButtonLayout.setVisibility(View.VISIBLE);
                        if (whatsAppSupportFlag.equals("0")) {
                            resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                            requestAlternateOtp("whatsapp");
                        } else {
                            resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                            requestAlternateOtp("contactSupport");
                        }
                    }
                }catch (JSONException e) {
                    // The catch parses the reply again, looking for "blocked". "1" shows the
                    // blocked dialog through LinphoneActivity; a reply that is not JSON or lacks
                    // "blocked" lands in the inner catch and shows a toast.
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        String blocked = jsonRootObject.getString("blocked");
                        if(blocked.equals("1")) {
                            if(LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("vsms");
                            }
                        }
                    }catch (Exception E) {
                        if(getActivity()!=null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }else {
                // Device has no internet connection show alert dialog
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog( "vsms");
                }
            }

        }
    }
    /**
     * Sends the login method with type "1", ver "2" and os "Android" to request the first SMS
     * code; the receiver and consent prompt were started just before this task in onCreateView.
     */
    public class LoginRequestTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String phoneNumber;

        public LoginRequestTask(Context context, String phoneNumber) {
            this.context = context;
            this.phoneNumber = phoneNumber;

        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient loginApi = new ApiClient();
            try {
                String response = loginApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "login");
                    put("returnformat", "json");
                    put("username", phoneNumber);
                    put("type", "1");
                    put("ver", "2");
                    put("os", "Android");
                }});
                SmsVerificationFragment.this.response = response;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingView.setVisibility(View.GONE);
            if(SmsVerificationFragment.this.response!=null) {
                try {JSONObject jsonRootObject = new JSONObject(response);
                    String result = jsonRootObject.getString("result");
                    // result "2" opens the keyboard and shows a resend label at once, with no
                    // countdown. "0" announces the SMS, stores "resend" unless call-me was used,
                    // and starts the countdown. Any other result follows the "2" handling.
                    if(result.equals("2")) {

                        digitBox1.requestFocus();
                        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imgr.showSoftInput(digitBox1, 0);
                        resendButtonLayout.setVisibility(View.VISIBLE);
                        resendOptionsLayout.setVisibility(View.GONE);
                        SharedPreferences callMePref = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        String savePost  = callMePref.getString("callme", "N/A");
                        if(savePost.equals("callMe")) {
                            if(whatsAppSupportFlag.equals("0"))
                            {resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                resendText.setVisibility(View.VISIBLE);
                            }else{
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                resendText.setVisibility(View.VISIBLE);
                            }
                        }else {
                            if(smsSupportFlag.equals("2")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                            }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("0")) {
                                //request otp via whatsapp
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                // The WhatsApp and support branches add a toast naming the option,
                                // alongside the label.
                                Toast.makeText(context, "Request OTP via WhatsApp", Toast.LENGTH_SHORT).show();
                            }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("1")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                Toast.makeText(context, "Contact Support To Request OTP", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if(result.equals("0")) {
                        Toast.makeText(context, "You will receive a SMS shortly", Toast.LENGTH_SHORT).show();
                        SharedPreferences callMePref = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        String savePost  = callMePref.getString("callme", "N/A");
                        if(savePost.equals("callMe")) {
                            if(whatsAppSupportFlag.equals("0"))
                            {resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                resendText.setVisibility(View.VISIBLE);
                            }else{
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                resendText.setVisibility(View.VISIBLE);
                            }
                        }else {
                            // Storing "resend" means reopening the screen takes onCreateView's
                            // resend branch instead of sending another login request.
                            SharedPreferences.Editor callmeEdit = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                            callmeEdit.putString("callme", "resend");
                            callmeEdit.apply();
                            if(smsSupportFlag.equals("2")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                            }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("0")) {
                                //request otp via whatsapp
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                            }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("1")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                            }
                        }
                        startCountdown();
                    } else {
                        digitBox1.requestFocus();
                        InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imgr.showSoftInput(digitBox1, 0);
                        resendButtonLayout.setVisibility(View.VISIBLE);
                        resendOptionsLayout.setVisibility(View.GONE);
                        SharedPreferences callMePref = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        String savePost  = callMePref.getString("callme", "N/A");
                        if(savePost.equals("callMe")) {
                            if(whatsAppSupportFlag.equals("0"))
                            {resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                resendText.setVisibility(View.VISIBLE);
                            }else{
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                            }
                        }else {
                            if(smsSupportFlag.equals("2")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                            }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("0")) {
                                //request otp via whatsapp
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                Toast.makeText(context, "Request OTP via WhatsApp", Toast.LENGTH_SHORT).show();
                            }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("1")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                Toast.makeText(context, "Contact Support To Request OTP", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }catch (JSONException e) {
                    // Blocked handling is the same as in VsmsRequestTask, tagged "Login_1", and
                    // the stack trace of the first parse failure is printed afterwards.
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        String blocked = jsonRootObject.getString("blocked");
                        if(blocked.equals("1")) {
                            if(LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog( "Login_1");
                            }
                        }
                    }catch (Exception E) {
                        if(getActivity()!=null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                    e.printStackTrace();
                }

            } else {
                // Device has no internet connection show alert dialog
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog( "Login_1");
                }
            }

        }
    }
    /**
     * Sends the code (method Loginconfirm) together with the number. The reply must contain
     * result, pin and uname; if any is missing it goes to the blocked check. country is not sent,
     * only saved on success.
     */
    public class LoginConfirmTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String phoneNumber;
        String country;
        String otpCode;

        public LoginConfirmTask(Context context, String phoneNumber, String country, String otpCode) {
            this.context = context;
            this.phoneNumber = phoneNumber;
            this.country = country;
            this.otpCode = otpCode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient apiRequester = new ApiClient();
            try {
                String response = apiRequester.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "Loginconfirm");
                    put("returnformat", "json");
                    put("username", phoneNumber);
                    put("smscode", otpCode);
                }});
                SmsVerificationFragment.this.response = response;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingView.setVisibility(View.GONE);
            if (SmsVerificationFragment.this.response != null) {
                try {JSONObject jsonRootObject = new JSONObject(response);
                    String result = jsonRootObject.getString("result");
                    String pin = jsonRootObject.getString("pin");
                    String uName = jsonRootObject.getString("uname");
                    // For "1" or "2", the vsms path (vsmsSent true and verification "3") tries the
                    // same code with Firebase: signInWithCode, then FirebaseVerifyTask, then a
                    // second LoginConfirmTask. Otherwise a wrong-code toast appears and the resend
                    // row comes back.
                    if(result.equals("1") || result.equals("2")) {
                        //authenticate firebase
                        if(vsmsSent ==true && verificationType.equals("3")) {
                            loadingView.setVisibility(View.VISIBLE);
                            // auth and lanvoliaAuth were assigned in VsmsRequestTask when vsmsSent
                            // became true, using the same fbVerificationType test.
                            if (fbVerificationType.equals("1"))
                                signInWithCode(otpCode, lanvoliaAuth);
                            else
                                signInWithCode(otpCode, auth);

                        }else {
                            Toast.makeText(context, "Wrong Verification Code", Toast.LENGTH_SHORT).show();
                            digitBox1.requestFocus();
                            InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imgr.showSoftInput(digitBox1, 0);
                            resendButtonLayout.setVisibility(View.VISIBLE);
                            resendOptionsLayout.setVisibility(View.GONE);
                            // decide what resend means depending on whether call me has been attempted or not
                            SharedPreferences callMePref = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                            String savePost  = callMePref.getString("callme", "N/A");
                            if(savePost.equals("callMe")) {
                                if(whatsAppSupportFlag.equals("0"))
                                {resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                    resendText.setVisibility(View.VISIBLE);
                                }else{
                                    resendText.setVisibility(View.VISIBLE);
                                    resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                }
                            }else {
                                if(smsSupportFlag.equals("2")) {
                                    resendText.setVisibility(View.VISIBLE);
                                    resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                                }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("0")) {
                                    //request otp via whatsapp
                                    resendText.setVisibility(View.VISIBLE);
                                    resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                }else if(smsSupportFlag.equals("1") && whatsAppSupportFlag.equals("1")) {
                                    resendText.setVisibility(View.VISIBLE);
                                    resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                }
                            }
                        }
                    } else if(result.equals("0")) {
                        // successful login, store user pin
                        SharedPreferences.Editor logEdit = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE).edit();
                        // On result "0" the returned pin is saved as uPassword with an empty
                        // uEmail, the call-me state resets to "resend", and the assistant shows
                        // the completion screen. uname is parsed but not saved.
                        logEdit.putString("country", country);
                        logEdit.putString("mNumber", phoneNumber);
                        logEdit.putString("uEmail", "");
                        logEdit.putString("uPassword", pin);
                        logEdit.apply();
                        SharedPreferences.Editor callmeEdit = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                        callmeEdit.putString("callme", "resend");
                        callmeEdit.apply();
                        AssistantActivity.getInstance().showRegistrationComplete();
                    }
                }catch (JSONException e) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        String blocked = jsonRootObject.getString("blocked");
                        if(blocked.equals("1")) {
                            if(LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Loginconfirm");
                            }
                        }
                    }catch (Exception E) {
                        if(getActivity()!=null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            } else {
                // Device has no internet connection show alert dialog
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog( "Loginconfirm");
                }
            }
        }
    }
    /**
     * Asks the server (method whatsappverify) to send the code over WhatsApp. "1" opens the
     * verification error dialog, "0" shows a toast, and other results ask the user to contact
     * support. Unlike the login tasks, the blocked and no-reply cases build their dialogs here
     * instead of going through LinphoneActivity.
     */
    public class WhatsAppVerifyTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String phoneNumber;

        public WhatsAppVerifyTask(Context context, String phoneNumber) {
            this.context = context;
            this.phoneNumber = phoneNumber;

        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient whatsAppVerifyApi = new ApiClient();
            try {
                String response = whatsAppVerifyApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "whatsappverify");
                    put("returnformat", "json");
                    put("username", phoneNumber);
                }});
                SmsVerificationFragment.this.response = response;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingView.setVisibility(View.GONE);
            if (SmsVerificationFragment.this.response != null) {
                try {JSONObject jsonRootObject = new JSONObject(response);
                    String result = jsonRootObject.getString("result");
                    if(result.equals("1")) {
                        VerificationCodeErrorDialog verificationErrorDialog = new VerificationCodeErrorDialog();
                        verificationErrorDialog.create(getActivity(), "WhatsAppVerify_2");
                        verificationErrorDialog.show();
                    } else if(result.equals("0")) {
                        Toast.makeText(getActivity(), "You will receive a code via WhatsApp shortly", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Please Contact Callora Support", Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        String blocked = jsonRootObject.getString("blocked");
                        if(blocked.equals("1")) {
                            if(LinphoneActivity.isInstantiated()) {
                                // The dialog is still shown only while a LinphoneActivity instance
                                // exists.
                                BlockedIpDialog blockedIntimation =new BlockedIpDialog();
                                blockedIntimation.create(getActivity(),"WhatsAppVerify_2");
                                blockedIntimation.show();
                            }
                        }
                    }catch (Exception E) {
                        if(getActivity()!=null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else {
                // Device has no internet connection show alert dialog
                NetworkUnreachableDialog networkDialog = new NetworkUnreachableDialog();
                networkDialog.create(getActivity(), "Checksms_1");
                networkDialog.show();
            }

        }
    }
    /**
     * Reuses the login method with the type fixed at construction from the current label: "3" when
     * it reads "RE-SEND SMS", otherwise "2". Unlike LoginRequestTask it sends no os field.
     */
    public class CallMeRequestTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String phoneNumber,callType;

        public CallMeRequestTask(Context context, String phoneNumber) {
            this.context = context;
            this.phoneNumber = phoneNumber;
            if(resendText.getText().toString().equals("RE-SEND SMS")) {
                callType = "3";
            }else {
                callType="2";
            }

        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient callMeApi = new ApiClient();
            try {
                String response = callMeApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "login");
                    put("returnformat", "json");
                    put("username", phoneNumber);
                    put("type", callType);
                    put("ver", "2");
                }});
                SmsVerificationFragment.this.response = response;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingView.setVisibility(View.GONE);
            if(SmsVerificationFragment.this.response!=null) {
                try {JSONObject jsonRootObject = new JSONObject(response);
                    String result = jsonRootObject.getString("result");
                    if(result.equals("2")) {
                        Toast.makeText(context, "Please Contact support", Toast.LENGTH_SHORT).show();
                        SharedPreferences.Editor callmeEdit = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                        callmeEdit.putString("callme", "callMe");
                        callmeEdit.apply();
                    } else if(result.equals("0")) {
                        // The same label test as the constructor picks the toast wording; the
                        // label has not changed yet at this point.
                        if(resendText.getText().toString().equals("RE-SEND SMS")) {
                            Toast.makeText(context, "You will receive a code shortly", Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(context, "We will call you shortly", Toast.LENGTH_SHORT).show();
                        }
                        SharedPreferences callMePref = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        String savePost  = callMePref.getString("callme", "N/A");
                        // The code-entry layout and a fresh countdown appear only when call-me had
                        // not been stored before this reply.
                        if(!savePost.equals("callMe")){
                            digitBox1.requestFocus();
                            InputMethodManager imgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imgr.showSoftInput(digitBox1, 0);
                            resendButtonLayout.setVisibility(View.GONE);
                            resendOptionsLayout.setVisibility(View.VISIBLE);
                            startCountdown();
                        }
                        SharedPreferences.Editor callmeEdit = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                        callmeEdit.putString("callme", "callMe");
                        callmeEdit.apply();

                    } else if(result.equals("1")){
                        Toast.makeText(context, "Wrong Verification Code", Toast.LENGTH_SHORT).show();
                        SharedPreferences.Editor callmeEdit = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                        callmeEdit.putString("callme", "callMe");
                        callmeEdit.apply();
                    }
                    // Each parsed reply ends with the label switched to WhatsApp or support and
                    // the call-me state set to "callMe", so the resend label no longer offers this
                    // request.
                    if(whatsAppSupportFlag.equals("0"))
                    {resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                        resendText.setVisibility(View.VISIBLE);
                    }else{
                        resendText.setVisibility(View.VISIBLE);
                        resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                    }
                    SharedPreferences.Editor callmeEdit = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                    callmeEdit.putString("callme", "callMe");
                    callmeEdit.apply();
                }catch (JSONException e) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        String blocked = jsonRootObject.getString("blocked");
                        if(blocked.equals("1")) {
                            if(LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog( "Login_2_3");
                            }
                        }
                    }catch (Exception E) {
                        if(getActivity()!=null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else {
                // Device has no internet connection show alert dialog
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog( "Login_2_3");
                }
            }

        }
    }
    /**
     * Sends the Firebase ID token (method fbverify) along with fbVerificationType as verification.
     * The field named idToken actually holds the user's uid, which becomes the smscode of the
     * follow-up LoginConfirmTask.
     */
    public class FirebaseVerifyTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String phoneNumber, verificationType, token, idToken;

        public FirebaseVerifyTask(Context context, String phoneNumber, String verificationType, String token, String idToken) {
            this.context = context;
            this.phoneNumber = phoneNumber;
            this.verificationType = verificationType;
            this.token = token;
            this.idToken = idToken;
        }

        @Override
        protected Void doInBackground(Void... params) {
            ApiClient fbVerifyApi = new ApiClient();
            try {
                String response = fbVerifyApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "fbverify");
                    put("returnformat", "json");
                    put("username", phoneNumber);
                    put("verification", verificationType);
                    put("token", token);
                }});
                SmsVerificationFragment.this.response = response;

            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingView.setVisibility(View.GONE);
            if (SmsVerificationFragment.this.response != null) {
                try {JSONObject jsonRootObject = new JSONObject(response);
                    String result = jsonRootObject.getString("result");
                    // "1" opens the verification error dialog, "0" continues the login, and any
                    // other result asks the user to contact support.
                    if(result.equals("1")) {
                        VerificationCodeErrorDialog verificationErrorDialog = new VerificationCodeErrorDialog();
                        verificationErrorDialog.create(getActivity(), "FirebaseVerify_1");
                        verificationErrorDialog.show();
                    } else if(result.equals("0")) {
                        SharedPreferences pref = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                        String countryCode = pref.getString("country", "N/A");
                        // The timer is stopped before the follow-up confirmation, so onFinish
                        // cannot rewrite the labels mid-login.
                        if(countDownTimer!=null) {
                            countDownTimer.cancel();
                            timerRunning=0;
                        }
                        // This second confirmation uses the fragment's phoneNumber and the freshly
                        // read country; its result "0" branch finishes the sign-in.
                        loginConfirmTask = new LoginConfirmTask(getActivity(), SmsVerificationFragment.this.phoneNumber, countryCode, idToken);
                        loginConfirmTask.execute();
                    } else {
                        Toast.makeText(getActivity(), "Please Contact Callora Support", Toast.LENGTH_SHORT).show();
                    }
                }catch (JSONException e) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        String blocked = jsonRootObject.getString("blocked");
                        if(blocked.equals("1")) {
                            if(LinphoneActivity.isInstantiated()) {
                                BlockedIpDialog blockedIpDialog =new BlockedIpDialog();
                                blockedIpDialog.create(getActivity(),"FirebaseVerify_1");
                                blockedIpDialog.show();
                            }
                        }
                    }catch (Exception E) {
                        if(getActivity()!=null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

            } else {
                // Device has no internet connection show alert dialog
                NetworkUnreachableDialog networkDialog = new NetworkUnreachableDialog();
                // With no reply stored, the network-unreachable dialog is built here directly,
                // tagged "FirebaseVerify_1".
                networkDialog.create(getActivity(), "FirebaseVerify_1");
                networkDialog.show();
            }

        }
    }
}
