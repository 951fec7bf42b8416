/*
 * Plays MainActivity's sign-in, leaderboard and achievement paths against the games client, whose
 * state sits in its STORE preferences. Touching the controller icon connects. The client answers
 * on the main looper, so tests idle it. Its first answer is SIGN_IN_REQUIRED, which the activity
 * resolves through the chooser, and results are read back from STORE.
 */
package com.brarato.patternmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.c.j;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlayGamesTest extends ActivityTestBase {
    static final String LEADERBOARD_ICON = "drawable/games_leaderboards_white";

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Touches the controller icon and picks an account in the chooser that the stand-in starts. */
    void signIn() {
        touchController();
        // The first idle delivers the SIGN_IN_REQUIRED answer, after which the activity starts the
        // chooser with REQUEST_RESOLVE_ERROR.
        idle();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BaseGameActivity.REQUEST_RESOLVE_ERROR, chooser.requestCode);
        // ConnectionResult stored a player id when the chooser started, so the connection made
        // after RESULT_OK succeeds once idled.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        idle();
    }

    boolean autoLogin() {
        // Reads the activity's own flag for connecting at launch, kept apart from the client's
        // store.
        return activity.getSharedPreferences("LOGIN", Context.MODE_PRIVATE).getBoolean("AUTO_LOGIN", false);
    }

    Set<String> unlocked() {
        return activity.getSharedPreferences(GoogleApiClient.STORE, Context.MODE_PRIVATE)
                .getStringSet(Games.ACHIEVEMENTS, new HashSet<String>());
    }

    @Test
    public void firstSignInGoesThroughChooserAndIsRemembered() throws Exception {
        launch();
        startGame();
        signIn();

        assertTrue(activity.isConnected());
        assertEquals(activity.getSharedPreferences(GoogleApiClient.STORE, Context.MODE_PRIVATE).getString(GoogleApiClient.PLAYER, null),
                BaseGameActivity.playerId);
        assertTrue(autoLogin());
        // No score has been submitted yet, so the rank shows as not ranked.
        assertEquals(activity.getString(R.string.not_ranked), view.getOnlineRank());
        assertTrue(draw().contains(LEADERBOARD_ICON));
        // The saved AUTO_LOGIN lets a relaunch connect without a touch.
        launch();
        assertTrue(activity.isConnected());
    }

    @Test
    public void signOutDisconnectsAndHidesLeaderboard() throws Exception {
        launch();
        startGame();
        signIn();
        draw();
        // A touch on the controller icon while connected signs out; the client's store keeps its
        // player, but AUTO_LOGIN is cleared, so a relaunch stays offline.
        touchController();

        assertFalse(activity.isConnected());
        assertFalse(autoLogin());
        assertFalse(draw().contains(LEADERBOARD_ICON));
        launch();
        assertFalse(activity.isConnected());
    }

    @Test
    public void leaderboardIconShowsLeaderboardAndReloadsRank() throws Exception {
        launch();
        startGame();
        signIn();
        // A stale rank shows that the leaderboard touch reloads the rank rather than leaving an
        // old one.
        view.setOnlineRank("stale");
        draw();
        touchLeaderboard();

        ShadowActivity.IntentForResult shown = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(j.ACTION_SHOW_LEADERBOARD, shown.intent.getAction());
        // 8765 is the request code the activity uses for the leaderboard screen; the result code
        // 10001 below ends the connection.
        assertEquals(8765, shown.requestCode);
        assertEquals(activity.getString(R.string.not_ranked), view.getOnlineRank());
        shadowOf(activity).receiveResult(shown.intent, 10001, null);
        assertFalse(activity.isConnected());
    }

    @Test
    public void achievementsUnlockWhenEarnedSignedIn() throws Exception {
        launch();
        startGame();
        signIn();
        // A hit 1500 ms into the first round unlocks nothing.
        activity.updateAnimators(1500);
        hit();
        assertTrue(unlocked().isEmpty());

        activity.updateAnimators(500);
        hit();
        // The second hit comes 500 ms into its round and the third with 1000 ms of its limit left;
        // together they unlock quick fingers and close one.
        activity.updateAnimators((long) model.getTimeLimit() - 1000);
        hit();
        assertEquals(new HashSet<>(Arrays.asList(activity.getString(R.string.achievement_quick_fingers),
                activity.getString(R.string.achievement_close_one))), unlocked());

        // Hits with no time passing build the streak to 20 for on a spree, and exactly three
        // achievements are unlocked by then.
        while (activity.streak < 20) {
            hit();
        }
        assertTrue(unlocked().contains(activity.getString(R.string.achievement_on_a_spree)));
        assertEquals(3, unlocked().size());

        while (model.getRound() < 360) {
            hit();
        }
        assertTrue(unlocked().contains(activity.getString(R.string.achievement_nervous)));
        assertTrue(unlocked().contains(activity.getString(R.string.achievement_see_all_the_colors)));
    }

    @Test
    public void noAchievementOffline() throws Exception {
        launch();
        startGame();
        hit();
        for (int i = 0; i < 100; i++) {
            // A hundred touches at the top left pixel while offline must unlock nothing.
            touch(1, 1);
        }

        assertFalse(activity.isConnected());
        assertTrue(unlocked().isEmpty());
    }

    @Test
    public void gameOverSubmitsBestAndHigherOnlineScoreRaisesBest() throws Exception {
        launch();
        startGame();
        signIn();
        int best = model.getHighScore();
        while (model.getScore() <= best) {
            hit();
        }
        activity.updateAnimators(20000);

        int score = model.getScore();
        // The game-over submit is recorded as onlineScore, and the client ranks its one player 1.
        assertEquals(score, activity.onlineScore);
        assertEquals("1", view.getOnlineRank());
        // the same player scored more on another device
        Games.i.a(activity.apiClient, activity.getString(R.string.leaderboard_highscore), score + 50, "SC" + (score + 50));
        // A higher score put on the leaderboard straight through the client is picked up by
        // loadScores, raises the model's best and is saved on stop.
        activity.loadScores();
        assertEquals(score + 50, model.getHighScore());
        controller.pause().stop();
        assertEquals(score + 50, activity.getSharedPreferences("PATTERN", Context.MODE_PRIVATE).getInt("HIGHSCORE", 0));
    }

    @Test
    public void failuresToastAndOneResolutionRunsAtATime() throws Exception {
        launch();
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED, null));
        // The update-required failure has its own toast; a code without a resolution gets the
        // generic toast and starts nothing.
        assertEquals("Please update Google Play Services!", ShadowToast.getTextOfLatestToast());
        launch();
        ConnectionResult unresolvable = new ConnectionResult(8, null);
        activity.onConnectionFailed(unresolvable);
        assertEquals("onConnectionFailed: " + unresolvable, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        launch();
        startGame();
        touchController();
        idle();
        assertEquals(BaseGameActivity.REQUEST_RESOLVE_ERROR, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // While the chooser's resolution is still open, a second failure with a resolution must
        // start nothing.
        activity.onConnectionFailed(new ConnectionResult(ConnectionResult.RESOLUTION_REQUIRED, new Intent(GoogleApiClient.ACTION_SIGN_IN)));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void suspensionToastsAndViewFollowsClient() throws Exception {
        launch();
        startGame();
        signIn();
        // GoogleApiClient never calls onConnectionSuspended itself, so the test disconnects it and
        // calls the activity's handler directly.
        activity.apiClient.c();
        activity.onConnectionSuspended(1);

        assertEquals("onConnectionSuspended!", ShadowToast.getTextOfLatestToast());
        assertFalse(draw().contains(LEADERBOARD_ICON));
    }
}
