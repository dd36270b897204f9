package com.google.firebase.database;

/**
 * Stand-in for Firebase's database exception.
 */
public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
