/*
 * Talks to the config server through the given network client: checkUpdate posts the tracked
 * versions as JSON and parses the newer ones back, and download fetches one package to a file for
 * the loader to read. Both read the server address first, so an unset property fails them with an
 * IOException before any request.
 */
package com.heytap.nearx.cloudconfig.source

import com.heytap.common.Logger
import com.heytap.nearx.cloudconfig.bean.CheckUpdateConfigItem
import com.heytap.nearx.cloudconfig.bean.UpdateConfigItem
import com.heytap.nearx.cloudconfig.device.ConfigProvider
import com.heytap.nearx.net.NetworkClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLEncoder

/**
 * The config server: which configs have newer versions, and their packages. Its address is the
 * system property `cloudconfig.server` (e.g. http://127.0.0.1:8080).
 */
class RemoteDataSource(
    private val networkClient: NetworkClient,
    private val logger: Logger,
    private val rootDir: String,
    private val requestTag: String,
    private val settings: ConfigProvider
) {

    private fun server(): String =
        System.getProperty(SERVER_PROPERTY) ?: throw IOException("no config server set in $SERVER_PROPERTY")

    /** The items the server holds a newer version of. */
    fun checkUpdate(items: List<CheckUpdateConfigItem>): List<UpdateConfigItem> {
        val configs = JSONArray()
        items.forEach {
            // putOpt leaves out a null type, and a null version is sent as 0: ("news", null, 2)
            // becomes {"config_code":"news","version":0,"type":2}.
            configs.put(JSONObject().put("config_code", it.config_code).put("version", it.version ?: 0).putOpt("type", it.type))
        }
        val request = JSONObject().put("tag", requestTag).put("process", settings.getProcessName()).put("configs", configs)
        logger.debug("Request($requestTag)", "check update: $request")
        val response = networkClient.execute(
            "POST", server() + "/v1/checkUpdate",
            mapOf("Content-Type" to "application/json"), request.toString().toByteArray()
        )
        // Each returned item must carry config_code, type and version; a missing one throws
        // JSONException, which fails the whole check.
        val updates = JSONObject(String(response)).getJSONArray("configs")
        return (0 until updates.length()).map {
            val item = updates.getJSONObject(it)
            UpdateConfigItem(item.getString("config_code"), item.getInt("type"), item.getInt("version"))
        }
    }

    /** Downloads a config's package into rootDir. */
    fun download(configId: String, version: Int, extra: Map<String, String>): File {
        val url = server() + "/v1/download?config_code=" + URLEncoder.encode(configId, "UTF-8") + "&version=" + version
        // The extra map goes where checkUpdate puts its headers; the package lands in rootDir as
        // {id}@{version}.pkg, replacing any earlier download of that version.
        val bytes = networkClient.execute("GET", url, extra, null)
        val file = File(rootDir, "$configId@$version.pkg")
        file.parentFile?.mkdirs()
        file.writeBytes(bytes)
        logger.debug("Request($requestTag)", "downloaded $configId@$version: ${bytes.size} bytes")
        return file
    }

    companion object {
        const val SERVER_PROPERTY = "cloudconfig.server"
    }
}
