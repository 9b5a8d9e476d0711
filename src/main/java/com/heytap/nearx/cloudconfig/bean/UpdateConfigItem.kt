package com.heytap.nearx.cloudconfig.bean

/**
 * A newer version the server holds for a config.
 */
data class UpdateConfigItem(val config_code: String?, val type: Int?, val version: Int?)
