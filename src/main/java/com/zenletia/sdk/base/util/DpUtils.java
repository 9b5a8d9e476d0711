package com.zenletia.sdk.base.util;

import android.content.Context;
import android.os.Process;

public class DpUtils {

    /**
     * Converts a size in dp to pixels with the screen density of the given context.
     */
    public static float dpToPx(Context context, float dp) {
        // e.g. 16 dp at density 2.0 gives 32.0 px. The result is not rounded.
        return dp * context.getResources().getDisplayMetrics().density;
    }

    /**
     * Ends the app's process.
     */
    public static void exitApp() {
        Process.killProcess(Process.myPid());
    }
}
