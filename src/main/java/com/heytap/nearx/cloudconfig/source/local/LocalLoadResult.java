/*
 * Carries AssetUnzipLoader's verdict to ConfigUpdateTask and the copy tasks: configData is null
 * when the package could not be parsed, and payload is set only on success.
 */
package com.heytap.nearx.cloudconfig.source.local;

import com.heytap.nearx.cloudconfig.bean.ConfigData;

/**
 * A config package read and checked: its config, and its payload when it passed.
 */
public final class LocalLoadResult {
    private final boolean success;
    private final ConfigData configData;
    private final byte[] payload;
    private final String message;

    LocalLoadResult(boolean success, ConfigData configData, byte[] payload, String message) {
        this.success = success;
        this.configData = configData;
        this.payload = payload;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public ConfigData getConfigData() {
        return configData;
    }

    /**
     * Package-private, so only the copy tasks in this package read the bytes; toString leaves them
     * out.
     */
    byte[] getPayload() {
        return payload;
    }

    @Override
    public String toString() {
        return "LocalLoadResult(" + (success ? "ok" : "refused") + ", " + configData + ", " + message + ")";
    }
}
