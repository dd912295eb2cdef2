/* Stand-in for com.onesignal.OneSignalHmsEventBridge (see OneSignal): it records the HMS pushes and tokens it is given. */
package com.onesignal;

import android.content.Context;

import com.huawei.hms.push.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public class OneSignalHmsEventBridge {
    static final List<String> messages = new ArrayList<>();
    static String token;

    public static void onMessageReceived(Context context, RemoteMessage message) {
        synchronized (messages) {
            messages.add(message.getData());
        }
    }

    public static void onNewToken(Context context, String newToken) {
        token = newToken;
    }
}
