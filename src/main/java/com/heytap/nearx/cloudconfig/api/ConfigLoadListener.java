/*
 * Receives the result of loading a config, or why loading failed.
 */
package com.heytap.nearx.cloudconfig.api;

public interface ConfigLoadListener<T> {
    void onConfigLoaded(T result);

    void onLoadFailure(Throwable t);
}
