package com.heytap.nearx.cloudconfig.api;

/**
 * The steps of a config's version check and update, as reported to its trace.
 */
public interface ConfigResultCallback {
    void onConfigNewVersion(int productId, String configId, int configVersion);

    void onConfigVersionChecking(String configId);

    void onConfigLoading(String configId, int productVersion);

    void onConfigUpdated(int productId, String configId, int configVersion, String path);

    /**
     * step is the stage the load had reached when it failed.
     */
    void onConfigLoadFailed(int productId, String configId, int step, Throwable throwable);
}
