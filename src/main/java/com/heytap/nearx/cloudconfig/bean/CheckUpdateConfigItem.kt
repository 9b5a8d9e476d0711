package com.heytap.nearx.cloudconfig.bean

/**
 * A config to ask the server about: its id, the version installed here and, when known, its type.
 */
data class CheckUpdateConfigItem(val config_code: String, val version: Int?, val type: Int?) {
    /** Java's form of the defaults: bit 2 of mask leaves version unset, bit 4 the type. */
    @Suppress("UNUSED_PARAMETER")
    constructor(config_code: String, version: Int?, type: Int?, mask: Int, marker: Any?) :
            this(config_code, if (mask and 2 != 0) null else version, if (mask and 4 != 0) null else type)
}
