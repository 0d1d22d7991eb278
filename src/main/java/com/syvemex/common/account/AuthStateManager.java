/*
 * Keeps one AuthState in memory and mirrors it as JSON to a private preferences file. getState
 * loads it lazily on first use. The update methods apply a response to it and write it back
 * through updateState. Reads and writes of the stored JSON go through one lock, while the
 * in-memory copy sits in an atomic reference.
 */
package com.syvemex.common.account;

import android.content.Context;
import android.content.SharedPreferences;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Manages a the persistence of an {@link AuthState}. This class is a thread-safe singleton so that
 * all access to the backing store is done in a consistent manner.
 * Constructor is private to enforce singleton usage.
 */
public class AuthStateManager {
    /**
     * Held weakly, so once no caller keeps the manager it can be collected; getInstance then
     * builds a new one, which reloads from preferences on its next getState.
     */
    private static final AtomicReference<WeakReference<AuthStateManager>> instanceRef =
            new AtomicReference<>(new WeakReference<>(null));

    private final SharedPreferences prefs;
    private final ReentrantLock lock;
    private final AtomicReference<AuthState> state;

    private AuthStateManager(Context context) {
        this.prefs = context.getSharedPreferences("AuthState", Context.MODE_PRIVATE);
        this.lock = new ReentrantLock();
        this.state = new AtomicReference<>();
    }

    /**
     * Returns the singleton instance of this class.
     */
    public static AuthStateManager getInstance(Context context) {
        AuthStateManager manager = instanceRef.get().get();
        if (manager == null) {
            manager = new AuthStateManager(context.getApplicationContext());
            instanceRef.set(new WeakReference<>(manager));
        }

        return manager;
    }

    /**
     * A missing key or unparseable JSON yields a fresh, empty AuthState rather than an error.
     */
    private AuthState readStoredState() {
        this.lock.lock();
        try {
            String currentState = this.prefs.getString("state", null);
            if (currentState == null) {
                return new AuthState();
            } else {
                try {
                    return AuthState.jsonDeserialize(currentState);
                } catch (JSONException ex) {
                    return new AuthState();
                }
            }
        } finally {
            this.lock.unlock();
        }
    }

    private void writeStoredState(AuthState state) {
        this.lock.lock();
        try {
            SharedPreferences.Editor editor = this.prefs.edit();
            if (state != null) {
                editor.putString("state", state.jsonSerializeString());
            } else {
                editor.remove("state");
            }

            // commit writes synchronously and reports failure; the failure becomes an exception,
            // so updateState never caches a state that was not saved.
            if (!editor.commit()) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Returns the current {@link AuthState}.
     */
    public AuthState getState() {
        if (this.state.get() == null) {
            AuthState current = this.readStoredState();
            // If two threads load at once, only the first to set its copy wins; the other discards
            // its copy, and both return the same object.
            if (this.state.compareAndSet(null, current)) {
                return current;
            }
        }

        return this.state.get();
    }

    /**
     * Replaces the current {@link AuthState} with the provided value, and persists it.
     */
    public AuthState updateState(AuthState state) {
        // Persisting comes first, so a failed write throws before the cached value changes; null
        // removes the stored entry and empties the cache, so the next getState returns a fresh
        // AuthState.
        this.writeStoredState(state);
        this.state.set(state);
        return state;
    }

    public AuthState updateFromAuthorization(
            AuthorizationResponse response,
            AuthorizationException ex) {
        AuthState current = getState();
        // The cached object is modified in place before it is persisted, so callers already
        // holding it see the change too.
        current.update(response, ex);
        return updateState(current);
    }

    public AuthState updateFromRegistration(
            RegistrationResponse response,
            AuthorizationException ex) {
        AuthState current = getState();
        // A registration error is dropped: the current state is returned unchanged and nothing is
        // written.
        if (ex != null) {
            return current;
        } else {
            current.update(response);
            return updateState(current);
        }

    }

    public AuthState updateFromToken(
            TokenResponse response,
            AuthorizationException ex) {
        AuthState current = getState();
        current.update(response, ex);
        return updateState(current);
    }
}
