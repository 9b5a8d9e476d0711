package com.heytap.nearx.cloudconfig.bean

import java.lang.reflect.Type

/**
 * The filters of one service call: exact and LIKE matches keyed by field name (column index once
 * converted), and the default value returned when nothing matches.
 */
class QueryParams(val entityType: Type) {
    val exactParams: MutableMap<String, String> = LinkedHashMap()
    val likeParams: MutableMap<String, String> = LinkedHashMap()
    private var body: Any? = null

    fun getQueries(): MutableMap<String, String> = exactParams

    fun getHeaders(): MutableMap<String, String> = likeParams

    fun getBody(): Any? = body

    fun setBody(value: Any?) {
        body = value
    }
}
