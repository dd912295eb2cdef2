/* Stand-in for com.google.firebase.firestore.QueryDocumentSnapshot (see FirebaseFirestore). */
package com.google.firebase.firestore;

import java.util.Map;

public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> fields) {
        super(id, fields);
    }
}
