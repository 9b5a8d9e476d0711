/*
 * Receives the tracker's weak wrapper of the activity that just resumed.
 */
package com.zenletia.lifecycle;

public interface ActivityStateListener {

    void onActivityResumed(TrackedActivity activity);
}
