package com.heytap.nearx.cloudconfig.util

import java.lang.reflect.Method

object MethodErrors {
    /**
     * An error naming the service method it belongs to, with message formatted from args.
     */
    fun methodError(method: Method, cause: Throwable?, message: String, vararg args: Any?): RuntimeException {
        return IllegalArgumentException(
            String.format(message, *args) + "\n    for method " + method.declaringClass.simpleName + "." + method.name,
            cause
        )
    }
}
