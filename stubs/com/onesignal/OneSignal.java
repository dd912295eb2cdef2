/*
 * Stand-in for the OneSignal push SDK (com.onesignal), which no registry serves.
 * It reaches no server: it records the context, the app id and the calls it is given.
 */
package com.onesignal;

import android.content.Context;

import java.util.UUID;

public class OneSignal {
    public enum LOG_LEVEL { NONE, VERBOSE }

    static LOG_LEVEL logLevel;
    static LOG_LEVEL visualLogLevel;
    static Context appContext;
    static String appId;
    static boolean promptedForPush;
    static String userId;

    public static void setLogLevel(LOG_LEVEL level, LOG_LEVEL visualLevel) {
        logLevel = level;
        visualLogLevel = visualLevel;
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
        if (userId == null) {
            userId = UUID.randomUUID().toString();
        }
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    public static void promptForPushNotifications() {
        promptedForPush = true;
    }

    /** The device's subscription; its user id is null until OneSignal is initialised. */
    public static OSDeviceState getDeviceState() {
        return new OSDeviceState(userId);
    }
}
