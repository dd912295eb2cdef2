/* Stand-in for com.google.firebase.database.Query (see FirebaseDatabase). */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    String orderBy;
    Object startAt;
    Object endAt;

    Query(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    private Query copy() {
        Query query = new Query(database, path);
        query.orderBy = orderBy;
        query.startAt = startAt;
        query.endAt = endAt;
        return query;
    }

    public Query orderByChild(String child) {
        Query query = copy();
        query.orderBy = child;
        return query;
    }

    public Query equalTo(String value) {
        Query query = copy();
        query.startAt = value;
        query.endAt = value;
        return query;
    }

    public Query startAt(String value) {
        Query query = copy();
        query.startAt = value;
        return query;
    }

    public Query endAt(String value) {
        Query query = copy();
        query.endAt = value;
        return query;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration registration = new Registration(listener, false);
        synchronized (database) {
            database.registrations.add(registration);
        }
        registration.deliverIfChanged();
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Registration(listener, true).deliverIfChanged();
    }

    /** Removes the listener wherever it was added under this location, with or without a query. */
    public void removeEventListener(ValueEventListener listener) {
        synchronized (database) {
            database.registrations.removeIf(r -> r.listener == listener && r.query().path.equals(path));
        }
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1),
                DataSnapshot.copy(database.read(path)), this);
    }

    boolean inRange(Object value) {
        if (startAt != null && DataSnapshot.compare(value, startAt) < 0) {
            return false;
        }
        return endAt == null || DataSnapshot.compare(value, endAt) <= 0;
    }

    /** One listener at this query; it hears each change of the data that it covers. */
    class Registration {
        final ValueEventListener listener;
        final boolean once;
        Object delivered;
        boolean hasDelivered;

        Registration(ValueEventListener listener, boolean once) {
            this.listener = listener;
            this.once = once;
        }

        Query query() {
            return Query.this;
        }

        void deliverIfChanged() {
            DataSnapshot snapshot = snapshot();
            synchronized (this) {
                if (hasDelivered && Objects.equals(delivered, snapshot.value)) {
                    return;
                }
                hasDelivered = true;
                delivered = snapshot.value;
            }
            database.post(() -> {
                boolean live;
                synchronized (database) {
                    live = once || database.registrations.contains(this);
                }
                if (live) {
                    listener.onDataChange(snapshot);
                }
            });
        }
    }
}
