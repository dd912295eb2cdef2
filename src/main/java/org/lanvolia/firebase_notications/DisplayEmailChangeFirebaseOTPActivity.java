/*
 * Shows a small dialog-style screen that completes an email change with a code that arrived by
 * push message. onCreate reads the stored message text, keeps only its digits as the code, and,
 * when a pending new email is stored, sends the username, both emails and the code to the server
 * on a background task. onPostExecute then reveals the buttons and either shows a green success
 * state and clears the pending email, or hands off to LinphoneActivity for blocked-IP or network
 * dialogs. onClick closes the screen, first opening support tickets when the support button was
 * pressed.
 */
package org.lanvolia.firebase_notications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import session.UserSession;

import java.io.IOException;
import java.util.HashMap;

import api.ApiClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;
import org.lanvolia.profile_update.ProfileUpdateFragment;

@Keep
public class DisplayEmailChangeFirebaseOTPActivity extends Activity implements View.OnClickListener {

    TextView messageTitle,messageBody,nextAction;
    LinearLayout mainlayout;
    ImageView imgInfo;
    String otpMessageFromFb,username3;
    /**
     * Fallback for missing preference values; a missing message is shown as "N/A" and gives an
     * empty code.
     */
    public static final String DEFAULT = "N/A";
    ProgressBar progressBar2;
    LinearLayout contactSupport;

    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.nextAction){
            finish();

        }else if(v.getId() == R.id.contactSupport) {

            // Support tickets open only if LinphoneActivity exists; the screen closes in either
            // case.
            if (LinphoneActivity.isInstantiated()) {
                LinphoneActivity.instance().displaySupportTickets("Will be in touch soon..");
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Set the size of the activity
        getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Outside touches don't dismiss the screen, so the user leaves through one of the two
        // buttons once they appear.
        setFinishOnTouchOutside(false);

        setContentView(R.layout.firebase_opt_transfer_credit);

        username3 = UserSession.getInstance().getAccountUsername(0);
        messageTitle = (TextView)findViewById(R.id.messageTitle);
        messageBody = (TextView)findViewById(R.id.messageBody);

        imgInfo = (ImageView)findViewById(R.id.imgInfo);
        progressBar2 = (ProgressBar)findViewById(R.id.progressBar2);

        nextAction = (TextView)findViewById(R.id.nextAction);
        nextAction.setOnClickListener(this);

        mainlayout = (LinearLayout) findViewById(R.id.mainlayout);

        contactSupport = (LinearLayout)findViewById(R.id.contactSupport);
        contactSupport.setOnClickListener(this);
        // Both buttons stay hidden until the request completes.
        contactSupport.setVisibility(View.GONE);
        nextAction.setVisibility(View.GONE);

        //set display flag as no in fb to stop firebase activity from showing
        SharedPreferences.Editor editor = getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE).edit();
        editor.putString("displayMsgDialog","no"); ////a flag to know if firebase is on. If not and msg comes from fb display, it will not show
        editor.apply();

        //read the fb sms content
        //read the message sent from firebase and get the response
        SharedPreferences sharedPreferences = getSharedPreferences("fireBaseNotification", Context.MODE_PRIVATE);

        // The key is spelled with three s's, and the writer must store the text under that exact
        // spelling.
        otpMessageFromFb = sharedPreferences.getString("messsage", DEFAULT);

        messageBody.setText(otpMessageFromFb);
        messageTitle.setText("Email Update Status");

        //set the background colour
        mainlayout.setBackgroundColor(Color.parseColor("#119CEC"));
        messageTitle.setBackgroundColor(Color.parseColor("#119CEC"));
        messageBody.setBackgroundColor(Color.parseColor("#119CEC"));

        imgInfo.setBackgroundColor(Color.parseColor("#119CEC"));
        progressBar2.setBackgroundColor(Color.parseColor("#119CEC"));


        // Both emails fall back to "N/A" when missing.
        String newEmail= getSharedPreferences("PREF_PROFILE_DETAILS", MODE_PRIVATE).getString("NEW_EMAIL", "N/A");
        String currentEmail = getSharedPreferences("PREF_PROFILE_DETAILS", MODE_PRIVATE).getString("OLD_EMAIL", "N/A");

        // The request runs only when NEW_EMAIL is not the empty string; a missing key gives "N/A",
        // which passes, and a completed change resets it to "" so reopening won't resend.
        if(!newEmail.equals("")){
            final NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nMgr.cancelAll();//close all displayed notifications
            // Every digit in the message is joined: "code is 12 34-56" becomes "123456", and any
            // other number in the text would be added as well.
            String code = otpMessageFromFb.replaceAll("\\D+", ""); //replace non number chracter
            //send the otp from firebase to the app server

            String username = UserSession.getInstance().getAccountUsername(0); //needed for email change
            SharedPreferences sharedPreferences_Save_Details = getSharedPreferences("SaveUserDetails",MODE_PRIVATE);
            String apiDomain = sharedPreferences_Save_Details.getString("apiDomainName", "rest.telora.example");

            // An AsyncTask must be started on the UI thread and can run only once, so each screen
            // creation makes a new task.
            ChangeEmailTask changeEmailTask = new ChangeEmailTask(username, currentEmail, newEmail, code, apiDomain);
            changeEmailTask.execute();
        }






    }

    /**
     * Sends the change_email_complete request in the background and stores the raw reply in
     * response; onPostExecute then parses it on the UI thread and, as an inner class, updates the
     * activity's views directly.
     */
    public class ChangeEmailTask extends AsyncTask<Void, Void, Void> {
        String username;
        String currentEmail,newEmail,code,response;
        String apiDomain;

        public ChangeEmailTask(String username, String currentEmail,String newEmail,String code,String apiDomain) {
            this.username = username;
            this.currentEmail = currentEmail;
            this.newEmail = newEmail;
            this.code = code;
            this.apiDomain = apiDomain;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... parms) {
            ApiClient apiClient = new ApiClient();

            try {
                // On IOException response stays null, which onPostExecute handles the same way as
                // having no network.
                response = apiClient.sendRequest(
                        apiDomain,new HashMap<String, String>() {
                            {
                                put("method", "change_email_complete");
                                put("returnformat", "json");
                                put("username", username);
                                // Spaces are removed from both addresses before sending.
                                put("currentemail", currentEmail.replaceAll(" ", ""));
                                put("newemail", newEmail.replaceAll(" ", ""));
                                put("code", code);

                            }
                        });
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * True only when an active network exists and reports itself connected; it is checked
         * after the request has finished.
         */
        public boolean isNetworkAvailable(Context context)
        {
            ConnectivityManager connectivityManager = (ConnectivityManager) context .getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        }

        @Override
        protected void onPostExecute(Void v) {

            // The buttons are shown before the reply is checked, so every failure path still
            // leaves a way to close the screen.
            progressBar2.setVisibility(View.GONE);
            contactSupport.setVisibility(View.VISIBLE);
            nextAction.setVisibility(View.VISIBLE);

            if((isNetworkAvailable(getApplicationContext())) && (response != null)){
                //get the results and clear the pending email in the shared preference
                try {
                    JSONObject api_updateProfile = new JSONObject(response);
                    // Only a "result" of "0" counts as success; any other value shows a toast and
                    // leaves the pending email and both buttons as they are.
                    if (api_updateProfile.getString("result").equals("0")) {

                        // Re-reads NEW_EMAIL from preferences rather than using the task's
                        // newEmail field.
                        String email = getSharedPreferences("PREF_PROFILE_DETAILS", MODE_PRIVATE).getString("NEW_EMAIL", "N/A");
                        ProfileUpdateFragment mProfileUpdateFragment = ProfileUpdateFragment.mProfileUpdateFragment;
                        // The static fragment reference is null when no profile screen exists, and
                        // then only the preferences change.
                        if (mProfileUpdateFragment != null)
                            mProfileUpdateFragment.txtUserEmail.setText(email);//update the account screen with the new email

                        getSharedPreferences("PREF_PROFILE_DETAILS", MODE_PRIVATE).edit().putString("NEW_EMAIL", "").apply();

                        //set the background to green and give feedback
                        mainlayout.setBackgroundColor(Color.parseColor("#3FC244"));
                        messageTitle.setBackgroundColor(Color.parseColor("#3FC244"));
                        messageBody.setBackgroundColor(Color.parseColor("#3FC244"));
                        imgInfo.setBackgroundColor(Color.parseColor("#3FC244"));

                        messageBody.setText("Your Email Update has been completed");
                        messageTitle.setText("Email Update Successful");

                        // On success only the OK button remains, and its label changes to confirm.
                        contactSupport.setVisibility(View.GONE);
                        progressBar2.setVisibility(View.GONE);
                        nextAction.setVisibility(View.VISIBLE);
                        nextAction.setText("OK, GOT IT");


                    }else {

                        Toast.makeText(getApplicationContext(),"Please contact Telora support service",Toast.LENGTH_SHORT).show();

                    }
                } catch (JSONException e) {
                    try {
                        // A JSONException here means the reply was not JSON or had no "result"
                        // key, so it is parsed again to look for "blocked" equal to "1".
                        JSONObject api_updateProfile = new JSONObject(response);
                        if (api_updateProfile.getString("blocked").equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("ChangeEmailComplete 01");
                            }
                        }
                    }catch (Exception a){
                        // If the second parse also fails, for example because the reply is not
                        // JSON or has no "blocked" key, only a toast is shown.
                        if (getApplicationContext()!= null) {
                            Toast.makeText(getApplicationContext(),"IP Blocked service temporarily down",0).show();
                        }
                    }

                }
            }else{
                // No active network or a null reply (including a failed request) leads here; the
                // dialog appears only if LinphoneActivity exists.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("ChangeEmailComplete 01");
                }
            }

        }

    }
}
