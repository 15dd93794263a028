/*
 * Stand-in for com.google.firebase.database.DatabaseError (Firebase Realtime Database SDK, not
 * served here). The in-memory database has no permissions or network, so it reports no errors;
 * the type is what listeners receive in onCancelled.
 */
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
