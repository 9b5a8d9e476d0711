package com.heytap.nearx.cloudconfig

/**
 * Runs one call of a service interface method.
 */
abstract class ServiceMethod<T> {
    /**
     * args holds one entry per method parameter, and is empty for none.
     */
    abstract fun invoke(args: Array<Any?>): T?
}
