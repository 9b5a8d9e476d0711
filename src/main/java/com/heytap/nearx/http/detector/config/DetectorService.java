package com.heytap.nearx.http.detector.config;

import com.heytap.nearx.cloudconfig.annotation.Config;
import com.heytap.nearx.cloudconfig.observable.Observable;

/**
 * The detector's settings, read from the database config "network_detector" through
 * {@code CloudConfig.create(DetectorService.class)}.
 */
@Config(configId = "network_detector")
public interface DetectorService {
    /**
     * Delivers the settings on subscribe and again each time the config changes.
     */
    Observable<DetectorEntity> observeEntity();

    /**
     * The settings stored now, or null when the config holds no row.
     */
    DetectorEntity getEntity();
}
