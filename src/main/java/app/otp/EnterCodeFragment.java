/*
 * Drives the six-digit code screen of a sign-up flow. Flags saved in shared preferences decide the
 * start: a server-sent SMS with Firebase phone auth, waiting for an SMS through the user consent
 * API, or a WhatsApp or support fallback. A code can be typed, pasted or pulled from a consented
 * SMS; each digit field stores its character in code1..code6 and masks itself with ✱, and the
 * sixth field triggers checkAndSubmitCode. Server calls are AsyncTask inner classes that post form
 * maps through ApiClient, and all of them write the one shared response field that their
 * onPostExecute parses. In the Firebase path, a result of 1 from CheckSmsTask leads to verifyCode,
 * sign-in yields an ID token for FirebaseVerifyTask, and its success runs CheckSmsTask again,
 * whose result 0 saves the user and completes registration.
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
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import smsreceiver.SmsRetrieverReceiver;

import com.google.android.gms.auth.api.phone.SmsRetriever;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import com.google.firebase.FirebaseException;

import app.login.SupportChatLauncher;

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

/**
 * Holds the view references, captured digits and verification state for the code screen. It is
 * also the click listener for the resend link, the change-number link and the support entry, and
 * requestOtp passes it to WhatsAppSupportDialog.
 */
public class EnterCodeFragment extends Fragment implements View.OnClickListener {
    private LottieAnimationView loadingView;
    /**
     * Set by onCodeSent; verifyCode pairs it with the code, so it is null until Firebase reports
     * the code as sent.
     */
    private String verificationId;
    TextView resendText;
    TextView changeNumberText;
    LinearLayout resendOptionsLayout;
    LinearLayout resendButtonLayout;
    TextView countDownText;
    int resendCount = 0;
    /**
     * 1 while the countdown is ticking, 0 after it finishes or is cancelled; checkAndSubmitCode
     * only cancels the timer when this is 1.
     */
    int timerRunning = 0;
    TextView mobileNumberText;
    TextView titleText;
    EditText digit1Field;
    EditText digit2Field;
    EditText digit3Field;
    EditText digit4Field;
    EditText digit5Field;
    EditText digit6Field;
    CountDownTimer countDownTimer;
    /**
     * Raw body of the latest API reply. Every task writes it in doInBackground and reads it in
     * onPostExecute, so a null here means no body was stored, for example after an IOException.
     */
    public String response;
    /**
     * Auth instance for the app from FirebaseAppProvider, used when fbVerification is 1; it is
     * assigned only in SendSmsTask after a successful send.
     */
    FirebaseAuth customAuth;
    /**
     * User from the last successful signInWithCredential; its uid is what FirebaseVerifyTask later
     * sends to checksms in place of a typed code.
     */
    FirebaseUser firebaseUser;
    com.google.firebase.auth.FirebaseUser customAuthUser;
    /**
     * Default-app auth instance: SendSmsTask uses it for any fbVerification other than 1, and
     * CheckSmsTask uses it when fbVerification is 2.
     */
    FirebaseAuth defaultAuth;
    com.google.firebase.auth.FirebaseUser defaultAuthUser;
    public CheckSmsTask checkSmsTask;
    public SendSmsTask sendSmsTask;
    ResendSmsTask resendSmsTask;
    WhatsAppVerifyTask whatsAppVerifyTask;
    FirebaseVerifyTask firebaseVerifyTask;
    /**
     * Latest receiver from registerSmsReceiver; onStop unregisters only this one.
     */
    SmsRetrieverReceiver smsReceiver;
    /**
     * Real digits typed or extracted. The fields show ✱ once a digit is captured, so
     * checkAndSubmitCode builds the pin from these strings and not from the views.
     */
    String code1 = "";
    String code2 = "";
    String code3 = "";
    String code4 = "";
    String code5 = "";
    String code6 = "";
    /**
     * Number without a leading plus sign, read from SaveUserDetails; the plus is added for display
     * and for Firebase.
     */
    String phoneNumber;
    /**
     * Compared against 0, 1 and 2 to choose between an SMS resend, WhatsApp and support; it
     * defaults to N/A when absent, which matches none of those branches.
     */
    String smsNumber;
    /**
     * 0 lets the normal send flow start; SendSmsTask sets it to 1 after a failed send, and
     * requestOtp passes its current value to the dialog.
     */
    String sendOtpFlag;
    String changeNumberFlag = "no";
    /**
     * 1 waits for an SMS through user consent, 3 records the attempt and sends through the server,
     * and 2 starts nothing on first entry but relabels the resend link for WhatsApp when the
     * countdown ends.
     */
    String verificationMode;
    /**
     * 1 selects the custom Firebase app and 2, the default, the default app; CheckSmsTask only
     * hands a code to Firebase for these two values.
     */
    String fbVerification;
    String whatsappSupport;
    String pendingToken = "";
    /**
     * Set on any tap of the resend link; once true, a server result of 1 is treated as a wrong
     * code instead of being passed to Firebase.
     */
    private boolean resendRequested = false;
    /**
     * True only after vsms returned Result 0 and Firebase phone verification was started; it gates
     * the Firebase check in CheckSmsTask.
     */
    private boolean codeSent = false;
    LinearLayout supportChatLayout;
    /**
     * Reference and listener from loadInitUrl, kept so the listener can remove itself after one
     * snapshot and onDestroyView can remove it if it is still attached.
     */
    DatabaseReference databaseRef;
    ValueEventListener databaseListener;

    /**
     * Inflates the layout, wires the views, reads the saved flags and decides which send path to
     * start. The text watchers attached at the end turn each digit field into a one-character
     * masked input.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragment = inflater.inflate(R.layout.ss_sms_read_2, container, false);

        // Forces the English locale on the process and on this activity's resources before the
        // view is filled in.
        setLocale("en");
        SharedPreferences preferences = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorActivity = preferences.edit();
        // Records this screen as the last one shown in preferences file X; onStart and the
        // back-key handler write the same marker.
        editorActivity.putString("lastActivity", "enterCode");
        editorActivity.apply();
        preferences.getString("lastActivity", "N/A");

        digit1Field = fragment.findViewById(R.id.number1);
        digit2Field= fragment.findViewById(R.id.number2);
        digit3Field= fragment.findViewById(R.id.number3);
        digit4Field= fragment.findViewById(R.id.number4);
        digit5Field= fragment.findViewById(R.id.number5);
        digit6Field= fragment.findViewById(R.id.number6);
        resendOptionsLayout = fragment.findViewById(R.id.resendOptions);
        resendButtonLayout = fragment.findViewById(R.id.resendButtonLayout);
        countDownText = fragment.findViewById(R.id.countDownTv);
        mobileNumberText= fragment.findViewById(R.id.mobileNmber);
        resendText= fragment.findViewById(R.id.resendText);
        resendText.setOnClickListener(this);
        changeNumberText= fragment.findViewById(R.id.changeNumber);
        changeNumberText.setOnClickListener(this);
        supportChatLayout = fragment.findViewById(R.id.supportChatReg);
        supportChatLayout.setOnClickListener(this);
        loadingView=  fragment.findViewById(R.id.loadingProgress);
        loadingView.setVisibility(View.GONE);
        titleText = fragment.findViewById(R.id.enterPass);
        titleText.setText("Enter the verification code for Sign-up");

        //Listening back press event to finish the host activity
        fragment.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View arg0, int keyCode, KeyEvent event) {
                // Only the key-down event acts; the key-up and every other key fall through with
                // false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        SharedPreferences preferences = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editorActivity = preferences.edit();
                        editorActivity.putString("lastActivity", "enterCode");
                        editorActivity.apply();
                        getActivity().finish();
                        return true;
                    }
                }
                return false;
            }

        });

        // SaveUserDetails holds what the earlier sign-up step saved. Each value is read with an
        // N/A default (fbVerification defaults to 2), so a missing key drops through every branch
        // that compares against a specific value.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("SaveUserDetails",Context.MODE_PRIVATE);

        phoneNumber = sharedPref.getString("mNumber", "N/A");
        String checkSupport = sharedPref.getString("checkSupport","N/A");
        verificationMode = sharedPref.getString("verification", "N/A");
        fbVerification = sharedPref.getString("fbVerification", "2");
        whatsappSupport = sharedPref.getString("whatsappsupport","N/A");
        smsNumber = sharedPref.getString("smsno", "N/A");
        sendOtpFlag = sharedPref.getString("sendotp", "N/A");

        // checkSupport of 0 shows the support chat entry; any other value, N/A included, hides it.
        if(checkSupport.equals("0")) {
            supportChatLayout.setVisibility(View.VISIBLE);
        } else {
            supportChatLayout.setVisibility(View.GONE);
        }

        // The stored number has no plus sign, so one is prepended for display.
        mobileNumberText.setText("+"+phoneNumber);

        // callme in SaveCallMe carries resend state between visits. callMe is written once a
        // resend reply has been parsed, resend once a first send has started, and any other value
        // means a first entry.
        SharedPreferences codeSharedPref = getActivity().getSharedPreferences("SaveCallMe",Context.MODE_PRIVATE);
        String callMe = codeSharedPref.getString("callme", "N/A");

        // The normal flow needs sendotp 0 and smsno other than 0; otherwise the final else branch
        // shows only the WhatsApp or support link.
        if(sendOtpFlag.equals("0") && !smsNumber.equals("0")) {
            if (whatsappSupport.equals("1") && smsNumber.equals("0")) {
                resendText.setVisibility(View.GONE);
                resendOptionsLayout.setVisibility(View.GONE);
                resendButtonLayout.setVisibility(View.GONE);
            } else {
                // After a resend, no new code is sent. The link offers WhatsApp when
                // whatsappsupport is 0 and support otherwise, and the matching dialog opens at
                // once.
                if (callMe.equals("callMe")) {
                    resendButtonLayout.setVisibility(View.VISIBLE);
                    resendOptionsLayout.setVisibility(View.GONE);
                    if (whatsappSupport.equals("0")) {
                        resendText.setText(Html.fromHtml("<u>" + "Request OTP via WhatsApp" + "</u>"));
                        resendText.setVisibility(View.VISIBLE);
                        requestOtp("whatsapp");
                    } else {
                        resendText.setText(Html.fromHtml("<u>" + "Contact Support To Request OTP" + "</u>"));
                        resendText.setVisibility(View.VISIBLE);
                        requestOtp("contactSupport");
                    }
                    digit1Field.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(digit1Field, 0);
                } else {
                    // After a first send, smsno chooses the link: 2 allows another SMS resend, and
                    // 1 offers WhatsApp or support depending on whatsappsupport. The SMS case
                    // opens no dialog.
                    if (callMe.equals("resend")) {
                        resendButtonLayout.setVisibility(View.VISIBLE);
                        resendOptionsLayout.setVisibility(View.GONE);
                        if (smsNumber.equals("2")) {
                            resendText.setVisibility(View.VISIBLE);
                            resendText.setText(Html.fromHtml("<u>" + "RE-SEND SMS" + "</u>"));
                        } else if (smsNumber.equals("1") && whatsappSupport.equals("0")) {
                            resendText.setVisibility(View.VISIBLE);
                            resendText.setText(Html.fromHtml("<u>" + "Request OTP via WhatsApp" + "</u>"));
                            requestOtp("whatsapp");
                        } else if (smsNumber.equals("1") && whatsappSupport.equals("1")) {
                            resendText.setText(Html.fromHtml("<u>" + "Contact Support To Request OTP" + "</u>"));
                            resendText.setVisibility(View.VISIBLE);
                            requestOtp("contactSupport");
                        }
                        digit1Field.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(digit1Field, 0);
                    } else {
                        // On first entry the send is marked as started before it begins, so a
                        // rebuilt view takes the resend branch instead of sending again.
                        SharedPreferences.Editor editorCallme = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                        editorCallme.putString("callme", "resend");
                        editorCallme.apply();
                        // Mode 2 starts nothing here.
                        if (verificationMode.equals("2")) {
                        } else if (verificationMode.equals("1")) {
                            // Mode 1 only starts the 41-second countdown and listens for a
                            // consented SMS; no server request is made from this branch.
                            startCountDown();
                            registerSmsReceiver();
                            startSmsConsent();
                        } else if (verificationMode.equals("3")) {
                            // Mode 3 first records the attempt in the verification database, then
                            // asks the server to send the SMS; Firebase phone auth starts only if
                            // that request returns Result 0.
                            submitVerification(phoneNumber, "registrationSms", fbVerification, "5094");
                            sendSmsTask = new SendSmsTask(getActivity(), phoneNumber);
                            sendSmsTask.execute();
                        }
                    }
                }
            }
        } else {
            // Sending is unavailable here (sendotp is not 0, or smsno is 0), so only the fallback
            // link and its dialog are shown.
            resendText.setVisibility(View.VISIBLE);
            resendOptionsLayout.setVisibility(View.GONE);
            resendButtonLayout.setVisibility(View.VISIBLE);
            if(whatsappSupport.equals("0")) {
                resendText.setText(Html.fromHtml("<u>" + "Request OTP via WhatsApp" + "</u>"));
                requestOtp("whatsapp");
            } else {
                resendText.setText(Html.fromHtml("<u>"+"Contact Support To Request OTP"+"</u>"));
                requestOtp("contactSupport");
            }
        }

        // Each field holds one character. A typed digit is stored in code1 and replaced with ✱;
        // that replacement re-enters this method, but the ✱ check stops a second store.
        digit1Field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (digit1Field.getText().toString().trim().length() == 1) {

                    if(!digit1Field.getText().toString().equals("✱")) {
                        code1 = digit1Field.getText().toString();
                        digit1Field.setText("✱");
                    }

                } else if (digit1Field.getText().toString().trim().length() == 6) {
                    // Six characters in one field means a whole code was pasted. It is split
                    // across code1..code6, every field is masked and the code is submitted at
                    // once; pasting 482913 stores 4, 8, 2, 9, 1 and 3.
                    code1 = digit1Field.getText().toString().trim().charAt(0)+"";
                    code2 = digit1Field.getText().toString().trim().charAt(1)+"";
                    code3 = digit1Field.getText().toString().trim().charAt(2)+"";
                    code4 = digit1Field.getText().toString().trim().charAt(3)+"";
                    code5 = digit1Field.getText().toString().trim().charAt(4)+"";
                    code6 = digit1Field.getText().toString().trim().charAt(5)+"";

                    // Masking the other fields fires their watchers too, but each sees ✱ and
                    // stores nothing.
                    digit1Field.setText("✱");
                    digit2Field.setText("✱");
                    digit3Field.setText("✱");
                    digit4Field.setText("✱");
                    digit5Field.setText("✱");
                    digit6Field.setText("✱");

                    // Submission passes the length check because all six fields now hold exactly
                    // one character.
                    checkAndSubmitCode();
                }

                // Once this field shows its mask, focus moves on so the next digit lands in the
                // next field.
                if(digit1Field.getText().toString().equals("✱")) {
                    digit2Field.requestFocus();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same capture-and-mask logic as the first field, for code2. afterTextChanged also sends
        // focus back to the first field when this one is emptied.
        digit2Field.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                // An emptied field, for example after a backspace, moves focus and the cursor to
                // the end of the previous field so deletion can carry on there.
                if(digit2Field.getText().toString().isEmpty()) {
                    digit1Field.setSelection(digit1Field.getText().length());
                    digit1Field.requestFocus();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                if (digit2Field.getText().toString().trim().length() == 1) {

                    if(!digit2Field.getText().toString().equals("✱")) {
                        code2 = digit2Field.getText().toString();
                        digit2Field.setText("✱");
                    }

                } else if (digit2Field.getText().toString().trim().length() == 6) {
                    code1 = digit2Field.getText().toString().trim().charAt(0)+"";
                    code2 = digit2Field.getText().toString().trim().charAt(1)+"";
                    code3 = digit2Field.getText().toString().trim().charAt(2)+"";
                    code4 = digit2Field.getText().toString().trim().charAt(3)+"";
                    code5 = digit2Field.getText().toString().trim().charAt(4)+"";
                    code6 = digit2Field.getText().toString().trim().charAt(5)+"";

                    digit1Field.setText("✱");
                    digit2Field.setText("✱");
                    digit3Field.setText("✱");
                    digit4Field.setText("✱");
                    digit5Field.setText("✱");
                    digit6Field.setText("✱");

                    checkAndSubmitCode();
                }

                if(digit2Field.getText().toString().equals("✱")) {
                    digit3Field.requestFocus();
                }

            }
        });

        // Third field: captures into code3, hands focus to the fourth field once masked, and hands
        // it back to the second when emptied.
        digit3Field.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                if(digit3Field.getText().toString().isEmpty()) {
                    digit2Field.setSelection(digit2Field.getText().length());
                    digit2Field.requestFocus();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (digit3Field.getText().toString().trim().length() == 1) {

                    if(!digit3Field.getText().toString().equals("✱")) {
                        code3 = digit3Field.getText().toString();
                        digit3Field.setText("✱");
                    }

                } else if (digit3Field.getText().toString().trim().length() == 6) {
                    code1 = digit3Field.getText().toString().trim().charAt(0)+"";
                    code2 = digit3Field.getText().toString().trim().charAt(1)+"";
                    code3 = digit3Field.getText().toString().trim().charAt(2)+"";
                    code4 = digit3Field.getText().toString().trim().charAt(3)+"";
                    code5 = digit3Field.getText().toString().trim().charAt(4)+"";
                    code6 = digit3Field.getText().toString().trim().charAt(5)+"";

                    digit1Field.setText("✱");
                    digit2Field.setText("✱");
                    digit3Field.setText("✱");
                    digit4Field.setText("✱");
                    digit5Field.setText("✱");
                    digit6Field.setText("✱");

                    checkAndSubmitCode();
                }

                if(digit3Field.getText().toString().equals("✱")) {
                    digit4Field.requestFocus();
                }

            }
        });

        // Fourth field: captures into code4, hands focus to the fifth field once masked, and hands
        // it back to the third when emptied.
        digit4Field.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                if(digit4Field.getText().toString().isEmpty()) {
                    digit3Field.setSelection(digit3Field.getText().length());
                    digit3Field.requestFocus();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (digit4Field.getText().toString().trim().length() == 1) {

                    if(!digit4Field.getText().toString().equals("✱")) {
                        code4 = digit4Field.getText().toString();
                        digit4Field.setText("✱");
                    }

                } else if (digit4Field.getText().toString().trim().length() == 6) {
                    code1 = digit4Field.getText().toString().trim().charAt(0)+"";
                    code2 = digit4Field.getText().toString().trim().charAt(1)+"";
                    code3 = digit4Field.getText().toString().trim().charAt(2)+"";
                    code4 = digit4Field.getText().toString().trim().charAt(3)+"";
                    code5 = digit4Field.getText().toString().trim().charAt(4)+"";
                    code6 = digit4Field.getText().toString().trim().charAt(5)+"";

                    digit1Field.setText("✱");
                    digit2Field.setText("✱");
                    digit3Field.setText("✱");
                    digit4Field.setText("✱");
                    digit5Field.setText("✱");
                    digit6Field.setText("✱");

                    checkAndSubmitCode();
                }

                if(digit4Field.getText().toString().equals("✱")) {
                    digit5Field.requestFocus();
                }

            }
        });

        // Fifth field: captures into code5, hands focus to the sixth field once masked, and hands
        // it back to the fourth when emptied.
        digit5Field.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

                if(digit5Field.getText().toString().isEmpty()) {
                    digit4Field.setSelection(digit4Field.getText().length());
                    digit4Field.requestFocus();
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (digit5Field.getText().toString().trim().length() == 1) {

                    if(!digit5Field.getText().toString().equals("✱")) {
                        code5 = digit5Field.getText().toString();
                        digit5Field.setText("✱");
                    }

                } else if (digit5Field.getText().toString().trim().length() == 6) {
                    code1 = digit5Field.getText().toString().trim().charAt(0)+"";
                    code2 = digit5Field.getText().toString().trim().charAt(1)+"";
                    code3 = digit5Field.getText().toString().trim().charAt(2)+"";
                    code4 = digit5Field.getText().toString().trim().charAt(3)+"";
                    code5 = digit5Field.getText().toString().trim().charAt(4)+"";
                    code6 = digit5Field.getText().toString().trim().charAt(5)+"";

                    digit1Field.setText("✱");
                    digit2Field.setText("✱");
                    digit3Field.setText("✱");
                    digit4Field.setText("✱");
                    digit5Field.setText("✱");
                    digit6Field.setText("✱");

                    checkAndSubmitCode();
                }

                if(digit5Field.getText().toString().equals("✱")) {
                    digit6Field.requestFocus();
                }

            }
        });

        // Last field: besides capturing code6 it triggers submission itself, since no field
        // follows it; focus moves back to the fifth field when emptied.
        digit6Field.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // A field holding only whitespace counts as empty here, unlike the isEmpty checks
                // of the other fields.
                if(digit6Field.getText().toString().trim().length() == 0) {
                    digit5Field.setSelection(digit5Field.getText().length());
                    digit5Field.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // A single digit typed here completes the code. The cursor is placed after the
                // mask, and checkAndSubmitCode confirms that the other five fields are filled
                // before anything is sent.
                if (digit6Field.getText().toString().trim().length() == 1) {

                    if(!digit6Field.getText().toString().equals("✱")) {
                        code6 = digit6Field.getText().toString();
                        digit6Field.setText("✱");
                        digit6Field.setSelection(digit6Field.getText().length());
                        checkAndSubmitCode();
                    }

                } else if (digit6Field.getText().toString().trim().length() == 6) {
                    code1 = digit6Field.getText().toString().trim().charAt(0)+"";
                    code2 = digit6Field.getText().toString().trim().charAt(1)+"";
                    code3 = digit6Field.getText().toString().trim().charAt(2)+"";
                    code4 = digit6Field.getText().toString().trim().charAt(3)+"";
                    code5 = digit6Field.getText().toString().trim().charAt(4)+"";
                    code6 = digit6Field.getText().toString().trim().charAt(5)+"";

                    digit1Field.setText("✱");
                    digit2Field.setText("✱");
                    digit3Field.setText("✱");
                    digit4Field.setText("✱");
                    digit5Field.setText("✱");
                    digit6Field.setText("✱");

                    checkAndSubmitCode();
                }
            }
        });

        return fragment;
    }

    /**
     * Cancelling the timer stops onFinish from touching views and the activity after teardown; the
     * database listener is removed in case the support lookup has not answered yet.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (databaseListener != null) {
            databaseRef.removeEventListener(databaseListener);
        }
    }

    /**
     * Rewrites the last-screen marker each time the fragment starts again, for example on return
     * from another screen.
     */
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences preferences = getActivity().getSharedPreferences("X", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorActivity = preferences.edit();
        editorActivity.putString("lastActivity", "enterCode");
        editorActivity.apply();
    }

    /**
     * Unregisters the SMS receiver when the fragment stops. The catch absorbs the
     * IllegalArgumentException that unregisterReceiver throws for a receiver that is not
     * registered, for example on a second stop.
     */
    @Override
    public void onStop() {
        super.onStop();
        try {
            if (getActivity() != null && smsReceiver != null) {
                getActivity().unregisterReceiver(smsReceiver);
            }
        } catch (Exception e) {
            Log.e("[Manager] unregister receiver exception: " + e);
        }
    }

    /**
     * Dispatches by view id. The resend link's action depends on its current label, which the
     * setup code, the countdown and the task results keep rewriting.
     */
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.resendText) {
            // Records any resend-link tap, which later stops CheckSmsTask from passing a result of
            // 1 on to Firebase.
            resendRequested = true;
            // getText().toString() drops the underline markup added by Html.fromHtml, so the plain
            // label can be compared; this label is matched with exact case.
            if(resendText.getText().toString().equals("RE-SEND over WhatsApp")) {
                if(isNetworkAvailable(getActivity())) {
                    changeNumberFlag = "no";
                    // Clearing fires each field's afterTextChanged, so focus steps to the field
                    // before each cleared one and ends on the fifth field.
                    digit1Field.setText("");
                    digit2Field.setText("");
                    digit3Field.setText("");
                    digit4Field.setText("");
                    digit5Field.setText("");
                    digit6Field.setText("");
                    loadingView.setVisibility(View.GONE);
                    whatsAppVerifyTask = new WhatsAppVerifyTask(getActivity(), phoneNumber);
                    whatsAppVerifyTask.execute();
                    // The label becomes Go Back, so the next tap leaves for the change-number
                    // screen instead of requesting WhatsApp again.
                    resendText.setText("Go Back");
                }
            } else if(resendText.getText().toString().equals("Go Back")) {
                // Go Back and the change-number link both set callme to nocallMe. That value
                // matches neither callMe nor resend, so the next visit to this screen behaves as a
                // first entry.
                changeNumberFlag = "yes";
                SharedPreferences.Editor editorCallme = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                editorCallme.putString("callme", "nocallMe");
                editorCallme.apply();
                AssistantActivity.getInstance().showChangeNumber();
            } else {
                if(isNetworkAvailable(getActivity())) {
                    // Labels are compared after ROOT-locale case mapping, so the SMS and WhatsApp
                    // labels match whatever their case.
                    if (resendText.getText().toString().toUpperCase(Locale.ROOT).equals("RE-SEND SMS")) {
                        changeNumberFlag = "no";
                        digit1Field.setText("");
                        digit2Field.setText("");
                        digit3Field.setText("");
                        digit4Field.setText("");
                        digit5Field.setText("");
                        digit6Field.setText("");
                        // The receiver and the consent request are set up again before the server
                        // is asked for a new SMS, so the resent code can be read automatically.
                        registerSmsReceiver();
                        startSmsConsent();
                        loadingView.setVisibility(View.GONE);
                        resendSmsTask = new ResendSmsTask(getActivity(), phoneNumber);
                        resendSmsTask.execute();
                    } else if(resendText.getText().toString().toLowerCase(Locale.ROOT).equals("request otp via whatsapp")) {
                        requestOtp("whatsapp");
                    } else if(resendText.getText().toString().toLowerCase(Locale.ROOT).equals("contact support to request otp")) {
                        // The support label opens the support chat rather than a dialog.
                        loadInitUrl();
                    }
                }
            }
        } else if(view.getId() == R.id.changeNumber) {
            changeNumberFlag = "yes";
            SharedPreferences.Editor editorCallme = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
            editorCallme.putString("callme", "nocallMe");
            editorCallme.apply();
            AssistantActivity.getInstance().showChangeNumber();
        } else if(view.getId() == R.id.supportChatReg) {
            // The support entry starts the same chat lookup as the support label of the resend
            // link.
            loadInitUrl();
        }

    }

    /**
     * Asks the server, through method RESENDSMS, for another code, then updates the toasts, the
     * countdown and the callme state from the reply.
     */
    public class ResendSmsTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String username;

        public ResendSmsTask(Context context, String username) {
            this.context = context;
            this.username = username;
        }


        @Override
        protected Void doInBackground(Void... params) {
            ApiClient resendSmsApi = new ApiClient();
            try {
                // The anonymous HashMap subclass fills the form parameters in its initializer; the
                // reply lands in the fragment's shared response field.
                response = resendSmsApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "RESENDSMS");
                    put("returnformat", "json");
                    put("username_lanvolia", username);
                    put("os", "Android");
                }});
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
        protected void onPostExecute(Void voids) {
            loadingView.setVisibility(View.GONE);
            String result, flag;
            // The reply must carry result; without it, getString throws JSONException and control
            // moves to the blocked check below.
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    result = object.getString("result");

                    // 1 announces the code by call, 2 sends the user to support, and 0 confirms
                    // that a new SMS was sent.
                    if(result.equals("1")) {
                        Toast.makeText(context, "Verification code will receive through a call", Toast.LENGTH_SHORT).show();
                    } else if(result.equals("2")) {
                        Toast.makeText(context, "Please Contact support", Toast.LENGTH_SHORT).show();
                        SharedPreferences.Editor editorCallme = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                        editorCallme.putString("callme", "callMe");
                        editorCallme.apply();
                    } else if(result.equals("0")) {
                        Toast.makeText(context, "A new verification code has sent", Toast.LENGTH_SHORT).show();

                        SharedPreferences codeSharedPref = getActivity().getSharedPreferences("SaveCallMe",Context.MODE_PRIVATE);
                        String callMe = codeSharedPref.getString("callme", "N/A");

                        // callme is read before this reply overwrites it; the countdown restarts
                        // only if no earlier resend was recorded, and the countdown options
                        // replace the resend controls while it runs.
                        if(!callMe.equals("callMe")) {
                            digit1Field.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(digit1Field, 0);
                            resendButtonLayout.setVisibility(View.GONE);
                            resendOptionsLayout.setVisibility(View.VISIBLE);
                            startCountDown();
                        }

                        SharedPreferences.Editor editorCallme = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                        editorCallme.putString("callme", "callMe");
                        editorCallme.apply();
                    }

                    // Whatever result was parsed, callme ends as callMe, so later countdown ends
                    // and wrong-code replies offer WhatsApp or support instead of another SMS
                    // resend.
                    SharedPreferences.Editor editorCallme = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                    editorCallme.putString("callme", "callMe");
                    editorCallme.apply();
                } catch (JSONException e) {
                    // A reply without result may carry blocked instead; a value of 1 opens the
                    // blocked-IP dialog through LinphoneActivity when one exists. Any failure
                    // here, unreadable JSON included, ends in a short toast (duration 0 equals
                    // LENGTH_SHORT).
                    try{
                        JSONObject object = new JSONObject(response);
                        flag = object.getString("blocked");
                        if (flag.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("RESENDSMS");
                            }
                        }
                    } catch (Exception e2) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down",0).show();
                        }
                    }
                }
            } else {
                // A null reply is treated as a network failure; the dialog appears only when
                // LinphoneActivity is instantiated.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("RESENDSMS");
                }

            }

        }

    }

    /**
     * Sends a code to the server's checksms method. The code is either the pin built from the
     * fields or, after Firebase sign-in, the Firebase user id.
     */
    public class CheckSmsTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String username;
        String country;
        String smsCode;
        String email;

        public CheckSmsTask(Context context, String username, String country, String email, String smsCode) {
            this.context = context;
            this.username = username;
            this.country = country;
            this.email = email;
            this.smsCode = smsCode;
        }


        @Override
        protected Void doInBackground(Void... params) {
            ApiClient checkSmsApi = new ApiClient();
            try {
                // This task always sends the sms parameter as 2.
                response = checkSmsApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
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
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void voids) {
            loadingView.setVisibility(View.GONE);
            String result;
            String pass;
            String flag;

            if (response != null) {
                try {
                    // Both result and pin are read before branching, so a reply missing either one
                    // falls into the blocked check.
                    JSONObject object = new JSONObject(response);
                    result = object.getString("result");
                    pass = object.getString("pin");

                    // A result of 1 goes on to Firebase only when the server send succeeded, no
                    // resend was tapped and fbVerification is 1 or 2; the spinner is shown again
                    // while sign-in runs.
                    if(result.equals("1")) {
                        if(codeSent && !resendRequested &&  (fbVerification.equals("1") || fbVerification.equals("2"))) {
                            loadingView.setVisibility(View.VISIBLE);
                            if (fbVerification.equals("1")) {
                                verifyCode(smsCode, customAuth);
                            } else {
                                verifyCode(smsCode, defaultAuth);
                            }
                        } else {
                            // Otherwise the code is wrong. The keyboard returns to the first
                            // field, and the resend link is relabelled from callme, smsNumber and
                            // whatsappsupport by the same rules used when the countdown ends.
                            Toast.makeText(context, "Wrong Verification Code", Toast.LENGTH_SHORT).show();

                            digit1Field.requestFocus();
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(digit1Field, 0);
                            resendButtonLayout.setVisibility(View.VISIBLE);
                            resendOptionsLayout.setVisibility(View.GONE);
                            SharedPreferences sharedPref = getActivity().getSharedPreferences("SaveCallMe",Context.MODE_PRIVATE);
                            String callMe = sharedPref.getString("callme", "N/A");
                            if(callMe.equals("callMe")) {
                                if(whatsappSupport.equals("0")) {
                                    resendText.setText(Html.fromHtml("<u>"+"Request OTP via WhatsApp"+"</u>"));
                                    resendText.setVisibility(View.VISIBLE);
                                } else {
                                    resendText.setText(Html.fromHtml("<u>"+"Contact Support To Request OTP"+"</u>"));
                                    resendText.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (smsNumber.equals("2")) {
                                    resendText.setVisibility(View.VISIBLE);
                                    resendText.setText(Html.fromHtml("<u>" + "RE-SEND SMS" + "</u>"));
                                } else if (smsNumber.equals("1") && whatsappSupport.equals("0")) {
                                    resendText.setVisibility(View.VISIBLE);
                                    resendText.setText(Html.fromHtml("<u>" + "Request OTP via WhatsApp" + "</u>"));
                                } else if (smsNumber.equals("1") && whatsappSupport.equals("1")) {
                                    resendText.setText(Html.fromHtml("<u>" + "Contact Support To Request OTP" + "</u>"));
                                    resendText.setVisibility(View.VISIBLE);
                                }
                            }
                        }

                    } else if(result.equals("0")) {
                        // Result 0 completes registration: the user details are saved with the
                        // returned pin stored as the password, callme goes back to resend, and
                        // AssistantActivity shows the completion screen.
                        SharedPreferences prefs = context.getSharedPreferences(
                                "SaveUserDetails", Context.MODE_PRIVATE);


                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putString("country",country);
                        editor.putString("mNumber", username);
                        editor.putString("uEmail", email);
                        editor.putString("uPassword", pass);

                        editor.apply();


                        SharedPreferences.Editor editorCallme = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                        editorCallme.putString("callme", "resend");
                        editorCallme.apply();

                        AssistantActivity.getInstance().showRegistrationComplete();

                    }

                } catch (JSONException e) {
                    try{
                        JSONObject object = new JSONObject(response);
                        flag = object.getString("blocked");
                        if (flag.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Checksms_2");
                            }
                        }
                    } catch (Exception e2) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down",0).show();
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
     * Asks the server, through method vsms, to send the first code; on success it starts Firebase
     * phone verification for the same number.
     */
    public class SendSmsTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String username;

        public SendSmsTask(Context context, String username) {
            this.context = context;
            this.username = username;
        }


        @Override
        protected Void doInBackground(Void... params) {
            ApiClient sendOtpApi = new ApiClient();
            try {
                response = sendOtpApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "vsms");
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
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void voids) {
            loadingView.setVisibility(View.GONE);
            String flag;
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    // This reply uses the key Result with a capital R; JSONObject keys are
                    // case-sensitive, so a reply with a lowercase key takes the JSONException
                    // path.
                    String result = object.getString("Result");

                    // Result 0: the auth instance is chosen by fbVerification (1 for the custom
                    // app, anything else for the default) and kept for the later verifyCode call,
                    // and the countdown starts alongside Firebase's own send.
                    if(result.equals("0")) {
                        codeSent = true;
                        if (fbVerification.equals("1")) {
                            customAuth = FirebaseAuth.getInstance(FirebaseAppProvider.getApp(getActivity()));
                            customAuthUser = customAuth.getCurrentUser();
                            startPhoneVerification("+"+phoneNumber, customAuth);
                            startCountDown();
                        } else {
                            defaultAuth = FirebaseAuth.getInstance();
                            defaultAuthUser = defaultAuth.getCurrentUser();
                            startPhoneVerification("+" + phoneNumber, defaultAuth);
                            startCountDown();
                        }
                    } else {
                        // Any other result closes the normal path: sendotp becomes 1 for the
                        // dialog, and only WhatsApp or support is offered.
                        codeSent = false;
                        sendOtpFlag = "1";
                        resendText.setVisibility(View.VISIBLE);
                        resendOptionsLayout.setVisibility(View.GONE);
                        resendButtonLayout.setVisibility(View.VISIBLE);
                        if(whatsappSupport.equals("0")) {
                            resendText.setText(Html.fromHtml("<u>"+"Request OTP via WhatsApp"+"</u>"));
                            requestOtp("whatsapp");
                        } else {
                            resendText.setText(Html.fromHtml("<u>"+"Contact Support To Request OTP"+"</u>"));
                            requestOtp("contactSupport");
                        }
                    }
                } catch (JSONException e) {
                    try{
                        JSONObject object = new JSONObject(response);
                        flag = object.getString("blocked");
                        if (flag.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("vsms");
                            }
                        }
                    } catch (Exception e2) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down",0).show();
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

    /**
     * Asks the server, through method whatsappverify, to send the code over WhatsApp. Unlike the
     * other tasks it creates its own dialogs, though the blocked dialog still requires
     * LinphoneActivity to be instantiated.
     */
    public class WhatsAppVerifyTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String username;

        public WhatsAppVerifyTask(Context context, String username) {
            this.context = context;
            this.username = username;
        }


        @Override
        protected Void doInBackground(Void... params) {
            ApiClient whatsAppVerifyApi = new ApiClient();
            try {
                response = whatsAppVerifyApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "whatsappverify");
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
            loadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected void onPostExecute(Void voids) {
            loadingView.setVisibility(View.GONE);
            String flag;
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    String result = object.getString("result");

                    // 1 opens the verification error dialog, 0 confirms the WhatsApp send, and
                    // anything else refers the user to support.
                    if(result.equals("1")) {
                        VerificationCodeErrorDialog verificationCodeErrorDialog = new VerificationCodeErrorDialog();
                        verificationCodeErrorDialog.create(getActivity(), "WhatsAppVerify_4");
                        verificationCodeErrorDialog.show();
                    } else if(result.equals("0")) {
                        Toast.makeText(getActivity(), "You will receive a code via WhatsApp shortly", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity(), "Please Contact Acme Support", Toast.LENGTH_SHORT).show();
                    }

                    loadingView.setVisibility(View.GONE);


                } catch (JSONException e) {
                    try{
                        JSONObject object = new JSONObject(response);
                        flag = object.getString("blocked");
                        if (flag.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                BlockedIpDialog blockedIpDialog = new BlockedIpDialog();
                                blockedIpDialog.create(getActivity(), "WhatsAppVerify_4");
                                blockedIpDialog.show();
                            }
                        }
                    } catch (Exception e2) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down",0).show();
                        }
                    }
                }
                loadingView.setVisibility(View.GONE);
            } else {
                NetworkUnreachableDialog networkUnreachableDialog = new NetworkUnreachableDialog();
                networkUnreachableDialog.create(getActivity(), "WhatsAppVerify_4");
                networkUnreachableDialog.show();
            }
            // The spinner ends hidden on every path, whatever the reply.
            loadingView.setVisibility(View.GONE);
        }
    }


    /**
     * Sends the fresh Firebase ID token to the server's fbverify method, along with the number and
     * the fbVerification value.
     */
    public class FirebaseVerifyTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String username;
        String verification;
        String firebaseId;
        String token;

        public FirebaseVerifyTask(Context context, String username, String verification, String token, String firebaseId) {
            this.context = context;
            this.username = username;
            this.verification = verification;
            this.token = token;
            this.firebaseId = firebaseId;
        }


        @Override
        protected Void doInBackground(Void... params) {
            ApiClient verifyApi = new ApiClient();
            try {
                response = verifyApi.sendRequest(AssistantActivity.getInstance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "fbverify");
                    put("returnformat", "json");
                    put("username", username);
                    put("verification", verification);
                    put("token", token);
                }});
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
        protected void onPostExecute(Void voids) {
            loadingView.setVisibility(View.GONE);
            String flag;
            if (response != null) {
                try {
                    JSONObject object = new JSONObject(response);
                    String result = object.getString("result");

                    // Result 0: the timer is stopped, and CheckSmsTask runs with the saved user
                    // details and the Firebase user id as its code, so the server's answer to that
                    // call decides registration.
                    if(result.equals("0")) {
                        SharedPreferences sharedPref = getActivity().getSharedPreferences("SaveUserDetails",Context.MODE_PRIVATE);
                        String mNumber = sharedPref.getString("mNumber", "N/A");
                        String country = sharedPref.getString("country", "N/A");
                        String uEmail = sharedPref.getString("uEmail", "N/A");

                        if(countDownTimer != null) {
                            countDownTimer.cancel();
                            timerRunning = 0;
                        }

                        // Whether or not pendingToken is null, the same CheckSmsTask runs, and
                        // only when sign-in left a firebaseUser.
                        if(pendingToken == null) {
                            if(firebaseUser != null) {
                                loadingView.setVisibility(View.GONE);
                                checkSmsTask = new CheckSmsTask(getActivity(), mNumber, country, uEmail, firebaseUser.getUid());
                                checkSmsTask.execute();
                            }
                        } else {
                            if(firebaseUser != null) {
                                loadingView.setVisibility(View.GONE);
                                checkSmsTask = new CheckSmsTask(getActivity(), mNumber, country, uEmail, firebaseUser.getUid());
                                checkSmsTask.execute();
                            }
                        }
                    } else if(result.equals("1")) {
                        // 1 shows the verification error dialog tagged FirebaseVerify_1; other
                        // values refer the user to support.
                        VerificationCodeErrorDialog verificationCodeErrorDialog = new VerificationCodeErrorDialog();
                        verificationCodeErrorDialog.create(getActivity(), "FirebaseVerify_1");
                        verificationCodeErrorDialog.show();
                    } else {
                        Toast.makeText(getActivity(), "Please Contact Acme Support", Toast.LENGTH_SHORT).show();
                    }



                } catch (JSONException e) {
                    try{
                        JSONObject object = new JSONObject(response);
                        flag = object.getString("blocked");
                        if (flag.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                BlockedIpDialog blockedIpDialog = new BlockedIpDialog();
                                blockedIpDialog.create(getActivity(), "FirebaseVerify_1");
                                blockedIpDialog.show();
                            }
                        }
                    } catch (Exception e2) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down",0).show();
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

    /**
     * Reads the support chat address from the config database and hands it to SupportChatLauncher.
     * The support entry stays disabled until an answer arrives, so it cannot be tapped again while
     * the lookup runs.
     */
    public void loadInitUrl() {
        loadingView.setVisibility(View.VISIBLE);
        supportChatLayout.setEnabled(false);
        // Read the support chat URL once and open it
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance("https://app-config.example");
        databaseRef = firebaseDatabase.getReference();
        // addValueEventListener keeps listening, so every callback removes the listener, which
        // turns it into a single read.
        ValueEventListener databaseListener2 = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                if (snapshot.exists()) {
                    // initUrl is read from the root snapshot; the spinner and the support entry
                    // are restored as the chat check starts.
                    String initUrl = snapshot.child("initUrl").getValue().toString();
                    loadingView.setVisibility(View.GONE);
                    SupportChatLauncher chatCheck = new SupportChatLauncher(getActivity(), initUrl);
                    chatCheck.startCheck();
                    supportChatLayout.setEnabled(true);
                    if (databaseListener != null) {
                        databaseRef.removeEventListener(databaseListener);
                    }
                } else {
                    // No data at the root: the UI is restored and the user is told to contact
                    // support.
                    loadingView.setVisibility(View.GONE);
                    supportChatLayout.setEnabled(true);
                    Toast.makeText(getActivity(), "Please Contact Support", Toast.LENGTH_SHORT).show();
                    if (databaseListener != null) {
                        databaseRef.removeEventListener(databaseListener);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // A cancelled read, for example when access is denied, only restores the UI.
                loadingView.setVisibility(View.GONE);
                supportChatLayout.setEnabled(true);
                if (databaseListener != null) {
                    databaseRef.removeEventListener(databaseListener);
                }
            }
        };
        // Start the listener
        databaseRef.addValueEventListener(databaseListener2);
        // Stored after registration so the callbacks and onDestroyView can remove it; each call
        // replaces the earlier reference.
        databaseListener = databaseListener2;
    }

    /**
     * Sets the JVM default locale and rewrites the configuration of the activity's resources. Any
     * failure, for example with no activity attached, is ignored and leaves the locale as it was.
     */
    public void setLocale(String lang) {
        try {
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
        } catch (Exception e) {

        }
    }

    /**
     * Reports connectivity from the state of the active network; with no active network the result
     * is false.
     */
    public boolean isNetworkAvailable(final Context context) {
        final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Runs a 41-second countdown with one-second ticks shown as mm:ss; at the end it shows the
     * resend link chosen from callme, smsNumber and whatsappsupport. Each call creates a new timer
     * and stores it in countDownTimer.
     */
    public void startCountDown() {

        countDownTimer = new CountDownTimer(41000, 1000) {
            public void onTick(long millisUntilFinished) {
                timerRunning = 1;
                // With 35,400 ms left: 35 seconds, 0 minutes and 35 remaining, shown as 00:35. The
                // minutes prefix is a fixed 0, which fits because the timer never exceeds one
                // minute.
                int numberOfSeconds = (int) (millisUntilFinished / 1000);
                int minutesRemaining = numberOfSeconds / 60;
                int secondsRemaining = numberOfSeconds % 60;
                Locale frLocale = new Locale("en");

                String minutesText = "0"+ minutesRemaining + ":"+ String.format(frLocale,"%02d",secondsRemaining);
                countDownText.setText(minutesText);
            }
            // At zero the keyboard returns to the first field, and the countdown options give way
            // to the resend link.
            public void onFinish() {
                countDownText.setText("00:00");
                countDownTimer.cancel();
                timerRunning = 0;

                digit1Field.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(digit1Field, 0);
                resendButtonLayout.setVisibility(View.VISIBLE);
                resendOptionsLayout.setVisibility(View.GONE);
                SharedPreferences sharedPref = getActivity().getSharedPreferences("SaveCallMe",Context.MODE_PRIVATE);
                String callMe = sharedPref.getString("callme", "N/A");
                if(callMe.equals("callMe")) {
                    if(whatsappSupport.equals("0")) {
                        resendText.setText(Html.fromHtml("<u>"+"Request OTP via WhatsApp"+"</u>"));
                        resendText.setVisibility(View.VISIBLE);
                    } else {
                        resendText.setText(Html.fromHtml("<u>"+"Contact Support To Request OTP"+"</u>"));
                        resendText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No resend used yet: callme becomes resend, and smsno chooses between another
                    // SMS (2) and WhatsApp or support (1).
                    SharedPreferences.Editor editorCallme = getActivity().getSharedPreferences("SaveCallMe", Context.MODE_PRIVATE).edit();
                    editorCallme.putString("callme", "resend");
                    editorCallme.apply();
                    if (smsNumber.equals("2")) {
                        resendText.setVisibility(View.VISIBLE);
                        resendText.setText(Html.fromHtml("<u>" + "RE-SEND SMS" + "</u>"));
                    } else if (smsNumber.equals("1") && whatsappSupport.equals("0")) {
                        resendText.setVisibility(View.VISIBLE);
                        resendText.setText(Html.fromHtml("<u>" + "Request OTP via WhatsApp" + "</u>"));
                    } else if (smsNumber.equals("1") && whatsappSupport.equals("1")) {
                        resendText.setText(Html.fromHtml("<u>" + "Contact Support To Request OTP" + "</u>"));
                        resendText.setVisibility(View.VISIBLE);
                    }
                }

                // Mode 2 replaces any label set above with the WhatsApp resend, which onClick
                // handles by calling whatsappverify.
                if(verificationMode.equals("2")) {
                    resendText.setText(Html.fromHtml("<u>"+"RE-SEND over WhatsApp"+"</u>"));
                }
            }
        }.start();
    }

    /**
     * Creates a fresh receiver for the SMS Retriever broadcast. When it delivers a consent intent,
     * the system consent screen starts with request code 525, which onActivityResult matches.
     */
    private void registerSmsReceiver() {
        SmsRetrieverReceiver.SmsRetrieverListener listener = new SmsRetrieverReceiver.SmsRetrieverListener() {
            @Override
            public void onConsentIntent(Intent consentIntent) {
                startActivityForResult(consentIntent, 525);
            }

            @Override
            public void onTimeout() {}
        };

        smsReceiver = new SmsRetrieverReceiver();
        smsReceiver.listener = listener;
        IntentFilter intentFilter = new IntentFilter("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");

        // Only broadcasters holding this Play services permission can reach the receiver.
        String senderPermission = "com.google.android.gms.auth.api.phone.permission.SEND";

        // From UPSIDE_DOWN_CAKE on, a receiver registered at runtime must declare whether it is
        // exported. It is exported because the broadcast comes from Play services, another app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            getActivity().registerReceiver(smsReceiver, intentFilter, senderPermission, null);
        } else {
            getActivity().registerReceiver(smsReceiver, intentFilter, senderPermission, null, Context.RECEIVER_EXPORTED);
        }
    }

    /**
     * Only request 525 is handled. When the user approves, the full SMS text is in the extra and
     * extractCode pulls the digits from it; a denial or a missing intent does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 525:
                if (resultCode == Activity.RESULT_OK && data != null) {
                    //That gives all message to us. We need to get the code from inside with regex
                    String message = data.getStringExtra("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");

                    extractCode(message);

                }
                break;
        }
    }

    /**
     * Takes the first run of six consecutive digits in the message and fills the fields with it;
     * in a longer digit run only its first six are used. With no such run nothing changes.
     */
    private void extractCode(String message) {
        Pattern pattern = Pattern.compile("(|^)\\d{6}");
        Matcher matcher = pattern.matcher(message);
        if (matcher.find()) {
            fillDigits(matcher.group(0) + "");
        }
    }

    /**
     * Stops the timer, then fills the six fields in order. Each watcher stores and masks its
     * digit, and the sixth triggers checkAndSubmitCode, which passes because the first five are
     * already filled. code must hold at least six characters.
     */
    private void fillDigits(String code) {

        if(countDownTimer != null) {
            countDownTimer.cancel();
        }

        timerRunning = 0;

        digit1Field.setText(Character.toString(code.charAt(0)));
        digit2Field.setText(Character.toString(code.charAt(1)));
        digit3Field.setText(Character.toString(code.charAt(2)));
        digit4Field.setText(Character.toString(code.charAt(3)));
        digit5Field.setText(Character.toString(code.charAt(4)));
        digit6Field.setText(Character.toString(code.charAt(5)));
    }

    /**
     * Builds a phone credential from the stored verificationId and the code, then signs in with
     * the given auth instance. An IllegalArgumentException from getCredential hides the spinner
     * and asks the user to try later.
     */
    private void verifyCode(String code, FirebaseAuth mAuth) {

        try {
            PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
            signInWithCredential(credential, mAuth);
        } catch (IllegalArgumentException e) {
            Toast.makeText(getActivity(), "Try again later", Toast.LENGTH_SHORT).show();
            loadingView.setVisibility(View.GONE);
        }

    }


    /**
     * On success it forces a fresh ID token with getIdToken(true) and passes it to
     * FirebaseVerifyTask. The sign-in listener is tied to the activity, so it is dropped once the
     * activity stops.
     */
    private void signInWithCredential(PhoneAuthCredential credential, FirebaseAuth mAuth) {
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            firebaseUser = task.getResult().getUser();
                            firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                @Override
                                public void onComplete(Task<GetTokenResult> task) {
                                    // getActivity is checked because the fragment may be detached
                                    // by the time the token arrives.
                                    if (task.isSuccessful() && getActivity() != null) {
                                        String newToken = task.getResult().getToken();
                                        firebaseVerifyTask = new FirebaseVerifyTask(getActivity(), phoneNumber, fbVerification, newToken, firebaseUser.getUid());
                                        firebaseVerifyTask.execute();
                                    } else {
                                        if (getActivity() != null) {
                                            loadingView.setVisibility(View.GONE);
                                            Toast.makeText(getActivity(), "Invalid Token", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                            });
                        } else {
                            // Only an invalid-credential failure gives feedback here.
                            if (task.getException() instanceof FirebaseAuthInvalidCredentialsException && getActivity() != null) {
                                loadingView.setVisibility(View.GONE);
                                Toast.makeText(getActivity(), "The verification code was invalid", Toast.LENGTH_SHORT).show();
                            }

                        }


                    }
                });
    }

    /**
     * Submits only when all six fields hold one character each, digits or masks; with no network
     * it shows a toast and sends nothing. The pin is rebuilt from code1..code6, so 4, 8, 2, 9, 1,
     * 3 becomes 482913, and it is sent to checksms with the saved number, country and email.
     */
    public void checkAndSubmitCode() {
        if (digit1Field.getText().toString().trim().length() == 1
                && digit2Field.getText().toString().trim().length() == 1
                && digit3Field.getText().toString().trim().length() == 1
                && digit4Field.getText().toString().trim().length() == 1
                && digit5Field.getText().toString().trim().length() == 1
                && digit6Field.getText().toString().trim().length() == 1) {


            if (isNetworkAvailable(getActivity())) {


                // The countdown is stopped so it cannot relabel the resend link while the code is
                // being checked.
                if (timerRunning == 1) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    timerRunning = 0;
                }

                changeNumberFlag = "yes";

                String pin = code1+code2+code3+code4+code5+code6;

                SharedPreferences sharedPref = getActivity().getSharedPreferences("SaveUserDetails",Context.MODE_PRIVATE);

                String mNumber = sharedPref.getString("mNumber", "N/A");
                String country = sharedPref.getString("country", "N/A");

                String uEmail = sharedPref.getString("uEmail", "N/A");

                loadingView.setVisibility(View.GONE);

                checkSmsTask = new CheckSmsTask(getActivity(), mNumber, country, uEmail, pin);
                checkSmsTask.execute();
            } else {
                Toast.makeText(getActivity(), "Please check your connectivity", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Starts Firebase phone verification for the number in plus-prefixed form, using the given
     * auth instance; the outcome arrives in phoneAuthCallbacks.
     */
    public void startPhoneVerification(String phoneNumber, FirebaseAuth auth) {
        PhoneAuthOptions options =
                PhoneAuthOptions.newBuilder(auth)
                        .setPhoneNumber(phoneNumber)       // Phone number to verify
                        .setTimeout(0L, TimeUnit.SECONDS) // Timeout and unit
                        .setActivity(getActivity())             // Activity (for callback binding)
                        .setCallbacks(phoneAuthCallbacks)        // OnVerificationStateChangedCallbacks
                        .build();

        PhoneAuthProvider.verifyPhoneNumber(options);

    }

    /**
     * onCodeSent prepares the SMS consent flow and stores the verification id that verifyCode
     * needs. Automatic completion is ignored, so the code goes through the fields and the server
     * check first.
     */
    private PhoneAuthProvider.OnVerificationStateChangedCallbacks phoneAuthCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
        @Override
        public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
            super.onCodeSent(s, forceResendingToken);

            registerSmsReceiver();
            startSmsConsent();
            verificationId = s;

        }

        @Override
        public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {

        }


        @Override
        public void onVerificationFailed(FirebaseException e) {
             // Shows Firebase's own error text as a long toast.
             Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    };

    /**
     * A null sender lets the consent API match an SMS from any number; callers register the
     * receiver first so the resulting broadcast is not missed.
     */
    private void startSmsConsent() {
        // Ask the SMS user consent client to wait for the next incoming code
        SmsRetriever.getClient(getActivity()).startSmsUserConsent(null);
    }

    /**
     * Opens WhatsAppSupportDialog for WhatsApp or support, passing the current sendOtpFlag and
     * this fragment.
     */
    private void requestOtp(String method) {
        WhatsAppSupportDialog whatsAppSupportDialog = new WhatsAppSupportDialog();
        whatsAppSupportDialog.createDialog(getActivity(), sendOtpFlag, this, null, method, null);
        whatsAppSupportDialog.showDialog();
    }

    /**
     * Writes one VerificationModel, stamped with the current time in milliseconds, under an
     * android node keyed by the username in the verification database. setValue replaces whatever
     * that node held, so only the latest attempt per number is kept, and the write is not awaited.
     * The smsNumber parameter shadows the field of the same name.
     */
    private void submitVerification(String username, String verification, String fbVerification, String smsNumber) {
        FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance("https://user-verification.example");
        DatabaseReference userVerificationRef = firebaseDatabase.getReference();
        Date today = new Date();
        long timeInMilliSec = today.getTime();

        VerificationModel verificationModel = new VerificationModel(timeInMilliSec, verification, fbVerification, smsNumber);

        userVerificationRef.child("LanvoliaUsers").child("android").child(username).setValue(verificationModel);
    }
}
