/*
 * Stand-in for the games-services client (com.google.android.gms), which is not served: a plain
 * replacement with only the members this app calls, under the shrunk names it calls them by.
 */
package com.google.android.gms.games;

import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.c.j;

import java.util.HashSet;
import java.util.Set;

public final class Games {
    public static final String ACHIEVEMENTS = "ACHIEVEMENTS";

    /** The games API. */
    public static final String d = "games";
    /** The games scope. */
    public static final String b = "games.scope";
    public static final Achievements g = new Achievements();
    public static final j i = new j();
    public static final Players m = new Players();

    private Games() {
    }

    /**
     * The stand-in shows no popups.
     */
    public static void setViewForPopups(GoogleApiClient client, View view) {
    }

    public static class Achievements {
        /**
         * Unlocks the achievement.
         */
        public void a(GoogleApiClient client, String id) {
            // Unlocks any id whether or not the client is connected, whereas the library's call
            // fails on a client not yet connected.
            Set<String> ids = new HashSet<>(client.store().getStringSet(ACHIEVEMENTS, new HashSet<String>()));
            ids.add(id);
            client.store().edit().putStringSet(ACHIEVEMENTS, ids).apply();
        }
    }

    public static class Players {
        /**
         * The signed-in player, null when not connected.
         */
        public Player a(GoogleApiClient client) {
            return client.d() ? new Player(client.store().getString(GoogleApiClient.PLAYER, null)) : null;
        }
    }

    public static class Player {
        private final String id;

        Player(String id) {
            this.id = id;
        }

        /**
         * The player id.
         */
        public String b() {
            return id;
        }
    }
}
