package com.heytap.nearx.cloudconfig.observable

import java.util.concurrent.CopyOnWriteArrayList

/**
 * A stream of values: each subscriber gets what the OnSubscribe hands it, or without one the last
 * value fired before it subscribed, then every later one, on the Scheduler set by observeOn (else
 * on the firing thread).
 */
class Observable<T> private constructor(
    private val onSubscribe: OnSubscribe<T>?,
    private val onUnsubscribe: (() -> Unit)?
) {
    /**
     * Copy-on-write, so fire can iterate while subscribe adds.
     */
    private val subscribers = CopyOnWriteArrayList<(T) -> Unit>()
    private val errorHandlers = CopyOnWriteArrayList<(Throwable) -> Unit>()

    @Volatile
    private var scheduler: Scheduler? = null

    @Volatile
    private var last: T? = null

    fun observeOn(scheduler: Scheduler): Observable<T> {
        this.scheduler = scheduler
        return this
    }

    /**
     * Calls onNext with each value; the Observable returned carries onNext's non-null results, and
     * unsubscribing it unsubscribes this one.
     */
    fun <R> subscribe(onNext: (T) -> R): Observable<R> = subscribe(onNext, null)

    fun <R> subscribe(onNext: (T) -> R, onError: ((Throwable) -> Unit)?): Observable<R> {
        val results = Observable<R>(null) { unsubscribe() }
        val subscriber: (T) -> Unit = { value -> onNext(value)?.let { results.fire(it) } }
        subscribers.add(subscriber)
        // An error reaches onError first, then the returned Observable's subscribers.
        errorHandlers.add { e ->
            onError?.invoke(e)
            results.error(e)
        }
        // Replay happens only without an OnSubscribe; with one, it alone supplies the first
        // values.
        if (onSubscribe == null) last?.let { value -> dispatch { subscriber(value) } }
        onSubscribe?.subscribe { value -> dispatch { subscriber(value) } }
        return results
    }

    fun fire(value: T) {
        // last is written before dispatch, so a subscriber added meanwhile is replayed this value.
        last = value
        dispatch { subscribers.forEach { it(value) } }
    }

    fun emit(value: T) = fire(value)

    fun error(e: Throwable) {
        // Errors are not remembered: a later subscriber never sees an earlier error.
        dispatch { errorHandlers.forEach { it(e) } }
    }

    /** Drops every subscriber and runs the unsubscribe action given at creation. */
    fun unsubscribe() {
        subscribers.clear()
        errorHandlers.clear()
        onUnsubscribe?.invoke()
    }

    private fun dispatch(block: () -> Unit) {
        // The scheduler is read at each dispatch, so observeOn changes only later deliveries.
        val target = scheduler
        if (target == null) block() else target.schedule(Runnable(block))
    }

    companion object Subscription {
        fun <T> create(onSubscribe: OnSubscribe<T>, onUnsubscribe: () -> Unit): Observable<T> {
            return Observable(onSubscribe, onUnsubscribe)
        }
    }
}
