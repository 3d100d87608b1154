/*
 * Adapts a Runnable to Animator.AnimatorListener so it runs when an animation ends; the other
 * callbacks do nothing.
 */
package de.zalriza.android.fritzappmedia.gui;

import android.animation.Animator;

/**
 * Wraps a Runnable as end action into an AnimatorListener.
 */
public class RunnableAnimatorListener implements Animator.AnimatorListener {
    
    private Runnable endAction = null;
    
    public RunnableAnimatorListener(final Runnable endAction) {
        this.endAction = endAction;
    }
    
    @Override
    public void onAnimationCancel(final Animator animation) {
    }
    
    @Override
    public void onAnimationEnd(final Animator animation) {
        // A null action is ignored. A cancelled animation also reaches this callback, so the
        // action runs then too.
        if (endAction != null) {
            endAction.run();
        }
    }
    
    @Override
    public void onAnimationRepeat(final Animator animation) {
    }
    
    @Override
    public void onAnimationStart(final Animator animation) {
    }
}
