package com.zenletia.sdk.base.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenletia.sdk.base.bean.PluginInfo;
import com.zenletia.sdk.base.util.EventReporter;
import com.zenletia.sdk.base.util.Table;
import com.zenletia.sdk.base.util.ZenletiaLog;

import java.io.Closeable;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Database instance template
 */
public class Database implements Closeable {

    // Tracks the schema version of each registered module
    public Table<PluginInfo> pluginTable;
    // Lock used to solve concurrency
    public ReentrantLock lock;
    // Name of the built-in database
    public String name;
    // Version of the built-in database
    public int version;
    public SQLiteOpenHelper helper;
    public ZenletiaLog logger;

    public Database(String name, int version) {
        this.name = name;
        this.version = version;
        // The plugin table records each registered schema's name and version so register can
        // decide between create, upgrade and downgrade.
        this.pluginTable = new Table<>(PluginInfo.class, null);
        this.lock = new ReentrantLock();
        this.logger = new ZenletiaLog("DB|" + name);
    }

    public SQLiteOpenHelper getHelper() {
        return helper;
    }

    /**
     * Calling again is harmless: an existing helper is kept, so the first context passed wins
     * until close clears it.
     */
    public void init(Context context) {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context, name, null, version) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Only the plugin table is built here; each module creates its own tables
                    // through register.
                    pluginTable.createTable(db, true);
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
    }

    /**
     * Requires init first, since helper is used directly. A schema seen for the first time runs
     * onCreate and records its version; otherwise the stored version is compared with getVersion,
     * e.g. stored 2 and current 3 runs onUpgrade(db, 2, 3), and equal versions do nothing.
     */
    public void register(DbSchema pluginSchema) {
        pluginSchema.attach(this);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Query plugin information
        List<PluginInfo> plugins = pluginTable.query(db, 1, 0, new Object[]{pluginTable.columns.name, pluginSchema.getName()});
        // Only the first matching row is read, so one row per schema name is expected.
        if (plugins == null || plugins.size() <= 0) {
            // Plugin information does not exist, indicating that it has not been used before and needs to be initialized
            db.beginTransaction();
            try {
                // Run the creation script
                pluginSchema.onCreate(db);
                PluginInfo info = new PluginInfo();
                info.version = pluginSchema.getVersion();
                info.name = pluginSchema.getName();
                info.modTime = info.creTime = System.currentTimeMillis();
                pluginTable.insert(db, info);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            PluginInfo info = plugins.get(0);
            if (pluginSchema.getVersion() > info.version) {
                // The current version is higher than the database version and the upgrade script needs to be executed
                db.beginTransaction();
                try {
                    pluginSchema.onUpgrade(db, info.version, pluginSchema.getVersion());
                    // The version row is updated in the same transaction as the script, so both commit
                    // together or neither does.
                    pluginTable.updateById(db, info.id, new Object[]{pluginTable.columns.version, pluginSchema.getVersion(), pluginTable.columns.modTime, System.currentTimeMillis()});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            } else if (pluginSchema.getVersion() < info.version) {
                // The current version is lower than the database version and the downgrade script needs to be executed
                db.beginTransaction();
                try {
                    pluginSchema.onDowngrade(db, info.version, pluginSchema.getVersion());
                    pluginTable.updateById(db, info.id, new Object[]{pluginTable.columns.version, pluginSchema.getVersion(), pluginTable.columns.modTime, System.currentTimeMillis()});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        }
        pluginSchema.detach(this);
    }

    /**
     * Runs through write, so the action gets a transaction and the shared lock.
     */
    public void exec(DbAction<Void> action) {
        this.write(action);
    }

    // Read operations are not wrapped in a transaction
    public <T> T read(DbAction<T> action) {
        T res = null;
        lock.lock();
        try {
            res = action.run(helper.getReadableDatabase());
        } catch (Exception e) {
            logger.error("read failed", e);
            EventReporter.getInstance().report(550, 500, "sdk_exception", String.format("%s: read failed", logger.getTag()), e);
        } finally {
            lock.unlock();
        }
        return res;
    }

    /**
     * The transaction commits only if the action returns without throwing; on an exception it is
     * rolled back, null is returned and the error is reported.
     */
    public <T> T write(DbAction<T> action) {
        T res = null;
        lock.lock();
        SQLiteDatabase db;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
        } catch (RuntimeException e) {
            // No helper (closed) or a database that cannot be opened: the lock is not kept.
            lock.unlock();
            throw e;
        }
        try {
            res = action.run(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logger.error("write failed", e);
            EventReporter.getInstance().report(550, 500, "sdk_exception", String.format("%s: write failed", logger.getTag()), e);
        } finally {
            db.endTransaction();
            lock.unlock();
        }
        return res;
    }

    // Runs the action in a transaction on the given database
    public <T> T writeWith(SQLiteDatabase db, DbAction<T> action) {
        T res = null;
        lock.lock();
        try {
            db.beginTransaction();
        } catch (RuntimeException e) {
            lock.unlock();
            throw e;
        }
        try {
            res = action.run(db);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            logger.error("write failed", e);
            EventReporter.getInstance().report(550, 500, "sdk_exception", String.format("%s: write failed", logger.getTag()), e);
        } finally {
            db.endTransaction();
            lock.unlock();
        }
        return res;
    }

    /**
     * Database operation action, database transaction operation takes effect only when this interface has no exceptions throughout its execution.
     */
    public interface DbAction<T> {
        /**
         * Execute database transactions
         *
         * @param db Database object
         * @return Processing Results
         */
        T run(SQLiteDatabase db);
    }

    /**
     * After closing, helper is null, so init must be called again before further use.
     */
    @Override
    public void close() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }
}
