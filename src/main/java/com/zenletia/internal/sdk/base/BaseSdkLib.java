/*
 * SDK modules each carry a version and a list of dependency names. The static start first hands
 * the application to two shared singletons, then drives every module through
 * registerUserProperties and initModule, in the order the modules are passed.
 */
package com.zenletia.internal.sdk.base;

import android.app.Application;
import android.content.Context;

import com.zenletia.lifecycle.ActivityTracker;
import com.zenletia.sdk.base.util.ZenletiaLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A module of the SDK; {@link #start} sets modules going.
 */
public abstract class BaseSdkLib {

    public final String version;
    /**
     * Only start's log line reads these names, so they do not change the order in which modules
     * run.
     */
    public final List<String> dependencies = new ArrayList<>();

    public BaseSdkLib(String version) {
        this.version = version;
    }

    public void addDependency(String name) {
        dependencies.add(name);
    }

    public abstract String getName();

    public abstract void registerUserProperties(Context context);

    public abstract void initModule(Context context);

    /**
     * Hands the application to the settings store and the activity tracker, then starts each module.
     */
    public static void start(Application application, BaseSdkLib... libs) {
        // Runs before any module, so the preferences exist by the time a module's
        // registerUserProperties or initModule runs.
        InstallReferrerHandler.getInstance().init(application);
        ActivityTracker.getInstance().init(application);
        ZenletiaLog logger = new ZenletiaLog();
        for (BaseSdkLib lib : libs) {
            logger.debug("start " + lib.getName() + " " + lib.version + ", needs " + lib.dependencies);
            // Each module registers its properties and initializes before the next module begins.
            lib.registerUserProperties(application);
            lib.initModule(application);
        }
    }
}
