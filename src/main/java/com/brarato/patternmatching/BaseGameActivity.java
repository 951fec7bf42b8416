/*
 * Manages a Google Play Games client across the activity lifecycle and remembers whether to sign
 * in automatically. onCreate reads the "AUTO_LOGIN" flag from the "LOGIN" preferences and builds
 * apiClient with this activity as both listeners. onStart calls apiClient.b() only when that flag
 * is set and no error resolution is pending, and onStop calls apiClient.c(). onConnected and
 * signOut each persist the flag and then call the subclass hook onSignInChanged.
 */
package com.brarato.patternmatching;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public abstract class BaseGameActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public GoogleApiClient apiClient;
    /**
     * Saved across recreation under "resolving_error" so that onStart does not call apiClient.b()
     * again while a resolution is still in progress.
     */
    boolean resolvingError = false;
    boolean autoSignIn = false;
    boolean signOutRequested = false;

    protected static final int REQUEST_RESOLVE_ERROR = 1001;
    /**
     * Static, so it outlives the activity; it is set only when Games.m.a(apiClient) returns
     * non-null.
     */
    public static String playerId;

    @Override
    public void onConnected(Bundle bundle) {
        signOutRequested = false;
        if (Games.m.a(apiClient) != null) {
            playerId = Games.m.a(apiClient).b();
        }
        autoSignIn = true;
        SharedPreferences prefs = getSharedPreferences("LOGIN", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Persisting true makes onStart on later launches call apiClient.b() without any user
        // action.
        editor.putBoolean("AUTO_LOGIN", true);
        editor.apply();
        onSignInChanged();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Toast.makeText(this, "onConnectionSuspended!", Toast.LENGTH_LONG).show();
    }

    public boolean isConnected() {
        return apiClient.d();
    }

    /**
     * Needs apiClient to be built, so it runs after the builder in onCreate; subclasses call it
     * again once their layout is set.
     */
    protected void initViewStub() {
        if (isConnected()) {
            final View popupStub = findViewById(R.id.viewStub);
            if (popupStub != null) {
                Games.setViewForPopups(apiClient, popupStub);
            }
        }
    }

    public void signOut() {
        signOutRequested = true;
        apiClient.c();
        autoSignIn = false;
        SharedPreferences prefs = getSharedPreferences("LOGIN", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clearing the flag keeps onStart from calling apiClient.b() on the next launch.
        editor.putBoolean("AUTO_LOGIN", false);
        editor.apply();
        onSignInChanged();
    }

    public abstract void onSignInChanged();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!autoSignIn) {
            SharedPreferences prefs = getSharedPreferences("LOGIN", MODE_PRIVATE);
            autoSignIn = prefs.getBoolean("AUTO_LOGIN", false);
        }
        resolvingError = savedInstanceState != null
                && savedInstanceState.getBoolean("resolving_error", false);
        apiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .a(Games.d)
                .a(Games.b)
                .build();

        initViewStub();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("resolving_error", resolvingError);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // All three conditions must hold; a pending resolution or a cleared flag leaves the client
        // untouched.
        if (!apiClient.d() && autoSignIn && !resolvingError) {
            apiClient.b();
        }
    }

    @Override
    protected void onStop() {
        apiClient.c();
        super.onStop();
    }


}
