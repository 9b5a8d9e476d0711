/*
 * Follows the resumed activity of one registered application and notifies listeners waiting for a
 * resume. init registers the singleton as lifecycle callbacks and moves it off any earlier
 * application. onActivityResumed records the activity weakly and then calls the matching
 * listeners; onActivityPaused clears the record only for that same activity. Entries added with
 * once are removed before their first call.
 */
package com.zenletia.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities through its activity lifecycle callbacks: which one is resumed, and
 * who waits for the next one to resume.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public static ActivityTracker instance;
    public Application application;
    public TrackedActivity resumed;
    /**
     * Copy-on-write, so entries can be added or removed while a resume walks the list; each loop
     * walks a snapshot.
     */
    public final List<Entry> listeners = new CopyOnWriteArrayList<>();

    public static class Entry {
        public final ActivityState state;
        public final ActivityStateListener listener;
        public final boolean once;

        public Entry(ActivityState state, ActivityStateListener listener, boolean once) {
            this.state = state;
            this.listener = listener;
            this.once = once;
        }
    }

    public static ActivityTracker getInstance() {
        if (instance == null) {
            synchronized (ActivityTracker.class) {
                if (instance == null) {
                    instance = new ActivityTracker();
                }
            }
        }
        return instance;
    }

    public void init(Application app) {
        // A second init with the same application does nothing, so the callbacks are never
        // registered twice.
        if (application == app) {
            return;
        }
        if (application != null) {
            application.unregisterActivityLifecycleCallbacks(this);
        }
        application = app;
        // An activity of the previous application no longer counts as resumed.
        resumed = null;
        app.registerActivityLifecycleCallbacks(this);
    }

    /** The resumed activity, or null when none is. */
    public TrackedActivity getResumedActivity() {
        // The wrapper can outlive its activity once the weak reference is cleared; such a wrapper
        // is reported as none.
        return resumed != null && resumed.getActivity() != null ? resumed : null;
    }

    /** Calls listener when an activity reaches state; once drops it after the first call. */
    public void addStateListener(ActivityState state, ActivityStateListener listener, boolean once) {
        listeners.add(new Entry(state, listener, once));
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = new TrackedActivity(activity);
        // Due entries are collected first and called after the loop, so an entry added during a
        // listener call waits for the next resume.
        List<Entry> due = new ArrayList<>();
        for (Entry entry : listeners) {
            if (entry.state == ActivityState.RESUMED) {
                due.add(entry);
                if (entry.once) {
                    // The entry is removed before its call, so it is gone even if the listener
                    // throws.
                    listeners.remove(entry);
                }
            }
        }
        for (Entry entry : due) {
            entry.listener.onActivityResumed(resumed);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The record is cleared only if it still points to this activity. After A resumed, B
        // resumed, A paused, B stays recorded.
        if (resumed != null && resumed.getActivity() == activity) {
            resumed = null;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
