package com.heytap.nearx.cloudconfig.bean

/**
 * A config trace's states: 1 loaded from the local copy, 10 checking, 20 new version found,
 * 40 loading, 101 updated, 200 failed.
 */
class ConfigStatus {
    companion object {
        const val CACHED = 1
        const val CHECKING = 10
        const val NEW_VERSION = 20
        const val LOADING = 40
        const val UPDATED = 101
        const val FAILED = 200

        /** The local copy is in place. */
        fun isReady(status: Int) = status == CACHED

        fun isUpdated(status: Int) = status == UPDATED

        /** Data to read: loaded locally or updated (the lowest bit set). */
        fun isSuccess(status: Int) = isReady(status) || isUpdated(status)

        fun isFailed(status: Int) = status == FAILED

        /** Not failed: new, loaded locally, checking, new version, loading or updated; data may be re-read. */
        fun isPending(status: Int) = status in 0..UPDATED
    }
}

/** A trace is enabled once it has a state; a new one (0) has nothing to read yet. */
fun Int.isEnabled(): Boolean = this > 0
