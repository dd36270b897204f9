package com.google.firebase.database;

/**
 * Stand-in for a Firebase error. The in-memory database has no server to refuse it, so it makes none.
 */
public class DatabaseError {

    public DatabaseException toException() {
        return new DatabaseException("Database error");
    }
}
