/*
 * Keeps one lazily created, process-wide log Database named com_zenletia_log.db at version 1;
 * callers still need init before using it.
 */
package com.zenletia.sdk.base.db;

/**
 * Log database
 */
public class LogDb extends Database {

    public static volatile LogDb instance;

    public LogDb(String name, int version) {
        super(name, version);
    }

    public static LogDb getInstance() {
        if (instance == null) {
            synchronized (LogDb.class) {
                if (instance == null) {
                    // The volatile field plus the second null check inside the lock keep racing
                    // first callers from building two instances.
                    instance = new LogDb("com_zenletia_log.db", 1);
                }
            }
        }
        return instance;
    }

}
