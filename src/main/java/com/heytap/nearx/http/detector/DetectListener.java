package com.heytap.nearx.http.detector;

import java.util.Map;

/**
 * Receives the results of a detection started by {@link NetworkDetector#detectWithListener}.
 */
public interface DetectListener {
    /**
     * Called on the detector's thread pool with each target of the domain mapped to its result.
     */
    void onDetected(String domain, Map<String, String> results);
}
