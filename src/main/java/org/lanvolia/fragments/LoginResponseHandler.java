package org.lanvolia.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;
import org.lanvolia.LinphoneActivity;
import org.lanvolia.LinphoneLauncherActivity;

import app.account.AccountInitializer;

/**
 * UI-thread handler for the CHECKLOGIN reply: it resets the account on "1", otherwise it may start
 * account init.
 */
class LoginResponseHandler implements Runnable {
    final RegistrationCheckThread checkThread;

    LoginResponseHandler(RegistrationCheckThread registrationCheckThread) {
        this.checkThread = registrationCheckThread;
    }

    @Override
    public void run() {
        String str;
        String str2 = "";
        if (this.checkThread.listener.statusFragment.pendingMessage != null) {
            try {
                // A missing "result" key falls to the blocked-IP check and then to an empty
                // result.
                str = new JSONObject(this.checkThread.listener.statusFragment.pendingMessage).getString("result");
            } catch (JSONException e) {
                try {
                    if (new JSONObject(this.checkThread.listener.statusFragment.pendingMessage).getString("blocked").equals("1") && LinphoneActivity.isInstantiated()) {
                        LinphoneActivity.instance().showBlockedIpDialog("CHECKLOGIN");
                        // For a blocked IP, handling stops here and no reset or init is done.
                        return;
                    }
                } catch (Exception e2) {
                    if (this.checkThread.listener.statusFragment.getActivity() != null) {
                        Toast.makeText(this.checkThread.listener.statusFragment.getActivity(), "IP Blocked service temporarily down", 0).show();
                    }
                }
                str = str2;
            }
            // A result of "1" means the login is no longer valid: reset and return to the launcher
            if (str.equals("1")) {
                // Set before the reset so InitResponseHandler does not re-create the removed
                // account.
                this.checkThread.listener.statusFragment.spareCounter = 1;
                try {
                    // A missing "resetdata" key leaves str2 empty, so app data is kept.
                    str2 = new JSONObject(this.checkThread.listener.statusFragment.pendingMessage).getString("resetdata");
                } catch (JSONException e) {
                }
                SharedPreferences.Editor edit = this.checkThread.listener.statusFragment.getActivity().getSharedPreferences("X", 0).edit();
                edit.putString("lastActivity", "N/A");
                edit.apply();
                SharedPreferences.Editor edit2 = this.checkThread.listener.statusFragment.getActivity().getSharedPreferences("Check_Regi2", 0).edit();
                edit2.putString("confirm2", "aFaild");
                edit2.apply();
                this.checkThread.listener.statusFragment.removeAccount();
                if (str2.equals("1")) {
                    this.checkThread.listener.statusFragment.clearAppData();
                }
                this.checkThread.listener.statusFragment.startActivity(new Intent().setClass(this.checkThread.listener.statusFragment.getActivity(), LinphoneLauncherActivity.class));
                this.checkThread.listener.statusFragment.getActivity().finish();
            } else if (!LinphoneActivity.initStarted) {
                // The "defaultOrInit" value is the "ds" value that InitResponseHandler stored;
                // values other than "1" or "2" do nothing.
                String defaultOrInit = this.checkThread.listener.statusFragment.getActivity().getSharedPreferences("getDateAndTime", 0).getString("defaultOrInit", "NO");
                if (defaultOrInit.equals("1")) {
                    new AccountInitializer().startInit(this.checkThread.listener.statusFragment.getActivity(), "yes");
                } else if (defaultOrInit.equals("2")) {
                    new AccountInitializer().startInit(this.checkThread.listener.statusFragment.getActivity(), "Default");
                }
            }
        } else if (LinphoneActivity.isInstantiated()) {
            LinphoneActivity.instance().showNetworkUnreachableDialog("CHECKLOGIN");
        }
    }
}
