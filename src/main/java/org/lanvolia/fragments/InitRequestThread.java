package org.lanvolia.fragments;

import android.widget.Toast;

import api.ApiClient;

import java.io.IOException;

/**
 * Fetches the init endpoint off the UI thread, then always posts InitResponseHandler to the UI
 * thread.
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
            if (this.urlListener.listener.statusFragment.getActivity() != null) {
                // This toast is built but never shown.
                Toast.makeText(this.urlListener.listener.statusFragment.getActivity(), "Init service temporarily down", 0);
            }
        }
        // Throws if the fragment has detached, because getActivity() is then null.
        this.urlListener.listener.statusFragment.getActivity().runOnUiThread(new InitResponseHandler(this));
    }
}
