package com.heytap.nearx.cloudconfig.api;

import android.content.Context;

import com.heytap.common.Logger;
import com.heytap.nearx.net.NetworkClient;

import java.util.Map;

/**
 * What a config source asks of its host: logging, the network, the environment and reporting.
 */
public interface CloudConfigCallback {
    /**
     * CloudConfig returns the logger given at construction.
     */
    Logger getLogger();

    NetworkClient getNetworkClient();

    /** True in the test environment, whose packages are signed with TestEnv's key. */
    boolean isTestEnv();

    /**
     * CloudConfig only logs these, so reporting never throws the failure back.
     */
    void reportException(String message, Throwable throwable);

    void reportEvent(Context context, String categoryId, String eventId, Map<String, String> map);

    /**
     * CloudConfig only logs the status together with the config id and subVersion.
     */
    void reportStatus(int subVersion, String configId, int status);
}
