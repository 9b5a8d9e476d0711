/*
 * Gives DbSchema a base whose create, upgrade and downgrade hooks do nothing, so a module's schema
 * overrides only the scripts it needs. Database.register compares the stored name and version with
 * its recorded plugin row and calls attach first, which keeps the Database here.
 */
package com.zenletia.sdk.base.db;

import android.database.sqlite.SQLiteDatabase;

/**
 * A template for building database scripts
 */
public abstract class AbstractDbSchema implements DbSchema {

    public String name;
    public int version;
    public Database database;

    public AbstractDbSchema(String name, int version) {
        this.name = name;
        this.version = version;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    public Database getDatabase() {
        return database;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void attach(Database database) {
        this.database = database;
    }

    @Override
    public void detach(Database database) {
    }

    /**
     * Needs attach to have run and Database.init to have built the helper, or it throws
     * NullPointerException. Since detach does not clear the field, it still works after register
     * returns.
     */
    public SQLiteDatabase getReadableDb() {
        return this.database.getHelper().getReadableDatabase();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

}
