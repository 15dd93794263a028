/*
 * Stand-in for com.google.firebase.database.DataSnapshot (Firebase Realtime Database SDK, not
 * served here): the value at a path of the in-memory tree as it was when the event was made.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    /** String, Long, Double, Boolean, a Map or a List; null when nothing is stored. */
    public Object getValue() {
        return FirebaseDatabase.toJava(node);
    }

    /** The value mapped onto a class: its fields by name (PropertyName where given). */
    public <T> T getValue(Class<T> valueType) {
        return node == null ? null : FirebaseDatabase.GSON.fromJson(FirebaseDatabase.toJson(node), valueType);
    }

    /** The children in the order of the query that made this snapshot. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> e : FirebaseDatabase.castMap(node).entrySet()) {
                children.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
            }
        }
        return children;
    }
}
