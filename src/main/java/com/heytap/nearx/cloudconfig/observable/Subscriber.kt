/*
 * Declares one callback that takes a Throwable reporting an error.
 */
package com.heytap.nearx.cloudconfig.observable

interface Subscriber {
    fun onError(e: Throwable)
}
