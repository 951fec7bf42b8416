/*
 * Tweens a float from startValue to endValue on time the caller feeds in: start() arms it, each
 * update(elapsed) adds to playTime and fires listener events, and getValue maps playTime to a
 * value. Nothing advances while running is false, so update has no effect before start() or after
 * an end or cancel. RESTART and REVERSE loop for up to repeatLimit extra cycles, and REVERSE also
 * flips direction each cycle; the defaults are 300 ms, no delay and no repeat.
 */
package com.brarato.patternmatching;

import android.view.animation.Interpolator;

public class ValueAnimator extends Animator {
    /**
     * False while a REVERSE cycle plays backward; getValue then uses 1 minus the fraction.
     */
    private boolean forward;
    private boolean running;
    /**
     * Becomes true once playTime reaches startDelay, so onAnimationStart fires once for each run
     * begun by start().
     */
    private boolean started;

    private float startValue;
    private float endValue;

    private long duration;
    private long startDelay;
    private long playTime;
    /**
     * Number of extra cycles allowed; INFINITE (-1) never ends.
     */
    private int repeatLimit;
    private int repeatCount;
    private int repeatMode;

    public static final int RESTART = 1;
    public static final int INFINITE = -1;
    public static final int REVERSE = 2;

    private Interpolator interpolator;
    private AnimatorListener listener;
    private AnimatorUpdateListener updateListener;

    public static ValueAnimator create(float start, float end) {
        return new ValueAnimator(start, end);
    }

    public long getDuration() {
        return duration;
    }

    public interface AnimatorUpdateListener {
        void onAnimationUpdate(ValueAnimator animator);
    }

    public void setPlayTime(long playTime) {
        this.playTime = playTime;
    }

    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setListener(AnimatorListener listener) {
        this.listener = listener;
    }

    public void setUpdateListener(AnimatorUpdateListener updateListener) {
        this.updateListener = updateListener;
    }

    public void setSuspended(boolean suspended) {
    }

    public long getPlayTime() {
        return playTime;
    }


    public ValueAnimator(float start, float end) {
        startValue = start;
        endValue = end;
        forward = true;
        duration = 300; //300 ms default
        started = false;
        playTime = 0;
        repeatCount = 0;
        repeatLimit = 0;
        repeatMode = 0; //default: no repeat
        startDelay = 0; //default: no delay
        running = false;
    }

    public void setValues(float start, float end) {
        startValue = start;
        endValue = end;
    }

    public void setDuration(long dur) {
        duration = dur;
    }

    public void update(long time) {
        if (!isRunning())
            return;
        playTime += time;
        // With a delay, onAnimationStart waits until the accumulated time reaches it.
        if (playTime >= startDelay && !started) {
            if (listener != null)
                listener.onAnimationStart(this);
            started = true;
        }
        if (playTime >= startDelay + duration) {
            if (repeatMode == RESTART || repeatMode == REVERSE) {
                repeatCount++;
                // With repeatLimit 2, the first and second cycle ends count as repeats and the
                // third stops the animator, so it plays three times.
                if (repeatLimit != INFINITE && repeatCount > repeatLimit) {
                    started = false;
                    running = false;
                    if (listener != null)
                        listener.onAnimationEnd(this);
                }
                else {
                    if (listener != null)
                        listener.onAnimationRepeat(this);
                    // Rewinding to startDelay rather than 0 keeps the delay from replaying on each
                    // cycle.
                    playTime = startDelay;
                }
            }
            else {
                started = false;
                running = false;
                if (listener != null)
                    listener.onAnimationEnd(this);
            }
            // Flips on every cycle end, including the final one.
            if (repeatMode == REVERSE) {
                forward = !forward;
            }
        }
        // Runs on every call while running, including the call that ended the animation, so
        // listeners see the final value.
        if (updateListener != null)
            updateListener.onAnimationUpdate(this);
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Does nothing unless running; a cancelled animator reports cancel and then end.
     */
    public void cancel() {
        if (running) {
            started = false;
            running = false;
            if (listener != null) {
                listener.onAnimationCancel(this);
                listener.onAnimationEnd(this);
            }
        }
    }

    public void start() {
        running = true;
        playTime = 0;
        repeatCount = 0;
        // With no delay, play time is already at the delay, so onAnimationStart fires here.
        if (startDelay == 0) {
            started = true;
            if (listener != null)
                listener.onAnimationStart(this);
        }
    }

    public Float getValue() {
        // Example: start 0, end 100, duration 300, no delay and playTime 60 give f 0.2 and value
        // 20, or 80 on a backward cycle; the reversal comes before clamping, so overshoot on a
        // backward cycle clamps to 0.
        float f = playTime > startDelay ? (float)(playTime - startDelay) / (float)duration : 0;
        if (!forward) {
            f = 1 - f;
        }
        if (f > 1) {
            f = 1;
        }
        if (f < 0) {
            f = 0;
        }
        if (interpolator != null) {
            f = interpolator.getInterpolation(f);
        }
        return (endValue - startValue) * f + startValue;
    }

    /**
     * Unlike getValue, this is not clamped, reversed or interpolated, so it is negative before the
     * delay and above 1 past the end.
     */
    public float getFraction() {
        return (float)(playTime - startDelay) / (float)duration;
    }

    public boolean isRunning() {
        return running;
    }
}
