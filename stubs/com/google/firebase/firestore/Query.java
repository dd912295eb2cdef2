/* Stand-in for com.google.firebase.firestore.Query (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collectionPath;
    final List<Predicate<Map<String, Object>>> filters = new ArrayList<>();
    String orderField;
    Direction orderDirection;

    Query(FirebaseFirestore firestore, String collectionPath) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
    }

    private Query with(Predicate<Map<String, Object>> filter) {
        Query query = new Query(firestore, collectionPath);
        query.filters.addAll(filters);
        query.orderField = orderField;
        query.orderDirection = orderDirection;
        if (filter != null) {
            query.filters.add(filter);
        }
        return query;
    }

    public Query whereEqualTo(String field, Object value) {
        Object wanted = value instanceof Date ? new Timestamp((Date) value) : value;
        return with(doc -> doc.containsKey(field) && compare(doc.get(field), wanted) == 0);
    }

    public Query whereIn(String field, List<? extends Object> values) {
        return with(doc -> doc.containsKey(field) && values.stream().anyMatch(v -> compare(doc.get(field), v) == 0));
    }

    public Query whereGreaterThan(String field, Object value) {
        Object bound = value instanceof Date ? new Timestamp((Date) value) : value;
        return with(doc -> doc.get(field) != null && comparable(doc.get(field), bound) && compare(doc.get(field), bound) > 0);
    }

    public Query orderBy(String field, Direction direction) {
        Query query = with(doc -> doc.containsKey(field));
        query.orderField = field;
        query.orderDirection = direction;
        return query;
    }

    public Task<QuerySnapshot> get() {
        return Tasks.forResult(run());
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Listener registration = new Listener(listener);
        synchronized (firestore) {
            firestore.listeners.add(registration);
        }
        registration.deliverIfChanged();
        return registration;
    }

    QuerySnapshot run() {
        List<QueryDocumentSnapshot> documents = new ArrayList<>();
        synchronized (firestore) {
            Map<String, Map<String, Object>> collection = firestore.collections.get(collectionPath);
            if (collection != null) {
                for (Map.Entry<String, Map<String, Object>> entry : collection.entrySet()) {
                    if (filters.stream().allMatch(f -> f.test(entry.getValue()))) {
                        documents.add(new QueryDocumentSnapshot(entry.getKey(), new java.util.LinkedHashMap<>(entry.getValue())));
                    }
                }
            }
        }
        if (orderField != null) {
            Comparator<QueryDocumentSnapshot> order = (a, b) -> compare(a.fields.get(orderField), b.fields.get(orderField));
            documents.sort(orderDirection == Direction.DESCENDING ? order.reversed() : order);
        }
        return new QuerySnapshot(documents);
    }

    private static boolean comparable(Object a, Object b) {
        return (a instanceof Number && b instanceof Number) || (a != null && b != null && a.getClass() == b.getClass());
    }

    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Comparable && b != null && a.getClass() == b.getClass()) {
            return ((Comparable<Object>) a).compareTo(b);
        }
        return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : String.valueOf(a).compareTo(String.valueOf(b)));
    }

    /** A snapshot listener; it hears the query again after each write that changes its result. */
    class Listener implements ListenerRegistration {
        final EventListener<QuerySnapshot> listener;
        List<Map<String, Object>> delivered;
        List<String> deliveredIds;

        Listener(EventListener<QuerySnapshot> listener) {
            this.listener = listener;
        }

        void deliverIfChanged() {
            QuerySnapshot snapshot = run();
            List<Map<String, Object>> fields = new ArrayList<>();
            List<String> ids = new ArrayList<>();
            for (QueryDocumentSnapshot document : snapshot) {
                fields.add(document.fields);
                ids.add(document.getId());
            }
            synchronized (this) {
                if (ids.equals(deliveredIds) && fields.equals(delivered)) {
                    return;
                }
                delivered = fields;
                deliveredIds = ids;
            }
            FirebaseFirestore.post(() -> {
                boolean live;
                synchronized (firestore) {
                    live = firestore.listeners.contains(this);
                }
                if (live) {
                    listener.onEvent(snapshot, null);
                }
            });
        }

        @Override
        public void remove() {
            synchronized (firestore) {
                firestore.listeners.remove(this);
            }
        }
    }
}
