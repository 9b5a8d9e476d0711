package com.heytap.nearx.cloudconfig.api

/**
 * Rewrites a service call's query map (argument names to values) into the stored columns' keys.
 */
interface QueryConverter<F, T> {
    /**
     * For example, a query keyed by a field name becomes keyed by its DataColumn index.
     */
    fun convertMap(value: F): T
}
