/*
 * Drives MainActivity and its GameView through whole games under Robolectric: the idle screen, the
 * first touch, hits and misses, time running out, pause and resume, and the best score kept in the
 * PATTERN preferences under HIGHSCORE. Game time is moved by calling updateAnimators with
 * milliseconds, so results depend on the timer thread only in the one test that idles the main
 * looper.
 */
package com.brarato.patternmatching;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends ActivityTestBase {

    SharedPreferences scores() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PATTERN", Context.MODE_PRIVATE);
    }

    @Test
    public void startShowsIdleScreenWithStoredBest() throws Exception {
        int best = model.getHighScore() + 7;
        // The model's best only rises, so the stored value must be above it to be seen; commit
        // writes it before launch reads it.
        scores().edit().putInt("HIGHSCORE", best).commit();
        launch();

        assertEquals(MainActivity.class.getName(), activity.getPackageManager()
                .getLaunchIntentForPackage(activity.getPackageName()).getComponent().getClassName());
        assertTrue(view.getWidth() > 0 && view.getHeight() > 0);
        assertFalse(model.isReady());
        assertEquals("Offline", view.getOnlineRank());
        String screen = draw();
        // Wrapping best in line breaks matches it as a whole drawn text, not as part of another
        // number.
        for (String shown : new String[] {"Pattern", "Score:", "Best:", "\n" + best + "\n", "Offline", "TOUCH TO START", "drawable/games_controller_white"}) {
            assertTrue(shown, screen.contains(shown));
        }
        assertFalse(screen.contains("games_leaderboards_white"));
    }

    @Test
    public void firstTouchStartsCountdownFedByTimerThread() throws Exception {
        launch();
        long started = System.currentTimeMillis();
        startGame();

        assertTrue(model.isReady());
        assertFalse(draw().contains("TOUCH TO START"));
        // The real sleep lets the timer thread run; its updates wait in the main looper until idle
        // applies them, so the time taken must be positive yet no more than the wall clock.
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        int timeTaken = 12000 - model.getTimeLeft();
        assertTrue(timeTaken > 0 && timeTaken <= System.currentTimeMillis() - started);
    }

    @Test
    public void hitScoresBonusAndStartsShorterRound() throws Exception {
        launch();
        startGame();
        activity.updateAnimators(3000);
        hit();

        // 9000 of 12000 ms left: 75 percent
        assertEquals(75, model.getScore());
        assertEquals(1, model.getRound());
        assertEquals(11950, model.getTimeLeft());
        // The score animator's duration follows the new round's time, 11950 ms.
        assertEquals(11950, view.scoreAnimator.getDuration());
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.correct));
        float[] hsv = new float[3];
        Color.colorToHSV(view.cellPaints[0].getColor(), hsv);
        assertEquals(31, hsv[0], 0.5);
        activity.updateAnimators(1000);
        assertEquals(10950, model.getTimeLeft());
    }

    @Test
    public void hitAndMissFindTheTouchedCellOnAPaddedBoard() throws Exception {
        launch();
        int padding = view.getWidth() / 5;
        // Padding only the left side tests that the board moves with it; touchCell adds
        // boardRect.left, so both touches land that many pixels further right.
        view.setPadding(padding, 0, 0, 0);
        startGame();
        assertEquals(padding, view.boardRect.left);
        hit();
        assertEquals(1, model.getRound());

        int[] neighbours = new int[9];
        // The miss effect records the 3×3 neighbourhood of the touched corner cell, with -1 for
        // cells off the board.
        model.fillNeighbours(0, 0, neighbours);
        touchCell(0, 0);
        assertArrayEquals(neighbours, view.missEffects.get(0).cellValues);
    }

    @Test
    public void shownScoreLeavesOutLabelsInFlight() throws Exception {
        launch();
        startGame();
        activity.updateAnimators(3000);
        hit();

        assertEquals(75, view.getWithheldPoints());
        activity.updateAnimators(750);
        // At 750 ms, 37 of the 75 points are still withheld, so the drawn score is 75 - 37 = 38;
        // by 1500 ms all of them are shown.
        assertEquals(37, view.getWithheldPoints());
        assertTrue(draw().contains("\n38\n"));
        activity.updateAnimators(750);
        assertEquals(0, view.getWithheldPoints());
    }

    @Test
    public void missCostsTimeAndVibratesOnlyInVibrateMode() throws Exception {
        launch();
        startGame();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        hit();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        touchCell(0, 0);
        // Advancing 0 ms means the 250 ms drop checked below comes from the miss alone.
        activity.updateAnimators(0);

        assertEquals(11950 - 250, model.getTimeLeft());
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.wrong));
        // A miss right after a hit sets streak to -1, not 0.
        assertEquals(-1, activity.streak);
        assertEquals(1, view.missEffects.size());
        // Normal ringer mode gives no vibration; the second miss, in vibrate mode, vibrates for
        // 100 ms.
        assertFalse(shadowOf(vibrator).isVibrating());

        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        touchCell(9, 9);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(100, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void timeUpEndsGameAndSavesBest() throws Exception {
        launch();
        startGame();
        int best = model.getHighScore();
        // Keeps hitting with no time passing until the score passes the best, so game over has a
        // new best to save.
        while (model.getScore() <= best) {
            hit();
        }
        // Advancing by the whole limit uses up whatever time the round had left.
        activity.updateAnimators((long) model.getTimeLimit());

        assertTrue(model.isTimeUp());
        assertTrue(draw().contains("GAME OVER"));
        assertEquals(model.getScore(), model.getHighScore());
        assertEquals(model.getScore(), scores().getInt("HIGHSCORE", 0));
        assertTrue(shadowOf(activity.soundPool).wasResourcePlayed(R.raw.gameover));
    }

    @Test
    public void touchAfterGameOverStartsNewGame() throws Exception {
        launch();
        startGame();
        hit();
        activity.updateAnimators(20000);
        touch(view.getWidth() / 2f, view.boardRect.centerY());

        assertEquals(0, model.getRound());
        assertEquals(0, model.getScore());
        assertEquals(12000, model.getTimeLeft());
        assertFalse(draw().contains("GAME OVER"));
        activity.updateAnimators(500);
        assertEquals(11500, model.getTimeLeft());
    }

    @Test
    public void pauseStopsCountdownAndResumeContinuesIt() throws Exception {
        launch();
        startGame();
        activity.updateAnimators(1000);
        controller.pause();
        activity.timerThread.join();
        // Time moved while paused must not count: 1000 ms before the pause plus 1000 ms after
        // resume leaves 10000, so the 500 ms in between is dropped.
        activity.updateAnimators(500);
        controller.resume();
        activity.updateAnimators(1000);

        assertEquals(10000, model.getTimeLeft());
    }

    @Test
    public void bestIsSavedAndNotLoweredByLowerScore() throws Exception {
        int best = model.getHighScore() + 5;
        scores().edit().putInt("HIGHSCORE", best).commit();
        launch();
        startGame();
        // With no hits the game ends below the best, which must still be in the file after stop
        // and on the screen after a relaunch.
        activity.updateAnimators(20000);
        controller.pause().stop();

        assertTrue(model.isTimeUp());
        assertEquals(best, scores().getInt("HIGHSCORE", 0));
        launch();
        assertTrue(draw().contains("\n" + best + "\n"));
    }
}
