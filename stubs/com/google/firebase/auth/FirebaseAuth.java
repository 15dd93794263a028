/*
 * Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase Auth SDK, not served here, and
 * its sign-in service can't be reached). signInWithCustomToken signs in the user whose uid the
 * token's payload names (the JWT the local API server's /user/jwt hands out); the user stays
 * signed in for the life of the process. Listeners hear of the state when added and after each
 * sign-in and sign-out, on the main thread.
 */
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private static FirebaseAuth instance;

    private final Handler mainThread = new Handler(Looper.getMainLooper());
    private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The token is a JWT; its payload's "uid" claim is the user's id. */
    public Task<AuthResult> signInWithCustomToken(String token) {
        String uid;
        try {
            String payload = new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), StandardCharsets.UTF_8);
            JsonElement claim = JsonParser.parseString(payload).getAsJsonObject().get("uid");
            uid = claim.getAsString();
        } catch (RuntimeException e) {
            return Tasks.forException(new IllegalArgumentException("The custom token format is incorrect", e));
        }
        FirebaseUser user = new FirebaseUser(uid);
        currentUser = user;
        notifyListeners();
        return Tasks.forResult(() -> user);
    }

    /** Listeners hear of it only when a user was signed in. */
    public void signOut() {
        if (currentUser != null) {
            currentUser = null;
            notifyListeners();
        }
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        mainThread.post(() -> {
            if (listeners.contains(listener)) listener.onAuthStateChanged(this);
        });
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        mainThread.post(() -> {
            for (AuthStateListener listener : listeners) listener.onAuthStateChanged(this);
        });
    }
}
