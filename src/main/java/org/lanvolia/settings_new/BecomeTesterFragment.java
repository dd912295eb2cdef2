/*
 * Lets the user join or leave the call and sms tester programs with two toggles. A toggle tap
 * opens a confirm dialog; agreeing runs TesterRequestTask, which sends the choice to the API off
 * the main thread and, on success, stores "enable" or "disable" under the tester type in the
 * profile preferences, the same values onCreateView reads to set the toggles. Cancelling flips the
 * toggle back to its earlier state. The task writes its reply into the fragment's response field
 * and uses the progressDialog field that the confirm handler creates before starting it.
 */
package org.lanvolia.settings_new;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import app.styles.LoadingDialog;

import session.UserSession;

import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.R;

public class BecomeTesterFragment extends Fragment implements View.OnClickListener {
    ToggleButton callTesterToggle, smsTesterToggle;
    LoadingDialog progressDialog;
    /**
     * Shared with the task: written on the background thread in doInBackground and read on the
     * main thread in onPostExecute.
     */
    String response;

    /**
     * testerToggle is the toggle to restore on cancel, testerType is both the request key and the
     * preference name ("calls" or "sms"), and acceptOrReject is the value sent, "1" to join or "0"
     * to leave.
     */
    private void showConfirmDialog(String questionToAsk, ToggleButton testerToggle, String testerType, String acceptOrReject) {
        final Dialog confirmDialog = LinphoneActivity.instance().createConfirmDialog(questionToAsk);
        Button confirm = (Button) confirmDialog.findViewById(R.id.dialog_delete_button);
        Button cancel = (Button) confirmDialog.findViewById(R.id.dialog_cancel_button);
        confirm.setText("Agree");
        confirm.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#318DEF")));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog must exist before execute, because onPreExecute shows it and
                // onPostExecute dismisses it.
                progressDialog = new LoadingDialog(getActivity()); //Initializing loading dialog
                // The username comes from the session's account at index 0.
                new TesterRequestTask(getActivity(), UserSession.getInstance().getAccountUsername(0), testerType, acceptOrReject).execute();
                confirmDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tap already flipped the toggle, so cancelling sets it back to the state it
                // had before.
                if (testerToggle.isChecked()) {
                    testerToggle.setChecked(false);
                } else {
                    testerToggle.setChecked(true);
                }
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.backBtn) {
            // The back label returns to settings and clears the back stack, while the back key
            // handled below goes back one step.
            LinphoneActivity.instance().displaySettings();
            LinphoneActivity.instance().clearBackStack(); //Back
        }
    }

    private void setupBackKey(View view) {
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    LinphoneActivity.instance().updateNavigationState();
                    LinphoneActivity.instance().goBack();  // Back
                    return true;
                }
                return false;
            }
        });
    }

    private void onCallTesterToggled(View view) {
        // A ToggleButton changes its checked state before the click listener runs, so checked here
        // means the user is asking to join.
        if (callTesterToggle.isChecked()) {
            //Show confirmation dialog
            showConfirmDialog("Do you want to be a call tester?", callTesterToggle, "calls", "1");
        } else {
            //Show confirmation dialog
            showConfirmDialog("Do you want to leave as a call tester", callTesterToggle, "calls", "0");
        }
    }

    private void onSmsTesterToggled(View view) {
        if (smsTesterToggle.isChecked()) {
            //Show confirmation dialog
            showConfirmDialog("Do you want to be a sms tester?", smsTesterToggle, "sms", "1");
        } else {
            //Show confirmation dialog
            showConfirmDialog("Do you want to leave as a sms tester", smsTesterToggle, "sms", "0");
        }
    }

    public class TesterRequestTask extends AsyncTask<Void, Void, Void> {
        Context context;
        String username;
        String testerType;
        String enabledValue;

        public TesterRequestTask(final Context ctx, String username, String testerType,
                                 String enabledValue) {
            context = ctx;
            this.username = username;
            this.testerType = testerType;
            this.enabledValue = enabledValue;
        }

        @Override
        protected Void doInBackground(Void... params) {
            api.ApiClient apiClient = new api.ApiClient();
            try {
                // The tester type is the parameter name and "1" or "0" its value, so joining call
                // testing sends calls=1. An IOException is only printed and leaves response as it
                // was.
                response = apiClient.sendRequest(LinphoneActivity.instance().getApiUrl(), new HashMap<String, String>() {{
                    put("method", "testers");
                    put("returnformat", "json");
                    put("username", username);
                    put(testerType, enabledValue);
                }});
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            progressDialog.dismiss(); // Hiding loading dialog after request is done and response is available
            if (response != null) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(response);
                    String result = jsonObject.getString("Result");
                    // A Result of "0" counts as success; any other value shows the support message
                    // and saves nothing.
                    if (result.equals("0")) {
                        if (enabledValue.equals("1")) {
                            // The saved value is what onCreateView compares with "enable" on the
                            // next visit.
                            SharedPreferences.Editor acctEditor = context.getSharedPreferences("PREF_PROFILE_DETAILS", Context.MODE_PRIVATE).edit();
                            acctEditor.putString(testerType, "enable");
                            acctEditor.apply();
                            Toast.makeText(context, "congratulations! You are a " + testerType + " tester now.", Toast.LENGTH_SHORT).show();
                        } else {
                            SharedPreferences.Editor acctEditor = context.getSharedPreferences("PREF_PROFILE_DETAILS", Context.MODE_PRIVATE).edit();
                            acctEditor.putString(testerType, "disable");
                            acctEditor.apply();
                            Toast.makeText(context, "You are no longer a " + testerType + " tester.", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(context, "Please contact support to become a tester", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // Reached when the reply lacks Result; if it carries blocked equal to "1" the
                    // activity shows the blocked dialog. If parsing itself failed, jsonObject is
                    // still null, so this lookup throws and the inner catch shows the service
                    // toast.
                    try {
                        String blocked = jsonObject.getString("blocked");
                        if (blocked.equals("1")) {
                            if (LinphoneActivity.isInstantiated()) {
                                LinphoneActivity.instance().showBlockedIpDialog("Testers");
                            }
                        }
                    } catch (Exception ignored) {
                        if (getActivity() != null) {
                            Toast.makeText(getActivity(), "IP Blocked service temporarily down", Toast.LENGTH_SHORT).show(); //showing service error
                        }
                    }
                }

            } else {
                // A null response means no reply was ever stored, so the activity's network dialog
                // is shown instead.
                if (LinphoneActivity.isInstantiated()) {
                    LinphoneActivity.instance().showNetworkUnreachableDialog("AutoPay");
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show(); // Showing loading dialog before making http call
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.become_tester, container, false);

        TextView backBtn = (TextView) view.findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        callTesterToggle = (ToggleButton) view.findViewById(R.id.call_tester_toggle);
        smsTesterToggle = (ToggleButton) view.findViewById(R.id.sms_tester_toggle);

        // These preference values, written by the task, decide the initial toggle states; anything
        // other than "enable" leaves a toggle unchecked.
        String calls = LinphoneActivity.instance().getPreference("PREF_PROFILE_DETAILS", "calls");
        String sms = LinphoneActivity.instance().getPreference("PREF_PROFILE_DETAILS", "sms");

        if (calls.equals("enable")) {
            callTesterToggle.setChecked(true);
        } else {
            callTesterToggle.setChecked(false);

        }
        if (sms.equals("enable")) {
            smsTesterToggle.setChecked(true);
        } else {
            smsTesterToggle.setChecked(false);
        }

        // Click listeners rather than checked-change listeners, so setting the toggles above or
        // restoring one in the cancel handler does not open another dialog.
        callTesterToggle.setOnClickListener(view1 -> onCallTesterToggled(view1));
        smsTesterToggle.setOnClickListener(view1 -> onSmsTesterToggled(view1));
        setupBackKey(view);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().updateNavigationState();
        }
    }
}
