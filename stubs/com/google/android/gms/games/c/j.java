/*
 * Stand-in for the games-services client (com.google.android.gms), which is not served: a plain
 * replacement with only the members this app calls, under the shrunk names it calls them by.
 */
package com.google.android.gms.games.c;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Leaderboards, with one player: the signed-in one. Each leaderboard keeps the best score
 * submitted to it.
 */
public class j {
    public static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.stand_in.SHOW_LEADERBOARD";

    private static String key(String leaderboardId) {
        return "SCORE_" + leaderboardId;
    }

    /**
     * Submits a score; the higher of it and the kept one stays.
     */
    public PendingResult<c> a(GoogleApiClient client, String leaderboardId, long score, String scoreTag) {
        // The tag is dropped and no connection is checked, whereas the library keeps the tag with
        // the score.
        SharedPreferences store = client.store();
        if (!store.contains(key(leaderboardId)) || store.getLong(key(leaderboardId), 0) < score) {
            store.edit().putLong(key(leaderboardId), score).apply();
        }
        return new PendingResult<>(new c(store.getLong(key(leaderboardId), score)));
    }

    /**
     * The intent of the screen that shows the leaderboard.
     */
    public Intent a(GoogleApiClient client, String leaderboardId, int timeSpan, int collection) {
        return new Intent(ACTION_SHOW_LEADERBOARD)
                .putExtra("leaderboard", leaderboardId)
                .putExtra("timeSpan", timeSpan)
                .putExtra("collection", collection);
    }

    /**
     * Loads the signed-in player's score on the leaderboard.
     */
    public PendingResult<b> b(GoogleApiClient client, String leaderboardId, int timeSpan, int collection) {
        SharedPreferences store = client.store();
        // Time span and collection are ignored, so every span loads the same score, whereas the
        // library loads one per span.
        Score score = store.contains(key(leaderboardId)) ? new Score(store.getLong(key(leaderboardId), 0)) : null;
        return new PendingResult<>(new b(score));
    }

    /**
     * A loaded player score.
     */
    public static class b {
        private final Score score;

        b(Score score) {
            this.score = score;
        }

        /**
         * The player's score, null before any submit.
         */
        public Score c() {
            return score;
        }
    }

    /**
     * A submitted score.
     */
    public static class c {
        private final long kept;

        c(long kept) {
            this.kept = kept;
        }

        /**
         * The score the leaderboard keeps.
         */
        public long a() {
            return kept;
        }
    }

    public static class Score {
        private final long rawScore;

        Score(long rawScore) {
            this.rawScore = rawScore;
        }

        /**
         * The display rank; the only player is first.
         */
        public String c() {
            return "1";
        }

        /**
         * The raw score.
         */
        public long e() {
            return rawScore;
        }
    }
}
