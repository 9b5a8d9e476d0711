package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.service.ListFetcher
import java.lang.reflect.Type

/**
 * Turns the entities a service method fetches into the method's declared return value.
 */
interface CallAdapter<T, R> {
    /** The entity type the converter must produce. */
    fun getResponseType(): Type

    /**
     * Shapes the fetched entities, of the response type T, into the method's return value R.
     */
    fun adapt(fetcher: ListFetcher<T>): R

    /**
     * A null from get means this factory cannot handle the return type.
     */
    abstract class Factory {
        /** The adapter for returnType, or null when this factory cannot adapt it. */
        abstract fun get(returnType: Type, annotations: Array<Annotation>, cloudConfig: CloudConfig): CallAdapter<*, *>?
    }
}
