package com.heytap.nearx.http.detector.command;

import android.content.Context;

/**
 * Names the shared preferences file that holds a product's daily detection counts.
 */
public final class SpNames {
    private SpNames() {
    }

    /**
     * Keeps each app and product apart, e.g. package com.example and product 7 give
     * "com.example_network_detector_7".
     */
    public static String getSpName(Context context, String productId) {
        return context.getPackageName() + "_network_detector_" + productId;
    }
}
