package com.heytap.nearx.cloudconfig.source.local

import java.util.concurrent.ConcurrentHashMap

/**
 * The config ids this process has installed a copy of, from assets or updates.
 */
class LocalConfigRecord private constructor() {
    /**
     * In memory only, so ids last until the process ends. Concurrent adds are allowed.
     */
    private val configIds = ConcurrentHashMap.newKeySet<String>()

    fun add(configId: String) {
        configIds.add(configId)
    }

    fun contains(configId: String): Boolean = configIds.contains(configId)

    companion object {
        private val instance = LocalConfigRecord()

        fun getInstance(): LocalConfigRecord = instance
    }
}
