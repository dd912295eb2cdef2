/*
 * Reports the account's first call to the backend once registration is online. The thread reads
 * the stored FIRST_CALL flag and posts an events request off the UI thread. It leaves the raw
 * reply in the fragment's contactCountriesText and hands it to FirstCallResponseHandler on the UI
 * thread. The captured fragment and registration state are this thread's inputs, and the handler
 * reads them back through it.
 */
package org.lanvolia.fragments;

import android.content.Context;

import java.io.IOException;

import api.ApiClient;

import org.linphone.core.RegistrationState;
import org.lanvolia.LinphoneActivity;

class FirstCallCheckThread extends Thread {

    final StatusFragment statusFragment;
    final RegistrationState state;

    FirstCallCheckThread(StatusFragment fragment, RegistrationState registrationState) {
        statusFragment = fragment;
        state = registrationState;
    }

    public void run() {
        try {
            // Set before any check, so the flag reads "stop" even when the state is not Online and
            // nothing is sent.
            statusFragment.startRequested = "stop";

            String checkFirstCall = statusFragment.getActivity()
                    .getSharedPreferences("ADJUST_PREF", Context.MODE_PRIVATE)
                    .getString("FIRST_CALL", "first_call_lanvolia");

            if (statusFragment.statusFor(state).equals("Online")) {
                // A missing preference counts as "first_call_lanvolia", so a fresh install reports.
                // "AlreadySubmitted" stops further reports.
                if (checkFirstCall.equals("first_call_lanvolia") || checkFirstCall.equals("first_call_fail_lanvolia")) {

                    try {
                        ApiClient mrProvider = new ApiClient();
                        try {
                            // The reply is passed through a fragment field instead of a return
                            // value, because the handler reads it later on the UI thread.
                            statusFragment.contactCountriesText = mrProvider
                                    .sendRequest(LinphoneActivity.instance().getApiUrl(),
                                            new FirstCallParams(this));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs even when the request threw; the handler then sees the previous or null
                    // contactCountriesText.
                    statusFragment.getActivity().runOnUiThread(new FirstCallResponseHandler(this));
                }
            }
        } catch (Exception ignored) {
        }
    }
}
