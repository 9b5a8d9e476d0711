/*
 * Turns a stored CoreEntity row into the type a caller asked for, and rewrites query keys from
 * field names into column indexes. When the target type is String or one of the listed number or
 * Boolean classes, convert parses data1 alone. For any other class, bindEntity builds an instance
 * and fills each DataColumn-annotated field from the data column with the same index, using
 * parseValue to match the field's type. convertMap works the other way for queries. The
 * companion's shared factory hands out a new converter, bound to one type, on each create call.
 */
package com.heytap.nearx.cloudconfig.service

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.annotation.DataColumn
import com.heytap.nearx.cloudconfig.api.EntityConverter
import com.heytap.nearx.cloudconfig.api.QueryConverter
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.lang.annotation.Annotation
import java.lang.reflect.Field
import java.lang.reflect.Type

/**
 * 1、{@link CoreEntityConverter } 会对 {@code CoreEntity} 实体化，同时对 {@code Query} 索引参数 Key 值映射成与数据库字段一致
 */
internal class CoreEntityConverter<T>(
    private val type: Type,
    private val annotations: Array<Annotation>,
    private val cloudConfig: CloudConfig
) : EntityConverter<CoreEntity, Any?>, QueryConverter<Any?, Any> {

    /**
     * A failed numeric parse gives null rather than throwing, so "abc" for Int returns null.
     * toBoolean is true only for "true" in any letter case, so "yes" gives false. Only the class
     * branch, through bindEntity, can throw.
     */
    @Throws(IllegalArgumentException::class)
    override fun convert(value: CoreEntity): Any? {
        val coreEntity = value
        return when (type) {
            String::class.java -> coreEntity.data1
            Short::class.java -> coreEntity.data1.toShortOrNull()
            Int::class.java -> coreEntity.data1.toIntOrNull()
            Long::class.java -> coreEntity.data1.toLongOrNull()
            Float::class.java -> coreEntity.data1.toFloatOrNull()
            Double::class.java -> coreEntity.data1.toDoubleOrNull()
            Boolean::class.java -> coreEntity.data1.toBoolean()
            else -> {
                bindEntity(coreEntity)
            }
        }
    }

    /**
     * <p>对原始实体类字段赋值</p>
     *
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(IllegalArgumentException::class)
    private fun bindEntity(coreEntity: CoreEntity): T? {
        var objectInstance: T? = null
        try {
            // newInstance needs an accessible no-argument constructor. Without one, or when type
            // is not a Class, the exception is caught below and rethrown as
            // IllegalArgumentException.
            objectInstance = (type as Class<T>).newInstance()
            objectInstance?.let { instance ->

                return instance.apply {
                    // declaredFields lists only fields declared on this class itself, so annotated
                    // fields inherited from a superclass are never filled.
                    val fields = type.declaredFields

                    fields.forEach {
                        when (val dataColumn = it.getAnnotation(DataColumn::class.java)) {
                            null -> {
                                // do no thing
                            }
                            else -> {
                                // Indexes 1 to 20 are read; any other value leaves the field
                                // untouched.
                                val data: Any? = when (dataColumn.index) {
                                    1 -> coreEntity.data1.parseValue(it.type)

                                    2 -> coreEntity.data2.parseValue(it.type)

                                    3 -> coreEntity.data3.parseValue(it.type)

                                    4 -> coreEntity.data4.parseValue(it.type)

                                    5 -> coreEntity.data5.parseValue(it.type)

                                    6 -> coreEntity.data6.parseValue(it.type)

                                    7 -> coreEntity.data7.parseValue(it.type)

                                    8 -> coreEntity.data8.parseValue(it.type)

                                    9 -> coreEntity.data9.parseValue(it.type)

                                    10 -> coreEntity.data10.parseValue(it.type)

                                    11 -> coreEntity.data11.parseValue(it.type)

                                    12 -> coreEntity.data12.parseValue(it.type)

                                    13 -> coreEntity.data13.parseValue(it.type)

                                    14 -> coreEntity.data14.parseValue(it.type)

                                    15 -> coreEntity.data15.parseValue(it.type)

                                    16 -> coreEntity.data16.parseValue(it.type)

                                    17 -> coreEntity.data17.parseValue(it.type)

                                    18 -> coreEntity.data18.parseValue(it.type)

                                    19 -> coreEntity.data19.parseValue(it.type)

                                    20 -> coreEntity.data20.parseValue(it.type)

                                    else -> null
                                }
                                // A null result leaves the field at its constructor default. This
                                // covers a failed parse, an unsupported field type such as char,
                                // or an index outside 1 to 20.
                                data?.let { realData ->
                                    it.isAccessible = true
                                    it.set(instance, realData)
                                }
                            }
                        }
                    }
                }
            } ?: return null
        } catch (e: Exception) {
            // Every reflection failure is printed and then wrapped, so callers only have to handle
            // IllegalArgumentException.
            e.printStackTrace()
            throw IllegalArgumentException(e)
        }
    }

    /**
     * The field type must equal one of these classes exactly, or the result is null. For example,
     * an Int field given "42" gets 42, an Int field given "4.2" gets null, and a List field always
     * gets null, so it keeps its default.
     */
    private fun String.parseValue(type: Type): Any? {
        var value: Any? = null

        // 类型检测，暂不支持 char字符类型，任何类型本质都是 字符串
        if (type == String::class.java) {
            value = this
        } else if (type == Short::class.java) {
            value = this.toShortOrNull()
        } else if (type == Int::class.java) {
            value = this.toIntOrNull()
        } else if (type == Long::class.java) {
            value = this.toLongOrNull()
        } else if (type == Float::class.java) {
            value = this.toFloatOrNull()
        } else if (type == Double::class.java) {
            value = this.toDoubleOrNull()
        } else if (type == Boolean::class.java) {
            value = this.toBoolean()
        }

        return value
    }

    /**
     * Takes a map from field name to value and, for a class other than String, returns a new map
     * keyed by each field's DataColumn index. For example, {"key":"abc"} with key annotated index
     * 2 gives {"2":"abc"}. Names with no matching declared field or no annotation are dropped. For
     * String the input map is returned as is.
     */
    @Suppress("UNCHECKED_CAST")
    @Throws(IllegalArgumentException::class)
    override fun convertMap(value: Any?): Any {
        val paramsMap = value as Map<String, String>

        try {
            // Any::class.java is Object, so the assignability test passes for every class and only
            // String is excluded. A type that is not a Class fails the cast here and is wrapped
            // below.
            if (Any::class.java.isAssignableFrom(type as Class<*>) && type != String::class.java) {
                // Insertion order follows field declaration order, and keys and values iterate in
                // that same order.
                val dataMap = LinkedHashMap<String, String>()

                val sourceFields = type.declaredFields
                val tarFields = ArrayList<Field>()
                sourceFields.forEach {
                    if (paramsMap.containsKey(it.name)) {
                        tarFields.add(it)
                    }
                }

                tarFields.forEach {
                    val dataColumn = it.getAnnotation(DataColumn::class.java)

                    dataColumn?.let { column ->
                        val dbKey = column.index.toString()
                        val fieldValue = paramsMap[it.name].toString()

                        dataMap[dbKey] = fieldValue
                    }
                }

                return dataMap
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw IllegalArgumentException(e)
        }

        return paramsMap
    }

    companion object {
        /**
         * The cast is unchecked because the converter's own output type is Any?. The caller's T is
         * trusted to match the given type.
         */
        private val FACTORY = object : EntityConverter.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T> create(
                type: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig
            ): EntityConverter<CoreEntity, T> {
                return CoreEntityConverter<T>(type, annotations, cloudConfig) as EntityConverter<CoreEntity, T>
            }
        }

        fun getFactory(): EntityConverter.Factory {
            return FACTORY
        }
    }
}
