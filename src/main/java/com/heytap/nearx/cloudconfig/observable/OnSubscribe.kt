package com.heytap.nearx.cloudconfig.observable

/**
 * Run each time an Observable is subscribed; may hand values to subscriber at once.
 */
interface OnSubscribe<T> {
    /**
     * Values passed to subscriber still go through the Observable's scheduler.
     */
    fun subscribe(subscriber: (T) -> Unit)
}
