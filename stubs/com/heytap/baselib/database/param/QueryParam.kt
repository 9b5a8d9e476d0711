// Stand-in for the database library: a selection with ? placeholders and its arguments.
package com.heytap.baselib.database.param

class QueryParam(val selection: String? = null, val selectionArgs: Array<String>? = null)
