package org.lanvolia.fragments;

/**
 * Posted to the UI thread so failureCount is written on that thread.
 */
class ResetFailureCountRunnable implements Runnable {
    final RegistrationCheckThread checkThread;

    ResetFailureCountRunnable(RegistrationCheckThread registrationCheckThread) {
        this.checkThread = registrationCheckThread;
    }

    @Override
    public void run() {
        this.checkThread.listener.statusFragment.failureCount = 0;
    }
}
