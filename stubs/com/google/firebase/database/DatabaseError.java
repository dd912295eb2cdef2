/* Stand-in for com.google.firebase.database.DatabaseError (see FirebaseDatabase). */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
