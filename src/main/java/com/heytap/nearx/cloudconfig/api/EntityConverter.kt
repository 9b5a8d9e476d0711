package com.heytap.nearx.cloudconfig.api

import com.heytap.nearx.cloudconfig.CloudConfig
import com.heytap.nearx.cloudconfig.bean.CoreEntity
import java.lang.reflect.Type

/**
 * Converts one stored row into the entity a service method returns.
 */
interface EntityConverter<F, T> {
    /**
     * May return null, so callers must allow for a row that yields no entity.
     */
    fun convert(value: F): T?

    interface Factory {
        // Returns a non-null converter: unsupported types are not signalled with null here.
        fun <T> create(
            type: Type,
            annotations: Array<java.lang.annotation.Annotation>,
            cloudConfig: CloudConfig
        ): EntityConverter<CoreEntity, T>
    }
}
