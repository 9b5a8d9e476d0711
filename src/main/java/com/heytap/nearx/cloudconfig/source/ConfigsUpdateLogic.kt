package com.heytap.nearx.cloudconfig.source

import android.content.Context
import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.api.ConfigResultCallback
import com.heytap.nearx.cloudconfig.api.WritableDataSource
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.task.ConfigUpdateTask
import com.heytap.nearx.cloudconfig.util.ThreadPool
import com.heytap.nearx.net.NetworkClient
import java.util.concurrent.ConcurrentHashMap

/**
 * One update run: asks the server about the given configs, then runs an update task for each newer
 * version. A config already being checked is not asked about again until its run ends.
 */
class ConfigsUpdateLogic(
    private val dataSource: DataSource,
    private val logger: Logger,
    private val callback: ConfigResultCallback,
    @Suppress("UNUSED_PARAMETER") networkClient: NetworkClient,
    private val remoteDataSource: RemoteDataSource,
    private val signatureKey: String,
    private val handler: ConfigEventHandler
) {
    /**
     * Ids with a check in flight. add returns false for an id already held, which is how a second
     * run skips it.
     */
    private val requesting = ConcurrentHashMap.newKeySet<String>()

    /** Checks the tracked configs' installed versions, off the caller's thread. */
    fun requestUpdate(context: Context, configIds: List<String>) {
        val items = configIds.map {
            // A type of 0 or less is sent as null, and the request then leaves the type out.
            CheckUpdateConfigItem(it, DataSource.getConfigVersion(dataSource, it), handler.traceConfig(it).getType().takeIf { type -> type > 0 })
        }
        ThreadPool.execute(Runnable { checkUpdate(context, items) })
    }

    /** Runs on the calling thread; false when nothing was updated. */
    fun checkUpdate(context: Context, items: List<CheckUpdateConfigItem>): Boolean {
        // Only ids this call manages to claim are asked about. A repeated id within items keeps
        // just its first entry.
        val asked = items.filter { requesting.add(it.config_code) }
        if (asked.isEmpty()) {
            return false
        }
        asked.forEach { callback.onConfigVersionChecking(it.config_code) }
        val updates = try {
            remoteDataSource.checkUpdate(asked)
        } catch (e: Exception) {
            logger.info("Request", "check update failed: $e")
            handler.reportError("check update failed: $e", e)
            // Every claimed id is released, so a later run may ask about it again.
            asked.forEach {
                requesting.remove(it.config_code)
                callback.onConfigLoadFailed(it.type ?: 0, it.config_code, ConfigUpdateTask.STEP_CHECK, e)
            }
            return false
        }
        var updated = false
        for (item in updates) {
            // An item without a config code is skipped before any callback or task.
            callback.onConfigNewVersion(item.type ?: 0, item.config_code ?: continue, item.version ?: 0)
            val done = handler.checkUpdate(item).run(remoteDataSource, dataSource, signatureKey, handler::traceConfig)
            handler.reportEvent(
                context, "cloudconfig", if (done) "config_updated" else "config_update_failed",
                mapOf("config_code" to item.config_code, "version" to item.version.toString())
            )
            updated = updated || done
            if (!done) {
                // A failed id is released here, so the pass below skips it and it can be checked
                // again.
                requesting.remove(item.config_code)
            }
        }
        // Configs with nothing newer: the installed version stays, or there is none to have.
        asked.filter { requesting.remove(it.config_code) }.forEach {
            val trace = handler.traceConfig(it.config_code)
            val version = it.version ?: 0
            // Version 0 means nothing is installed, and the server offered nothing newer.
            if (version > 0) {
                val path = WritableDataSource.Defaults.configFilePath(dataSource, it.config_code, version, trace.getType(), null, 8)
                callback.onConfigUpdated(trace.getType(), it.config_code, version, path)
            } else {
                callback.onConfigLoadFailed(0, it.config_code, ConfigUpdateTask.STEP_NOT_FOUND, IllegalStateException("no config ${it.config_code} on the server"))
            }
        }
        // True when at least one update task in this call succeeded.
        return updated
    }

    /** A config's new version is in place: it may be checked again. */
    fun onConfigLoaded(configId: String) {
        // Releases the claim, so the next check asks about this id again.
        requesting.remove(configId)
        logger.debug("Request", "config $configId loaded")
    }
}
