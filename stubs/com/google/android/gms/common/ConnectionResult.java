/*
 * Stand-in for the games-services client (com.google.android.gms), which is not served: a plain
 * replacement with only the members this app calls, under the shrunk names it calls them by.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.UUID;

/**
 * Why a connection failed, and the screen that resolves it if there is one.
 */
public class ConnectionResult {
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SIGN_IN_REQUIRED = 4;
    public static final int RESOLUTION_REQUIRED = 6;

    private final int errorCode;
    private final Intent resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    /**
     * Whether a resolution can be started.
     */
    public boolean a() {
        return resolution != null;
    }

    /**
     * The error code.
     */
    public int c() {
        return errorCode;
    }

    /**
     * Starts the resolution for a result. For SIGN_IN_REQUIRED it stands in for the account
     * chooser: from then on a player is signed in on this device.
     */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (!a()) {
            return;
        }
        // Starts the Intent as an activity, whereas the library's result holds a PendingIntent and
        // uses startIntentSenderForResult.
        activity.startActivityForResult(resolution, requestCode);
        if (errorCode == SIGN_IN_REQUIRED) {
            // The player is stored before any result comes back, so a cancelled chooser still
            // signs in.
            activity.getSharedPreferences(GoogleApiClient.STORE, Context.MODE_PRIVATE).edit()
                    .putString(GoogleApiClient.PLAYER, UUID.randomUUID().toString())
                    .apply();
        }
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
