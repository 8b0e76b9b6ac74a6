// Stand-in for Firebase Realtime Database's DatabaseReference: in-memory, see stubs/ in README.
package com.google.firebase.database;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class DatabaseReference extends Query {
    private static long lastMillis;
    private static int counter;

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path, null);
    }

    public DatabaseReference child(@NonNull String path) {
        return new DatabaseReference(db, FirebaseDatabase.join(this.path, path));
    }

    /** A child with a new unique, chronologically ordered key; nothing is written. */
    public DatabaseReference push() {
        String key;
        synchronized (DatabaseReference.class) {
            long now = System.currentTimeMillis();
            if (now > lastMillis) {
                lastMillis = now;
                counter = 0;
            } else {
                counter++;
            }
            // Firebase push keys are 20 characters of encoded time and randomness. Here the key is
            // a dash, 13 millisecond digits and a 4-digit counter.
            key = String.format("-%013d%04d", lastMillis, counter);
        }
        return child(key);
    }

    public Task<Void> setValue(Object value) {
        db.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    @Override
    public DatabaseReference getRef() {
        return this;
    }
}
