package org.lanvolia.fragments;

import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.ActivityCompat;

import session.UserSession;

import org.lanvolia.LinphoneActivity;
import org.lanvolia.LinphoneLauncherActivity;

class PostRegistrationRunnable implements Runnable {
    final RegistrationStateThread thread;

    PostRegistrationRunnable(RegistrationStateThread registrationStateThread) {
        this.thread = registrationStateThread;
    }

    @Override
    public void run() {
        // First-time success path: both the status and the offer flag must match before the
        // registration is marked confirmed.
        if (this.thread.listener.statusFragment.lastStatus.equals("ok") && (this.thread.listener.statusFragment.offerPending.equals("yes") || this.thread.listener.statusFragment.offerPending.equals("N/A"))) {
            SharedPreferences.Editor edit = this.thread.listener.statusFragment.getActivity().getSharedPreferences("Check_Regi2", 0).edit();
            edit.putString("confirm2", "ok");
            edit.putString("showFtime", "no");
            edit.apply();
            // A result of 0 means granted, so any nonzero value on either permission triggers a
            // request.
            int checkPermission = this.thread.listener.statusFragment.getActivity().getPackageManager().checkPermission("android.permission.RECORD_AUDIO", this.thread.listener.statusFragment.getActivity().getPackageName());
            int checkPermission2 = this.thread.listener.statusFragment.getActivity().getPackageManager().checkPermission("android.permission.READ_PHONE_STATE", this.thread.listener.statusFragment.getActivity().getPackageName());
            if (checkPermission != 0 || checkPermission2 != 0) {
                LinphoneActivity.instance();
                // The flag is set before the request so the activity can tell this request apart
                // when the result arrives.
                LinphoneActivity.pendingPermissionRequest = 1;
                ActivityCompat.requestPermissions(this.thread.listener.statusFragment.getActivity(), new String[]{"android.permission.INTERNET"}, LinphoneActivity.PERMISSION_TRAMPOLINE);
            }
        } else if (LinphoneActivity.instance().checkRecordAudioPermission() != 0) {
            LinphoneActivity.instance();
            LinphoneActivity.pendingPermissionRequest = 1;
            ActivityCompat.requestPermissions(this.thread.listener.statusFragment.getActivity(), new String[]{"android.permission.INTERNET"}, LinphoneActivity.PERMISSION_TRAMPOLINE);
        } else if (LinphoneActivity.instance().checkPhoneStatePermission() != 0) {
            LinphoneActivity.instance();
            LinphoneActivity.pendingPermissionRequest = 1;
            ActivityCompat.requestPermissions(this.thread.listener.statusFragment.getActivity(), new String[]{"android.permission.INTERNET"}, LinphoneActivity.PERMISSION_TRAMPOLINE);
        }
        // The currency code is read but its value is discarded; only the country name decides the
        // branch below.
        SharedPreferences sharedPreferences = this.thread.listener.statusFragment.getActivity().getSharedPreferences("get_contry_name", 0);
        sharedPreferences.getString("country_currency_code", "N/A");
        String countryName = sharedPreferences.getString("countryName", "N/A");
        // Without a known country the account is reset and the launcher is shown again
        if (countryName.equals("N/A") || countryName.equals("")) {
            SharedPreferences.Editor edit2 = this.thread.listener.statusFragment.getActivity().getSharedPreferences("X", 0).edit();
            edit2.putString("lastActivity", "N/A");
            edit2.apply();
            SharedPreferences.Editor edit3 = this.thread.listener.statusFragment.getActivity().getSharedPreferences("Check_Regi2", 0).edit();
            edit3.putString("confirm2", "aFaild");
            edit3.apply();
            StatusFragment statusFragment = this.thread.listener.statusFragment;
            statusFragment.accountManager = UserSession.getInstance();
            this.thread.listener.statusFragment.removeAccount();
            this.thread.listener.statusFragment.startActivity(new Intent().setClass(this.thread.listener.statusFragment.getActivity(), LinphoneLauncherActivity.class));
            // The activity is finished, but execution continues to the lines below within this
            // run.
            this.thread.listener.statusFragment.getActivity().finish();
        }
        this.thread.listener.statusFragment.getActivity().getSharedPreferences("checkNewVerison", 0).getString("saveFbDB", "no");
        StatusFragment statusFragment2 = this.thread.listener.statusFragment;
        // Setting lastRetry to 1 keeps RegistrationStateThread from posting this runnable again.
        statusFragment2.lastRetry = 1;
        statusFragment2.onRegistrationChecked();
    }
}
