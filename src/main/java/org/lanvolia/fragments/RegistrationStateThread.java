package org.lanvolia.fragments;

import org.linphone.core.RegistrationState;

/**
 * Background check of registration state that hands work to the UI thread when the state reads
 * "Connecting".
 */
class RegistrationStateThread extends Thread {
    final RegistrationListener listener;
    final RegistrationState state;

    RegistrationStateThread(RegistrationListener registrationListener, RegistrationState registrationState) {
        this.listener = registrationListener;
        this.state = registrationState;
    }

    @Override
    public void run() {
        try {
            // The lastRetry check makes the post-registration work run once, until lastRetry is
            // reset to 0.
            if (this.listener.statusFragment.statusFor(this.state).equals("Connecting") && this.listener.statusFragment.lastRetry == 0) {
                this.listener.statusFragment.getActivity().runOnUiThread(new PostRegistrationRunnable(this));
            }
        } catch (Exception e) {
        }
    }
}
