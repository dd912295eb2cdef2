/*
 * Stand-in for Cloud Storage for Firebase, which no registry serves. The client and an
 * in-memory server in one: uploaded bytes are kept under their path, and a file's download URL
 * is an address on the backend stand-in's server, which serves them from here.
 */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    final Map<String, byte[]> files = new HashMap<>();

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(this, location.replaceAll("^/+|/+$", ""));
    }
}
