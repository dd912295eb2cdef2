/*
 * Stand-in for Firebase Cloud Messaging, which no registry serves. It reaches no server: the
 * registration token is made on the device, once per app process, and pushes reach the app only
 * when something hands a RemoteMessage to the app's FirebaseMessagingService.
 */
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private Application application;
    private String token;

    public static synchronized FirebaseMessaging getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseMessaging();
            instance.application = current;
        }
        return instance;
    }

    public synchronized Task<String> getToken() {
        if (token == null) {
            byte[] bytes = new byte[48];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return Tasks.forResult(token);
    }
}
