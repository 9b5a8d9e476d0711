// Stand-in for the database library: reads a database config file (SQLite, table CoreEntity) read-only.
package com.heytap.baselib.database

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import com.heytap.baselib.database.param.QueryParam

/**
 * Opens the SQLite file named by [DbConfig] in the app's database directory; each entity class is a
 * table named by the class's simple name.
 */
class TapDatabase(context: Context, config: DbConfig) {
    private val database: SQLiteDatabase = SQLiteDatabase.openDatabase(
        context.getDatabasePath(config.name).path, null, SQLiteDatabase.OPEN_READONLY
    )

    /**
     * Rows of the class's table that match the query, one ContentValues per row.
     */
    fun queryContent(param: QueryParam, clazz: Class<*>): List<ContentValues>? {
        val rows = mutableListOf<ContentValues>()
        database.query(clazz.simpleName, null, param.selection, param.selectionArgs, null, null, null).use { cursor ->
            while (cursor.moveToNext()) {
                rows.add(ContentValues().also { DatabaseUtils.cursorRowToContentValues(cursor, it) })
            }
        }
        return rows
    }

    fun close() {
        database.close()
    }
}
