package org.lanvolia.fragments;

import android.os.Build;

import java.util.HashMap;

/**
 * Form parameters for the "init" API call, built when the map is constructed.
 */
class InitRequestParams extends HashMap<String, String> {
    final InitRequestThread requestThread;
    final String username;

    InitRequestParams(InitRequestThread initRequestThread, String str) {
        this.requestThread = initRequestThread;
        this.username = str;
        put("method", "init");
        put("returnformat", "json");
        put("username", str);
        // The operator name is read from the fragment at construction time, not when the request
        // is sent.
        put("isp", initRequestThread.urlListener.listener.statusFragment.getOperatorName());
        put("app_version", "5094");
        put("android_os", Build.VERSION.RELEASE);
    }
}
