/*
 * Non-cancelable centered dialog that shows an optional text message and spins a loading view at
 * constant speed until it is dismissed.
 */
package com.zenletia.sdk.base.dialog;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.zenletia.sdk.base.R;

public class LoadingDialog extends CenteredDialog {

    /**
     * Read only in onCreate, so it must be set before the dialog is first shown.
     */
    public String message;

    public LoadingDialog(Context context) {
        super(context);
    }

    public static boolean isFarNegative(long value) {
        return value < -500000L;
    }

    public final int defaultResult() {
        return 0;
    }

    public final int failedResult(long value) {
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zenletia_dialog_loading);
        TextView tvMsg = findViewById(R.id.zenletia_msg);
        // A null or empty message leaves the text from the layout in place.
        if (!TextUtils.isEmpty(message)) {
            tvMsg.setText(message);
        }
        // Rotating to 360 degrees over 1000 ms with a linear interpolator, restarted endlessly,
        // gives one steady turn per second.
        ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.zenletia_loading), "rotation", 360);
        animator.setDuration(1000);
        animator.setRepeatMode(ObjectAnimator.RESTART);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ObjectAnimator.INFINITE);
        animator.start();
        // Back presses and outside touches do not close it; the caller has to call dismiss.
        setCancelable(false);
    }
}
