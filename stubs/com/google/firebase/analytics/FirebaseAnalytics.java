/*
 * Stand-in for Google Analytics for Firebase, which no registry serves. It sends nothing: it
 * records each event that it is given, per app process.
 */
package com.google.firebase.analytics;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private final Application application;
    final List<String> eventNames = new ArrayList<>();
    final List<Bundle> eventParams = new ArrayList<>();

    private FirebaseAnalytics(Application application) {
        this.application = application;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        Application application = (Application) context.getApplicationContext();
        if (instance == null || instance.application != application) {
            instance = new FirebaseAnalytics(application);
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        synchronized (this) {
            eventNames.add(name);
            eventParams.add(params);
        }
    }
}
