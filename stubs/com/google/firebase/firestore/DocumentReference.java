/* Stand-in for com.google.firebase.firestore.DocumentReference (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class DocumentReference {
    final FirebaseFirestore firestore;
    final String collectionPath;
    final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    public Task<Void> delete() {
        firestore.write(this, null);
        firestore.changed();
        return Tasks.forResult(null);
    }
}
