/*
 * Stand-in for com.google.firebase.database.Query (Firebase Realtime Database SDK, not served
 * here): a path of the in-memory tree (FirebaseDatabase) with an optional order and limit, and
 * the listeners on it.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    /** Child key the children are ordered by (null: by their own key). */
    final String orderBy;
    /** Keep only the last this many children (0: all). */
    final int limit;

    Query(FirebaseDatabase database, List<String> path, String orderBy, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    /**
     * A second ordering replaces the first here, while the SDK throws when orderBy is called twice
     * on one query.
     */
    public Query orderByChild(String path) {
        return new Query(database, this.path, path, limit);
    }

    /**
     * Any limit is taken here, and 0 or less keeps all children, while the SDK throws for a limit
     * that is not positive or when a limit is already set.
     */
    public Query limitToLast(int limit) {
        return new Query(database, path, orderBy, limit);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(this, listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.addRegistration(new FirebaseDatabase.Registration(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeRegistrations(path, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeRegistrations(path, listener);
    }

    /** The children of node this query sees, in its order. */
    Map<String, Object> view(Object node) {
        Map<String, Object> view = new LinkedHashMap<>();
        if (!(node instanceof Map)) return view;
        List<Map.Entry<String, Object>> children = new ArrayList<>(FirebaseDatabase.castMap(node).entrySet());
        if (orderBy != null) {
            children.sort(Comparator.comparing((Map.Entry<String, Object> e) -> rank(childValue(e.getValue())))
                    .thenComparing(e -> childValue(e.getValue()), Query::compareValues)
                    .thenComparing(Map.Entry::getKey, FirebaseDatabase.KEY_ORDER));
        }
        for (Map.Entry<String, Object> e : children.subList(limit > 0 ? Math.max(0, children.size() - limit) : 0, children.size())) {
            view.put(e.getKey(), e.getValue());
        }
        return view;
    }

    private Object childValue(Object child) {
        Object value = child;
        for (String key : orderBy.split("/")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value;
    }

    /** Missing values first, then false, true, numbers, strings and objects. */
    private static int rank(Object value) {
        if (value == null) return 0;
        if (Boolean.FALSE.equals(value)) return 1;
        if (Boolean.TRUE.equals(value)) return 2;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    private static int compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }
}
