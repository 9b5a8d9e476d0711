/*
 * Shows a welcome banner with the user's nickname on the activity that resumes after a password
 * login, then removes it. It inflates the banner into the activity's content frame near the top
 * and plays the entry animation. After 2500 ms it posts WelcomeAnimationRunnable, which plays the
 * exit animation and lets WelcomeAnimationListener remove the view.
 */
package com.zenletia.internal.sdk.login;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zenletia.lifecycle.ActivityStateListener;
import com.zenletia.lifecycle.TrackedActivity;
import com.zenletia.sdk.base.util.DpUtils;
import com.zenletia.sdk.login.R;
import com.zenletia.sdk.login.bean.UserInfo;

/**
 * 欢迎提示监听器
 */
public class WelcomeTipListener implements ActivityStateListener {
    public final PasswordLoginCallback passwordLoginCallback;

    public WelcomeTipListener(PasswordLoginCallback passwordLoginCallback) {
        this.passwordLoginCallback = passwordLoginCallback;
    }

    @Override
    public void onActivityResumed(TrackedActivity thisActivity) {
        // The session may have ended before the activity resumed; then no banner is shown, and
        // getUserInfo below could be null.
        if (!passwordLoginCallback.loginManager.hasValidSession()) {
            return;
        }
        UserInfo userInfo = passwordLoginCallback.loginManager.getUserInfo();
        Activity activity = thisActivity.getActivity();
        FrameLayout layout = activity.findViewById(android.R.id.content);
        // Inflated with the frame as parent but not attached, so its layout params are
        // FrameLayout.LayoutParams and the cast below holds.
        View view =
                activity.getLayoutInflater()
                        .inflate(
                                R.layout.zenletia_login_user_wel, layout, false);
        ((TextView) view.findViewById(R.id.zenletia_msg))
                .setText(userInfo.getNickname());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        // 50 dp below the top of the content area, converted to pixels for this activity's
        // density.
        lp.topMargin = (int) DpUtils.dpToPx(activity, 50.0F);
        layout.addView(view, lp);
        Animation animation =
                AnimationUtils.loadAnimation(
                        activity, R.anim.zenletia_login_user_wel);
        view.startAnimation(animation);
        view.postDelayed(new WelcomeAnimationRunnable(this, activity, layout, view), 2500);
    }
}
