// Stand-in for Firebase Authentication's FirebaseAuth: no real accounts, see stubs/ in README.
package com.google.firebase.auth;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Every sign-in succeeds; one instance per running Application. */
public class FirebaseAuth {
    public interface AuthStateListener {
        void onAuthStateChanged(@NonNull FirebaseAuth auth);
    }

    private static FirebaseAuth instance;
    private static Application owner;

    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        Application app = ActivityThread.currentApplication();
        if (instance == null || owner != app) {
            instance = new FirebaseAuth();
            owner = app;
        }
        return instance;
    }

    /**
     * Real Firebase checks the password and fails the task for wrong credentials. This stub
     * returns a successful task for every pair and only replaces the user when the email differs.
     */
    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        if (currentUser == null || !currentUser.email.equalsIgnoreCase(email)) {
            currentUser = new FirebaseUser(email);
            for (AuthStateListener listener : listeners) {
                tell(listener);
            }
        }
        return Tasks.forResult(new AuthResult());
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void addAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.add(listener);
        tell(listener);
    }

    public void removeAuthStateListener(@NonNull AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void tell(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listeners.contains(listener)) {
                    listener.onAuthStateChanged(FirebaseAuth.this);
                }
            }
        });
    }
}
