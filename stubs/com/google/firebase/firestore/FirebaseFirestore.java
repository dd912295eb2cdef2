/*
 * Stand-in for Cloud Firestore, which no registry serves. The client and an in-memory server in
 * one: collections of documents (field maps) under slash paths, written by set, batch and
 * delete, read by get() and snapshot listeners with whereEqualTo, whereIn, whereGreaterThan and
 * orderBy. Events and task results come on the main looper, as with the real client.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.Timestamp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseFirestore {
    private static FirebaseFirestore instance;

    /** Documents by collection path, then by id, each a map of fields. */
    final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();
    final List<Query.Listener> listeners = new ArrayList<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath.replaceAll("^/+|/+$", ""));
    }

    /** The document at a slash path of collection and document ids, such as "my-lanvolia/abc". */
    public DocumentReference document(String documentPath) {
        String path = documentPath.replaceAll("^/+|/+$", "");
        int slash = path.lastIndexOf('/');
        return new DocumentReference(this, path.substring(0, slash), path.substring(slash + 1));
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    synchronized void write(DocumentReference document, Map<String, Object> fields) {
        Map<String, Map<String, Object>> documents = collections.computeIfAbsent(document.collectionPath, k -> new LinkedHashMap<>());
        if (fields == null) {
            documents.remove(document.id);
        } else {
            documents.put(document.id, fields);
        }
    }

    void changed() {
        List<Query.Listener> current;
        synchronized (this) {
            current = new ArrayList<>(listeners);
        }
        for (Query.Listener listener : current) {
            listener.deliverIfChanged();
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A document's fields from a Map or a bean's getters; dates are kept as Timestamps. */
    static Map<String, Object> toFields(Object data) {
        Map<String, Object> fields = new LinkedHashMap<>();
        if (data instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) data).entrySet()) {
                fields.put(String.valueOf(entry.getKey()), toValue(entry.getValue()));
            }
            return fields;
        }
        for (Method method : data.getClass().getMethods()) {
            String name = method.getName();
            if (method.getParameterCount() == 0 && name.startsWith("get") && name.length() > 3
                    && method.getDeclaringClass() != Object.class) {
                try {
                    fields.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), toValue(method.invoke(data)));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return fields;
    }

    private static Object toValue(Object value) {
        return value instanceof Date ? new Timestamp((Date) value) : value;
    }

    /** Fills a new T from the fields, by field name, as the real mapper does for a property. */
    static <T> T toObject(Map<String, Object> fields, Class<T> type) {
        try {
            T object = type.getDeclaredConstructor().newInstance();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) || !fields.containsKey(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    field.set(object, convert(fields.get(field.getName()), field.getType()));
                }
            }
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Could not deserialize object of " + type.getName(), e);
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Timestamp && type == Date.class) {
            return ((Timestamp) value).toDate();
        }
        if (value instanceof Number) {
            Number number = (Number) value;
            if (type == int.class || type == Integer.class) {
                return number.intValue();
            }
            if (type == long.class || type == Long.class) {
                return number.longValue();
            }
            if (type == double.class || type == Double.class) {
                return number.doubleValue();
            }
            if (type == String.class) {
                return String.valueOf(value);
            }
        }
        return value;
    }
}
