// Stand-in for Firebase Realtime Database's Query: in-memory, see stubs/ in README.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import java.util.List;

/** A location in the in-memory tree plus an optional child to order its children by. */
public class Query {
    final FirebaseDatabase db;
    final List<String> path;
    final String orderBy;

    Query(FirebaseDatabase db, List<String> path, String orderBy) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
    }

    public Query orderByChild(@NonNull String path) {
        return new Query(db, this.path, path);
    }

    public ValueEventListener addValueEventListener(@NonNull ValueEventListener listener) {
        db.register(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(@NonNull ValueEventListener listener) {
        db.register(this, listener, true);
    }

    public void removeEventListener(@NonNull ValueEventListener listener) {
        db.unregister(path, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(db, path);
    }

    DataSnapshot snapshot() {
        return new DataSnapshot(getRef(), db.read(path), orderBy);
    }
}
