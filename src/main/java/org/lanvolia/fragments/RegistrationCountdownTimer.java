/*
 * Delays a first-call retry: the countdown ignores its ticks and, when it ends, starts
 * RetryLauncherThread, which carries this timer's fragment and registration state on to
 * FirstCallRetryThread.
 */
package org.lanvolia.fragments;

import android.os.CountDownTimer;

import org.linphone.core.RegistrationState;

class RegistrationCountdownTimer extends CountDownTimer {

    final StatusFragment statusFragment;
    final RegistrationState state;

    RegistrationCountdownTimer(StatusFragment fragment, long millisInFuture, long countDownInterval, RegistrationState registrationState) {
        super(millisInFuture, countDownInterval);
        statusFragment = fragment;
        state = registrationState;
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    @Override
    public void onFinish() {
        // Cancels the timer the fragment holds in registrationTimer before the retry starts.
        statusFragment.registrationTimer.cancel();
        new RetryLauncherThread(this).start();
    }


}
