/*
 * Stand-in for com.google.firebase.FirebaseApp (see auth.FirebaseAuth): a named Firebase
 * project that the app set up, per app process.
 */
package com.google.firebase;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FirebaseApp {
    private static final List<FirebaseApp> apps = new ArrayList<>();

    private final Context context;
    private final String name;
    private final FirebaseOptions options;

    private FirebaseApp(Context context, String name, FirebaseOptions options) {
        this.context = context;
        this.name = name;
        this.options = options;
    }

    public static synchronized List<FirebaseApp> getApps(Context context) {
        apps.removeIf(app -> app.context != context.getApplicationContext());
        return new ArrayList<>(apps);
    }

    public static synchronized FirebaseApp initializeApp(Context context, FirebaseOptions options, String name) {
        FirebaseApp app = new FirebaseApp(context.getApplicationContext(), name, options);
        apps.add(app);
        return app;
    }

    public String getName() {
        return name;
    }
}
