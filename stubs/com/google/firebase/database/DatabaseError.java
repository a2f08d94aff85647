// Stand-in for Firebase Realtime Database's cancel reason (the in-memory tree has no access rules, so none occurs).
package com.google.firebase.database;

public class DatabaseError {
    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException(message);
    }
}
