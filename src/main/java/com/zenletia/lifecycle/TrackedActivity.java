package com.zenletia.lifecycle;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * An activity the tracker saw, held weakly so a finished activity can go.
 */
public class TrackedActivity {

    public final WeakReference<Activity> activity;

    public TrackedActivity(Activity activity) {
        // getActivity returns null once the activity has been collected.
        this.activity = new WeakReference<>(activity);
    }

    public Activity getActivity() {
        return activity.get();
    }
}
