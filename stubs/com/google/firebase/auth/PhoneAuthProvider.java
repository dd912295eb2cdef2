/*
 * Stand-in for com.google.firebase.auth.PhoneAuthProvider (see FirebaseAuth). It makes a
 * six-digit code for each verification and "sends" it as a log line under the tag "SMS", which
 * stands for the text message that the phone would receive.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.firebase.FirebaseException;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class PhoneAuthProvider {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, String[]> sent = new HashMap<>();

    public static void verifyPhoneNumber(PhoneAuthOptions options) {
        Handler main = new Handler(Looper.getMainLooper());
        if (options.phoneNumber == null || !options.phoneNumber.matches("\\+[0-9]{7,15}")) {
            main.post(() -> options.callbacks.onVerificationFailed(
                    new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_PHONE_NUMBER",
                            "The format of the phone number provided is incorrect.")));
            return;
        }
        String verificationId = UUID.randomUUID().toString();
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        synchronized (sent) {
            sent.put(verificationId, new String[] {options.phoneNumber, code});
        }
        Log.i("SMS", options.phoneNumber + ": " + code + " is your verification code.");
        main.post(() -> options.callbacks.onCodeSent(verificationId, new ForceResendingToken()));
    }

    public static PhoneAuthCredential getCredential(String verificationId, String smsCode) {
        return new PhoneAuthCredential(verificationId, smsCode);
    }

    static boolean matches(PhoneAuthCredential credential) {
        String[] entry;
        synchronized (sent) {
            entry = sent.get(credential.verificationId);
        }
        if (entry == null || !entry[1].equals(credential.smsCode)) {
            return false;
        }
        credential.phoneNumber = entry[0];
        return true;
    }

    static String uidFor(String phoneNumber) {
        return UUID.nameUUIDFromBytes(phoneNumber.getBytes()).toString().replace("-", "").substring(0, 28);
    }

    public static class ForceResendingToken {
    }

    public abstract static class OnVerificationStateChangedCallbacks {
        public void onCodeSent(String verificationId, ForceResendingToken token) {
        }

        public abstract void onVerificationCompleted(PhoneAuthCredential credential);

        public abstract void onVerificationFailed(FirebaseException exception);
    }
}
