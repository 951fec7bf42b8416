/*
 * Pairs a ValueAnimator with a finished flag, which starts out false.
 */
package com.brarato.patternmatching;

class AnimatorHolder {
    ValueAnimator animator;
    boolean finished;

    public AnimatorHolder(ValueAnimator animator) {
        this.animator = animator;
        this.finished = false;
    }
}
