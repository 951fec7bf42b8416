/*
 * Runs a tap-the-pattern game view. It draws a square board of colored cells along the bottom, a
 * score panel with a small target pattern in the top right, a time bar between them, and short
 * effects for hits, misses and bonus points. Board, pattern, score, round and time all live in the
 * GameModel singleton, which the view reads on every draw. scoreAnimator's updates write the
 * remaining time back into that model. Each touch goes through onTouchEvent and then to
 * addHitEffect, addMissEffect, a restart or a listener callback. setListener and
 * setAnimatorStorage must both be called before the first touch, because hits, misses and
 * countdown ends use the listener and the effect constructors add to the storage.
 */
package com.brarato.patternmatching;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class GameView extends View implements Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {

    /**
     * Number of bonus labels that can fly at once. Slots are reused in turn by nextSlot, and the
     * sizes of cellPoints, touchXs, touchYs and cellAnimators all follow this value.
     */
    int slotCount = 5;

    /**
     * Square whose side is the smaller of the padded width and height, pinned to the bottom-left
     * of the padded area.
     */
    Rect boardRect;
    /**
     * Recomputed on every draw from the board width minus one stroke, divided by the model's
     * column count. Touch-to-cell mapping uses the value from the last draw.
     */
    float cellSize;
    float strokeWidth;

    Paint bitmapPaint;
    Bitmap controllerIcon;
    Bitmap leaderboardIcon;
    ColorFilter tintFilter;
    /**
     * Indexed directly by the color values the model returns for cells, so every value the model
     * can produce must stay below the array length.
     */
    Paint[] cellPaints;
    Paint borderPaint;
    Paint highlightPaint;
    Paint markerPaint;
    Paint accentPaint;
    Paint progressPaint;
    TextPaint titlePaint;
    TextPaint gameOverPaint;
    TextPaint bonusPaint;
    TextPaint scoreTextPaint;
    TextPaint hintPaint;

    List<MissEffect> missEffects;
    List<HitEffect> hitEffects;
    /**
     * Square panel holding the pattern preview. Its top edge also sets the title and score text
     * sizes and the vertical positions of the score rows.
     */
    RectF scoreBounds;
    /**
     * Refreshed on every draw to where the controller icon was painted, so taps are hit-tested
     * against the last frame.
     */
    private RectF controllerBounds;
    /**
     * Only refreshed while connected is true.
     */
    private RectF leaderboardBounds;
    /**
     * Width at the last updateLayout. onDraw rebuilds the layout whenever getWidth() differs from
     * it.
     */
    int lastWidth;
    /**
     * Bonus points shown by each slot's label. Until the slot's animator finishes, a share of them
     * is held back from the displayed score.
     */
    int[] cellPoints;
    /**
     * One animator per slot. Only its fraction is read: it moves the label and drains its points.
     */
    ValueAnimator[] cellAnimators;
    /**
     * Game countdown whose value is the time left. Its updates copy that value into the model, and
     * its end can trigger game over.
     */
    ValueAnimator scoreAnimator;
    /**
     * Play time saved by pause and restored by resume. It is cleared on restart.
     */
    long pausedPlayTime;
    float scoreCellSize;
    private List<AnimatorHolder> animatorStorage;
    private String onlineRank;
    private boolean connected;
    /**
     * Index of the slot the next hit will claim.
     */
    int nextSlot;
    float pointsPositionOffsetY;
    /**
     * Time of the latest miss. onDraw shakes the view for 500 ms after it.
     */
    long lastMissTime;
    /**
     * Times of board-mode taps within the last minute, used to detect tap spam.
     */
    List<Long> tapTimestamps;

    /**
     * Tap positions per slot, where each bonus label starts its flight.
     */
    float[] touchXs;
    float[] touchYs;

    /**
     * Builds the countdown and slot animators, then the layout. The countdown runs from the
     * model's time left down to 0, with its duration set to that same number, so with the linear
     * interpolator the value falls one unit per unit of play time.
     */
    private void init(AttributeSet attrs, int defStyle) {
        controllerBounds = new RectF();
        leaderboardBounds = new RectF();
        missEffects = new ArrayList<>();
        hitEffects = new ArrayList<>();
        scoreAnimator = ValueAnimator.create(GameModel.getInstance().getTimeLeft(), 0);
        scoreAnimator.setDuration(GameModel.getInstance().getTimeLeft());
        scoreAnimator.setPlayTime(0);
        scoreAnimator.setListener(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            scoreAnimator.setSuspended(true);
        }
        scoreAnimator.setInterpolator(new LinearInterpolator());
        scoreAnimator.setUpdateListener(this);
        scoreAnimator.start();
        cellPoints = new int[slotCount];
        touchXs = new float[slotCount];
        touchYs = new float[slotCount];

        cellAnimators = new ValueAnimator[slotCount];
        for (int i = 0; i < slotCount; i++) {
            // The end value (screen height in pixels) is never read. Drawing uses only
            // getFraction.
            cellAnimators[i] = ValueAnimator.create(0, getResources().getDisplayMetrics().heightPixels);
            cellAnimators[i].setDuration(1500);
            cellAnimators[i].setInterpolator(new DecelerateInterpolator());
            cellAnimators[i].setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Each slot animator only requests redraws. onDraw derives the label position
                    // from the fraction.
                    invalidate();
                }
            });
        }


        // The view may still be unmeasured here. The paints and bounds built now let early touches
        // and theming run, and onDraw rebuilds everything once the real width is known.
        updateLayout();
    }

    public GameView(Context context) {
        super(context);
        init(null, 0);
    }

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public GameView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Handles a correct tap. It advances the model's round, reports timing, restarts the countdown
     * from the model's new time left, launches a bonus label from the tap point and re-tints the
     * view for the new round.
     */
    private void addHitEffect(float x, float y) {
        GameModel.getInstance().nextRound();
        // Reported before the countdown is reloaded below, so both numbers describe the round just
        // finished. For example, a 5000 duration with 1200 played reports 1200 and 3800.
        listener.onCellPlaced(scoreAnimator.getPlayTime(), scoreAnimator.getDuration() - scoreAnimator.getPlayTime());

        HitEffect effect = new HitEffect(x, y);
        hitEffects.add(effect);

        scoreAnimator.setValues(GameModel.getInstance().getTimeLeft(), 0);
        scoreAnimator.setDuration(GameModel.getInstance().getTimeLeft());
        scoreAnimator.start();

        // With 5 slots, a sixth hit within 1500 ms reclaims the oldest slot. Its label restarts
        // here, and any points it still held back are counted at once.
        int nextSlot = nextSlot();
        cellPoints[nextSlot] = GameModel.getInstance().getBonus();
        cellAnimators[nextSlot].setPlayTime(0);
        cellAnimators[nextSlot].start();
        touchXs[nextSlot] = x;
        touchYs[nextSlot] = y;
        // The hue depends on the round, so theming must follow nextRound.
        applyTheme();
        invalidate();
    }

    /**
     * Returns the current slot and then advances it modulo slotCount, giving 0, 1, 2, 3, 4, 0, and
     * so on.
     */
    private int nextSlot() {
        int nextSlot = this.nextSlot;
        this.nextSlot = (this.nextSlot + 1) % slotCount;
        return nextSlot;
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Only scoreAnimator uses this view as its update listener (the other animators have their
        // own listeners), so the value is the time left. The value is truncated to an int.
        GameModel.getInstance().setTimeLeft((int) ((float) animation.getValue()));
        invalidate();
    }

    /**
     * Saves how far the countdown got so that resume can continue from there.
     */
    public void pause() {
        pausedPlayTime = scoreAnimator.getPlayTime();
        scoreAnimator.cancel();
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Copies the final countdown value into the model. Only when the model then reports time
        // up are the score committed and the listener told. The high score is read after
        // commitScore, so it already reflects this game.
        GameModel.getInstance().setTimeLeft((int) ((float) scoreAnimator.getValue()));
        if (GameModel.getInstance().isTimeUp()) {
            GameModel.getInstance().commitScore();
            listener.onScoreSubmitted(GameModel.getInstance().getHighScore());
            listener.onGameOver();
        }
    }

    public void resume() {
        // Nothing happens once time is up. Otherwise the saved play time is applied after start,
        // so it is the last position set and the countdown picks up where pause stopped.
        if (!GameModel.getInstance().isTimeUp()) {
            scoreAnimator.start();
            scoreAnimator.setPlayTime(pausedPlayTime);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    public List<AnimatorHolder> getAnimatorStorage() {
        return animatorStorage;
    }

    public String getOnlineRank() {
        return onlineRank;
    }

    // points of bonus labels still flying towards the score
    int getWithheldPoints() {
        int points = 0;
        for (int i = 0; i < cellAnimators.length; i++) {
            if (cellAnimators[i].isStarted()) {
                // The compound assignment truncates to int after each slot. For example, 30 points
                // at fraction 0.4 adds 18. onDraw subtracts this total from the model score, so
                // the shown score climbs as labels reach it.
                points += cellPoints[i] * (1 - cellAnimators[i].getFraction());
            }
        }
        return points;
    }

    /**
     * Paints in layers: optional shake, board or idle grid, time bar, texts and icons, pattern
     * preview, game-over marker, flying bonus labels, then miss and hit debris on top. Debris
     * whose animator has stopped is pruned at the end of the pass.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (getWidth() != lastWidth) {

            updateLayout();
        }

        // shake the view shortly after a miss
        if (System.currentTimeMillis() - lastMissTime < 500) {
            // Shifts the whole canvas by a random 0 to 6 dp on each axis in every frame of the 500
            // ms window.
            canvas.translate((float) Math.random() * 6 * getResources().getDisplayMetrics().density, (float) Math.random() * 6 * getResources().getDisplayMetrics().density);
        }

        GameModel model = GameModel.getInstance();

        int xCells = model.getWidth();
        int yCells = model.getHeight();

        // For example, a 1080 px board with an 18 px stroke and 6 columns gives 177 px cells.
        cellSize = (boardRect.width() - strokeWidth) / model.getWidth();

        // The rectangle is inset by half a stroke, so the stroked border stays inside boardRect.
        canvas.drawRect(boardRect.left + strokeWidth / 2, boardRect.top + strokeWidth / 2, boardRect.right - strokeWidth / 2, boardRect.bottom - strokeWidth / 2, borderPaint);
        drawBoard(canvas, model, xCells, yCells);

        drawIdleGrid(canvas, model, xCells, yCells);

        // The bar takes half the gap between the score panel and the board, starting a quarter of
        // the way down, which centres it. A 200 px gap gives a 100 px bar starting 50 px below the
        // panel.
        float timeBarHeight = (boardRect.top - scoreBounds.bottom) / 2;
        float timeBarY = scoreBounds.bottom + (boardRect.top - scoreBounds.bottom) / 4;
        float timeBarLeft = boardRect.left + 20;
        float timeBarRight = boardRect.right - 20;

        canvas.drawRect(timeBarLeft, timeBarY, timeBarRight, timeBarY + timeBarHeight, borderPaint);
        // The filled width is the time left divided by the time limit, times the bar width, drawn
        // over the outlined track.
        canvas.drawRect(timeBarLeft, timeBarY,
                timeBarLeft + GameModel.getInstance().getTimeLeft() / GameModel.getInstance().getTimeLimit() * (timeBarRight - timeBarLeft),
                timeBarY + timeBarHeight,
                progressPaint);

        canvas.drawText("Pattern", getWidth() / 2, scoreBounds.top * 0.8f, titlePaint);
        scoreTextPaint.setTextAlign(Paint.Align.LEFT);
        // The score rows use baselines at 0.75 and 2.15 text sizes below the panel top, the icons
        // sit at 2.5 and the rank at 3.55. The values are right-aligned 20 px left of the panel.
        canvas.drawText("Score:", 60, scoreBounds.top + scoreTextPaint.getTextSize() * 0.75f, scoreTextPaint);
        canvas.drawText("Best:", 60, scoreBounds.top + scoreTextPaint.getTextSize() * 2.15f, scoreTextPaint);
        canvas.drawBitmap(controllerIcon, 60, scoreBounds.top + scoreTextPaint.getTextSize() * 2.5f, bitmapPaint);
        // The hit box is recorded in the same coordinates the icon is drawn at, so taps match the
        // visible icon.
        controllerBounds.set(60, (int) (scoreBounds.top + scoreTextPaint.getTextSize() * 2.5f), controllerIcon.getWidth() + 60, scoreBounds.top + scoreTextPaint.getTextSize() * 2.5f + controllerIcon.getHeight());
        if (connected) {
            // Placed 1.2 controller-icon widths to the right, leaving a fifth of an icon as a gap.
            canvas.drawBitmap(leaderboardIcon, 60 + controllerIcon.getWidth() * 1.2f, scoreBounds.top + scoreTextPaint.getTextSize() * 2.5f, bitmapPaint);
            leaderboardBounds.set(60 + controllerIcon.getWidth() * 1.2f, (int) (scoreBounds.top + scoreTextPaint.getTextSize() * 2.5f), 60 + controllerIcon.getWidth() * 1.2f + leaderboardIcon.getWidth(), scoreBounds.top + scoreTextPaint.getTextSize() * 2.5f + controllerIcon.getHeight());
        }
        scoreTextPaint.setTextAlign(Paint.Align.RIGHT);
        canvas.drawText(String.valueOf(GameModel.getInstance().getScore() - getWithheldPoints()), scoreBounds.left - 20, scoreBounds.top + scoreTextPaint.getTextSize() * 0.75f, scoreTextPaint);
        canvas.drawText("" + GameModel.getInstance().getHighScore(), scoreBounds.left - 20, scoreBounds.top + scoreTextPaint.getTextSize() * 2.15f, scoreTextPaint);
        if (onlineRank != null) {
            canvas.drawText(onlineRank, scoreBounds.left - 20, scoreBounds.top + scoreTextPaint.getTextSize() * 3.55f, scoreTextPaint);
        }
        canvas.save();
        canvas.drawRect(scoreBounds.left + strokeWidth / 2, scoreBounds.top + strokeWidth / 2, scoreBounds.right - strokeWidth / 2, scoreBounds.bottom - strokeWidth / 2, borderPaint);
        canvas.translate(scoreBounds.left, scoreBounds.top);
        canvas.translate(strokeWidth / 2, strokeWidth / 2);
        // The preview is square, using getPatternHeight for both axes.
        scoreCellSize = (scoreBounds.width() - strokeWidth) / model.getPatternHeight();
        for (int x = 0; x < model.getPatternHeight(); x++) {
            for (int y = 0; y < model.getPatternHeight(); y++) {
                canvas.save();
                int color = model.getPatternCell(x, y);
                canvas.translate(x * scoreCellSize, y * scoreCellSize);
                canvas.drawRect(0, 0, scoreCellSize, scoreCellSize, cellPaints[color]);
                canvas.restore();
            }
        }
        canvas.restore();

        if (GameModel.getInstance().isTimeUp()) {
            canvas.save();
            canvas.translate(strokeWidth / 2, strokeWidth / 2);
            canvas.translate(boardRect.left, boardRect.top);
            // Offsets the outline by one cell less than the pattern's X and Y and sizes it to the
            // pattern's side, so it frames that area of the board once time is up.
            canvas.translate((model.getPatternX() - 1) * cellSize, (model.getPatternY() - 1) * cellSize);
            canvas.drawRect(0, 0, cellSize * model.getPatternHeight(), cellSize * model.getPatternHeight(), markerPaint);
            canvas.restore();

            // The text goes in the quarter opposite the marked area. It sits above centre when the
            // pattern's Y is 5 or more and below centre otherwise.
            if (model.getPatternY() >= 5) {
                canvas.drawText("GAME OVER",
                        boardRect.centerX(),
                        boardRect.centerY() - boardRect.height() / 4,
                        gameOverPaint);
            } else {
                canvas.drawText("GAME OVER",
                        boardRect.centerX(),
                        boardRect.centerY() + boardRect.height() / 4,
                        gameOverPaint);
            }
        }


        for (int i = 0; i < slotCount; i++) {
            if (cellAnimators[i].isStarted()) {
                // Interpolates from the tap point to the right-aligned anchor of the score value.
                // At fraction 0.5 the label is halfway there.
                float x = touchXs[i] + (scoreBounds.left - 20 - touchXs[i]) * cellAnimators[i].getFraction();
                float y = touchYs[i] + (scoreBounds.top + scoreTextPaint.getTextSize() * 0.75f - touchYs[i]) * cellAnimators[i].getFraction();
                // Doubling keeps the label fully opaque until fraction 0.5, then fades it
                // linearly. Fraction 0.75 gives 63 × 2 = 126.
                int alpha = Math.min(255, ((int) (255 * (1 - cellAnimators[i].getFraction()))) * 2);
                bonusPaint.setAlpha(alpha);

                // Shows only the points not yet counted, so the label shrinks while the score
                // grows.
                canvas.drawText("+" + (int) (cellPoints[i] * (1 - cellAnimators[i].getFraction())), x, y, bonusPaint);
            }
        }


        for (MissEffect e : missEffects) {
            if (e.animator.isStarted()) {
                e.draw(canvas);
            }
        }
        // Stopped effects leave both the list and the animator storage. i is stepped back because
        // removal shifts the next item into the current index.
        for (int i = 0; i < missEffects.size(); i++) {
            if (!missEffects.get(i).animator.isStarted()) {
                removeAnimator(missEffects.get(i).animator);
                missEffects.remove(i);
                i--;
            }
        }

        for (HitEffect e : hitEffects) {
            if (e.animator.isStarted()) {
                e.draw(canvas);
            }
        }
        for (int i = 0; i < hitEffects.size(); i++) {
            if (!hitEffects.get(i).animator.isStarted()) {
                removeAnimator(hitEffects.get(i).animator);
                hitEffects.remove(i);
                i--;
            }
        }
    }

    /**
     * Draws nothing once the model is not ready. The origin is the board corner plus half a
     * stroke, matching the inset border.
     */
    private void drawBoard(Canvas canvas, GameModel model, int xCells, int yCells) {
        canvas.save();
        canvas.translate(boardRect.left, boardRect.top);
        canvas.translate(strokeWidth / 2, strokeWidth / 2);
        if (model.isReady()) {
            for (int x = 0; x < xCells; x++) {
                for (int y = 0; y < yCells; y++) {
                    canvas.save();
                    int color = model.getCell(x, y);
                    canvas.translate(x * cellSize, y * cellSize);
                    canvas.drawRect(0, 0, cellSize, cellSize, cellPaints[color]);
                    canvas.restore();
                }
            }
        }
        canvas.restore();
    }

    /**
     * Before the game starts, every cell is painted with color 3 and a centred start prompt is
     * shown.
     */
    private void drawIdleGrid(Canvas canvas, GameModel model, int xCells, int yCells) {
        if (!model.isReady()) {
            canvas.save();
            canvas.translate(boardRect.left, boardRect.top);
            canvas.translate(strokeWidth / 2, strokeWidth / 2);
            for (int x = 0; x < xCells; x++) {
                for (int y = 0; y < yCells; y++) {
                    canvas.save();
                    canvas.translate(x * cellSize, y * cellSize);
                    canvas.drawRect(0, 0, cellSize, cellSize, cellPaints[3]);
                    canvas.restore();
                }
            }
            canvas.restore();
            canvas.drawText("Touch to Start".toUpperCase(), boardRect.centerX(), boardRect.centerY(), hintPaint);
        }
    }


    /**
     * Reacts only to ACTION_DOWN and always returns true so the view keeps receiving the gesture.
     * The first tap only marks the model ready, and later taps are routed by priority: icons, then
     * restart after time up, then a board move.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (!GameModel.getInstance().isReady()) {
                GameModel.getInstance().setReady(true);
                listener.onGameStarted();
                invalidate();
            } else {
                long now = System.currentTimeMillis();
                tapTimestamps.add(now);
                // keep only the taps of the last minute
                while (tapTimestamps.size() > 0 && now - tapTimestamps.get(0) > 60 * 1000) {
                    tapTimestamps.remove(0);
                }
                // Equality means the callback fires on the tap that brings the window to exactly
                // 100. It fires again only after the count drops below 100 and climbs back.
                if (tapTimestamps.size() == 100) {
                    listener.onTapSpam();
                }
                // The icons are tested before the game state, so tapping an icon never restarts
                // the game or counts as a move. It does count toward tap spam.
                if (controllerBounds.contains(event.getX(), event.getY())) {
                    listener.onControllerClicked();
                } else if (leaderboardBounds.contains(event.getX(), event.getY())) {
                    listener.onLeaderboardClicked();
                } else if (GameModel.getInstance().isTimeUp()) {
                    // Reloads the countdown from the model's reset time left. Play time is set to
                    // 0 on both sides of start, and the theme is refreshed for the reset round.
                    GameModel.getInstance().reset();
                    pausedPlayTime = 0;
                    scoreAnimator.setValues(GameModel.getInstance().getTimeLeft(), 0);
                    scoreAnimator.setDuration(GameModel.getInstance().getTimeLeft());
                    scoreAnimator.setPlayTime(0);
                    scoreAnimator.start();
                    scoreAnimator.setPlayTime(0);
                    applyTheme();
                    invalidate();
                } else {

                    float touchX = event.getX();
                    float touchY = event.getY();
                    // Taps outside the board are ignored. Inside it, the point is shifted by half
                    // a stroke and the board origin and then divided by cellSize. With cellSize
                    // 177, left 0 and stroke 18, x = 400 gives (400 − 9) / 177 = column 2.
                    if (boardRect.contains((int) touchX, (int) touchY)) {
                        touchX -= strokeWidth / 2;
                        touchY -= strokeWidth / 2;
                        touchX -= boardRect.left;
                        touchY -= boardRect.top;
                        int cellX = (int) (touchX / cellSize);
                        int cellY = (int) (touchY / cellSize);

                        if (GameModel.getInstance().matchesPattern(cellX, cellY)) {
                            addHitEffect(event.getX(), event.getY());
                        } else {
                            addMissEffect(event.getX(), event.getY());
                        }


                    }
                }
            }
        }
        return true;
    }

    /**
     * Handles a wrong tap. It notifies the listener, starts the shake and the falling-debris
     * effect, and costs time by pushing the countdown 250 forward. It vibrates for 100 ms only
     * when the device has a vibrator and the ringer is in vibrate mode.
     */
    private void addMissEffect(float x, float y) {
        listener.onMiss();
        lastMissTime = System.currentTimeMillis();
        MissEffect effect = new MissEffect(x, y);
        missEffects.add(effect);
        scoreAnimator.setPlayTime(scoreAnimator.getPlayTime() + 250);

        Vibrator vibrator = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator.hasVibrator()) {
            AudioManager manager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (manager != null && manager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                vibrator.vibrate(100);
            }

        }
    }

    /**
     * Registers the countdown and every slot animator in the shared list. Debris animators
     * register themselves when they are created and are removed by onDraw.
     */
    public void setAnimatorStorage(List<AnimatorHolder> animators) {
        this.animatorStorage = animators;
        addAnimator(scoreAnimator);
        for (int i = 0; i < slotCount; i++) {
            addAnimator(cellAnimators[i]);
        }
    }

    /**
     * Removes every holder that wraps this exact animator instance, compared by reference.
     */
    private void removeAnimator(ValueAnimator animator) {
        for (int i = 0; i < animatorStorage.size(); i++) {
            if (animatorStorage.get(i).animator == animator) {
                animatorStorage.remove(i);
                i--;
            }
        }
    }

    private void addAnimator(ValueAnimator animator) {
        this.animatorStorage.add(new AnimatorHolder(animator));
    }

    /**
     * Rebuilds geometry, paints, text sizes and icons for the current size. New paints start
     * uncolored, so applyTheme must run before drawing, which it does below.
     */
    private void updateLayout() {
        int leftPadding = getPaddingLeft();
        int topPadding = getPaddingTop();
        int rightPadding = getPaddingRight();
        int bottomPadding = getPaddingBottom();

        int availableWidth = getWidth() - leftPadding - rightPadding;
        int availableHeight = getHeight() - topPadding - bottomPadding;

        int minSize = Math.min(availableHeight, availableWidth);
        strokeWidth = 6 * getResources().getDisplayMetrics().density;

        // The square's bottom touches the bottom padding and its left side the left padding.
        boardRect = new Rect(leftPadding, getHeight() - bottomPadding - minSize, leftPadding + minSize, getHeight() - bottomPadding);
        lastWidth = getWidth();

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);

        highlightPaint = new Paint();
        highlightPaint.setStyle(Paint.Style.FILL);
        highlightPaint.setColor(0xffffffff);

        markerPaint = new Paint();
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(strokeWidth);

        accentPaint = new Paint();
        accentPaint.setStyle(Paint.Style.FILL);
        accentPaint.setAlpha(200);

        progressPaint = new Paint();
        progressPaint.setStyle(Paint.Style.FILL);
        progressPaint.setStrokeWidth(strokeWidth);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setDither(true);

        // Height left above the board. For a 1080×1920 view without padding, the board is 1080, so
        // 840 remains, and the panel side is min(420, 324) = 324 with its top at 210.
        int remainingHeight = availableHeight - boardRect.height();
        float scoreBoxSize = Math.min(remainingHeight * 0.5f, getWidth() * 0.3f);
        scoreBounds = new RectF(
                getWidth() * 0.6f,
                remainingHeight * 0.25f,
                getWidth() * 0.6f + scoreBoxSize,
                remainingHeight * 0.25f + scoreBoxSize);
        // Moves the panel so its right edge sits 20 px inside the available width. In the example
        // the panel runs from 648–972 to 736–1060.
        scoreBounds.offset(availableWidth - scoreBounds.right - 20, 0);


        titlePaint = new TextPaint();
        titlePaint.setFakeBoldText(true);
        titlePaint.setAntiAlias(true);
        titlePaint.setTextAlign(Paint.Align.CENTER);
        titlePaint.setSubpixelText(true);
        // Title and score text scale with the space above the panel. A top of 210 gives 157.5 px
        // title text.
        titlePaint.setTextSize(scoreBounds.top * 0.75f);

        gameOverPaint = new TextPaint();
        gameOverPaint.setFakeBoldText(true);
        gameOverPaint.setAntiAlias(true);
        gameOverPaint.setTextAlign(Paint.Align.CENTER);
        gameOverPaint.setSubpixelText(true);
        gameOverPaint.setTextSize(boardRect.height() / 7f);

        bonusPaint = new TextPaint();
        bonusPaint.setFakeBoldText(true);
        bonusPaint.setAntiAlias(true);
        bonusPaint.setTextAlign(Paint.Align.RIGHT);
        bonusPaint.setSubpixelText(true);
        bonusPaint.setTextSize(boardRect.height() / 7f);

        scoreTextPaint = new TextPaint();
        scoreTextPaint.setFakeBoldText(true);
        scoreTextPaint.setAntiAlias(true);
        scoreTextPaint.setSubpixelText(true);
        scoreTextPaint.setTextSize(scoreBounds.top * 0.5f);

        hintPaint = new TextPaint();
        hintPaint.setFakeBoldText(true);
        hintPaint.setAntiAlias(true);
        hintPaint.setTextAlign(Paint.Align.CENTER);
        hintPaint.setSubpixelText(true);
        hintPaint.setTextSize(scoreBounds.top * 0.5f);

        // Only indices 0 to 10 get resource colors in applyTheme. Every entry still gets the
        // round's hue applied.
        cellPaints = new Paint[20];
        for (int i = 0; i < cellPaints.length; i++) {
            cellPaints[i] = new Paint();
            cellPaints[i].setAntiAlias(true);
            cellPaints[i].setStrokeWidth(1);
            cellPaints[i].setStyle(Paint.Style.FILL_AND_STROKE);
        }

        applyTheme();

        controllerIcon = BitmapFactory.decodeResource(getResources(), R.drawable.games_controller_white);

        // The icons are scaled to a third of the panel height only when that height is above 3 px,
        // so the scaled size is never zero.
        if (scoreBounds.height() > 3) {
            controllerIcon = Bitmap.createScaledBitmap(controllerIcon, (int) (scoreBounds.height() / 3), (int) (scoreBounds.height() / 3), true);
        }

        leaderboardIcon = BitmapFactory.decodeResource(getResources(), R.drawable.games_leaderboards_white);

        if (scoreBounds.height() > 3) {
            leaderboardIcon = Bitmap.createScaledBitmap(leaderboardIcon, (int) (scoreBounds.height() / 3), (int) (scoreBounds.height() / 3), true);
        }

        // A fresh list, so each layout rebuild also clears the tap-spam history.
        tapTimestamps = new ArrayList<>();
        tintFilter = new LightingColorFilter(titlePaint.getColor(), 1);
        bitmapPaint.setColorFilter(tintFilter);

    }

    /**
     * Loads base colors from resources and then, outside the layout editor, keeps each color's
     * saturation and value while replacing its hue with one derived from the round. The accent
     * paints get a hue 30 degrees behind. The window background and, on Lollipop and later, the
     * status bar follow the main hue.
     */
    public void applyTheme() {
        cellPaints[0].setColor(ContextCompat.getColor(getContext(), R.color.color0));
        cellPaints[1].setColor(ContextCompat.getColor(getContext(), R.color.color1));
        cellPaints[2].setColor(ContextCompat.getColor(getContext(), R.color.color2));
        cellPaints[3].setColor(ContextCompat.getColor(getContext(), R.color.color3));
        cellPaints[4].setColor(ContextCompat.getColor(getContext(), R.color.color4));
        cellPaints[5].setColor(ContextCompat.getColor(getContext(), R.color.color5));
        cellPaints[6].setColor(ContextCompat.getColor(getContext(), R.color.color6));
        cellPaints[7].setColor(ContextCompat.getColor(getContext(), R.color.color7));
        cellPaints[8].setColor(ContextCompat.getColor(getContext(), R.color.color8));
        cellPaints[9].setColor(ContextCompat.getColor(getContext(), R.color.color9));
        cellPaints[10].setColor(ContextCompat.getColor(getContext(), R.color.color10));
        borderPaint.setColor(ContextCompat.getColor(getContext(), R.color.borderColor));
        accentPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.borderColor));
        titlePaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        scoreTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));
        hintPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));

        Paint[] colorLessPaints = {accentPaint, borderPaint, progressPaint, titlePaint, scoreTextPaint};

        markerPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        gameOverPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        bonusPaint.setColor(ContextCompat.getColor(getContext(), R.color.colorAccent));

        Paint[] analogousHuePaints = {markerPaint, bonusPaint, gameOverPaint};

        if (!isInEditMode()) {
            // the hue shifts with every round
            int offset = (GameModel.getInstance().getRound() + 30) % 360;
            // Wraps the hue into 0–359. Round 0 gives 30 and 0, and round 340 gives 10 and 340.
            int analogousOffset = offset - 30 < 0 ? offset - 30 + 360 : offset - 30;
            float[] hsv = new float[3];
            for (Paint p : cellPaints) {
                Color.colorToHSV(p.getColor(), hsv);
                hsv[0] = offset;
                p.setColor(Color.HSVToColor(hsv));
            }
            for (Paint p : colorLessPaints) {
                Color.colorToHSV(p.getColor(), hsv);
                hsv[0] = offset;
                p.setColor(Color.HSVToColor(hsv));
            }
            for (Paint p : analogousHuePaints) {
                Color.colorToHSV(p.getColor(), hsv);
                hsv[0] = analogousOffset;
                p.setColor(Color.HSVToColor(hsv));


            }
            // The title color has just changed, so the icon tint is rebuilt to match.
            tintFilter = new LightingColorFilter(titlePaint.getColor(), 1);
            bitmapPaint.setColorFilter(tintFilter);


            Color.colorToHSV(ContextCompat.getColor(getContext(), R.color.colorBackground), hsv);
            hsv[0] = offset;
            ((Activity) getContext()).getWindow().getDecorView().setBackgroundColor(Color.HSVToColor(hsv));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Color.colorToHSV(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark), hsv);
                hsv[0] = offset;
                ((Activity) getContext()).getWindow().setStatusBarColor(Color.HSVToColor(hsv));
            }
        }
    }

    /**
     * Null hides the rank row in onDraw.
     */
    public void setOnlineRank(String onlineRank) {
        this.onlineRank = onlineRank;
        invalidate();

    }

    public void setPointsPositionOffsetY(float pointsPositionOffsetY) {
        this.pointsPositionOffsetY = pointsPositionOffsetY;
    }

    /**
     * Decides whether the leaderboard icon is drawn and whether its hit box is refreshed.
     */
    public void setConnected(boolean connected) {
        this.connected = connected;
        invalidate();
    }


    /**
     * Debris for a miss: the tapped cell's 3×3 neighbourhood tumbles and falls from the tap point
     * over 1000 ms with acceleration. The cell values are copied from the model when the effect is
     * created, so later board changes don't affect it.
     */
    class MissEffect {
        ValueAnimator animator;
        int[] cellValues;
        float startX;
        float startY;
        float[] jitterX = new float[9];

        public MissEffect(float startX, float startY) {
            cellValues = new int[9];
            this.animator = ValueAnimator.create(0, 1);
            this.animator.setDuration(1000);
            this.animator.setInterpolator(new AccelerateInterpolator());
            this.animator.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });
            this.startY = startY;
            this.startX = startX;
            for (int i = 0; i < jitterX.length; i++) {
                jitterX[i] = (float) Math.random() - 0.5f;
            }
            this.animator.setPlayTime(0);
            this.animator.start();
            addAnimator(this.animator);

            // These lines change the constructor parameters, not the fields, so the fields keep
            // the raw tap point for drawing. The shifted values only pick the cell whose
            // neighbours are copied.
            startX -= +strokeWidth / 2;
            startY -= strokeWidth / 2;
            startX -= boardRect.left;
            startY -= boardRect.top;
            int cellX = (int) (startX / cellSize);
            int cellY = (int) (startY / cellSize);

            GameModel.getInstance().fillNeighbours(cellX, cellY, cellValues);
        }

        /**
         * Reads cellValues at (x + 1) + (y + 1) × 3 and skips entries below 0. The jitter counter
         * i follows the loop order instead.
         */
        public void draw(Canvas canvas) {
            int i = 0;
            for (int x = -1; x < 2; x++) {
                for (int y = -1; y < 2; y++) {
                    int index = x + 1;
                    index += (y + 1) * 3;
                    int cellValue = cellValues[index];
                    if (cellValue > -1) {
                        float progress = this.animator.getFraction();
                        // Horizontal drift grows with progress up to ±25 dp, since the jitter lies
                        // between −0.5 and 0.5 and is multiplied by 50 dp.
                        float drawX = startX + jitterX[i] * 50 * getResources().getDisplayMetrics().density * progress;
                        drawX += (x - 0.5f) * cellSize;
                        // Drops by 1.1 board heights times progress squared. Progress 0.5 gives a
                        // drop of 0.275 board heights.
                        float drawY = startY + boardRect.height() * progress * 1.1f * progress;
                        // The −0.5 shift centres the middle cell on the tap point at the start.
                        drawY += (y - 0.5f) * cellSize;
                        canvas.save();
                        canvas.translate(drawX, drawY);
                        // At full progress each piece has turned (value − 2) × 36 degrees, so
                        // color 2 stays upright and color 0 turns −72 degrees.
                        canvas.rotate(progress * (cellValue - 2) * 36, cellSize / 2, cellSize / 2);
                        canvas.drawRect(0, 0, cellSize, cellSize, cellPaints[cellValue]);
                        canvas.restore();
                    }
                    i++;
                }
            }
        }

    }


    /**
     * Burst for a hit: nine translucent highlight squares in a 3×3 block around the tap, each
     * spreading sideways, bouncing toward the bottom of the view, spinning, shrinking and fading
     * over 3000 ms.
     */
    class HitEffect {

        final int cellCount = 9;
        ValueAnimator animator;
        float[] sizeFactors;
        float[] spreadFactors;
        float[] spinSpeeds;
        float originX;
        float originY;
        float[] gridX;
        float[] gridY;

        public HitEffect(float originX, float originY) {
            this.animator = ValueAnimator.create(0, 1);
            this.animator.setDuration(3000);
            this.animator.setInterpolator(new BounceInterpolator());
            this.animator.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    invalidate();
                }
            });
            this.animator.setPlayTime(0);
            this.animator.start();
            addAnimator(this.animator);
            this.originX = originX;
            this.originY = originY;

            gridX = new float[cellCount];
            gridY = new float[cellCount];
            int i = 0;
            // Grid offsets from −1 to 1 place the squares one cell apart around the tap.
            for (int x = -1; x < 2; x++) {
                for (int y = -1; y < 2; y++) {
                    gridX[i] = x;
                    gridY[i] = y;
                    i++;
                }
            }

            sizeFactors = new float[cellCount];
            spreadFactors = new float[cellCount];
            spinSpeeds = new float[cellCount];
            for (int j = 0; j < cellCount; j++) {
                // Spin and spread factors lie between −0.5 and 0.5, so squares move and turn
                // either way.
                spinSpeeds[j] = (float) Math.random() - 0.5f;
                sizeFactors[j] = (float) Math.random();
                spreadFactors[j] = (float) Math.random() - 0.5f;
            }
        }

        public void draw(Canvas canvas) {
            canvas.save();
            canvas.translate(originX, originY);
            for (int i = 0; i < cellCount; i++) {
                float progress = this.animator.getFraction();
                // Sideways drift reaches up to half the board width at the end.
                float driftX = boardRect.width() * progress * spreadFactors[i];
                // The bouncing animator value scales the distance from the tap to the bottom of
                // the view, so squares bounce down to the bottom edge.
                float driftY = this.animator.getValue() * (getHeight() - originY + gridY[i]);
                // Fades linearly from alpha 150 to 0.
                highlightPaint.setAlpha((int) (150 * (1 - progress)));
                canvas.save();
                canvas.translate(gridX[i] * cellSize, gridY[i] * cellSize);
                canvas.translate(driftX - cellSize / 2, driftY - cellSize / 2);
                canvas.rotate(spinSpeeds[i] * progress * 360, cellSize / 2, cellSize / 2);
                // Scales about the square's corner, shrinking it to nothing at the end.
                canvas.scale(1 - progress, 1 - progress);
                canvas.drawRect(0, 0, cellSize, cellSize, highlightPaint);
                canvas.restore();
            }
            canvas.restore();
        }
    }


    /**
     * Callbacks the hosting screen implements. The view calls them from touch handling, hits,
     * misses and the countdown's end.
     */
    public interface GameViewListener {
        void onScoreSubmitted(int score);

        void onMiss();

        void onGameStarted();

        /**
         * Receives the countdown's elapsed and remaining play time at the moment of a hit, before
         * the next round's countdown starts.
         */
        void onCellPlaced(long playTime, long timeLeft);

        void onTapSpam();

        void onGameOver();

        void onControllerClicked();

        void onLeaderboardClicked();
    }

    GameViewListener listener;
    public void setListener(GameViewListener listener){
        this.listener = listener;
    }
}
