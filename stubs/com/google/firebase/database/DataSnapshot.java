/* Stand-in for com.google.firebase.database.DataSnapshot (see FirebaseDatabase). */
package com.google.firebase.database;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    final String key;
    final Object value;
    final Query query;

    DataSnapshot(String key, Object value, Query query) {
        this.key = key;
        this.value = value;
        this.query = query;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return key;
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String part : path.split("/")) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return new DataSnapshot(path.substring(path.lastIndexOf('/') + 1), node, null);
    }

    /** The value as the real client gives it: a Map, a String, a Long, a Double or a Boolean. */
    public Object getValue() {
        return copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) {
            return null;
        }
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(value), valueType);
    }

    /** The children in the order of the query: by the ordered child's value, else by key. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                DataSnapshot child = new DataSnapshot(entry.getKey(), entry.getValue(), null);
                if (query == null || query.orderBy == null || query.inRange(child.child(query.orderBy).value)) {
                    children.add(child);
                }
            }
        }
        Comparator<DataSnapshot> byKey = (a, b) -> compare(a.key, b.key);
        if (query != null && query.orderBy != null) {
            String orderBy = query.orderBy;
            children.sort(((Comparator<DataSnapshot>) (a, b) -> compare(a.child(orderBy).value, b.child(orderBy).value))
                    .thenComparing(byKey));
        } else {
            children.sort(byKey);
        }
        return children;
    }

    /** Firebase's order: nothing, false, true, numbers, then strings (whole-number keys as numbers), then objects. */
    static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) {
            return rank;
        }
        if (a instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        if (a instanceof String) {
            Long x = asKeyNumber((String) a);
            Long y = asKeyNumber((String) b);
            if (x != null && y != null) {
                return Long.compare(x, y);
            }
            if (x != null || y != null) {
                return x != null ? -1 : 1;
            }
            return ((String) a).compareTo((String) b);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 2 : 1;
        }
        if (value instanceof Number) {
            return 3;
        }
        return value instanceof String ? 4 : 5;
    }

    private static Long asKeyNumber(String key) {
        try {
            return key.matches("-?[0-9]{1,18}") ? Long.parseLong(key) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Turns parsed JSON into the tree the database keeps: Maps, Strings, Longs, Doubles, Booleans. */
    static Object toTree(JsonElement json) {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) json).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null) {
                    map.put(entry.getKey(), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        if (json.isJsonArray()) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (int i = 0; i < json.getAsJsonArray().size(); i++) {
                Object child = toTree(json.getAsJsonArray().get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
            return map.isEmpty() ? null : map;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            if (number.stripTrailingZeros().scale() <= 0) {
                return number.longValue();
            }
            return number.doubleValue();
        }
        return primitive.getAsString();
    }

    static Object copy(Object node) {
        if (node instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) node).entrySet()) {
                map.put(entry.getKey(), copy(entry.getValue()));
            }
            return map;
        }
        return node;
    }
}
