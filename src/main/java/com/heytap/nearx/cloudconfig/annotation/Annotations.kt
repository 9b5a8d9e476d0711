package com.heytap.nearx.cloudconfig.annotation

/**
 * The config a service interface reads: its id and its type (1 database, 2 file, 3 zip).
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class Config(val configId: String, val type: Int = 1)

/**
 * The stored column (dataN) an entity field is read from; also maps a query key named after the field.
 */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class DataColumn(val index: Int)

/**
 * A service method argument matched exactly against the column of the key: an entity field name or a column index.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Query(val value: String)

/**
 * A service method argument matched with LIKE %value% against the column of the key.
 */
@Target(AnnotationTarget.VALUE_PARAMETER)
@Retention(AnnotationRetention.RUNTIME)
annotation class Like(val value: String)
