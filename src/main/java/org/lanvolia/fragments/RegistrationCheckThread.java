/*
 * Runs registration follow-up work off the UI thread after a registration change. For an account
 * not in state 5 it retries the login when authorization failed and clears failures when online.
 * For state 5 it refreshes the displayed number. Results go back to the UI thread through
 * LoginResponseHandler, ResetFailureCountRunnable or UpdateDisplayRunnable.
 */
package org.lanvolia.fragments;

import android.content.Context;

import api.ApiClient;

import java.io.IOException;

import org.linphone.core.RegistrationState;
import org.lanvolia.LinphoneActivity;

class RegistrationCheckThread extends Thread {
    final RegistrationListener listener;
    final RegistrationState state;

    RegistrationCheckThread(RegistrationListener registrationListener, RegistrationState registrationState) {
        listener = registrationListener;
        state = registrationState;
    }

    public void run() {
        try {

            String registeredStatus = listener.statusFragment.statusFor(state);


            if (LinphoneActivity.instance().accountState != 5) {

                if (!listener.statusFragment.userPassword.equals("NumNotVerified")) {

                    if (registeredStatus.equals("Authorization Failed")) {
                        // Login is retried only while failureCount is 0 or 1; RegistrationListener
                        // sets it to 8 once its saved time has passed, which stops these retries.
                        if (listener.statusFragment.failureCount == 0 || listener.statusFragment.failureCount == 1) {
                            if (listener.statusFragment.isNetworkAvailable(listener.statusFragment.getActivity())) {
                                // Falls back to "N/A" when no password was saved, and the login
                                // request is still sent with that value.
                                String thisNumPwd = listener.statusFragment.getActivity()
                                        .getSharedPreferences("SaveUserDetails", Context.MODE_PRIVATE)
                                        .getString("uPassword", "N/A");
                                ApiClient rProvider = new ApiClient();
                                try {
                                    listener.statusFragment.pendingMessage = rProvider
                                            .sendRequest(LinphoneActivity.instance().getApiUrl(),
                                                    new LoginRequestParams(this, thisNumPwd));
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                // Posted even when sendRequest threw, in which case pendingMessage
                                // keeps its earlier value.
                                listener.statusFragment.getActivity().runOnUiThread(new LoginResponseHandler(this));
                            }
                        }
                    }
                }
                if (registeredStatus.equals("Online")) {
                    if (listener.statusFragment.isNetworkAvailable(listener.statusFragment.getActivity())) {
                        LinphoneActivity.disconnected = false;
                        listener.statusFragment.getActivity().runOnUiThread(new ResetFailureCountRunnable(this));
                    }
                }
            }

            // UpdateDisplayRunnable resets accountState to 0 on the UI thread, so later runs go
            // through the branch above instead.
            if (LinphoneActivity.instance().accountState == 5) {

                listener.statusFragment.getActivity().runOnUiThread(new UpdateDisplayRunnable(this));
            }
        } catch (Exception ignored) {
        }
    }


}
