/*
 * Runs 2500 ms after WelcomeTipListener shows the welcome view and plays the closing animation on
 * it, with a WelcomeAnimationListener that removes the view from layout once it ends.
 */
package com.zenletia.internal.sdk.login;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.zenletia.sdk.login.R;

public class WelcomeAnimationRunnable implements Runnable {
    public final WelcomeTipListener tipListener;
    public final Activity activity;
    public final FrameLayout layout;
    public final View view;

    public WelcomeAnimationRunnable(WelcomeTipListener welcomeTipListener, Activity activity, FrameLayout layout, View view) {
        this.tipListener = welcomeTipListener;
        this.activity = activity;
        this.layout = layout;
        this.view = view;
    }

    @Override
    public void run() {
        // This is the closing animation; WelcomeTipListener plays the other one,
        // zenletia_login_user_wel, on entry.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.zenletia_login_user_wel2);
        animation.setAnimationListener(new WelcomeAnimationListener(this));
        view.startAnimation(animation);
    }
}
