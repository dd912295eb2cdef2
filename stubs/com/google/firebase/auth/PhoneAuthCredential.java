/* Stand-in for com.google.firebase.auth.PhoneAuthCredential (see FirebaseAuth). */
package com.google.firebase.auth;

public class PhoneAuthCredential {
    final String verificationId;
    final String smsCode;
    String phoneNumber;

    PhoneAuthCredential(String verificationId, String smsCode) {
        this.verificationId = verificationId;
        this.smsCode = smsCode;
    }
}
