/*
 * Drives the email one-time-password screen of the login flow, using the user details that an
 * earlier step saved in the "SaveUserDetails" preferences. Submitting the code runs VerifyOtpTask,
 * which posts an "emailotp" request; a "Result" of "0" chains into LoginConfirmTask, which posts
 * "loginconfirm", stores the returned value under "uPassword" and calls showRegistrationComplete
 * on AssistantActivity. Both tasks write their reply into the shared response field from the
 * background thread and read it back in onPostExecute on the UI thread. The support button makes
 * one read of a Firebase database, takes its "initUrl" child and passes it to SupportChatLauncher.
 */
package app.login;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.assistant.AssistantActivity;

import ui.BlockedIpDialog;
import ui.NetworkUnreachableDialog;

public class OtpEmailFragment extends Fragment implements View.OnClickListener {

    private TextInputEditText otpInput;
    private CardView submitButton;
    private LottieAnimationView loadingView;

    private String mobileNumber, response, password, email;
    private TextView otpMessageView, backToLoginView;
    /**
     * Set to the live fragment in onCreateView and cleared in onDestroyView, so it is non-null
     * only while a view exists.
     */
    public static OtpEmailFragment instance;

    VerifyOtpTask verifyTask;
    LoginConfirmTask loginTask;

    /**
     * Kept as fields so onDestroyView and the callbacks themselves can unregister the Firebase
     * listener.
     */
    ValueEventListener listener;
    DatabaseReference database;
    private LinearLayout supportButton;

    // Replaces a few characters in the middle of the part before "@" with asterisks.
    public static String maskEmail(String email) {
        int atIndex = email.indexOf("@");
        if (atIndex > 2) {
            // Half the local part, but at least 2 and at most 4 characters, so the slice of the
            // five-asterisk string below always fits.
            int cutLength = Math.max(atIndex / 2, 2);
            cutLength = Math.min(cutLength, 4);
            String textToCut = "*****";
            int cutStartIndex = (atIndex - cutLength) / 2;
            email = email.substring(0, cutStartIndex) + textToCut.substring(0, cutLength) + email.substring(cutStartIndex + cutLength);
        }
        return email;
    }

    /**
     * Any failure, for example getActivity() returning null before attach, is caught and ignored,
     * so the call never throws.
     */
    public void setLocale(String lang) {
        try {
            Locale myLocale = new Locale(lang);
            Locale.setDefault(myLocale);
            Configuration config = new Configuration();
            config.locale = myLocale;
            getActivity().getResources().updateConfiguration(config, getActivity().getResources().getDisplayMetrics());
        } catch (Exception ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.ss_otp_email, container, false);

        // The locale is fixed to English on every view creation, whatever lang value other code
        // might pass.
        String locale = "en";
        setLocale(locale);
        instance = this;
        otpInput = view.findViewById(R.id.etPassword);
        otpMessageView = view.findViewById(R.id.otpMsg);

        supportButton = view.findViewById(R.id.supportChatReg);
        supportButton.setOnClickListener(this);

        backToLoginView = view.findViewById(R.id.backToLogin);
        backToLoginView.setOnClickListener(this);

        submitButton = view.findViewById(R.id.optBtn);
        submitButton.setOnClickListener(this);

        loadingView = view.findViewById(R.id.loadingProgress);
        loadingView.setVisibility(View.GONE);

        SharedPreferences prefs = getActivity().
                getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);

        // Each value defaults to "N/A" when missing, and that default goes into the request maps
        // as-is.
        String checkSupport = prefs.getString("checkSupport", "N/A");
        mobileNumber = prefs.getString("mNumber", "N/A");
        email = prefs.getString("uEmail", "N/A");
        password = prefs.getString("passwordBs46", "N/A");

        // The support button is shown only when the stored flag is exactly the string "0".
        if (checkSupport.equals("0")) {
            supportButton.setVisibility(View.VISIBLE);
        } else {
            supportButton.setVisibility(View.GONE);
        }

        // This check mirrors maskEmail's own threshold, so the address is shown only when it
        // actually gets masked.
        if (email.contains("@") && email.indexOf("@") > 2) {
            otpMessageView.setText(Html.fromHtml("Please enter the One Time Password(OTP) sent to your <b>" + maskEmail(email) + "</b> email address."));
        } else {
            otpMessageView.setText(Html.fromHtml("Please enter the One Time Password(OTP) sent to your <b>email</b> address."));
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (instance != null) {
            instance = null;
        }
        // Unregistering here stops a late database reply from touching views of a destroyed
        // fragment.
        if (listener != null) {
            database.removeEventListener(listener);
        }
    }

    @Override
    public void onClick(View view) {
        FirebaseDatabase firebaseDatabase;
        if (view.getId() == R.id.backToLogin) {
            AssistantActivity.getInstance().showFirstLogin();
        } else if (view.getId() == R.id.supportChatReg) {
            // The button stays disabled until a callback runs, so repeated taps cannot register
            // several listeners at once.
            loadingView.setVisibility(View.VISIBLE);
            supportButton.setEnabled(false);
            firebaseDatabase = FirebaseDatabase.getInstance("https://support-db.example");
            database = firebaseDatabase.getReference();
            // Every branch removes the listener on its first callback, so it acts as a single read
            // of the database root rather than a continuous subscription.
            listener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.exists()) {
                        // The value under "initUrl" is read as a string and given to
                        // SupportChatLauncher.startCheck.
                        String userChatID = dataSnapshot.child("initUrl").getValue().toString();
                        loadingView.setVisibility(View.GONE);
                        SupportChatLauncher supportTask = new SupportChatLauncher(getActivity(), userChatID);
                        supportTask.startCheck();
                        supportButton.setEnabled(true);
                        if (listener != null) {
                            database.removeEventListener(listener);
                        }
                    } else {
                        loadingView.setVisibility(View.GONE);
                        supportButton.setEnabled(true);
                        Toast.makeText(getActivity(), "Please Contact Support", Toast.LENGTH_SHORT).show();
                        if (listener != null) {
                            database.removeEventListener(listener);
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    loadingView.setVisibility(View.GONE);
                    supportButton.setEnabled(true);
                    if (listener != null) {
                        database.removeEventListener(listener);
                    }
                }
            };
            database.addValueEventListener(listener);
        } else if (view.getId() == R.id.optBtn) {
            // At least two characters are required; empty or one-character input shows a snackbar
            // instead of sending a request.
            if (otpInput.getText().toString().length() > 1) {
                // Disabled here and turned back on at the end of VerifyOtpTask.onPostExecute,
                // which stops double submission while the request is in flight.
                submitButton.setEnabled(false);
                verifyTask = new VerifyOtpTask(getActivity(), mobileNumber, email, otpInput.getText().toString(), password);
                verifyTask.execute();
            } else {
                showSnackbar("Please enter the OTP received to your email");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences mPrefXLogin = (getActivity())
                .getSharedPreferences("X", Context.MODE_PRIVATE);
        SharedPreferences.Editor editorXLogin = mPrefXLogin.edit();

        // Written on every start, so the "X" preferences always record this screen as the most
        // recent one.
        editorXLogin.putString("lastActivity", "otpEmail");
        editorXLogin.apply();
    }

    /**
     * Sends the entered code to the server and decides, from the JSON reply, whether to move on to
     * login confirmation.
     */
    public class VerifyOtpTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String username, otp, email, password;

        public VerifyOtpTask(Context context, String usernameNo, String email, String code, String password) {
            this.context = context;
            this.username = usernameNo;
            this.email = email;
            this.password = password;
            this.otp = code;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            ApiClient postData = new ApiClient();
            // On IOException the stack trace is printed and response is not assigned, so
            // onPostExecute sees whatever the field held before.
            try {
                response = postData
                        .sendRequest(
                                AssistantActivity.getInstance().getApiUrl(),
                                new HashMap<String, String>() {
                                    {
                                        put("method", "emailotp");
                                        put("returnformat", "json");
                                        put("username", username);
                                        put("email", email);
                                        put("otp", otp);
                                    }
                                }
                        );
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            loadingView.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            loadingView.setVisibility(View.GONE);
            String jsonResult;
            if (response != null) {
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    // This reply uses the key "Result" with a capital R; LoginConfirmTask reads a
                    // lowercase "result".
                    jsonResult = jsonRootObject.getString("Result");
                    if (jsonResult.equals("0")) {
                        loginTask = new LoginConfirmTask(getActivity(), username, password);
                        loginTask.execute();
                    } else {
                        Toast.makeText(context, "Invalid OTP!", Toast.LENGTH_SHORT).show();
                    }
                    submitButton.setEnabled(true);
                    loadingView.setVisibility(View.GONE);
                } catch (JSONException e) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        jsonResult = jsonRootObject.getString("blocked");
                        if (jsonResult.equals("1")) {
                            // The blocked-IP dialog is shown only when "blocked" is "1" and
                            // LinphoneActivity reports that it is instantiated, with "EmailOtp" as
                            // the tag.
                            if (LinphoneActivity.isInstantiated()) {
                                BlockedIpDialog alert = new BlockedIpDialog();
                                alert.create(getActivity(), "EmailOtp");
                                alert.show();
                            }
                        }
                    } catch (Exception e12) {
                        // Shown when the second parse also fails or lacks "blocked", and only
                        // while the fragment is still attached.
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (NullPointerException e) {
                }
                submitButton.setEnabled(true);
                loadingView.setVisibility(View.GONE);
            } else {
                // A null response means no reply was stored, so this is treated as a network
                // failure.
                NetworkUnreachableDialog alert = new NetworkUnreachableDialog();
                alert.create(getActivity(), "Checksms_1");
                alert.show();
            }
            // Runs after every branch, so the button and spinner are always reset once this method
            // ends.
            submitButton.setEnabled(true);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Confirms the login with the stored username and password once the email code has been
     * accepted.
     */
    public class LoginConfirmTask extends AsyncTask<Void, Void, Void> {

        Context context;
        String username, password;

        public LoginConfirmTask(Context context, String usernameNo, String pass) {
            this.context = context;
            this.username = usernameNo;
            this.password = pass;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            ApiClient postData = new ApiClient();
            try {
                response = postData
                        .sendRequest(
                                AssistantActivity.getInstance().getApiUrl(),
                                new HashMap<String, String>() {
                                    {
                                        put("method", "loginconfirm");
                                        put("returnformat", "json");
                                        put("username", username);
                                        put("password", password);
                                        // Sent as a fixed "1" with every confirmation request.
                                        put("p_en", "1");
                                    }
                                }
                        );
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // Disables submit again so a second tap cannot start another request while this one
            // runs.
            submitButton.setEnabled(false);
            loadingView.setVisibility(View.VISIBLE);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            loadingView.setVisibility(View.GONE);
            submitButton.setEnabled(true);
            String jsonResult;
            if (response != null) {
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    jsonResult = jsonRootObject.getString("result");

                    // Code "0" stores the reply's "pin" under "uPassword"; code "2" stores the
                    // fixed text "NumNotVerified" instead. Both go on to the registration-complete
                    // screen, and any other code shows a toast.
                    if (jsonResult.equals("0")) {
                        // The context is the activity captured when the task was created in
                        // VerifyOtpTask.onPostExecute.
                        SharedPreferences prefs = context.getSharedPreferences("SaveUserDetails",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        // If "pin" is missing, getString throws JSONException and control passes
                        // to the "blocked" check below, so no preference is written.
                        editor.putString("uPassword", jsonRootObject.getString("pin"));
                        editor.apply();
                        AssistantActivity.getInstance().showRegistrationComplete();
                    } else if (jsonResult.equals("2")) {
                        SharedPreferences prefs = context.getSharedPreferences("SaveUserDetails",
                                Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();

                        editor.putString("uPassword", "NumNotVerified");
                        editor.apply();
                        AssistantActivity.getInstance().showRegistrationComplete();
                    } else {
                        Toast.makeText(context, "Login Error!", Toast.LENGTH_SHORT).show();
                    }
                    submitButton.setEnabled(true);
                    loadingView.setVisibility(View.GONE);
                } catch (JSONException e) {
                    try {
                        JSONObject jsonRootObject = new JSONObject(response);
                        jsonResult = jsonRootObject.getString("blocked");
                        if (jsonResult.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                BlockedIpDialog alert = new BlockedIpDialog();
                                // Same blocked-IP handling as VerifyOtpTask, but the dialog is
                                // tagged "LoginConfirm".
                                alert.create(getActivity(), "LoginConfirm");
                                alert.show();
                            }
                        }
                    } catch (Exception e12) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (NullPointerException e) {
                }
                submitButton.setEnabled(true);
                loadingView.setVisibility(View.GONE);
            } else {
                // The network dialog uses the same "Checksms_1" tag as the verification task.
                NetworkUnreachableDialog alert = new NetworkUnreachableDialog();
                alert.create(getActivity(), "Checksms_1");
                alert.show();
            }
            submitButton.setEnabled(true);
            loadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Used as the snackbar's action so that tapping the okay button closes the bar before its long
     * timeout ends.
     */
    private static void dismissSnackbar(Snackbar snackbar, View view) {
        snackbar.dismiss();
    }

    public void showSnackbar(String msg) {
        // Anchored to the activity's root content view, so the activity must be attached when this
        // is called.
        Snackbar snackbar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                msg,
                Snackbar.LENGTH_LONG);

        snackbar.setActionTextColor(Color.parseColor("#FFF200"));
        // The action label comes from the okay string resource, and the action text colour is set
        // from a fixed hex value.
        snackbar.setAction(getActivity().getResources().getString(R.string.okay), view -> dismissSnackbar(snackbar, view));
        snackbar.show();
    }
}
