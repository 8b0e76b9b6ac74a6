// Stand-in for Firebase Realtime Database's DataSnapshot: in-memory, see stubs/ in README.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/** A copy of the data at a location, taken when it was answered. */
public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;
    private final String orderBy;

    DataSnapshot(DatabaseReference ref, Object value, String orderBy) {
        this.ref = ref;
        this.value = value;
        this.orderBy = orderBy;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (!(value instanceof Map)) {
            return children;
        }
        final Map<?, ?> map = (Map<?, ?>) value;
        List<String> keys = new ArrayList<>();
        for (Object key : map.keySet()) {
            keys.add((String) key);
        }
        final List<String> orderPath = orderBy == null ? null : FirebaseDatabase.join(Collections.<String>emptyList(), orderBy);
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                if (orderPath != null) {
                    int c = compareValues(FirebaseDatabase.lookup(map.get(a), orderPath), FirebaseDatabase.lookup(map.get(b), orderPath));
                    if (c != 0) {
                        return c;
                    }
                }
                return compareKeys(a, b);
            }
        });
        for (String key : keys) {
            children.add(new DataSnapshot(ref.child(key), map.get(key), null));
        }
        return children;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public String getKey() {
        return ref.getKey();
    }

    /** A fresh copy each call: maps come back as Map&lt;String, Object&gt;, leaves as stored. */
    public Object getValue() {
        return FirebaseDatabase.copy(value);
    }

    public DataSnapshot child(@NonNull String path) {
        List<String> segments = FirebaseDatabase.join(Collections.<String>emptyList(), path);
        return new DataSnapshot(ref.child(path), FirebaseDatabase.lookup(value, segments), null);
    }

    public boolean hasChild(@NonNull String path) {
        return child(path).value != null;
    }

    public DatabaseReference getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }

    /** Integer keys first (numerically), then the others lexicographically. */
    private static int compareKeys(String a, String b) {
        Integer x = asInt(a);
        Integer y = asInt(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        if (x != null) {
            return -1;
        }
        if (y != null) {
            return 1;
        }
        return a.compareTo(b);
    }

    private static Integer asInt(String key) {
        try {
            int n = Integer.parseInt(key);
            return String.valueOf(n).equals(key) ? n : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** null, false, true, numbers, strings, maps. */
    private static int compareValues(Object a, Object b) {
        int c = Integer.compare(rank(a), rank(b));
        if (c != 0) {
            return c;
        }
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof Map || a == null || a instanceof Boolean) {
            return 0;
        }
        return a.toString().compareTo(b.toString());
    }

    private static int rank(Object v) {
        if (v == null) {
            return 0;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 2 : 1;
        }
        if (v instanceof Number) {
            return 3;
        }
        if (v instanceof Map) {
            return 5;
        }
        return 4;
    }
}
