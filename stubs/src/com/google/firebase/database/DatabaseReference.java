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
            key = "-" + pad(Long.toString(lastMillis, 36), 9) + pad(Integer.toString(counter, 36), 4);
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

    private static String pad(String s, int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = s.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(s).toString();
    }
}
