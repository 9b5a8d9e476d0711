package com.heytap.nearx.cloudconfig.api

/**
 * Keeps track of the files that file and zip config providers hand out.
 */
interface FileProvider {
    /**
     * CloudConfig registers each provider once, when getEntityProvider first makes it.
     */
    fun registerProvider(provider: ConfigListener<*>)
}
