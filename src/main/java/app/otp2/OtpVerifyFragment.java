/*
 * Runs the six-box one-time-code screen for phone sign-in. On creation it reads flags from shared
 * preferences and picks one of four actions: request a code from the backend, start Firebase phone
 * verification, offer WhatsApp or support, or just show the resend label. Digits that are typed,
 * pasted or read from an SMS through the user-consent API are kept in pinDigit1 to pinDigit6 while
 * the boxes show a mask, and submitOtpIfComplete sends them through CheckSmsTask. Each inner
 * AsyncTask sends one request to the host activity's API URL, stores the reply in the shared
 * apiResponse field and updates the screen on the main thread. A 41-second countdown and the
 * "callme" value in the SaveCallMe preferences decide which resend option the label offers.
 */
package app.otp2;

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
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.FirebaseException;

import app.login.SupportChatLauncher;

import smsreceiver.SmsRetrieverReceiver;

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
import org.lanvolia.signin_signup.FirebaseAppProvider;
import org.lanvolia.signin_signup.VerificationModel;

import ui.BlockedIpDialog;
import ui.NetworkUnreachableDialog;
import ui.VerificationCodeErrorDialog;
import ui.WhatsAppSupportDialog;

/**
 * Handles clicks for the resend label, the change-number text and the support button in onClick.
 * The inner task classes are non-static, so they read and change this fragment's boxes, loading
 * view and shared fields directly.
 */
public class OtpVerifyFragment extends Fragment implements View.OnClickListener {
    /**
     * The six code boxes. After a digit is entered, its box holds only the "✱" mask, so the digits
     * themselves are read from the pinDigit fields and not from the boxes' text.
     */
    EditText digitBox1,digitBox2,digitBox3,digitBox4,digitBox5,digitBox6;

    LinearLayout resendOptionsLayout, supportChatButton, resendButtonLayout;
    private LottieAnimationView loadingView;
    /**
     * Read in onCreateView from the SaveUserDetails preferences, defaulting to "N/A";
     * verificationType comes from the X preferences and defaults to "0". VsmsRequestTask also
     * changes sendOtp to "1", and sendOtp is the value passed to the WhatsApp support dialog.
     */
    String mobileNumber, verificationType, whatsAppSupport, smsNo, sendOtp;
    /**
     * Raw reply text, held in one field for all tasks: each task's doInBackground stores its reply
     * here and its onPostExecute parses it.
     */
    public String apiResponse;
    TextView enterPassText, changeNumberText, mobileNumberText, countDownText, resendText;
    FirebaseAuth primaryAuth,secondaryAuth;
    FirebaseUser primaryAuthSession;
    FirebaseUser secondaryAuthSession;
    SmsRetrieverReceiver smsReceiver;
    LoginTask loginTask;
    VsmsRequestTask vsmsTask;
    ResendSmsTask resendSmsTask;
    WhatsAppVerifyTask whatsAppVerifyTask;
    FirebaseVerifyTask firebaseVerifyTask;
    /**
     * When the stored isWhatsAppSend flag is true, onCreateView sends no backend request and only
     * starts the countdown, and the countdown ends on the WhatsApp resend label.
     */
    boolean isWhatsAppSend;
    /**
     * timerState is set to 1 on each countdown tick and back to 0 when the timer finishes or is
     * cancelled through the paths that reset it; submitOtpIfComplete reads it to decide whether a
     * timer must be cancelled.
     */
    int retryCount = 0, timerState = 0;
    /**
     * The code's digits, one per box, filled by the text watchers. submitOtpIfComplete joins them
     * in order, so "1","2","3","4","5","6" gives "123456".
     */
    String pinDigit1 = "", pinDigit2 = "", pinDigit3 = "", pinDigit4 = "", pinDigit5 = "", pinDigit6 = "";
    /**
     * The current resend countdown, replaced on each startResendCountdown call; it is cancelled
     * when a code is filled, submitted or verified and when the view is destroyed.
     */
    CountDownTimer countDownTimer;
    public CheckSmsTask checkSmsTask;
    /**
     * Root reference of the support-configuration database, set by openSupportChat so the value
     * listener can later be detached from it.
     */
    DatabaseReference databaseReference;
    private boolean resendRequested = false;
    FirebaseUser firebaseUser;
    /**
     * Firebase verification id delivered to onCodeSent. verifyWithCode pairs it with the typed
     * code, so onCodeSent has to run before a code goes through Firebase.
     */
    private String verificationId;
    /**
     * Set to true only when the vsms request returns Result "0" and Firebase verification is
     * started, and reset to false on any other Result. CheckSmsTask takes the Firebase branch only
     * while it is true.
     */
    private boolean verificationSent = false;

    /**
     * The listener attached by the latest openSupportChat call. It is removed after its first
     * callback and again in onDestroyView.
     */
    ValueEventListener valueListener;

    String lastInput = "";

    /**
     * Shared callbacks for the Firebase phone verification started in sendPhoneVerification.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneAuthCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

                @Override
                public void onCodeSent(String mVerificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                    super.onCodeSent(mVerificationId, forceResendingToken);
                    // Once Firebase has sent the SMS, a receiver is registered and SMS user
                    // consent is started, so the incoming code can be read once the user agrees.
                    registerSmsReceiver();
                    startSmsUserConsent3();

                    // Kept for verifyWithCode; a later onCodeSent replaces the earlier id.
                    verificationId = mVerificationId;
                }

                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {

                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    // The message from Firebase is shown as it is; verificationSent and the screen
                    // state are left unchanged.
                    Toast.makeText(getActivity(),e.getMessage(),Toast.LENGTH_LONG).show();
                }
            };
    /**
     * Builds the screen and uses the stored preferences to pick the first action: a backend code
     * request, Firebase verification, a WhatsApp or support dialog, or only the resend label and
     * countdown.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ss_sms_read_2, container, false);
        // Switches the default locale and the activity's resource configuration to English before
        // the views are filled.
        setAppLocale("en");
        // Writes otpPage under NumberVerify in the X preferences each time this view is built.
        SharedPreferences settings = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("NumberVerify", "otpPage");
        editor.apply();
        isWhatsAppSend = settings.getBoolean("isWhatsAppSend", false);
        // Inside the SMS path below, verificationType picks the request. "1" and "2" go through
        // the vsms request and Firebase, "0" through the login request, and "5" goes straight to
        // the resend label. Any other value starts no request.
        verificationType = settings.getString("verificationType", "0");

        digitBox1 =(EditText) view.findViewById(R.id.number1);
        digitBox2 = (EditText)view.findViewById(R.id.number2);
        digitBox3 = (EditText)view.findViewById(R.id.number3);
        digitBox4 = (EditText)view.findViewById(R.id.number4);
        digitBox5 = (EditText)view.findViewById(R.id.number5);
        digitBox6 = (EditText)view.findViewById(R.id.number6);

        resendOptionsLayout = view.findViewById(R.id.resendOptions);
        resendButtonLayout = view.findViewById(R.id.resendButtonLayout);
        countDownText = view.findViewById(R.id.countDownTv);
        mobileNumberText = view.findViewById(R.id.mobileNmber);
        resendText = view.findViewById(R.id.resendText);
        enterPassText = view.findViewById(R.id.enterPass);
        // The label, the change-number text and the support button all route to onClick, which
        // tells them apart by view id.
        resendText.setOnClickListener(this);
        changeNumberText = view.findViewById(R.id.changeNumber);
        changeNumberText.setOnClickListener(this);
        supportChatButton = view.findViewById(R.id.supportChatReg);
        supportChatButton.setOnClickListener(this);
        supportChatButton.setVisibility(View.VISIBLE);

        loadingView = view.findViewById(R.id.loadingProgress);
        // The loading animation stays hidden until a task's onPreExecute shows it.
        loadingView.setVisibility(View.GONE);

        enterPassText.setText("Enter the verification code for Sign-in");
        SharedPreferences settings2 = getActivity().getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
        mobileNumber = settings2.getString("mNumber", "N/A");
        whatsAppSupport = settings2.getString("whatsappsupport", "N/A");
        smsNo = settings2.getString("smsno", "N/A");
        sendOtp = settings2.getString("sendotp", "N/A");

        // The stored number is shown with a leading "+"; the same "+" is prepended when the number
        // is sent to Firebase.
        mobileNumberText.setText("+" + mobileNumber);
        // The callme value records resend progress across visits. It becomes "callMe" once a
        // resend-SMS reply is parsed, and "resend" after a login reply "0", a finished countdown
        // or a successful check. It is "N/A" when unset.
        SharedPreferences setting3 = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
        String callMeStatus = setting3.getString("callme", "N/A");


        // An SMS path is considered only when sendOtp is "0" and smsNo is not "0". Otherwise the
        // else branch offers WhatsApp or support at once; for example, sendOtp "1" goes straight
        // to the dialog.
        if (sendOtp.equals("0")&&!smsNo.equals("0")) {
            if (whatsAppSupport.equals("1")&&smsNo.equals("0")) {
                resendText.setVisibility(View.GONE);
                resendOptionsLayout.setVisibility(View.GONE);
                resendButtonLayout.setVisibility(View.GONE);

            } else if (callMeStatus.equals("callMe")) {
                // After a resend SMS reply, only WhatsApp (when whatsAppSupport is "0") or support
                // is offered, and the matching dialog opens immediately.
                resendButtonLayout.setVisibility(View.VISIBLE);
                resendOptionsLayout.setVisibility(View.GONE);
                if (whatsAppSupport.equals("0")) {
                            resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                            resendText.setVisibility(View.VISIBLE);
                            requestOtpByChannel("whatsapp");
                        } else {
                            resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                            resendText.setVisibility(View.VISIBLE);
                            requestOtpByChannel("contactSupport");
                        }
                // Focus and the soft keyboard move to the first box so the code can be typed at
                // once.
                digitBox1.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.showSoftInput(digitBox1, 0);
            } else if (callMeStatus.equals("resend")) {
                // In the "resend" state the label follows smsNo. "2" allows another SMS resend,
                // and "1" falls back to WhatsApp or support depending on whatsAppSupport. Any
                // other smsNo leaves the label untouched.
                resendButtonLayout.setVisibility(View.VISIBLE);
                resendOptionsLayout.setVisibility(View.GONE);
                if (smsNo.equals("2")) {
                    resendText.setVisibility(View.VISIBLE);
                    resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                } else if (smsNo.equals("1") && whatsAppSupport.equals("0")) {
                    resendText.setVisibility(View.VISIBLE);
                    resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                    requestOtpByChannel("whatsapp");
                } else if (smsNo.equals("1") && whatsAppSupport.equals("1")) {
                    resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                    resendText.setVisibility(View.VISIBLE);
                    requestOtpByChannel("contactSupport");
                }
                digitBox1.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.showSoftInput(digitBox1, 0);
            } else {
                // Without an earlier WhatsApp send, the verification type decides the request. The
                // loading view is hidden here and shown again by the chosen task's onPreExecute.
                if (!isWhatsAppSend) {
                    loadingView.setVisibility(View.GONE);
                    if (verificationType.equals("1")||verificationType.equals("2")) {
                        // Writes a timestamped record for this phone to the verification database
                        // before the vsms request starts.
                        saveVerificationRecord(mobileNumber, "googleRegistrationSms", verificationType, "5094");
                        vsmsTask = new VsmsRequestTask(getActivity(), mobileNumber);
                        vsmsTask.execute();
                    } else if (verificationType.equals("0")){
                        // The receiver and the consent session are set up before the login
                        // request, so the SMS sent in reply to it can be caught.
                        registerSmsReceiver();
                        startSmsUserConsent3();
                        loginTask = new LoginTask(getActivity(), mobileNumber);
                        loginTask.execute();
                    } else if (verificationType.equals("5")) {
                        // Type "5" sends no request and sets up the resend label the same way as
                        // the "resend" state above.
                        resendButtonLayout.setVisibility(View.VISIBLE);
                        resendOptionsLayout.setVisibility(View.GONE);
                        if (smsNo.equals("2")) {
                            resendText.setVisibility(View.VISIBLE);
                            resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                        } else if (smsNo.equals("1") && whatsAppSupport.equals("0")) {
                            resendText.setVisibility(View.VISIBLE);
                            resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                            requestOtpByChannel("whatsapp");
                        } else if (smsNo.equals("1") && whatsAppSupport.equals("1")) {
                            resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                            resendText.setVisibility(View.VISIBLE);
                            requestOtpByChannel("contactSupport");
                        }
                        digitBox1.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.showSoftInput(digitBox1, 0);
                    }
                } else {
                    // A WhatsApp code was already sent, so the label offers a WhatsApp resend and
                    // the countdown starts. onClick matches this exact visible text.
                    resendText.setText(Html.fromHtml("<u>RE-SEND over WhatsApp</u>"));
                    startResendCountdown();
                }
            }
        } else {
            // Reached when sendOtp is not "0" or smsNo is "0". The resend row is shown and the
            // WhatsApp or support dialog opens immediately.
            resendText.setVisibility(View.VISIBLE);
            resendOptionsLayout.setVisibility(View.GONE);
            resendButtonLayout.setVisibility(View.VISIBLE);
            if (whatsAppSupport.equals("0")) {
                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                requestOtpByChannel("whatsapp");
            } else {
                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                requestOtpByChannel("contactSupport");
            }
        }

        // Each typed digit is stored and its box is masked with "✱"; a pasted six-digit code fills all boxes at once.
        digitBox1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A single character that is not the mask is a freshly typed digit. The
                // setText("✱") call runs this watcher again; that second pass sees the mask, fails
                // both tests and only moves focus.
                if (digitBox1.getText().toString().trim().length() == 1 && !digitBox1.getText().toString().equals("✱")) {
                    pinDigit1 = digitBox1.getText().toString();
                    digitBox1.setText("✱");
                } else
                if (digitBox1.getText().toString().trim().length() == 6){
                    pinDigit1 = digitBox1.getText().toString().trim().charAt(0)+"";
                    pinDigit2 = digitBox1.getText().toString().trim().charAt(1)+"";
                    pinDigit3 = digitBox1.getText().toString().trim().charAt(2)+"";
                    pinDigit4 = digitBox1.getText().toString().trim().charAt(3)+"";
                    pinDigit5 = digitBox1.getText().toString().trim().charAt(4)+"";
                    pinDigit6 = digitBox1.getText().toString().trim().charAt(5)+"";
                    // Masking the other boxes fires their own watchers. Each sees "✱" and only
                    // shifts focus, so the digits just stored are not overwritten.
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");

                    // Every box now holds one character, so submitOtpIfComplete passes its length
                    // check and sends the code.
                    submitOtpIfComplete();
                }

                // Focus moves on to the next box once this box shows the mask, whether the digit
                // was typed or pasted.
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
                // Same scheme as the first box: a typed digit is stored in pinDigit2 and masked,
                // and a six-character input sets all six digits.
                if (digitBox2.getText().toString().trim().length() == 1 && !digitBox2.getText().toString().equals("✱")) {
                    pinDigit2 = digitBox2.getText().toString();
                    digitBox2.setText("✱");
                } else
                if (digitBox2.getText().toString().trim().length() == 6){
                    pinDigit1 = digitBox2.getText().toString().trim().charAt(0)+"";
                    pinDigit2 = digitBox2.getText().toString().trim().charAt(1)+"";
                    pinDigit3 = digitBox2.getText().toString().trim().charAt(2)+"";
                    pinDigit4 = digitBox2.getText().toString().trim().charAt(3)+"";
                    pinDigit5 = digitBox2.getText().toString().trim().charAt(4)+"";
                    pinDigit6 = digitBox2.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");

                    submitOtpIfComplete();
                }

                if (digitBox2.getText().toString().equals("✱")) {
                    digitBox3.requestFocus();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // afterTextChanged fires after a deletion empties this box. Focus then returns to
                // the previous box with the cursor at its end, so the next backspace acts on that
                // box.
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
                if (digitBox3.getText().toString().trim().length() == 1 && !digitBox3.getText().toString().equals("✱")) {
                    pinDigit3 = digitBox3.getText().toString();
                    digitBox3.setText("✱");
                } else
                if (digitBox3.getText().toString().trim().length() == 6){
                    pinDigit1 = digitBox3.getText().toString().trim().charAt(0)+"";
                    pinDigit2 = digitBox3.getText().toString().trim().charAt(1)+"";
                    pinDigit3 = digitBox3.getText().toString().trim().charAt(2)+"";
                    pinDigit4 = digitBox3.getText().toString().trim().charAt(3)+"";
                    pinDigit5 = digitBox3.getText().toString().trim().charAt(4)+"";
                    pinDigit6 = digitBox3.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");

                    submitOtpIfComplete();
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
                if (digitBox4.getText().toString().trim().length() == 1 && !digitBox4.getText().toString().equals("✱")) {
                    pinDigit4 = digitBox4.getText().toString();
                    digitBox4.setText("✱");
                } else
                if (digitBox4.getText().toString().trim().length() == 6){
                    pinDigit1 = digitBox4.getText().toString().trim().charAt(0)+"";
                    pinDigit2 = digitBox4.getText().toString().trim().charAt(1)+"";
                    pinDigit3 = digitBox4.getText().toString().trim().charAt(2)+"";
                    pinDigit4 = digitBox4.getText().toString().trim().charAt(3)+"";
                    pinDigit5 = digitBox4.getText().toString().trim().charAt(4)+"";
                    pinDigit6 = digitBox4.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");

                    submitOtpIfComplete();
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
                if (digitBox5.getText().toString().trim().length() == 1 && !digitBox5.getText().toString().equals("✱")) {
                    pinDigit5 = digitBox5.getText().toString();
                    digitBox5.setText("✱");
                } else
                if (digitBox5.getText().toString().trim().length() == 6){
                    pinDigit1 = digitBox5.getText().toString().trim().charAt(0)+"";
                    pinDigit2 = digitBox5.getText().toString().trim().charAt(1)+"";
                    pinDigit3 = digitBox5.getText().toString().trim().charAt(2)+"";
                    pinDigit4 = digitBox5.getText().toString().trim().charAt(3)+"";
                    pinDigit5 = digitBox5.getText().toString().trim().charAt(4)+"";
                    pinDigit6 = digitBox5.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");

                    submitOtpIfComplete();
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
                // In the last box, a typed digit is masked and submitted in one step, with the
                // cursor kept after the mask. Typing digit by digit ends here.
                if (digitBox6.getText().toString().trim().length() == 1&&!digitBox6.getText().toString().equals("✱")) {
                    pinDigit6 = digitBox6.getText().toString();
                    digitBox6.setText("✱");
                    digitBox6.setSelection(digitBox6.getText().length());
                    // submitOtpIfComplete still checks every box, so a last digit typed while an
                    // earlier box is empty sends nothing.
                    submitOtpIfComplete();
                } else
                if (digitBox6.getText().toString().trim().length() == 6){
                    pinDigit1 = digitBox6.getText().toString().trim().charAt(0)+"";
                    pinDigit2 = digitBox6.getText().toString().trim().charAt(1)+"";
                    pinDigit3 = digitBox6.getText().toString().trim().charAt(2)+"";
                    pinDigit4 = digitBox6.getText().toString().trim().charAt(3)+"";
                    pinDigit5 = digitBox6.getText().toString().trim().charAt(4)+"";
                    pinDigit6 = digitBox6.getText().toString().trim().charAt(5)+"";
                    digitBox1.setText("✱");
                    digitBox2.setText("✱");
                    digitBox3.setText("✱");
                    digitBox4.setText("✱");
                    digitBox5.setText("✱");
                    digitBox6.setText("✱");

                    submitOtpIfComplete();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Uses a trimmed length here rather than isEmpty, so a box holding only spaces
                // also hands focus back to the fifth box.
                if (digitBox6.getText().toString().trim().length() == 0) {
                    digitBox5.setSelection(digitBox5.getText().length());
                    digitBox5.requestFocus();
                }
            }
        });

        // The root view takes focus so that its key listener receives key events before any box
        // has focus.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        // The back key is handed to the host activity's navigation instead of the default
        // handling; only the key-down event is consumed.
        view.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    }
                    else {
                        // Other keys fall through to the default handling, so typing and deleting
                        // still work.
                        return false;
                    }
                }
                return false;
            }
        } );

        return view;
    }

    /**
     * Gives every box the same back-key handler as the root view, because key events go to the
     * focused box once one has focus. Boxes are focused from the sixth down to the first, so focus
     * ends on digitBox1. It is called from onResume, after the view exists.
     */
    private void setupBackKeyListeners() {
        digitBox6.setFocusableInTouchMode(true);
        digitBox6.requestFocus();
        digitBox6.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {

                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    } else {
                        return false;
                        // Since the key-press is not of the key that you want
                        // you can allow the default handler to take over for it
                    }
                }
                return false;
            }
        } );

        digitBox5.setFocusableInTouchMode(true);
        digitBox5.requestFocus();
        digitBox5.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    } else {
                        return false;
                        // Since the key-press is not of the key that you want
                        // you can allow the default handler to take over for it
                    }

                }
                return false;
            }
        } );

        digitBox4.setFocusableInTouchMode(true);
        digitBox4.requestFocus();
        digitBox4.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    } else {
                        return false;
                        // Since the key-press is not of the key that you want
                        // you can allow the default handler to take over for it
                    }
                }
                return false;
            }
        } );

        digitBox3.setFocusableInTouchMode(true);
        digitBox3.requestFocus();
        digitBox3.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    } else {
                        return false;
                        // Since the key-press is not of the key that you want
                        // you can allow the default handler to take over for it
                    }
                }
                return false;
            }
        } );

        digitBox2.setFocusableInTouchMode(true);
        digitBox2.requestFocus();
        digitBox2.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    } else {
                        return false;
                        // Since the key-press is not of the key that you want
                        // you can allow the default handler to take over for it
                    }
                }
                return false;
            }
        } );

        digitBox1.setFocusableInTouchMode(true);
        digitBox1.requestFocus();
        digitBox1.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        LinphoneActivity.instance().updateNavigationState();
                        LinphoneActivity.instance().goBack();
                        return true;
                    } else {
                        return false;
                    }
                }
                return false;
            }
        } );

    }

    /**
     * Returns what InputMethodManager reports for hiding the keyboard tied to editText's window,
     * or false when either argument is null. onClick uses a true result to also hide the keyboard
     * of the focused view.
     */
    public static boolean hideKeyboard(Context ctx, View editText) {
        if (ctx != null && editText != null) {
            InputMethodManager imm = (InputMethodManager) ctx.getSystemService(Activity.INPUT_METHOD_SERVICE);
            return imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
        return false;
    }

    /**
     * Opens the WhatsApp support dialog for the given channel ("whatsapp" or "contactSupport" in
     * this class), passing the current sendOtp value and this fragment.
     */
    private void requestOtpByChannel(String otpReqFrom){
        WhatsAppSupportDialog whatsAppSupportDialog = new WhatsAppSupportDialog();
        whatsAppSupportDialog.createDialog(getActivity(),sendOtp,null,null,otpReqFrom,OtpVerifyFragment.this);
        whatsAppSupportDialog.showDialog();

    }

    /**
     * Sets the default locale and pushes it into the activity's resource configuration. Any
     * exception, including one from a null activity, is swallowed.
     */
    public void setAppLocale(String localeCode){
        try {
            Locale locale = new Locale(localeCode);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
        } catch (Exception e){}
    }

    /**
     * Stores a VerificationModel built from the current time in milliseconds, the page name, the
     * account type and the code, under a child keyed by the phone number. setValue replaces any
     * earlier record for that number.
     */
    private void saveVerificationRecord(String phone, String pageUrl, String accountType, String code){
        FirebaseDatabase dbReference = FirebaseDatabase.getInstance("https://user-verification.example");
        VerificationModel verificationModel = new VerificationModel(new Date().getTime(),pageUrl,accountType,code);
        dbReference.getReference().child("LanvoliaUsers").child("android").child(phone).setValue(verificationModel);

    }

    /**
     * Creates a new receiver on each call and keeps only the latest one in smsReceiver, which
     * onStop unregisters. Its consent intent is launched with request code 525, which
     * onActivityResult matches; timeouts are ignored.
     */
    private void registerSmsReceiver(){
        smsReceiver = new SmsRetrieverReceiver();
        smsReceiver.listener = new SmsRetrieverReceiver.SmsRetrieverListener() {
            @Override
            public void onTimeout() {
            }

            @Override
            public void onConsentIntent(Intent intent) {
                startActivityForResult(intent, 525);
            }
        };
        // The filter accepts only the SMS Retriever broadcast action, and the sender permission
        // passed below limits which senders can deliver it.
        IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        // From API 34 on, runtime receivers are registered with an explicit flags argument; older
        // levels use the form without flags. Both require the SMS retriever's sender permission.
        if (Build.VERSION.SDK_INT >= 34) {
            getActivity().registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null, 2);
        } else {
            getActivity().registerReceiver(smsReceiver, intentFilter, SmsRetriever.SEND_PERMISSION, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of the consent screen launched by the receiver is handled. A refusal or
        // missing data leaves the boxes unchanged.
        if (requestCode == 525) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // This extra holds the full text of the SMS the user agreed to share.
                String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                extractOtpFromSms(message);
            }
        }
    }
    /**
     * Takes the first run of six digits in the SMS and fills the boxes with it; a message without
     * six consecutive digits changes nothing. For example, "Code 483920 expires" fills the boxes
     * with 4, 8, 3, 9, 2, 0.
     */
    private void extractOtpFromSms(String smsMessage) {

        Pattern pattern = Pattern.compile("(|^)\\d{6}");
        Matcher matcher = pattern.matcher(smsMessage);
        if (matcher.find()) {

            final String five_digit_code = "" + matcher.group(0);
            // group(0) is exactly the six digits, because the leading group can only match empty
            // text.
            fillOtpBoxes(five_digit_code);
        }
    }

    /**
     * Hides the keyboard for whichever view has focus in the activity; nothing happens when no
     * view has focus.
     */
    private void hideSoftKeyboard() {
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Stops the countdown and detaches the support listener so that neither touches views after
     * they are gone. The SMS receiver is handled in onStop instead.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        if(valueListener!=null){
            databaseReference.removeEventListener(valueListener);
        }
    }

    /**
     * Signs in with the phone credential on the given FirebaseAuth instance, with the listener
     * bound to the activity. On success it fetches a fresh ID token and passes it, with the user
     * id, to FirebaseVerifyTask. On failure it hides the loading view and shows a toast, with a
     * separate message for an invalid code.
     */
    private void signInWithCredential(PhoneAuthCredential credential,FirebaseAuth firebaseAuth) {
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {

                            final AuthResult result = task.getResult();
                             firebaseUser = result.getUser();
                             // getIdToken(true) forces a token refresh rather than returning a
                             // cached token.
                             firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                 @Override
                                 public void onComplete(Task<GetTokenResult> getTokenTast) {
                                     // Each branch checks getActivity(), so no screen work runs
                                     // once the fragment is detached.
                                     if (getTokenTast.isSuccessful()&&getActivity()!=null) {
                                         String token = getTokenTast.getResult().getToken();
                                         String userId = firebaseUser.getUid();
                                         firebaseVerifyTask = new FirebaseVerifyTask(getActivity(), mobileNumber, verificationType, token, userId);
                                         firebaseVerifyTask.execute();
                                     } else if (getActivity()!=null) {
                                         loadingView.setVisibility(View.GONE);
                                         Toast.makeText(getActivity(),"Invalid Token",Toast.LENGTH_SHORT).show();
                                     }
                                 }
                             });
                        } else {
                            // Sign in failed, display a message.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException&&getActivity()!=null) {
                                loadingView.setVisibility(View.GONE);
                                Toast.makeText(getActivity(),"The verification code was invalid",Toast.LENGTH_SHORT).show();
                            } else if (getActivity()!=null) {
                                loadingView.setVisibility(View.GONE);
                                Toast.makeText(getActivity(),"Verification failed, please try again",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    /**
     * Starts SMS user consent without a sender filter, so an SMS from any sender can raise the
     * consent prompt; the registered receiver gets the resulting broadcast.
     */
    private void startSmsUserConsent3() {
        SmsRetriever.getClient(getActivity()).startSmsUserConsent(null);
    }

    /**
     * Puts each of the first six characters into its own box in order. Each setText fires that
     * box's watcher, which stores and masks the digit, and the sixth box's watcher submits, so the
     * sixth box must be filled last. The countdown is stopped first.
     */
    private void fillOtpBoxes(String message){
        if(countDownTimer!=null){
            countDownTimer.cancel();
        }
        timerState = 0;
        digitBox1.setText(Character.toString(message.charAt(0)));
        digitBox2.setText(Character.toString(message.charAt(1)));
        digitBox3.setText(Character.toString(message.charAt(2)));
        digitBox4.setText(Character.toString(message.charAt(3)));
        digitBox5.setText(Character.toString(message.charAt(4)));
        digitBox6.setText(Character.toString(message.charAt(5)));
    }
    /**
     * Builds a credential from the stored verificationId and the code, then signs in on the auth
     * instance that CheckSmsTask chose (secondary for type "1", primary otherwise).
     */
    private void verifyWithCode(final String smscode,FirebaseAuth firbaseAuth) {
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, smscode);
        signInWithCredential(credential,firbaseAuth);
    }

    /**
     * Sends the six stored digits to the backend when every box holds exactly one character and a
     * network is connected; without a network it shows a toast. It is called from the text
     * watchers.
     */
    public void submitOtpIfComplete(){
        // A filled box holds "✱", so this test counts filled boxes rather than digits; the digits
        // themselves come from pinDigit1 to pinDigit6.
        if(digitBox1.getText().toString().trim().length() == 1 && digitBox2.getText().toString().trim().length() == 1 && digitBox3.getText().toString().trim().length() == 1
                && digitBox4.getText().toString().trim().length() == 1 && digitBox5.getText().toString().trim().length() == 1 && digitBox6.getText().toString().trim().length() == 1){
            if(isNetworkAvailable(getActivity())) {
                // A running countdown is cancelled before submission so that its finish handler
                // does not rewrite the resend label while the check runs.
                if (timerState==1){
                    countDownTimer.cancel();
                    timerState = 0;
                }
                String smsCode = pinDigit1 + pinDigit2 + pinDigit3 + pinDigit4 + pinDigit5 + pinDigit6;
                // The loading view is hidden here and shown again by CheckSmsTask's onPreExecute.
                loadingView.setVisibility(View.GONE);
                checkSmsTask = new CheckSmsTask(getActivity(), mobileNumber, smsCode);
                checkSmsTask.execute();
            } else {
                Toast.makeText(getActivity(),"Please check your connectivity",Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * True when an active network exists and reports itself connected.
     */
    public boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Reads the support configuration once. It shows the loading view, disables the support button
     * and attaches a value listener at the database root. On the first callback it either launches
     * SupportChatLauncher with the initUrl child or shows a toast, then re-enables the button and
     * detaches the listener.
     */
    public void openSupportChat(){
        loadingView.setVisibility(View.VISIBLE);
        supportChatButton.setEnabled(false);
        FirebaseDatabase dbReference = FirebaseDatabase.getInstance("https://support-config.example");
        databaseReference = dbReference.getReference();

        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if(snapshot.exists()){
                    String supportUrl = snapshot.child("initUrl").getValue().toString();
                    loadingView.setVisibility(View.GONE);
                    SupportChatLauncher supportChat = new SupportChatLauncher(getActivity(),supportUrl);
                    supportChat.startCheck();
                    supportChatButton.setEnabled(true);
                    // The listener detaches itself through valueListener, which is assigned right
                    // after registration below.
                    if(valueListener!=null){
                        DatabaseReference ref = databaseReference;
                        ref.removeEventListener(valueListener);
                    }
                } else {
                    loadingView.setVisibility(View.GONE);
                    supportChatButton.setEnabled(true);
                    Toast.makeText(getActivity(),"Please Contact Support",Toast.LENGTH_SHORT).show();
                    if(valueListener!=null){
                        DatabaseReference ref = databaseReference;
                        ref.removeEventListener(valueListener);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                loadingView.setVisibility(View.GONE);
                supportChatButton.setEnabled(true);
                if(valueListener!=null){
                    DatabaseReference ref = databaseReference;
                    ref.removeEventListener(valueListener);
                }

            }
        };
        // A second call replaces both databaseReference and valueListener with the new reference
        // and listener.
        databaseReference.addValueEventListener(listener);
        valueListener = listener;
    }

    /**
     * Chooses the resend action from the label's visible text, so the label strings set elsewhere
     * and the strings compared here must stay identical. Html.fromHtml drops the underline markup,
     * so getText() returns only the words.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.resendText) {
            resendRequested = true;
            if (resendText.getText().toString().equals("RE-SEND over WhatsApp")) {
                // Without a network, a WhatsApp resend click does nothing.
                if(isNetworkAvailable(getActivity())) {
                    // Clearing the boxes fires each watcher with empty text, which moves focus
                    // backwards. The pinDigit fields keep their old values until new digits are
                    // entered.
                    digitBox1.setText("");
                    digitBox2.setText("");
                    digitBox3.setText("");
                    digitBox4.setText("");
                    digitBox5.setText("");
                    digitBox6.setText("");
                    loadingView.setVisibility(View.GONE);
                    whatsAppVerifyTask = new WhatsAppVerifyTask(getActivity(), mobileNumber);
                    whatsAppVerifyTask.execute();
                    // After one WhatsApp resend the label reads Go Back, so the next click returns
                    // to the number page instead of sending again.
                    resendText.setText("Go Back");
                }
            } else if (resendText.getText().toString().equals("Go Back")) {
                // Returns to the number entry page; the focused view's keyboard is hidden only
                // when hideKeyboard reports success for the clicked view.
                LinphoneActivity.instance().openSignInPage(false,"numberPage");
                if (hideKeyboard(getActivity(),v)){
                    hideSoftKeyboard();
                }
            } else {
                if(isNetworkAvailable(getActivity())) {
                    // RE-SEND SMS is compared in upper case and the other two labels in lower case
                    // with Locale.ROOT, so differences in letter case do not affect matching.
                    if (resendText.getText().toString().toUpperCase(Locale.ROOT).equals("RE-SEND SMS")) {
                        digitBox1.setText("");
                        digitBox2.setText("");
                        digitBox3.setText("");
                        digitBox4.setText("");
                        digitBox5.setText("");
                        digitBox6.setText("");
                        loadingView.setVisibility(View.GONE);
                        // A new receiver and consent session are started before the resend request
                        // so that the new SMS can be read.
                        registerSmsReceiver();
                        startSmsUserConsent3();
                        resendSmsTask = new ResendSmsTask(getActivity(), mobileNumber);
                        resendSmsTask.execute();
                    } else if (resendText.getText().toString().toLowerCase(Locale.ROOT).equals("request otp via whatsapp")) {
                        requestOtpByChannel("whatsapp");
                    } else if (resendText.getText().toString().toLowerCase(Locale.ROOT).equals("contact support to request otp")) {
                        // Here the support label opens the support chat, while onCreateView and
                        // VsmsRequestTask open the support dialog for the same label.
                        openSupportChat();
                    }
                }
            }
        } else if (v.getId() == R.id.changeNumber) {
            LinphoneActivity.instance().openSignInPage(false,"numberPage");
            if (hideKeyboard(getActivity(),v)){
                hideSoftKeyboard();
            }
        } else if(v.getId() == R.id.supportChatReg) {
            openSupportChat();
        }
    }

    /**
     * Refreshes the host activity's navigation when it exists and reinstalls the back-key handlers
     * on the boxes, which also leaves focus on digitBox1.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }
        setupBackKeyListeners();
    }

    @Override
    public void onStop() {
        Thread.currentThread().interrupt();
        super.onStop();
        try {
            // Only the most recent receiver is unregistered. Unregistering a receiver that is not
            // registered throws IllegalArgumentException, which is caught and logged here.
            if (getActivity() != null && smsReceiver != null) {
                getActivity().unregisterReceiver(smsReceiver);
            }
        } catch (Exception e) {
            Log.e("[Manager] unregister receiver exception: " + e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    //Resend Task
    public class ResendSmsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Asks the backend to resend the SMS for this number with method RESENDSMS. Result "1" and
         * "2" only show toasts ("2" also writes callme), and "0" shows a toast and restarts the
         * countdown on the first resend.
         */
        Context context;
        String username;

        public ResendSmsTask(Context context, final String username) {
            super();
            this.context = context;
            this.username = username;
        }


        @Override
        protected void onPreExecute() {
            // Each task shows the loading view before its request and hides it at the start of
            // onPostExecute.
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient sendOtpRequestApi = new ApiClient();
            try {
                // sendRequest runs on the background thread with the host activity's API URL and
                // the form fields below; its reply text goes into apiResponse for onPostExecute.
                apiResponse = sendOtpRequestApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "RESENDSMS");
                        put("returnformat", "json");
                        put("username_lanvolia", username);
                        put("os","Android");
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
            String resultCode;
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    // getString throws JSONException when the reply is not JSON or lacks a result
                    // key, which sends control to the blocked check below.
                    resultCode = jsonObject.getString("result");

                    if (resultCode.equals("1")) {
                        //Voice Call service
                        Toast.makeText(context,"Verification code will receive through a call",Toast.LENGTH_SHORT).show();
                    } else if (resultCode.equals("2")) {

                        Toast.makeText(context,"Please Contact support",Toast.LENGTH_SHORT).show();
                        SharedPreferences setting1 = context.getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit1 = setting1.edit();
                        edit1.putString("callme", "callMe");
                        edit1.apply();
                    } else if (resultCode.equals("0")) {
                        //Success
                        Toast.makeText(context,"A new verification code has sent",Toast.LENGTH_SHORT).show();

                        SharedPreferences setting1 = context.getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        String callMeStatus = setting1.getString("callme", "N/A");
                        // The countdown is restarted only if this is the first resend, that is,
                        // when callme was not yet "callMe" before this reply, and the screen is
                        // still attached.
                        if (!callMeStatus.equals("callMe") && getActivity() != null) {
                            digitBox1.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                            imm.showSoftInput(digitBox1, 0);
                            resendButtonLayout.setVisibility(View.GONE);
                            resendOptionsLayout.setVisibility(View.VISIBLE);
                            startResendCountdown();
                        }
                        SharedPreferences setting = context.getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = setting.edit();
                        edit.putString("callme", "callMe");
                        edit.apply();

                    }
                    // This write runs after every parsed reply, whatever its result code. From
                    // then on, onCreateView, LoginTask, CheckSmsTask and the countdown offer
                    // WhatsApp or support rather than another SMS, until a successful check resets
                    // callme.
                    SharedPreferences setting = context.getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = setting.edit();
                    edit.putString("callme", "callMe");
                    edit.apply();
                } catch (JSONException e) {
                    // The reply is parsed again for a blocked flag. A value of "1" opens the
                    // blocked-IP dialog tagged with this method. Any failure here, such as a
                    // missing blocked key, shows a toast instead; the other tasks handle their
                    // errors the same way.
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String isUserBlocked = jsonObject.getString("blocked");

                        if (isUserBlocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("RESENDSMS");
                            }
                        }
                    } catch (Exception activityEx) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }
                }
            } else {
                // When apiResponse is null, the network-unreachable dialog opens, tagged with this
                // method.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("RESENDSMS");
                }
            }
        }
    }

    //LOGIN Vsms Request
    public class VsmsRequestTask extends AsyncTask<Void, Void, Void> {

        /**
         * Sends the vsms request for this number. Result "0" starts Firebase phone verification
         * and the countdown; any other Result falls back to WhatsApp or support.
         */
        Context context;
        String username;

        public VsmsRequestTask(Context context, final String username) {
            super();
            this.context = context;
            this.username = username;
        }


        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient sendOtpRequestApi = new ApiClient();
            try {
                apiResponse = sendOtpRequestApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "vsms");
                        put("returnformat", "json");
                        put("username", username);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String resultCode;
            loadingView.setVisibility(View.GONE);
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    // This reply's code is read from the key Result with a capital R, while the
                    // other requests use result.
                    resultCode = jsonObject.getString("Result");
                    if (resultCode.equals("0")) {
                        verificationSent = true;
                        if (verificationType.equals("1")) {
                            // Type "1" verifies through the FirebaseAuth of the app returned by
                            // FirebaseAppProvider, and any other type through the default
                            // instance. CheckSmsTask later picks the same instance with the same
                            // test.
                            secondaryAuth = FirebaseAuth.getInstance(FirebaseAppProvider.getApp(getActivity()));
                            secondaryAuthSession = secondaryAuth.getCurrentUser();
                            String phone = "+" + mobileNumber;
                            sendPhoneVerification(phone,secondaryAuth);
                            startResendCountdown();
                        } else {
                            primaryAuth = FirebaseAuth.getInstance();
                            primaryAuthSession = primaryAuth.getCurrentUser();
                            String phone = "+" + mobileNumber;
                            sendPhoneVerification(phone,primaryAuth);
                            // The countdown starts as soon as verification is requested, not when
                            // onCodeSent fires.
                            startResendCountdown();
                        }
                    } else {
                        verificationSent = false;
                        // sendOtp becomes "1", which is the value requestOtpByChannel passes to
                        // the dialog.
                        sendOtp = "1";
                        resendText.setVisibility(View.VISIBLE);
                        resendOptionsLayout.setVisibility(View.GONE);
                        resendButtonLayout.setVisibility(View.VISIBLE);
                        if (whatsAppSupport.equals("0")) {
                            resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                            requestOtpByChannel("whatsapp");
                        } else {
                            resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                            requestOtpByChannel("contactSupport");
                        }
                    }
                } catch (JSONException e) {
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String isUserBlocked = "";
                        isUserBlocked = jsonObject.getString("blocked");
                        if (isUserBlocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("vsms");
                            }
                        }
                    } catch (Exception activityEx) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("vsms");
                }
            }
        }
    }

    //Login Request
    public class LoginTask extends AsyncTask<Void, Void, Void> {

        /**
         * Sends the login request for this number. Reply "0" means an SMS is on its way and starts
         * the countdown; "2" and any other result show the resend row at once, without a
         * countdown.
         */
        Context context;
        String username;

        public LoginTask(Context context, final String username) {
            super();
            this.context = context;
            this.username = username;
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient loginApi = new ApiClient();
            try {
                apiResponse = loginApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "login");
                        put("returnformat", "json");
                        put("username", username);
                        put("type", "1");
                        put("ver", "2");
                        put("os","Android");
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
            String resultCode;
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    resultCode = jsonObject.getString("result");
                    // Result "2" shows the resend row immediately, with its label chosen from
                    // callme, smsNo and whatsAppSupport. A toast names the fallback channel only
                    // when callme is already "callMe".
                    if (resultCode.equals("2")) {

                        digitBox1.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.showSoftInput(digitBox1, 0);
                        resendButtonLayout.setVisibility(View.VISIBLE);
                        resendOptionsLayout.setVisibility(View.GONE);
                        SharedPreferences setting1 = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        String callMeStatus = setting1.getString("callme", "N/A");
                        if (callMeStatus.equals("callMe")) {
                            if (whatsAppSupport.equals("0")) {
                                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                resendText.setVisibility(View.VISIBLE);
                                Toast.makeText(context,"Request OTP via WhatsApp",Toast.LENGTH_SHORT).show();
                            } else {
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                resendText.setVisibility(View.VISIBLE);
                                Toast.makeText(context,"Contact Support To Request OTP",Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            if (smsNo.equals("2")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                            } else if (smsNo.equals("1") && whatsAppSupport.equals("0")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                            } else if (smsNo.equals("1") && whatsAppSupport.equals("1")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                            }
                        }
                    } else if (resultCode.equals("0")) {
                        // For result "0", callme is set to "resend" unless it is already "callMe",
                        // so a later visit opens in the resend state. The label text is set now,
                        // but the resend row stays as it is until the countdown finishes.
                        Toast.makeText(context, "You will receive a SMS shortly", Toast.LENGTH_SHORT).show();
                        SharedPreferences setting4 = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        String callMeStatus = setting4.getString("callme", "N/A");
                        if (callMeStatus.equals("callMe")) {
                            if (whatsAppSupport.equals("0")) {
                                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                resendText.setVisibility(View.VISIBLE);
                            } else {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                            }
                        } else {
                            SharedPreferences setting5 = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                            SharedPreferences.Editor edit5 = setting5.edit();
                            edit5.putString("callme", "resend");
                            edit5.apply();
                            if (smsNo.equals("2")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                            } else if (smsNo.equals("1") && whatsAppSupport.equals("0")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                            } else if (smsNo.equals("1") && whatsAppSupport.equals("1")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                            }
                        }
                        startResendCountdown();


                    } else {
                        // Any other result behaves like "2", except that the toasts appear only
                        // when the label falls back to WhatsApp or support because smsNo is "1".
                        digitBox1.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                        imm.showSoftInput(digitBox1, 0);
                        resendButtonLayout.setVisibility(View.VISIBLE);
                        resendOptionsLayout.setVisibility(View.GONE);
                        SharedPreferences setting2 = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        String callMeStatus = setting2.getString("callme", "N/A");
                        if (callMeStatus.equals("callMe")) {

                            if (whatsAppSupport.equals("0")) {
                                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                resendText.setVisibility(View.VISIBLE);
                            } else {
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                resendText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (smsNo.equals("2")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                            } else if (smsNo.equals("1") && whatsAppSupport.equals("0")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                Toast.makeText(context,"Request OTP via WhatsApp",Toast.LENGTH_SHORT).show();
                            } else if (smsNo.equals("1") && whatsAppSupport.equals("1")) {
                                resendText.setVisibility(View.VISIBLE);
                                resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                Toast.makeText(context,"Contact Support To Request OTP",Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String isUserBlocked = jsonObject.getString("blocked");

                        if (isUserBlocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Login_1");
                            }
                        }
                    } catch (Exception activityEx) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }
                    // The stack trace is printed after the blocked check, whatever that check
                    // found.
                    e.printStackTrace();
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Login_1");
                }
            }
        }
    }

    //Firebase Verification Task
    public class FirebaseVerifyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Sends the Firebase ID token, the number and the verification type to the backend with
         * method fbverify. Result "0" cancels the countdown and runs CheckSmsTask with the
         * Firebase user id in place of the typed code. Result "1" shows the verification-code
         * error dialog, and other results show a toast.
         */
        Context context;
        String username, verificationType,token,userId;

        public FirebaseVerifyTask(Context context, final String username,String verificationType,String token, String userId) {
            super();
            this.context = context;
            this.username = username;
            this.verificationType = verificationType;
            this.token = token;
            this.userId = userId;
        }


        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient fbVerifyApi = new ApiClient();
            try {
                apiResponse = fbVerifyApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "fbverify");
                        put("returnformat", "json");
                        put("username", username);
                        put("verification",verificationType);
                        put("token",token);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String resultCode;
            loadingView.setVisibility(View.GONE);
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    resultCode = jsonObject.getString("result");
                    if (resultCode.equals("0")) {
                        if(countDownTimer!=null){
                            countDownTimer.cancel();
                            timerState = 0;
                        }
                        checkSmsTask = new CheckSmsTask(getActivity(),mobileNumber,userId);
                        checkSmsTask.execute();
                    } else if(resultCode.equals("1")){
                        VerificationCodeErrorDialog verificationCodeErrorDialog = new VerificationCodeErrorDialog();
                        verificationCodeErrorDialog.create(getActivity(),"FirebaseVerify_1");
                        verificationCodeErrorDialog.show();
                    } else {
                        Toast.makeText(getActivity(),"Please Contact Example Support",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String isUserBlocked = "";
                        isUserBlocked = jsonObject.getString("blocked");
                        if (isUserBlocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {

                                // Here and in WhatsAppVerifyTask, the blocked and unreachable
                                // dialogs are built directly rather than through the host
                                // activity; the blocked dialog still requires the host activity to
                                // exist.
                                BlockedIpDialog blockedIpDialog = new BlockedIpDialog();
                                blockedIpDialog.create(getActivity(), "FirebaseVerify_1");
                                blockedIpDialog.show();
                            }
                        }
                    } catch (Exception activityEx) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }
                }
            } else {
                NetworkUnreachableDialog networkUnreachableDialog = new NetworkUnreachableDialog();
                networkUnreachableDialog.create(getActivity(), "FirebaseVerify_1");
                networkUnreachableDialog.show();
            }
        }
    }
    //WhatsApp verification request
    public class WhatsAppVerifyTask extends AsyncTask<Void, Void, Void> {

        /**
         * Asks the backend to send the code over WhatsApp. Result "0" shows a toast that it is
         * coming, "1" shows the verification-code error dialog, and other results show a support
         * toast.
         */
        Context context;
        String username;

        public WhatsAppVerifyTask(Context context, final String username) {
            super();
            this.context = context;
            this.username = username;
        }


        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient whatsAppVerifyApi = new ApiClient();
            try {
                apiResponse = whatsAppVerifyApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "whatsappverify");
                        put("returnformat", "json");
                        put("username", username);
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String resultCode;
            loadingView.setVisibility(View.GONE);
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    resultCode = jsonObject.getString("result");
                    if (resultCode.equals("1")) {
                        VerificationCodeErrorDialog verificationCodeErrorDialog = new VerificationCodeErrorDialog();
                        verificationCodeErrorDialog.create(getActivity(),"WhatsAppVerify_2");
                        verificationCodeErrorDialog.show();
                    } else if (resultCode.equals("0")) {
                        Toast.makeText(getActivity(),"You will receive a code via WhatsApp shortly",Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(),"Please Contact Example Support",Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String isUserBlocked = "";
                        isUserBlocked = jsonObject.getString("blocked");
                        if (isUserBlocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                BlockedIpDialog blockedIpDialog = new BlockedIpDialog();
                                blockedIpDialog.create(getActivity(), "WhatsAppVerify_2");
                                blockedIpDialog.show();
                            }
                        }
                    } catch (Exception activityEx) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }
                }
            } else {
                NetworkUnreachableDialog networkUnreachableDialog = new NetworkUnreachableDialog();
                networkUnreachableDialog.create(getActivity(), "Checksms_1");
                networkUnreachableDialog.show();
            }
        }
    }

    //Check SMS Request Task
    public class CheckSmsTask extends AsyncTask<Void, Void, Void> {

        /**
         * Sends a code to checksms: the typed digits or, when called from FirebaseVerifyTask, the
         * Firebase user id. Result "0" stores the returned pin and finishes sign-in, and result
         * "1" either continues with Firebase sign-in or reports a wrong code. Other results only
         * hide the loading view.
         */
        Context context;
        String username, otpCode;

        public CheckSmsTask(Context context, final String username, final String otpCode) {
            super();
            this.context = context;
            this.username = username;
            this.otpCode = otpCode;
        }


        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {

            ApiClient checkSmsApi = new ApiClient();
            try {
                apiResponse = checkSmsApi.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {
                    {
                        put("method", "checksms");
                        put("returnformat", "json");
                        put("os", "Android");
                        put("smscode_lanvolia", otpCode);
                        put("username_lanvolia", username);
                        put("sms","2");
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            String resultCode;
            loadingView.setVisibility(View.GONE);
            if (apiResponse != null) {
                try {
                    JSONObject jsonObject = new JSONObject(apiResponse);
                    resultCode = jsonObject.getString("result");
                    // pin is read before result is checked, so a reply without a pin key goes to
                    // the blocked-flag path even when its result is present.
                    String pinFromServer = jsonObject.getString("pin");
                    if (resultCode.equals("1")) {
                        // When a Firebase verification is pending for type "1" or "2", result "1"
                        // hands the typed code to Firebase; for example, type "2" with
                        // verificationSent true signs in on primaryAuth.
                        if(verificationSent&&(verificationType.equals("1")||verificationType.equals("2"))){
                            // The loading view stays visible while Firebase sign-in runs;
                            // signInWithCredential hides it on failure.
                            loadingView.setVisibility(View.VISIBLE);
                            if (verificationType.equals("1")){
                                verifyWithCode(otpCode,secondaryAuth);
                            } else {
                                verifyWithCode(otpCode,primaryAuth);
                            }
                        } else {
                            // Otherwise result "1" is reported as a wrong code, and the resend row
                            // appears with a label chosen from callme, smsNo and whatsAppSupport
                            // as in LoginTask, without toasts.
                            Toast.makeText(context, "Wrong Verification Code", Toast.LENGTH_SHORT).show();
                            digitBox1.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                            imm.showSoftInput(digitBox1, 0);
                            resendButtonLayout.setVisibility(View.VISIBLE);
                            resendOptionsLayout.setVisibility(View.GONE);

                            SharedPreferences setting4 = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                            String callMeStatus = setting4.getString("callme", "N/A");
                            if (callMeStatus.equals("callMe")) {
                                if (whatsAppSupport.equals("0")) {
                                    resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                    resendText.setVisibility(View.VISIBLE);
                                } else {
                                    resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                    resendText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (smsNo.equals("2")) {
                                    resendText.setVisibility(View.VISIBLE);
                                    resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                                } else if (smsNo.equals("1") && whatsAppSupport.equals("0")) {
                                    resendText.setVisibility(View.VISIBLE);
                                    resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                                } else if (smsNo.equals("1") && whatsAppSupport.equals("1")) {
                                    resendText.setVisibility(View.VISIBLE);
                                    resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                                }
                            }
                        }
                    } else if (resultCode.equals("0")) {
                        SharedPreferences setting = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = setting.edit();
                        // The pin from the server is saved as uPassword in SaveUserDetails before
                        // the page changes.
                        edit.putString("uPassword", pinFromServer);
                        edit.apply();

                        // callme is reset to "resend" so the next visit does not start in the
                        // "callMe" state.
                        SharedPreferences setting5 = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit5 = setting5.edit();
                        edit5.putString("callme", "resend");
                        edit5.apply();

                        // Moves the host activity to its verifyDone page.
                        LinphoneActivity.instance().openSignInPage(false,"verifyDone");
                    }
                } catch (JSONException e) {
                    try {
                        JSONObject jsonObject = new JSONObject(apiResponse);
                        String isUserBlocked = "";
                        isUserBlocked = jsonObject.getString("blocked");
                        if (isUserBlocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Checksms_2");
                            }
                        }
                    } catch (Exception activityEx) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", 0).show();
                        }
                    }
                }
            } else {
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("Checksms_2");
                }
            }
        }
    }

    /**
     * Starts Firebase phone verification for the number (callers prepend "+" to the stored number)
     * on the given FirebaseAuth, with this fragment's activity and the shared callbacks.
     * onCodeSent later supplies the verification id.
     */
    public void sendPhoneVerification(String phone,FirebaseAuth frbAuth) {


        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(frbAuth)
                        .setPhoneNumber(phone)  // Phone number to verify
                        .setTimeout(0L, TimeUnit.SECONDS)                 // Timeout and unit
                        .setActivity(this.getActivity())                 // Activity (for callback binding)
                        .setCallbacks(phoneAuthCallbacks)
                        .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    /**
     * Creates and starts a new 41-second timer that ticks every second and replaces the reference
     * in countDownTimer. It shows the time left, and when it runs out it shows the resend row with
     * a label chosen from callme, smsNo and whatsAppSupport.
     */
    public void startResendCountdown(){
        countDownTimer = new CountDownTimer(41000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // timerState is 1 while ticks arrive, which tells submitOtpIfComplete there is a
                // timer to cancel.
                timerState = 1;
                // Whole seconds left, rounded down: 40,500 ms gives 40, shown as 00:40. The minute
                // value is 0 because the timer never exceeds 41 seconds, so the "0" prefix
                // produces two digits.
                int numOfSecond = (int) (millisUntilFinished/1000);

                int numOfMinute = numOfSecond/60;
                int numOfSeconds = numOfSecond%60;

                countDownText.setText("0"+numOfMinute+":"+String.format(new Locale("en"),"%02d",numOfSeconds));

            }

            @Override
            public void onFinish() {
                countDownText.setText("00:00");
                countDownTimer.cancel();
                // timerState returns to 0, so submitOtpIfComplete does not try to cancel a
                // finished timer.
                timerState = 0;
                digitBox1.requestFocus();
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                    imm.showSoftInput(digitBox1, 0);
                }
                resendButtonLayout.setVisibility(View.VISIBLE);
                resendOptionsLayout.setVisibility(View.GONE);
                // The label is rebuilt from the current callme value. Outside the "callMe" state,
                // callme moves to "resend" so a return visit opens with the resend label.
                String callMeStatus = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).getString("callme", "N/A");
                if (callMeStatus.equals("callMe")) {
                    if (whatsAppSupport.equals("0")) {
                        resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                        resendText.setVisibility(View.VISIBLE);
                    } else {
                        resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                        resendText.setVisibility(View.VISIBLE);
                    }
                } else {
                    SharedPreferences setting = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = setting.edit();
                    edit.putString("callme", "resend");
                    edit.apply();
                    if (smsNo.equals("2")) {
                        resendText.setVisibility(View.VISIBLE);
                        resendText.setText(Html.fromHtml("<u>RE-SEND SMS</u>"));
                    } else if (smsNo.equals("1") && whatsAppSupport.equals("0")) {
                        resendText.setVisibility(View.VISIBLE);
                        resendText.setText(Html.fromHtml("<u>Request OTP via WhatsApp</u>"));
                    } else if (smsNo.equals("1") && whatsAppSupport.equals("1")) {
                        resendText.setVisibility(View.VISIBLE);
                        resendText.setText(Html.fromHtml("<u>Contact Support To Request OTP</u>"));
                    }
                }

                // A code sent over WhatsApp always ends with the WhatsApp resend label, overriding
                // the choice made just above.
                if (isWhatsAppSend){
                    resendText.setText(Html.fromHtml("<u>RE-SEND over WhatsApp</u>"));
                }
            }
        };
        countDownTimer.start();
    }
}
