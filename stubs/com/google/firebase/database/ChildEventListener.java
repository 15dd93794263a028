/*
 * Stand-in for com.google.firebase.database.ChildEventListener (Firebase Realtime Database SDK,
 * not served here): told each child added, changed or removed under a path. previousChildName is
 * the key of the child before it in the query's order, or null for the first.
 */
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
