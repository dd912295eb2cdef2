/*
 * Sends a Google sign-in check to the backend and updates local state from the JSON reply.
 * startAuth builds and runs one AuthTask. The task shows a loading dialog, posts a googleauth2
 * request off the main thread, then branches on the Result field back on the main thread. An
 * existing account is saved as registered and sent to the registration-complete screen; a new one
 * is saved for Google sign-up; two other codes show toasts. Unreadable replies fall back to a
 * blocked check, and no reply at all shows a network dialog.
 */
package app.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.lanvolia.assistant.AssistantActivity;

import ui.BlockedIpDialog;
import app.styles.LoadingDialog;
import ui.NetworkUnreachableDialog;
import api.ApiClient;

public class GoogleAuthLogin {

    public GoogleAuthLogin(Context context, String googleName, String googleToken, String endPoint, String domainName){
        this.context = context;
        this.googleName = googleName;
        this.googleToken = googleToken;
        this.endpoint = endPoint;
        this.domain = domainName;
    }

    Context context;
    String googleName;
    String googleToken;
    String endpoint;
    String domain;
    /**
     * Raw response body, despite its name. doInBackground writes it and onPostExecute reads it;
     * AsyncTask runs the latter on the main thread once the former returns. It stays null if
     * sendRequest throws IOException, and every task started by this object shares it.
     */
    private String userEmail;

    public void startAuth(){
        new AuthTask(context,googleName,googleToken,endpoint,domain).execute();
    }

    public class AuthTask extends AsyncTask<Void, Void, Void>{

        Context context;
        String email;
        String googleName;
        String token;
        String url;
        /**
         * Created in the constructor, shown in onPreExecute and dismissed on each branch of
         * onPostExecute.
         */
        LoadingDialog progressDialog = new LoadingDialog();

        public AuthTask(Context context, String email, String googleName, String token, String url) {
            this.context = context;
            this.email = email;
            this.googleName = googleName;
            this.token = token;
            this.url = url;

            progressDialog.create(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            ApiClient checkPkg = new ApiClient();
            try {
                // The anonymous HashMap subclass fills the four request parameters in an instance
                // initializer; url is the request target.
                userEmail = checkPkg.sendRequest(url, new HashMap<String, String>() {{
                    put( "method" , "googleauth2" );
                    put("email", email);
                    put("token", token);
                    put("returnformat","json");
                }} );
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (userEmail != null) {
                try {
                    JSONObject responseObj = new JSONObject(userEmail);
                    // getString throws JSONException when Result is absent, which sends control to
                    // the catch block's blocked check.
                    String result = responseObj.getString("Result");

                    if(result.equals("0")){
                        String number = responseObj.getString("username");
                        String pin = responseObj.getString("Pin");
                        String webLoginPassword = responseObj.getString("loginpin");

                        // A Pin of "0" is stored as the marker "NumNotVerified" instead, so later
                        // readers of uPassword see that text.
                        if(pin.equals("0")) pin = "NumNotVerified";

                        // Marks the device as holding a registered user before the account details
                        // are saved.
                        SharedPreferences alreadyRegdUser = context.getSharedPreferences("registerdUser", Context.MODE_PRIVATE);
                        SharedPreferences.Editor alreadyRegdUserEditor = alreadyRegdUser.edit();
                        alreadyRegdUserEditor.putString("checkRegi", "reg");
                        alreadyRegdUserEditor.apply();

                        SharedPreferences saveUserDetails = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor saveUserDetailsEditor = saveUserDetails.edit();
                        saveUserDetailsEditor.putString("mNumber", number);
                        saveUserDetailsEditor.putString("uEmail", email);
                        saveUserDetailsEditor.putString("uPassword", pin);
                        saveUserDetailsEditor.putString("tempWebLoginPass", webLoginPassword);
                        saveUserDetailsEditor.apply();

                        AssistantActivity.getInstance().showRegistrationComplete();
                    }
                    else if (result.equals("1")) {
                        SharedPreferences details = context.getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor userDetails = details.edit();
                        userDetails.putString("uEmail", email);
                        userDetails.putString("gEmail", email);
                        userDetails.putString("googleName", googleName);
                        userDetails.apply();

                        AssistantActivity.getInstance().showGoogleSignup("1",0);

                    }
                    else if(result.equals("2")){
                        Toast.makeText(context, "Try again! Invalid token", Toast.LENGTH_SHORT).show();
                    }
                    else if(result.equals("3")){
                        Toast.makeText(context, "Try again! Email not matched", Toast.LENGTH_SHORT).show();
                    }
                    // Any other Result value, for example "4", reaches this line with no message
                    // and only closes the dialog.
                    progressDialog.dismiss();
                } catch (Exception e) {

                    // The catch also receives exceptions thrown inside the success branches, not
                    // only JSON errors, so a screen-switch failure is treated like a bad reply.
                    progressDialog.dismiss();
                    try{
                        JSONObject responseObj = new JSONObject(userEmail);
                        // The body is parsed again to look for blocked. A value other than "1"
                        // shows nothing, while a missing key or non-JSON body throws into the
                        // toast below.
                        String result = responseObj.getString("blocked");
                        if(result.equals("1")){
                            BlockedIpDialog blockedIpDialog = new BlockedIpDialog();
                            blockedIpDialog.create(context, "Google Auth ");
                            blockedIpDialog.show();
                        }
                    }catch(Exception ignored) {
                        if (context != null)
                            Toast.makeText(context, "IP BLOCKED service temporarily down",
                                    Toast.LENGTH_SHORT).show();
                    }
                }
            }
            else {
                if(progressDialog != null)
                    progressDialog.dismiss();
                // Null means the request produced no body, so a network-unreachable dialog is
                // shown.
                NetworkUnreachableDialog networkUnreachableDialog = new NetworkUnreachableDialog();
                networkUnreachableDialog.create(context,"GoogleAuth2");
                networkUnreachableDialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }
    }
}
