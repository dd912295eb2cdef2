package org.lanvolia.fragments;

import android.app.Activity;
import android.widget.Toast;

import api.ApiClient;

import java.io.IOException;

/**
 * Fetches the init endpoint off the UI thread, then posts InitResponseHandler to the UI thread
 * while the fragment is still attached.
 */
class InitRequestThread extends Thread {
    final String initUrl;
    final InitUrlListener urlListener;

    InitRequestThread(InitUrlListener initUrlListener, String str) {
        this.urlListener = initUrlListener;
        this.initUrl = str;
    }

    @Override
    public void run() {
        // The returned status string is not used here.
        this.urlListener.listener.statusFragment.statusFor(this.urlListener.state);
        try {
            String str = this.urlListener.listener.statusFragment.userNumber;
            ApiClient apiRequest = new ApiClient();
            try {
                this.urlListener.listener.statusFragment.extraValue = apiRequest.sendRequest(this.initUrl, new InitRequestParams(this, str));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            Activity failedActivity = this.urlListener.listener.statusFragment.getActivity();
            if (failedActivity != null) {
                // This thread has no looper, so the toast is shown from the UI thread.
                failedActivity.runOnUiThread(() -> Toast.makeText(failedActivity, "Init service temporarily down", 0).show());
            }
        }
        // Once the fragment has detached, getActivity() is null and there is no screen to update.
        Activity activity = this.urlListener.listener.statusFragment.getActivity();
        if (activity != null) {
            activity.runOnUiThread(new InitResponseHandler(this));
        }
    }
}
