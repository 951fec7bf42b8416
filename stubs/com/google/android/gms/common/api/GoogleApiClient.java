/*
 * Stand-in for the games-services client (com.google.android.gms), which is not served: a plain
 * replacement with only the members this app calls, under the shrunk names it calls them by.
 * What the service would keep (the signed-in player, scores, achievements) is kept in the app's
 * private preferences file STORE.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    public static final String STORE = "GAMES_STAND_IN";
    public static final String PLAYER = "PLAYER";
    public static final String ACTION_SIGN_IN = "com.google.android.gms.games.stand_in.SIGN_IN";

    private final Context context;
    private final ConnectionCallbacks callbacks;
    private final OnConnectionFailedListener failedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean connecting;
    private boolean connected;

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private ConnectionCallbacks callbacks;
        private OnConnectionFailedListener failedListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener failedListener) {
            this.failedListener = failedListener;
            return this;
        }

        /**
         * Adds an API or a scope; the stand-in serves the games API alone.
         */
        public Builder a(String apiOrScope) {
            // The argument is ignored and build checks nothing, while the library's builder
            // refuses to build with no API added.
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(context, callbacks, failedListener);
        }
    }

    private GoogleApiClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
        this.context = context;
        this.callbacks = callbacks;
        this.failedListener = failedListener;
    }

    public SharedPreferences store() {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    /**
     * Connects; the answer comes on the main thread: onConnected once a player has signed in on
     * this device, else SIGN_IN_REQUIRED with the account chooser as resolution.
     */
    public void b() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return;
                }
                connecting = false;
                // Sign-in here is only a player id in the preferences file, whereas the library
                // asks Google Play services for the account.
                if (store().contains(PLAYER)) {
                    connected = true;
                    callbacks.onConnected(null);
                } else {
                    failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN)));
                }
            }
        });
    }

    /**
     * Disconnects.
     */
    public void c() {
        connecting = false;
        connected = false;
    }

    /**
     * Whether connected.
     */
    public boolean d() {
        return connected;
    }

    /**
     * Whether connecting.
     */
    public boolean e() {
        return connecting;
    }
}
