package com.heytap.nearx.cloudconfig.api

/**
 * A provider of one config's entities, told when the config's installed version or path changes.
 */
interface ConfigListener<T> {
    /**
     * May be called more than once for the same version and path.
     */
    fun onConfigChanged(configId: String, version: Int, path: String)
}
