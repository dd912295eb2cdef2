/*
 * Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here. It signs in
 * on this device alone: anonymously, or with a phone credential whose code matches the one that
 * PhoneAuthProvider made. Results come back as real Play services Tasks.
 */
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private static final Map<FirebaseApp, FirebaseAuth> others = new WeakHashMap<>();

    private Application application;
    private FirebaseUser currentUser;

    /** The signed-in state belongs to the app's process: a new process starts signed out. */
    public static synchronized FirebaseAuth getInstance() {
        Application current = ActivityThread.currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseAuth();
            instance.application = current;
        }
        return instance;
    }

    /** The sign-in of another Firebase project: each app has its own, kept with the app. */
    public static synchronized FirebaseAuth getInstance(FirebaseApp app) {
        FirebaseAuth auth = others.get(app);
        if (auth == null) {
            auth = new FirebaseAuth();
            others.put(app, auth);
        }
        return auth;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", "").substring(0, 28), null);
        return Tasks.forResult(new AuthResult(currentUser));
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        if (!PhoneAuthProvider.matches(credential)) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        currentUser = new FirebaseUser(PhoneAuthProvider.uidFor(credential.phoneNumber), credential.phoneNumber);
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
