package com.heytap.nearx.cloudconfig.device

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

/**
 * What an update run needs to know of this device and process.
 */
class ConfigProvider(private val context: Context) {

    /**
     * Application.getProcessName needs API 28. A null result falls back to the package name.
     */
    fun getProcessName(): String = Application.getProcessName() ?: context.packageName

    /** 1 when a network is connected, so a download may start; 0 when there is none. */
    @Suppress("DEPRECATION")
    fun getUpdateCondition(): Int {
        // No ConnectivityManager counts as no network, giving 0.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        return if (connectivity?.activeNetworkInfo?.isConnected == true) 1 else 0
    }

    /** Sent with each download request: who asks. */
    fun getUpdateExtra(): Map<String, String> =
        mapOf("package" to context.packageName, "process" to getProcessName())
}
