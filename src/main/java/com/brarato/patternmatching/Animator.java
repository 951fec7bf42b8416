/*
 * Declares the listener interface through which ValueAnimator reports its start, end, cancel and
 * repeat events.
 */
package com.brarato.patternmatching;

public class Animator {
    public interface AnimatorListener {

        void onAnimationStart(Animator animator);

        void onAnimationEnd(Animator animator);

        void onAnimationCancel(Animator animator);

        void onAnimationRepeat(Animator animator);
    }
}
