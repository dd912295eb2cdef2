package org.lanvolia.fragments;

import android.widget.Toast;

import network.ApiRequest;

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
        this.urlListener.listener.fragment.statusFor(this.urlListener.state);
        try {
            String str = this.urlListener.listener.fragment.userNumber;
            ApiRequest apiRequest = new ApiRequest();
            try {
                this.urlListener.listener.fragment.extraDisplay = apiRequest.request(this.initUrl, new InitRequestParams(this, str));
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            if (this.urlListener.listener.fragment.getActivity() != null) {
                // This toast is built but never shown.
                Toast.makeText(this.urlListener.listener.fragment.getActivity(), "Init service temporarily down", 0);
            }
        }
        // Throws if the fragment has detached, because getActivity() is then null.
        this.urlListener.listener.fragment.getActivity().runOnUiThread(new InitResponseHandler(this));
    }
}
