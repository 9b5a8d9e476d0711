package com.heytap.baselib.database.param

/**
 * Stand-in for the maker's database library: a WHERE clause with `?` placeholders and the values bound to them.
 */
class QueryParam(val selection: String? = null, val selectionArgs: Array<String>? = null)
