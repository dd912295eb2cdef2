/*
 * Only starts FirstCallRetryThread, which reaches the fragment and registration state through this
 * thread's timer field.
 */
package org.lanvolia.fragments;

class RetryLauncherThread extends Thread {
    final RegistrationCountdownTimer timer;

    RetryLauncherThread(RegistrationCountdownTimer countdownTimer) {
        timer = countdownTimer;
    }

    public void run() {
        try {
            new FirstCallRetryThread(this).start();
        } catch (Exception ignored) {
        }
    }
}
