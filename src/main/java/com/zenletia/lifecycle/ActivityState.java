package com.zenletia.lifecycle;

/**
 * The activity states listeners can wait for.
 */
public enum ActivityState {
    /**
     * onActivityResumed dispatches on RESUMED and no other state.
     */
    RESUMED
}
