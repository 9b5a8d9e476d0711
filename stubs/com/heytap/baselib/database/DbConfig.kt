package com.heytap.baselib.database

/**
 * Stand-in for the maker's database library: names an SQLite file in the app's database directory,
 * its version and the entity classes whose tables it holds.
 */
class DbConfig(val name: String, val version: Int, val classes: Array<Class<*>>)
