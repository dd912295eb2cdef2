/*
 * Stand-in for the Firebase Realtime Database client, which no registry serves. It is also the
 * server: one in-memory JSON tree, started from the seed stubs/firebase-seed.json. The app names
 * the database under several URLs, but the paths it reads and writes under them never overlap
 * (full_rate_db, initUrl, tickets, messages, user-tickets, LanvoliaUsers), so every URL opens
 * this one tree. Value events are delivered on the main looper, as the real client does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    static final Gson GSON = new Gson();
    final Map<String, Object> root = new LinkedHashMap<>();
    final List<Query.Registration> registrations = new ArrayList<>();
    boolean persistenceEnabled;
    private boolean seeded;

    private FirebaseDatabase() {
    }

    /**
     * Loads the seed on first use, when the backend stand-in has started: "${backend}" in it
     * becomes the address that the backend published.
     */
    private void loadSeed() {
        seeded = true;
        InputStream seed = FirebaseDatabase.class.getResourceAsStream("/firebase-seed.json");
        if (seed != null) {
            String text = new Scanner(seed, "UTF-8").useDelimiter("\\A").next();
            String backend = System.getProperty("lanvolia.backend");
            if (backend != null) {
                text = text.replace("${backend}", backend);
            }
            Object tree = DataSnapshot.toTree(JsonParser.parseString(text));
            if (tree instanceof Map) {
                root.putAll((Map<String, Object>) tree);
            }
        }
        // The support desk's server works on this database: it starts with it.
        backend.SupportDesk.start(this);
    }

    public static synchronized FirebaseDatabase getInstance(String url) {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public void setPersistenceEnabled(boolean enabled) {
        persistenceEnabled = enabled;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<>());
    }

    synchronized Object read(List<String> path) {
        if (!seeded) {
            loadSeed();
        }
        Object node = root;
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    /** Writes value (already a tree, or null to delete) at path, then tells the listeners. */
    void write(List<String> path, Object value) {
        synchronized (this) {
            if (!seeded) {
                loadSeed();
            }
            if (path.isEmpty()) {
                root.clear();
                if (value instanceof Map) {
                    root.putAll((Map<String, Object>) value);
                }
            } else {
                Map<String, Object> node = root;
                for (String key : path.subList(0, path.size() - 1)) {
                    Object next = node.get(key);
                    if (!(next instanceof Map)) {
                        if (value == null) {
                            return;
                        }
                        next = new LinkedHashMap<String, Object>();
                        node.put(key, next);
                    }
                    node = (Map<String, Object>) next;
                }
                String last = path.get(path.size() - 1);
                if (value == null || (value instanceof Map && ((Map<?, ?>) value).isEmpty())) {
                    node.remove(last);
                } else {
                    node.put(last, value);
                }
            }
        }
        dispatch();
    }

    void dispatch() {
        List<Query.Registration> current;
        synchronized (this) {
            current = new ArrayList<>(registrations);
        }
        for (Query.Registration registration : current) {
            registration.deliverIfChanged();
        }
    }

    void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
