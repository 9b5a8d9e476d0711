/*
 * Hands out one shared scheduler that posts each task to the main looper's queue; the scheduler
 * and its handler are built on the first call to main().
 */
package com.heytap.nearx.cloudconfig.observable

import android.os.Handler
import android.os.Looper

class ThreadPool {
    companion object {
        private val mainScheduler by lazy {
            object : Scheduler() {
                private val handler = Handler(Looper.getMainLooper())

                override fun schedule(task: Runnable) {
                    handler.post(task)
                }
            }
        }

        /** Delivers on the app's main thread. */
        fun main(): Scheduler = mainScheduler
    }
}
