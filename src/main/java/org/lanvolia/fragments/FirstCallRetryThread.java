/*
 * Repeats the first-call report after the registration countdown ends, using the fragment and
 * registration state held by the timer. It applies the same Online and FIRST_CALL checks as the
 * first attempt. It stores the reply in contactCountriesText and posts FirstCallRetryHandler to
 * the UI thread.
 */
package org.lanvolia.fragments;

import android.content.Context;

import java.io.IOException;

import api.ApiClient;

import org.lanvolia.LinphoneActivity;

class FirstCallRetryThread extends Thread {

    final RetryLauncherThread launcher;

    FirstCallRetryThread(RetryLauncherThread launcherThread) {
        launcher = launcherThread;
    }

    public void run() {

        try {
            launcher.timer.statusFragment.startRequested = "stop";
            String checkFirstCall = launcher.timer.statusFragment.getActivity()
                    .getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE)
                    .getString("FIRST_CALL", "first_call_lanvolia");

            // The state checked is the one captured when the timer was built, not a fresh reading
            // of registration.
            if (launcher.timer.statusFragment.statusFor(launcher.timer.state).equals("Online")) {
                if (checkFirstCall.equals("first_call_lanvolia") || checkFirstCall.equals("first_call_fail_lanvolia")) {

                    try {
                        ApiClient mrProvider = new ApiClient();
                        try {
                            launcher.timer.statusFragment.contactCountriesText = mrProvider
                                    .sendRequest(LinphoneActivity.instance().getApiUrl(),
                                            new FirstCallRetryParams(this));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Posted even after a failed request, so the handler may see null or an
                    // earlier reply.
                    launcher.timer.statusFragment.getActivity().runOnUiThread(new FirstCallRetryHandler(this));
                }
            }
        } catch (Exception ignored) {
        }
    }
}
