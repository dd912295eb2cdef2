/* Stand-in for com.google.firebase.FirebaseException (see auth.FirebaseAuth). */
package com.google.firebase;

public class FirebaseException extends Exception {
    public FirebaseException(String message) {
        super(message);
    }
}
