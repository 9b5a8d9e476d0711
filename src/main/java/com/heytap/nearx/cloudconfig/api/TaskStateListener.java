package com.heytap.nearx.cloudconfig.api;

/**
 * Told by an update task when a config's new version is installed, before its trace turns updated.
 */
public interface TaskStateListener {
    void onConfigChanged(String configId, int version, String path);
}
