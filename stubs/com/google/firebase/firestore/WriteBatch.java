/* Stand-in for com.google.firebase.firestore.WriteBatch (see FirebaseFirestore): writes all at commit. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {
    private final FirebaseFirestore firestore;
    private final List<Object[]> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference document, Object data) {
        writes.add(new Object[] {document, FirebaseFirestore.toFields(data)});
        return this;
    }

    public WriteBatch delete(DocumentReference document) {
        writes.add(new Object[] {document, null});
        return this;
    }

    public Task<Void> commit() {
        synchronized (firestore) {
            for (Object[] write : writes) {
                firestore.write((DocumentReference) write[0], (Map<String, Object>) write[1]);
            }
        }
        firestore.changed();
        return Tasks.forResult(null);
    }
}
