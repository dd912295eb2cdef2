/* Stand-in for com.google.firebase.firestore.DocumentSnapshot (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Map;

public class DocumentSnapshot {
    final String id;
    final Map<String, Object> fields;

    DocumentSnapshot(String id, Map<String, Object> fields) {
        this.id = id;
        this.fields = fields;
    }

    public String getId() {
        return id;
    }

    public boolean exists() {
        return fields != null;
    }

    public <T> T toObject(Class<T> valueType) {
        return fields == null ? null : FirebaseFirestore.toObject(fields, valueType);
    }

    public Object get(String field) {
        return fields == null ? null : fields.get(field);
    }

    public String getString(String field) {
        Object value = fields == null ? null : fields.get(field);
        return value == null ? null : (String) value;
    }

    public Timestamp getTimestamp(String field) {
        return fields == null ? null : (Timestamp) fields.get(field);
    }
}
