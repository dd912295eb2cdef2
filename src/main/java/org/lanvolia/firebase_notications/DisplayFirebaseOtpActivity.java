/*
 * Shows the outcome of a credit transfer confirmed with a one-time code that arrived as a push
 * message. onCreate reads the stored message and the pending transfer details from shared
 * preferences. When a transfer mobile is stored, it strips the message down to its digits and
 * starts TransferTask. The task sends the transfer off the main thread and stores the raw reply in
 * the activity's getComfamation field. onPostExecute then reads that field and relabels and
 * recolors the shared views according to the reply's result code. The buttons it reveals close the
 * screen, and the support button first asks LinphoneActivity to show support tickets.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Keep;

import session.UserSession;

import transfer.TransferRequestSender;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

@Keep
public class DisplayFirebaseOtpActivity extends Activity implements View.OnClickListener {

    /**
     * Views are assigned in onCreate before the task starts, and TransferTask.onPostExecute
     * rewrites them later, so they are non-null by the time the reply is handled.
     */
    TextView messageTitle;
    TextView messageBody;
    TextView nextAction;
    ImageView imgInfo;
    LinearLayout contactSupport,mainlayout;
    ProgressBar progressBar2;
    String username3;
    /**
     * getComfamation holds the raw server reply: doInBackground writes it and onPostExecute reads
     * it. otpMessageFromFb is the stored push message text.
     */
    String getComfamation, otpMessageFromFb;
    /**
     * Fallback for missing preference values. The transfer only starts when the stored mobile
     * differs from this string, and the success path writes the same string back to clear the
     * pending transfer.
     */
    public static final String DEFAULT = "N/A";

    TransferTask task11;

    @Override
    public void onClick(View view) {
        // Both buttons stay hidden until onPostExecute shows them, so these branches only run
        // after a reply with result code 0 through 5.
        if(view.getId() == R.id.nextAction){
            finish();
        }else if(view.getId() == R.id.contactSupport){
            // Calls LinphoneActivity.instance() with the same isInstantiated() check used in
            // onPostExecute.
            if(LinphoneActivity.isInstantiated()) {
                LinphoneActivity.instance().displaySupportTickets("Will be in touch soon..");
            }
            // The screen finishes whether or not LinphoneActivity exists.
            finish();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_opt_transfer_credit);
        // Touches outside the window do not close it, so the screen stays until finish is called.
        this.setFinishOnTouchOutside(false);

        UserSession userSession3 = UserSession.getInstance();
        // The account at index 0 supplies the username sent with the transfer.
        username3 = userSession3.getAccountUsername(0);
        messageTitle = findViewById(R.id.messageTitle);
        messageBody = findViewById(R.id.messageBody);
        imgInfo = findViewById(R.id.imgInfo);
        progressBar2 = findViewById(R.id.progressBar2);
        nextAction = findViewById(R.id.nextAction);
        nextAction.setOnClickListener(this);

        mainlayout = findViewById(R.id.mainlayout);
        contactSupport = findViewById(R.id.contactSupport);
        contactSupport.setOnClickListener(this);


        // Both actions stay hidden while the request runs; onPostExecute reveals them according to
        // the result code.
        contactSupport.setVisibility(View.GONE);
        nextAction.setVisibility(View.GONE);

        //Set "displayMsgDialog" to "no" so the pending message dialog is not shown again.
        SharedPreferences display_fb_noti_name = getSharedPreferences("fireBaseNotification", MODE_PRIVATE);
        SharedPreferences.Editor s_editor = display_fb_noti_name.edit();
        s_editor.putString("displayMsgDialog", "no");
        s_editor.apply();

        // The message key is spelled with three s's and must match the key used by whatever stored
        // the message; if the key is absent, "N/A" is shown.
        SharedPreferences getMsg = getSharedPreferences("fireBaseNotification", MODE_PRIVATE);
        otpMessageFromFb = getMsg.getString("messsage", DEFAULT);

        messageBody.setText(otpMessageFromFb);
        messageTitle.setText("Credit Transfer Status");

        // Sets the in-progress color. onPostExecute replaces it with one color for failures (codes
        // 1 to 5) and another for success (code 0), but the progress bar keeps this one.
        mainlayout.setBackgroundColor(Color.parseColor("#3FA3C2"));
        messageTitle.setBackgroundColor(Color.parseColor("#3FA3C2"));
        messageBody.setBackgroundColor(Color.parseColor("#3FA3C2"));
        imgInfo.setBackgroundColor(Color.parseColor("#3FA3C2"));
        progressBar2.setBackgroundColor(Color.parseColor("#3FA3C2"));



        // These pending transfer details are written by the code-10 branch of onPostExecute.
        // apiDomainName falls back to a built-in host when unset.
        SharedPreferences getValues = getSharedPreferences("SaveUserDetails",MODE_PRIVATE);
        String transferMobile = getValues.getString("transferMobile",DEFAULT);
        String transferUserPass = getValues.getString("transferUserPass",DEFAULT);
        String transferDomainName = getValues.getString("apiDomainName","rest.provider.example");

        // With no pending mobile, nothing is sent: the progress bar stays visible and the raw
        // message remains the only content.
        if(!transferMobile.equals(DEFAULT)){
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Removes all of this app's posted notifications before the request goes out.
            notificationManager.cancelAll();
            // Keeps only the digits of the message; for example, "Code: 48-21" becomes "4821". A
            // message with no digits yields an empty code.
            String confirm_pin = otpMessageFromFb.replaceAll("\\D+","");

            // The constructor order is (username, mobile, password, remark, flag, digits, domain),
            // while sendTransfer is called as (domain, username, password, mobile, ...). Keep both
            // orders in mind when changing either one.
            task11 = new TransferTask(this, username3, transferMobile, transferUserPass,"","yes",confirm_pin,transferDomainName);
            task11.execute();
        }
    }



    /**
     * Non-static inner class, so it can write getComfamation and the activity's views directly; it
     * keeps a reference to the activity until it completes.
     */
    public class TransferTask extends AsyncTask<Void, Void, Void> {
        String username;
        String mobile;
        String password;
        String remark;
        String confirmFlag;
        String otpDigits;
        String domainName;
        Context context;

        public TransferTask(Context context, String username, String mobile, String password, String remark, String confirmFlag, String otpDigits, String domainName) {
            this.context = context;
            this.username = username;
            this.mobile = mobile;
            this.password = password;
            this.remark = remark;
            this.confirmFlag = confirmFlag;
            this.otpDigits = otpDigits;
            this.domainName = domainName;
        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on a background thread. The reply goes into the shared field instead of the
            // task's result type, and onPostExecute treats a null reply as no reply at all.
            TransferRequestSender q_ = new TransferRequestSender();
            getComfamation = q_.sendTransfer(domainName, username, password, mobile, remark,confirmFlag,otpDigits);
            return null;
        }

        /**
         * Checked only after the request has finished. Without a connection, any reply is ignored
         * and only a toast is shown.
         */
        public boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)); return connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The bar is hidden first so it disappears on every outcome, including unlisted result
            // codes, which leave the rest of the screen unchanged.
            progressBar2.setVisibility(View.GONE);
            if (isNetworkAvailable(context)) {
                try {
                    if(getComfamation != null) {
                        // A reply that is not valid JSON, or lacks "result", throws JSONException
                        // and falls through to the blocked check in the catch block.
                        JSONObject QueryResult2 = new JSONObject(getComfamation);
                        String result = QueryResult2.getString("result");
                        // Codes 1 to 5 are failures: each shows its own message, both buttons with
                        // the TRY AGAIN label, and the failure color.
                        if(result.equals("1")){
                            messageTitle.setText("Transaction failed");
                            messageBody.setText("Your can't transfer money to your own account");
                            contactSupport.setVisibility(View.VISIBLE);
                            nextAction.setVisibility(View.VISIBLE);
                            nextAction.setText("TRY AGAIN");

                            mainlayout.setBackgroundColor(Color.parseColor("#E62E34"));
                            messageTitle.setBackgroundColor(Color.parseColor("#E62E34"));
                            messageBody.setBackgroundColor(Color.parseColor("#E62E34"));
                            imgInfo.setBackgroundColor(Color.parseColor("#E62E34"));

                        }else if(result.equals("2")){
                            messageBody.setText("Your password is incorrect");
                            messageTitle.setText("Transaction failed");
                            contactSupport.setVisibility(View.VISIBLE);
                            nextAction.setVisibility(View.VISIBLE);
                            nextAction.setText("TRY AGAIN");

                            mainlayout.setBackgroundColor(Color.parseColor("#E62E34"));
                            messageTitle.setBackgroundColor(Color.parseColor("#E62E34"));
                            messageBody.setBackgroundColor(Color.parseColor("#E62E34"));
                            imgInfo.setBackgroundColor(Color.parseColor("#E62E34"));
                        }else if(result.equals("3")){
                            messageBody.setText("Receiver's account number is not in the system");
                            messageTitle.setText("Transaction failed");
                            contactSupport.setVisibility(View.VISIBLE);
                            nextAction.setVisibility(View.VISIBLE);
                            nextAction.setText("TRY AGAIN");

                            mainlayout.setBackgroundColor(Color.parseColor("#E62E34"));
                            messageTitle.setBackgroundColor(Color.parseColor("#E62E34"));
                            messageBody.setBackgroundColor(Color.parseColor("#E62E34"));
                            imgInfo.setBackgroundColor(Color.parseColor("#E62E34"));
                        }else if(result.equals("4")){
                            messageBody.setText("Your balance insufficient to do this transaction");
                            messageTitle.setText("Transaction failed");
                            contactSupport.setVisibility(View.VISIBLE);
                            nextAction.setVisibility(View.VISIBLE);
                            nextAction.setText("TRY AGAIN");

                            mainlayout.setBackgroundColor(Color.parseColor("#E62E34"));
                            messageTitle.setBackgroundColor(Color.parseColor("#E62E34"));
                            messageBody.setBackgroundColor(Color.parseColor("#E62E34"));
                            imgInfo.setBackgroundColor(Color.parseColor("#E62E34"));
                        }else if(result.equals("5")){
                            messageBody.setText("Please contact support@provider.example");
                            messageTitle.setText("Transaction failed");
                            contactSupport.setVisibility(View.VISIBLE);
                            nextAction.setVisibility(View.VISIBLE);
                            nextAction.setText("TRY AGAIN");

                            mainlayout.setBackgroundColor(Color.parseColor("#E62E34"));
                            messageTitle.setBackgroundColor(Color.parseColor("#E62E34"));
                            messageBody.setBackgroundColor(Color.parseColor("#E62E34"));
                            imgInfo.setBackgroundColor(Color.parseColor("#E62E34"));
                        }else if(result.equals("10")){
                            // Code 10 stores the mobile and password so that a later launch of
                            // this screen, once the code message arrives, can send them again.
                            // Neither button is shown in this case.
                            SharedPreferences sendCodePrefs = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
                            SharedPreferences.Editor editorTwo = sendCodePrefs.edit();
                            editorTwo.putString("transferMobile", mobile);
                            editorTwo.putString("transferUserPass", password);
                            editorTwo.apply();

                            Toast.makeText(context, "Please wait, You will receive an OTP", Toast.LENGTH_SHORT).show();
                        }else if(result.equals("0")){
                            // Code 0 is success. It flags a balance refresh in a separate
                            // preference file and resets the pending details to "N/A", so onCreate
                            // will not send the transfer again.
                            SharedPreferences pref = getSharedPreferences("UpdateBalanceOk", MODE_PRIVATE);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putString("setToUpdate", "updateNow");
                            editor.apply();

                            SharedPreferences sendCodePrefs = getSharedPreferences("SaveUserDetails", MODE_PRIVATE);
                            SharedPreferences.Editor editorTwo = sendCodePrefs.edit();
                            editorTwo.putString("transferMobile", "N/A");
                            editorTwo.putString("transferUserPass", "N/A");
                            editorTwo.apply();

                            messageBody.setText("Your transaction has been completed");
                            messageTitle.setText("Transaction Successful");
                            contactSupport.setVisibility(View.GONE);
                            nextAction.setVisibility(View.VISIBLE);
                            nextAction.setText("OK, GOT IT");

                            mainlayout.setBackgroundColor(Color.parseColor("#3FC244"));
                            messageTitle.setBackgroundColor(Color.parseColor("#3FC244"));
                            messageBody.setBackgroundColor(Color.parseColor("#3FC244"));
                            imgInfo.setBackgroundColor(Color.parseColor("#3FC244"));
                        }
                    }else{
                        // A null reply is reported through LinphoneActivity only when it exists;
                        // otherwise the screen shows nothing further.
                        if(LinphoneActivity.isInstantiated()) {
                            LinphoneActivity.instance().showNetworkUnreachableDialog("Transfer_Conf - 01");
                        }
                    }
                } catch (JSONException e) {
                    try {
                        // Parses the same reply again, looking for a "blocked" flag; the dialog
                        // appears only for "1" and only when LinphoneActivity exists.
                        JSONObject blockCheck = new JSONObject(getComfamation);
                        String blocked = blockCheck.getString("blocked");
                        if(blocked.equals("1") && LinphoneActivity.isInstantiated()){
                            LinphoneActivity.instance().showBlockedIpDialog("Transfer_Conf - 01");

                        }
                    }catch (Exception ignored){
                        // Reached when the reply is not JSON or has no "blocked" key.
                        Toast.makeText(context, "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show();
                    }
                }
            } else{
                Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_LONG).show();
            }
        }
    }

}
