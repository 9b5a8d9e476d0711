/*
 * Serves queries over one config's database file and follows later changes to that config. The
 * database is opened only while the config is enabled and a file with the last segment of the
 * config path exists in the app's database directory. query turns exact or LIKE parameters into a
 * selection over the data columns and copies each row into a CoreEntity. onConfigChanged, called
 * as a ConfigListener, switches to a newly named file or closes the database when the config is
 * disabled, and then records the new version and path. Changes to the database reference happen
 * under the instance lock.
 */
package com.heytap.nearx.cloudconfig.service

import android.content.Context
import com.heytap.baselib.database.DbConfig
import com.heytap.baselib.database.TapDatabase
import com.heytap.baselib.database.param.QueryParam
import com.heytap.nearx.cloudconfig.api.ConfigListener
import com.heytap.nearx.cloudconfig.bean.ConfigEntity
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import com.heytap.nearx.cloudconfig.bean.QueryParams
import com.heytap.nearx.cloudconfig.bean.isEnabled
import com.heytap.nearx.cloudconfig.util.ThreadPool
import java.io.File

/**
 * <p>配置实体化仓库，管理配置数据库的查询和更新检测</p>
 *
 */

internal class EntityStore(private val context: Context, private val configTrace: ConfigEntity) :
    ConfigListener<CoreEntity> {

    /**
     * Holds the file name only. onConfigChanged replaces it only when a file with the new name
     * already exists.
     */
    private var dbName: String = configTrace.path.fileNameOf()
    private var database: TapDatabase? = null

    init {
        // 查看配置是否启用, 且文件存在
        if (configTrace.status.isEnabled() && dbName.isNotEmpty()) {
            // An enabled config whose file is not there yet leaves database null. query retries
            // the open on each call.
            val dbPath = context.getDatabasePath(dbName)
            if (dbPath != null && dbPath.exists()) {
                database = TapDatabase(
                    context,
                    DbConfig(dbName, 1, arrayOf(CoreEntity::class.java))
                )
            }
        }
    }

    /**
     * <p>查询实体对象</p>
     *
     * @param params 可通过 Key 字段值查询 {@link QueryParams}
     */
    @Synchronized
    fun query(params: QueryParams): List<CoreEntity> {
        // Stays empty when the config is disabled, no file exists, or no row matches.
        var result: List<CoreEntity> = emptyList()
        // 判断状态启用或禁用
        if (!configTrace.status.isEnabled()) {
            // 释放资源
            database?.close()
            database = null
        } else {
            // Queries hold the lock under which onConfigChanged switches or closes the database,
            // so none of them can use a database being closed, and only one opens it.
            if (database == null && dbName.isNotEmpty() && context.getDatabasePath(dbName).exists()) {
                database = TapDatabase(
                    context,
                    DbConfig(dbName, 1, arrayOf(CoreEntity::class.java))
                )
            }

            // 查询
            database?.let {
                // Exact parameters win when both kinds are given, and the LIKE ones are then
                // ignored. With neither, an empty QueryParam is used.
                val queryParam =
                    if (!params.exactParams.isNullOrEmpty()) {// 精确查找
                        buildQueryParam("=", params.exactParams)
                    } else if (!params.likeParams.isNullOrEmpty()) {// 模糊查询
                        buildQueryParam("LIKE", params.likeParams)
                    } else {
                        QueryParam()
                    }
                // 查询原始数据
                val contentValuesArray = it.queryContent(queryParam, CoreEntity::class.java)
                // 数据存在
                if (!contentValuesArray.isNullOrEmpty()) {
                    // id is set to 0 because only the twenty data columns are copied from each
                    // row.
                    val coreEntityList = mutableListOf<CoreEntity>()
                    // 遍历 Values
                    contentValuesArray.forEach { values ->
                        coreEntityList.add(
                            CoreEntity(
                                id = 0,
                                data1 = values.getAsString("data1"),
                                data2 = values.getAsString("data2"),
                                data3 = values.getAsString("data3"),
                                data4 = values.getAsString("data4"),
                                data5 = values.getAsString("data5"),
                                data6 = values.getAsString("data6"),
                                data7 = values.getAsString("data7"),
                                data8 = values.getAsString("data8"),
                                data9 = values.getAsString("data9"),
                                data10 = values.getAsString("data10"),
                                data11 = values.getAsString("data11"),
                                data12 = values.getAsString("data12"),
                                data13 = values.getAsString("data13"),
                                data14 = values.getAsString("data14"),
                                data15 = values.getAsString("data15"),
                                data16 = values.getAsString("data16"),
                                data17 = values.getAsString("data17"),
                                data18 = values.getAsString("data18"),
                                data19 = values.getAsString("data19"),
                                data20 = values.getAsString("data20")
                            )
                        )
                    }
                    result = coreEntityList
                }
            }
        }
        return result
    }

    override fun onConfigChanged(configId: String, version: Int, path: String) {
        val dbNewName = path.fileNameOf()
        run dbSwitch@{
            // 数据库文件名改变
            if (dbNewName.isNotEmpty() && dbNewName != dbName) {
                // The switch happens only if the new file already exists. Otherwise the old
                // database stays open and control falls through to the disabled check below.
                val dbPath = context.getDatabasePath(dbNewName)
                if (dbPath != null && dbPath.exists()) {
                    dbName = dbNewName
                    synchronized(this) {
                        database?.close()
                        database = TapDatabase(
                            context,
                            DbConfig(dbName, 1, arrayOf(CoreEntity::class.java))
                        )
                    }
                    // 已切换到新数据库时不再处理禁用
                    return@dbSwitch
                }
            }

            // A version of -1 means the config is disabled. The database is closed and nulled under
            // the query lock, and listeners are told with state 1 off the calling thread.
            if (version == -1) {
                //禁用配置
                synchronized(this) {
                    database?.close()
                    database = null
                }
                ThreadPool.execute(Runnable {
                    configTrace.stateListener().onConfigStateChanged(configId, 1, File(path))
                })
            }
        }

        // 同步配置的版本与路径
        if (configTrace.version != version || configTrace.path != path) {
            // The shared ConfigEntity is changed in place, so later reads of its path see the
            // latest file.
            configTrace.version = version
            configTrace.path = path
        }
    }

    /**
     * Builds one clause per key, joined with "and". For example, keys "1" and "3" with "=" give
     * "data1 = ? and data3 = ?". With LIKE each value becomes "%value%" for a substring match.
     * Keys and values come from the same map, so each argument lines up with its column.
     */
    private fun buildQueryParam(connect: String, params: Map<String, String>): QueryParam {
        val keysSelection = params.keys.joinToString(
            separator = " $connect ? and ",
            transform = { data -> "data$data" }) + " $connect ?"

        return if (connect == "LIKE") {
            val values: Array<String> = params.values.map { "%$it%" }.toTypedArray()
            QueryParam(
                selection = keysSelection,
                selectionArgs = values
            )
        } else {
            val values = params.values.toTypedArray()
            QueryParam(
                selection = keysSelection,
                selectionArgs = values
            )
        }
    }

    /**
     * Keeps only the last path segment, so "/a/b/cfg.db" gives "cfg.db". An empty path stays
     * empty, and init and query then never open a database.
     */
    private fun String.fileNameOf(): String {
        return if (this.isEmpty()) {
            ""
        } else {
            File(this).name
        }
    }
}
