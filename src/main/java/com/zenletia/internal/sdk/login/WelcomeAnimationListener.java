/*
 * Removes the welcome view from its layout when the closing animation started by
 * WelcomeAnimationRunnable ends; start and repeat events are ignored.
 */
package com.zenletia.internal.sdk.login;

import android.view.animation.Animation;

public class WelcomeAnimationListener implements Animation.AnimationListener {
    public final WelcomeAnimationRunnable runnable;

    public WelcomeAnimationListener(WelcomeAnimationRunnable welcomeAnimationRunnable) {
        this.runnable = welcomeAnimationRunnable;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        runnable.layout.removeView(runnable.view);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
