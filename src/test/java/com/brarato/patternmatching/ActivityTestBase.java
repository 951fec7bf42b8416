/*
 * Gives the Robolectric activity tests one setup. The single GameModel outlives every activity, so
 * it is reset before each test. MainActivity is built through an ActivityController, and touches
 * are single ACTION_DOWN events aimed from GameView's layout fields. draw turns what ShadowCanvas
 * recorded into one string for contains checks, and launch may run again mid-test to see what a
 * restart kept.
 */
package com.brarato.patternmatching;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCanvas;

/**
 * Starts MainActivity as the launcher does and plays on its GameView with touches at the drawn
 * positions. The timer thread's updates wait in the main looper until a test idles it, so a
 * test that does not idle moves time through updateAnimators alone.
 */
public abstract class ActivityTestBase {
    GameModel model = GameModel.getInstance();
    ActivityController<MainActivity> controller;
    MainActivity activity;
    GameView view;

    @Before
    public void freshGame() {
        // Clearing ready first makes the launch below see no running game, whatever the last test
        // left in the shared model.
        model.setReady(false);
        model.reset();
    }

    @After
    public void close() {
        if (controller != null) {
            // Steps the lifecycle down in order, so the activity's pause and stop handling runs
            // before another activity is built.
            controller.pause().stop().destroy();
        }
    }

    void launch() throws InterruptedException {
        close();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.gameView;
        // The timer started by onResume ends after its first sleep while no game runs.
        if (!model.isReady()) {
            activity.timerThread.join();
        }
    }

    /** Draws the view once, as the screen would, and returns the bitmaps and texts drawn. */
    String draw() {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        // The description lists the drawn bitmaps, such as drawable/games_controller_white, and
        // each text is added on its own line, so a score drawn alone shows up as \n75\n.
        StringBuilder screen = new StringBuilder(drawn.getDescription());
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            screen.append('\n').append(drawn.getDrawnTextEvent(i).text);
        }
        return screen.toString();
    }

    void touch(float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    void touchCell(int x, int y) {
        // Aims at the centre of cell (x, y): board edge, half the stroke, then x + 0.5 cells. With
        // left 0, stroke 4 and cellSize 100, cell 2 gives 0 + 2 + 250 = 252.
        touch(view.boardRect.left + view.strokeWidth / 2 + (x + 0.5f) * view.cellSize,
                view.boardRect.top + view.strokeWidth / 2 + (y + 0.5f) * view.cellSize);
    }

    void hit() {
        touchCell(model.getPatternX(), model.getPatternY());
    }

    void touchController() {
        touch(60 + view.controllerIcon.getWidth() / 2f,
                view.scoreBounds.top + view.scoreTextPaint.getTextSize() * 2.5f + view.controllerIcon.getHeight() / 2f);
    }

    void touchLeaderboard() {
        touch(60 + view.controllerIcon.getWidth() * 1.2f + view.leaderboardIcon.getWidth() / 2f,
                view.scoreBounds.top + view.scoreTextPaint.getTextSize() * 2.5f + view.leaderboardIcon.getHeight() / 2f);
    }

    /** Draws the board and touches it to start the game. */
    void startGame() {
        draw();
        touch(view.getWidth() / 2f, view.boardRect.centerY());
    }
}
