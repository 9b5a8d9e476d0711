/*
 * Supplies the plugin manifests of one config entry and tells one registered listener where the
 * entry's files live. loadManifests first checks the entry's step: steps -8, -3, -2 and -1 each
 * yield one manifest with no plugins, and no directory is read. For any other step it decodes the
 * TapManifest file from the cache directory and gives each plugin the path of a matching file
 * found there. onConfigChanged and setFileListener share cacheDir and fileListener. A change for
 * this config id, or registering a listener while the entry is ready or updated, calls the
 * listener with the config id and the directory.
 */
package com.heytap.nearx.cloudconfig.service

import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.bean.ConfigEntity
import com.heytap.nearx.cloudconfig.bean.ConfigStatus
import com.heytap.nearx.cloudconfig.bean.PluginInfo
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.bean.TapManifest

import java.io.File

class ManifestStore(private val configTrace: ConfigEntity) :
    ConfigListener<TapManifest> {
    /**
     * Read once at construction; onConfigChanged compares against the entry's current configId()
     * instead.
     */
    private val configId: String

    /**
     * Starts at the entry's configPath and is set to it again by onConfigChanged when that path
     * exists; loadManifests and the listener both read it.
     */
    private var cacheDir: File

    /**
     * Holds at most one listener; registering a different one replaces it.
     */
    private var fileListener: ((String, File) -> Unit)? = null

    init {
        configId = configTrace.configId()
        cacheDir = File(configTrace.configPath())
    }

    /**
     * Loads the manifests of the current config from its cache directory.
     */
    fun loadManifests(queryParams: QueryParams): List<TapManifest> {

        /**
         * 1.当前configId的Manifests
         */
        val configManifests = mutableListOf<TapManifest>()

        /**
         * 2.当前manifest下所有的plugins
         */
        val fileMap = mutableMapOf<String, String>()

        // Filled only from the first decoded manifest's plugins, each copied with a file path.
        val pluginList = mutableListOf<PluginInfo>()

        when (configTrace.step()) {
            -8 -> {
                configManifests.add(
                    TapManifest(
                        configId,
                        configTrace.configVersion(),
                        emptyList(),
                        null,
                        false,
                        1
                    )
                )
            }
            -3 -> {
                // For step -3 the manifest carries version -2, and step -2 carries version -3.
                configManifests.add(
                    TapManifest(
                        configId,
                        -2,
                        emptyList(),
                        null,
                        false,
                        1
                    )
                )
            }
            -2 -> {
                configManifests.add(
                    TapManifest(
                        configId,
                        -3,
                        emptyList(),
                        null,
                        false,
                        2
                    )
                )
            }
            -1 -> {
                configManifests.add(
                    TapManifest(
                        configId,
                        configTrace.configVersion(),
                        emptyList(),
                        null,
                        false,
                        1
                    )
                )
            }
        }
        // A manifest chosen by step takes precedence over anything on disk.
        if (configManifests.isNotEmpty()) {
            return configManifests
        }
        if (cacheDir.exists() && cacheDir.isDirectory) {
            // listFiles gives null on an I/O error; then nothing is scanned and the default
            // manifest below is returned.
            cacheDir.listFiles()?.forEach { file ->
                if (file.name == "TapManifest") {
                    file.readBytes().run {
                        // An empty manifest file is skipped rather than decoded.
                        if (file.canRead() && this.isNotEmpty()) {
                            configManifests.add(
                                TapManifest.ADAPTER.decode(
                                    this
                                )
                            )
                        }
                    }
                } else {
                    // Every other file is keyed by its name so plugins can be matched to it below.
                    fileMap[file.name] = file.absolutePath
                }
            }
            // A directory without a manifest yields the default manifest, as a missing one does.
            if (configManifests.isEmpty()) {
                return listOf(TapManifest())
            }

            //将下载的plugin文件的绝对路径存入到manifest中 todo:目前在没有校验md5的情况下,将目录下的所有文件认为是plugin
            configManifests[0].pluginList.forEachIndexed { _, pluginInfo: PluginInfo ->
                val pluginFiles = mutableMapOf<String, String>()
                fileMap.entries.forEach {
                    // Matching is by substring, so a file named mapPlugin_v2.zip matches plugin
                    // name mapPlugin. When several files match, the map's insertion order, which
                    // is the listFiles order, decides which path firstOrNull keeps.
                    if (it.key.contains(pluginInfo.pluginName!!)) {
                        pluginFiles[it.key] = it.value
                    }
                }
                //暂时支持一个plugin一个文件
                pluginList.add(
                    pluginInfo.copy(
                        pluginInfo.pluginName,
                        pluginInfo.md5,
                        pluginInfo.size,
                        pluginFiles.values.firstOrNull()
                    )
                )
            }

            //保留初始的manifest版本信息,只修改其插件文件的绝对路径
            configManifests[0] =
                configManifests[0].copy(
                    configManifests[0].artifactId,
                    configManifests[0].artifactVersion,
                    pluginList,
                    configManifests[0].extInfo,
                    true,
                    0
                )
            // Only the first manifest gets the plugin paths and the last two arguments true and 0;
            // any further decoded manifests are returned as decoded.
            return configManifests
        }

        // A missing cache directory, or a path that is a plain file, also yields a default
        // TapManifest.
        return listOf(TapManifest())
    }

    override fun onConfigChanged(configId: String, version: Int, path: String) {
        val file = File(configTrace.configPath())
        // The listener fires only when the change concerns this entry's id and the entry's
        // configPath exists on disk.
        if (configTrace.configId() == configId && file.exists()) {
            cacheDir = file
            notifyFileListener()
        }
    }

    fun setFileListener(listener: (String, File) -> Unit) {
        // Functions are compared by reference, so registering the same lambda instance again
        // neither replaces it nor fires it a second time.
        if (fileListener != listener) {
            fileListener = listener

            // Trigger file listener for first time.
            if (ConfigStatus.isReady(configTrace.state()) || ConfigStatus.isUpdated(configTrace.state())) {
                notifyFileListener()
            }
        }
    }

    private fun notifyFileListener() {
        // Does nothing until a listener has been registered.
        fileListener?.invoke(configId, cacheDir)
    }
}
