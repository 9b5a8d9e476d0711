// Stand-in for the database library: names an SQLite file in the app's database directory, its version
// and the entity classes whose tables it holds.
package com.heytap.baselib.database

class DbConfig(val name: String, val version: Int, val classes: Array<Class<*>>)
