/*
 * Refreshes the shown account number on the UI thread when RegistrationCheckThread sees account
 * state 5. It reloads userNumber and cliNumber from the saved user details and puts the account
 * state back to 0.
 */
package org.lanvolia.fragments;

import android.content.Context;

import org.lanvolia.LinphoneActivity;

class UpdateDisplayRunnable implements Runnable {
    final RegistrationCheckThread checkThread;

    UpdateDisplayRunnable(RegistrationCheckThread thread) {
        checkThread = thread;
    }

    public void run() {
        checkThread.listener.statusFragment.userNumber = checkThread.listener.statusFragment.getActivity()
                .getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE)
                .getString("mNumber", "N/A");
        checkThread.listener.statusFragment.cliNumber = checkThread.listener.statusFragment.getActivity()
                .getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE)
                .getString("activeCliNum", "N/A");
        LinphoneActivity.instance().accountState = 0;
        // The CLI number is shown whenever one is saved; "N/A" marks its absence and falls back to
        // the user number.
        if (checkThread.listener.statusFragment.cliNumber.equals("N/A")) {
            checkThread.listener.statusFragment.usernameText
                    .setText(checkThread.listener.statusFragment.userNumber);
        } else {
            checkThread.listener.statusFragment.usernameText
                    .setText(checkThread.listener.statusFragment.cliNumber);
        }
    }
}
