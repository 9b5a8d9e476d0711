package com.heytap.nearx.cloudconfig.observable

/**
 * Where an Observable delivers its values.
 */
abstract class Scheduler {
    abstract fun schedule(task: Runnable)

    companion object {
        // One shared instance: every Observable on defaultScheduler runs on ThreadPool's threads.
        private val background = object : Scheduler() {
            override fun schedule(task: Runnable) {
                com.heytap.nearx.cloudconfig.util.ThreadPool.execute(task)
            }
        }

        /** The config library's background threads. */
        fun defaultScheduler(): Scheduler = background
    }
}
