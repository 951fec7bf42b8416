/*
 * Checks the app's ValueAnimator, which moves only when update is called with elapsed
 * milliseconds, and the order in which it calls its listeners.
 */
package com.brarato.patternmatching;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ValueAnimatorTest {
    List<String> events = new ArrayList<>();
    ValueAnimator animator = ValueAnimator.create(100, 0);

    {
        animator.setListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator a) {
                events.add("start");
            }

            public void onAnimationEnd(Animator a) {
                events.add("end");
            }

            public void onAnimationCancel(Animator a) {
                events.add("cancel");
            }

            public void onAnimationRepeat(Animator a) {
                events.add("repeat");
            }
        });
        animator.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                events.add("update");
            }
        });
    }

    @Test
    public void runsOnlyOnceStartedAndEndsAtItsDuration() {
        animator.update(100);
        assertEquals(0, animator.getPlayTime());

        animator.start();
        assertTrue(animator.isStarted());
        // 150 ms after start is fraction 0.5 of a 300 ms run, halfway from 100 to 0.
        animator.update(150);
        assertEquals(50, animator.getValue(), 0.01);
        animator.update(150);

        assertFalse(animator.isRunning());
        assertFalse(animator.isStarted());
        // The update that reaches the end reports end before its update callback.
        assertEquals(List.of("start", "update", "end", "update"), events);
    }

    @Test
    public void cancelCallsCancelThenEndOnlyWhenRunning() {
        // Cancelling an animator that never started fires no callback.
        animator.cancel();
        assertTrue(events.isEmpty());

        animator.start();
        animator.cancel();
        assertEquals(List.of("start", "cancel", "end"), events);
        assertFalse(animator.isRunning());
    }

    @Test
    public void valueIsClampedFractionIsNot() {
        animator.setPlayTime(450);
        assertEquals(0, animator.getValue(), 0);
        // setPlayTime works without start; the fraction goes past 1 while the value stops at 0.
        assertEquals(1.5f, animator.getFraction(), 0);
    }
}
