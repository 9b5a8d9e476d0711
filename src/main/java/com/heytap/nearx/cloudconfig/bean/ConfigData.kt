package com.heytap.nearx.cloudconfig.bean

/**
 * A config's id, type (1 database, 2 file, 3 zip) and version.
 */
data class ConfigData(val configId: String, val type: Int, val configVersion: Int)
