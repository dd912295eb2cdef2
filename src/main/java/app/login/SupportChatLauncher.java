/*
 * Checks whether in-app support chat may open, then opens it. startCheck runs a CountryCheckTask,
 * which shows a loading dialog, posts an iptocountrydir request to initUrl off the main thread,
 * and reads the support field from the JSON reply. Status "0" opens the chat if a usable phone
 * number is saved, otherwise it asks for the number. Any other status, or no reply at all, shows a
 * network-failure dialog. An unreadable reply falls back to a blocked check routed through
 * LinphoneActivity.
 */
package app.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.signin_signup.support.FirebaseTicketChatRealDB;

import app.styles.LoadingDialog;
import ui.NetworkUnreachableDialog;
import ui.NumberConfirmDialog;
import api.ApiClient;

public class SupportChatLauncher {

    Context context;
    private String initUrl;


    public SupportChatLauncher(Context context, String initUrl) {
        this.context = context;
        this.initUrl = initUrl;

    }

    public void startCheck(){
        // Each call builds and starts a fresh task with its own dialog.
        new CountryCheckTask(context).execute();
    }

    public class CountryCheckTask extends AsyncTask<Void, Void, Void> {

        Context context;
        /**
         * Written on the background thread and read in onPostExecute; it stays null if sendRequest
         * throws IOException.
         */
        String response;

        LoadingDialog progress = new LoadingDialog();

        public CountryCheckTask(Context context) {
            this.context = context;

            progress.create(context);
        }

        @Override
        protected Void doInBackground(Void... voids) {

            ApiClient checkCountry = new ApiClient();
            try {
                response = checkCountry.sendRequest(initUrl, new HashMap<String, String>() {{
                    put("method", "iptocountrydir");
                    put("returnformat","json");
                }} );
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Dismissing before branching closes the dialog on every outcome.
            progress.dismiss();
            if(response != null){
                try{

                        // If the response is not null, read the support status from it.
                    if(response != null) {
                        JSONObject obj = new JSONObject(response);
                        // A missing support key throws here and is handled as an unreadable reply
                        // below.
                        String result = obj.getString("support");

                        handleSupportStatus(result);
                    }

                    // Error handling
                    else {
                        if (LinphoneActivity.isInstantiated()){
                            LinphoneActivity.instance().showNetworkUnreachableDialog("Support");
                        }
                    }

                }
                catch (Exception e) {

                    // Error handling if the response returned from the country check is messed up
                    if(response != null) {
                        try {
                            JSONObject responseObj = new JSONObject(response);
                            String result = responseObj.getString("blocked");
                            // A blocked value other than "1" shows nothing. The dialog also
                            // appears only while LinphoneActivity is instantiated, otherwise
                            // nothing is shown.
                            if (result.equals("1")) {
                                if (LinphoneActivity.isInstantiated())
                                    LinphoneActivity.instance().showBlockedIpDialog("Support");
                            }

                        }catch (Exception ex){
                            // Reached when the reply is not JSON or lacks the blocked key.
                            if (context != null)
                                Toast.makeText(context, "IP Blocked service temporarily down",
                                        Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
            else {
                NetworkUnreachableDialog dialog = new NetworkUnreachableDialog();
                dialog.create(context, "Chat - Network Failure");
                dialog.show();
            }
        }

        @Override
        protected void onPreExecute() {
            progress.show();

        }
    }

    /**
     * Uses the launcher's own context field, the same object startCheck passed to the task.
     */
    private void handleSupportStatus(String result){
        switch (result) {
            case "0":
                // Open the chat only if a valid number is saved
                String number = context.getSharedPreferences("SaveUserDetails",
                        Context.MODE_PRIVATE).getString("mNumber", "N/A");
                // A number shorter than seven characters, such as "12345", or an absent key
                // (default "N/A"), leads to the confirmation dialog instead of the chat.
                if (number.equals("N/A") || number.length() < 7) {
                    NumberConfirmDialog dialog = new NumberConfirmDialog();
                    dialog.createDialog(context);
                    dialog.showDialog();
                } else {
                    Intent intent = new Intent(context, FirebaseTicketChatRealDB.class);
                    context.startActivity(intent);
                }
                break;

            // Any status other than "0", for example "1", takes this branch.
            default:
                // Any other status: support is not available
                NetworkUnreachableDialog dialog = new NetworkUnreachableDialog();
                dialog.create(context, "Chat - Network Failure");
                dialog.show();
        }
    }

}
