package org.lanvolia.signin_signup;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;

/**
 * The second Firebase project, which the code screens use for phone sign-in when the backend
 * asks for it. It is set up on first use.
 */
public class FirebaseAppProvider {
    private static final String NAME = "verification";

    public static synchronized FirebaseApp getApp(Context context) {
        for (FirebaseApp app : FirebaseApp.getApps(context)) {
            if (app.getName().equals(NAME)) {
                return app;
            }
        }
        FirebaseOptions options = new FirebaseOptions.Builder()
                .setApplicationId(context.getString(org.lanvolia.R.string.verification_app_id))
                .setApiKey(context.getString(org.lanvolia.R.string.verification_api_key))
                .setProjectId(context.getString(org.lanvolia.R.string.verification_project_id))
                .build();
        return FirebaseApp.initializeApp(context, options, NAME);
    }
}
