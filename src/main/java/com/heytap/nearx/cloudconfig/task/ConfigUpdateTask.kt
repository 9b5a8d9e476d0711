/*
 * Runs one download, verify and install pass for a config the server reported as newer. create
 * checks the server item, and run downloads the package through RemoteDataSource, hands it to
 * AssetUnzipLoader and then to the copy task for its type. The step variable advances as each
 * stage starts, so an exception is reported with the stage it happened in. run reports to the
 * callback and the state listener and returns false rather than throwing.
 */
package com.heytap.nearx.cloudconfig.task

import com.heytap.nearx.cloudconfig.api.ConfigResultCallback
import com.heytap.nearx.cloudconfig.api.TaskStateListener
import com.heytap.nearx.cloudconfig.bean.ConfigEntity
import com.heytap.nearx.cloudconfig.source.DataSource
import com.heytap.nearx.cloudconfig.source.RemoteDataSource
import com.heytap.nearx.cloudconfig.source.local.AssetUnzipLoader
import com.heytap.nearx.cloudconfig.source.local.DatabaseCopyTask
import com.heytap.nearx.cloudconfig.source.local.FileCopyTask
import com.heytap.nearx.cloudconfig.source.local.ZipFileCopyTask

/**
 * Brings one config to a newer version: download, verify and install it, reporting each step to its
 * trace. Failures carry their step: -2 download, -3 package refused, -5 install.
 */
class ConfigUpdateTask private constructor(
    private val sourceId: Int,
    private val configId: String,
    private val type: Int,
    private val version: Int,
    private val updateCondition: Int,
    private val updateExtra: Map<String, String>,
    private val stateListener: TaskStateListener,
    private val callback: ConfigResultCallback,
    private val log: (String) -> Unit
) {

    fun run(remote: RemoteDataSource, dataSource: DataSource, signatureKey: String, trace: (String) -> ConfigEntity): Boolean {
        callback.onConfigLoading(configId, version)
        var step = STEP_DOWNLOAD
        val path = try {
            // An updateCondition of 0 fails the task at the download step before any request.
            check(updateCondition != 0) { "no network to download $configId" }
            val download = remote.download(configId, version, updateExtra)
            // From here a failure counts as verify, including one while reading the downloaded
            // file.
            step = STEP_VERIFY
            val result = download.inputStream().use { AssetUnzipLoader(dataSource, it, signatureKey, trace).process() }
            download.delete()
            val data = result.configData
            // isSuccess is tested first, so a refused result with no config data is never
            // dereferenced; a package for another id, type or version is refused even when signed.
            check(result.isSuccess && data.configId == configId && data.type == type && data.configVersion == version) {
                "package refused: $result"
            }
            step = STEP_INSTALL
            // Types other than 1, 2 and 3 give null and so fail at the install step.
            when (type) {
                1 -> DatabaseCopyTask(dataSource, result, log).process()
                2 -> FileCopyTask(dataSource, result, log).process()
                3 -> ZipFileCopyTask(dataSource, result, log).process()
                else -> null
            } ?: throw IllegalStateException("install of $configId@$version (type $type) failed")
        } catch (e: Exception) {
            log("task[$sourceId] update of $configId@$version failed at step $step: $e")
            callback.onConfigLoadFailed(type, configId, step, e)
            return false
        }
        log("task[$sourceId] installed $configId@$version at $path")
        // The state listener hears first, then the callback, and only once the installed path
        // exists.
        stateListener.onConfigChanged(configId, version, path)
        callback.onConfigUpdated(type, configId, version, path)
        return true
    }

    companion object {
        /**
         * run never sets -1 and -4; the update logic reports them for a config missing on the
         * server and for a failed check.
         */
        const val STEP_NOT_FOUND = -1
        const val STEP_DOWNLOAD = -2
        const val STEP_VERIFY = -3
        const val STEP_CHECK = -4
        const val STEP_INSTALL = -5

        /**
         * A server item without an id or version throws IllegalArgumentException here, so no task
         * is built.
         */
        fun create(
            sourceId: Int,
            configId: String?,
            type: Int,
            version: Int?,
            updateCondition: Int,
            updateExtra: Map<String, String>,
            stateListener: TaskStateListener,
            callback: ConfigResultCallback,
            log: (String) -> Unit
        ): ConfigUpdateTask = ConfigUpdateTask(
            sourceId, requireNotNull(configId) { "update item without a config id" }, type,
            requireNotNull(version) { "update item for $configId without a version" },
            updateCondition, updateExtra, stateListener, callback, log
        )
    }
}
