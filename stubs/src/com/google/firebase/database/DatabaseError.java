// Stand-in for Firebase Realtime Database's DatabaseError: in-memory, see stubs/ in README.
package com.google.firebase.database;

public class DatabaseError {
    private final int code;

    public DatabaseError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
