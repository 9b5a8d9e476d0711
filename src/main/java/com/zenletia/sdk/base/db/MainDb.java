/*
 * Keeps one lazily created, process-wide main Database named com_zenletia_main.db at version 1;
 * callers still need init before using it.
 */
package com.zenletia.sdk.base.db;

/**
 * Main database
 */
public class MainDb extends Database {

    public static volatile MainDb instance;

    public MainDb(String name, int version) {
        super(name, version);
    }

    public static MainDb getInstance() {
        if (instance == null) {
            synchronized (MainDb.class) {
                if (instance == null) {
                    // The volatile field plus the second null check under the class lock keep
                    // concurrent first calls from creating two instances.
                    instance = new MainDb("com_zenletia_main.db", 1);
                }
            }
        }
        return instance;
    }

}
