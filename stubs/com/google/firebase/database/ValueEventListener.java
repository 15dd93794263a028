/*
 * Stand-in for com.google.firebase.database.ValueEventListener (Firebase Realtime Database SDK,
 * not served here): told the whole value at a path, on registration and after each change.
 */
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
