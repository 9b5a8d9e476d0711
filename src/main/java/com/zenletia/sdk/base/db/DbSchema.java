package com.zenletia.sdk.base.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * Database schema, each functional module can have its own database schema, which is managed by the base library
 */
public interface DbSchema {

    /**
     * The name is the key under which the module's version is stored in the plugin table, so it
     * must stay unique and stable.
     */
    String getName();

    int getVersion();

    void attach(Database database);

    void detach(Database database);

    void onCreate(SQLiteDatabase db);

    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion);

}
