/*
 * Runs background work on one shared cached pool, which starts threads as needed and reuses idle
 * ones; its threads are daemons named cloudconfig.
 */
package com.heytap.nearx.cloudconfig.util

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The config library's background threads.
 */
class ThreadPool {
    companion object {
        private val executor: ExecutorService = Executors.newCachedThreadPool { runnable ->
            Thread(runnable, "cloudconfig").apply { isDaemon = true }
        }

        fun execute(runnable: Runnable) {
            executor.execute(runnable)
        }
    }
}
