package com.heytap.nearx.cloudconfig.service

import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.bean.ConfigEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import java.io.File

/**
 * Gives a file config's installed file and tells its listener when a new one is installed.
 */
class FileStore(private val configTrace: ConfigEntity) : ConfigListener<File> {

    private var fileListener: ((String, File) -> Unit)? = null

    /** The installed file of the config, or null while there is none. */
    fun query(queryParams: QueryParams): File? = File(configTrace.configPath()).takeIf { it.isFile }

    override fun onConfigChanged(configId: String, version: Int, path: String) {
        val file = File(path)
        // Changes for other configs, and paths that are not regular files, are ignored.
        if (configTrace.configId() == configId && file.isFile) {
            fileListener?.invoke(configId, file)
        }
    }

    /** The listener is told of the installed file at once, if there is one, and of each new one. */
    fun setFileListener(listener: (String, File) -> Unit) {
        // Set before querying, so a change arriving meanwhile is not missed; the listener may then
        // hear of the same file twice.
        fileListener = listener
        query(QueryParams(File::class.java))?.let { listener(configTrace.configId(), it) }
    }
}
