/*
 * Tests the shared MainDb database under Robolectric, initialising it with the application before
 * each test and closing it after. One test registers schemas of different versions under the one
 * name "scores". It checks which callback each registration runs and reads the stored version back
 * from the plugin table. The other test checks three things: exec commits its insert, a write
 * whose callback throws returns null and keeps none of its changes, and after close a write throws
 * without leaving the lock held.
 */
package com.zenletia.sdk.base.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import com.zenletia.sdk.base.bean.PluginInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    private final Database database = MainDb.getInstance();

    /**
     * Records every callback the database chooses in calls. Each instance uses the name "scores",
     * so each registration is compared with the version stored for that same name.
     */
    static class Schema extends AbstractDbSchema {
        final List<String> calls = new ArrayList<>();

        Schema(int version) {
            super("scores", version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            calls.add("create");
            db.execSQL("CREATE TABLE score (value INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            calls.add("upgrade " + oldVersion + "->" + newVersion);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            calls.add("downgrade " + oldVersion + "->" + newVersion);
        }
    }

    @Before
    public void open() {
        database.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        database.close();
    }

    /**
     * Reads, inside a read callback, the plugin-table rows whose name column equals "scores" and
     * returns the first row's version. With no row, rows.get(0) throws IndexOutOfBoundsException.
     */
    private int storedVersion() {
        List<PluginInfo> rows = database.read(db -> database.pluginTable.query(db, 1, 0,
                new Object[]{database.pluginTable.columns.name, "scores"}));
        return rows.get(0).version;
    }

    @Test
    public void registerCreatesUpgradesAndDowngradesByStoredVersion() {
        Schema first = new Schema(2);
        database.register(first);
        // The second registration of the same version-2 schema finds version 2 already stored, so
        // calls still holds only the single "create".
        database.register(first);
        assertEquals(List.of("create"), first.calls);
        assertEquals(2, storedVersion());

        Schema newer = new Schema(3);
        // Version 3 is above the stored 2, so only onUpgrade runs, with 2 and 3, and the stored
        // version becomes 3.
        database.register(newer);
        assertEquals(List.of("upgrade 2->3"), newer.calls);
        assertEquals(3, storedVersion());

        Schema older = new Schema(1);
        // A lower version is not ignored: onDowngrade runs with 3 and 1, and the stored version
        // drops to 1.
        database.register(older);
        assertEquals(List.of("downgrade 3->1"), older.calls);
        assertEquals(1, storedVersion());
    }

    @Test
    public void writeCommitsAndFailingWriteRollsBack() {
        database.register(new Schema(1));
        database.exec(db -> {
            db.execSQL("INSERT INTO score VALUES (?)", new Object[]{10});
            return null;
        });
        // The insert of 20 runs before the throw, yet afterwards there is one row holding 10, so
        // the whole write is rolled back and its result is null.
        Integer failed = database.write(db -> {
            db.execSQL("INSERT INTO score VALUES (?)", new Object[]{20});
            throw new IllegalStateException("boom");
        });
        assertNull(failed);
        long count = database.read(db -> DatabaseUtils.queryNumEntries(db, "score"));
        assertEquals(1, count);
        assertEquals(10L, (long) database.read(db -> {
            try (Cursor c = db.rawQuery("SELECT value FROM score", null)) {
                c.moveToFirst();
                return c.getLong(0);
            }
        }));

        database.close();
        // Once closed, write throws NullPointerException, and the assertion after it requires the
        // lock to be released even on that path.
        assertThrows(NullPointerException.class, () -> database.write(db -> null));
        assertFalse(database.lock.isLocked());
    }
}
