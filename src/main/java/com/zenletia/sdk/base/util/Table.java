/*
 * Maps a bean class to an SQLite table by reflection. The constructor collects the non-static
 * fields once; createTable turns them into columns, insert and updateById write values through
 * put, and query reads rows back through read. Column names are the field names, so the Columns
 * names match only fields so named. Types narrow to TEXT, REAL and INTEGER, and booleans are
 * stored as 0 or 1.
 */
package com.zenletia.sdk.base.util;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * A table whose columns are the instance fields of a bean class; the field "id" is the primary key.
 */
public class Table<T> {

    public final Class<T> type;
    public final String name;
    /**
     * Collected once and shared by createTable, insert and read, so all three see the same columns
     * in the same order.
     */
    public final List<Field> fields = new ArrayList<>();
    public final Columns columns = new Columns();

    /**
     * Names of the columns that the beans share.
     */
    public static class Columns {
        /**
         * Plain column names for use in pairs, for example {columns.name, "a"}.
         */
        public final String id = "id";
        public final String name = "name";
        public final String version = "version";
        public final String creTime = "creTime";
        public final String modTime = "modTime";
    }

    /**
     * A null table name takes the bean's simple class name.
     */
    public Table(Class<T> type, String name) {
        this.type = type;
        this.name = name == null ? type.getSimpleName() : name;
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) continue;
            // Lets private bean fields be read and written.
            field.setAccessible(true);
            fields.add(field);
        }
    }

    public void createTable(SQLiteDatabase db, boolean ifNotExists) {
        StringBuilder sql = new StringBuilder("CREATE TABLE ");
        if (ifNotExists) sql.append("IF NOT EXISTS ");
        sql.append('`').append(name).append("` (");
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            if (i > 0) sql.append(", ");
            sql.append('`').append(field.getName()).append("` ").append(sqlType(field.getType()));
            // SQLite accepts AUTOINCREMENT only on an INTEGER PRIMARY KEY, which an id field of
            // int or long type gives through sqlType.
            if (field.getName().equals(columns.id)) sql.append(" PRIMARY KEY AUTOINCREMENT");
        }
        db.execSQL(sql.append(')').toString());
    }

    /**
     * Rows whose columns equal the given values, pairs given as {column, value, column, value...};
     * a limit of 0 or less reads all rows from the offset.
     */
    public List<T> query(SQLiteDatabase db, int limit, int offset, Object[] pairs) {
        StringBuilder where = new StringBuilder();
        // The count is halved and rounded down, so an odd trailing element is ignored. For
        // example, {"name","a","version",2} gives `name`=? AND `version`=? with args "a" and "2".
        String[] args = new String[pairs.length / 2];
        for (int i = 0; i < args.length; i++) {
            if (i > 0) where.append(" AND ");
            where.append('`').append(pairs[i * 2]).append("`=?");
            args[i] = String.valueOf(pairs[i * 2 + 1]);
        }
        // SQLite reads LIMIT -1 as no limit, which still lets the offset apply: limit 0 with
        // offset 10 gives "-1 OFFSET 10".
        String limitClause = (limit > 0 ? limit : -1) + " OFFSET " + offset;
        List<T> result = new ArrayList<>();
        // With no pairs the selection is null, so every row from the offset is read.
        try (Cursor cursor = db.query('`' + name + '`', null, args.length > 0 ? where.toString() : null, args, null, null, null, limitClause)) {
            while (cursor.moveToNext()) {
                result.add(read(cursor));
            }
        }
        return result;
    }

    /**
     * Inserts the bean and sets its generated id.
     */
    public long insert(SQLiteDatabase db, T bean) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                // The id is left out so SQLite assigns it; any id already on the bean is ignored.
                if (field.getName().equals(columns.id)) continue;
                put(values, field.getName(), field.get(bean));
            }
            long id = db.insertOrThrow('`' + name + '`', null, values);
            for (Field field : fields) {
                // The generated row id is written back with setLong, which needs the id field to
                // accept a long, such as a primitive long.
                if (field.getName().equals(columns.id)) field.setLong(bean, id);
            }
            return id;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sets the given columns, pairs given as {column, value, ...}, on the row with the id.
     */
    public int updateById(SQLiteDatabase db, long id, Object[] pairs) {
        ContentValues values = new ContentValues();
        // Pairs are read two at a time; the i + 1 bound skips a lone last element.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            put(values, String.valueOf(pairs[i]), pairs[i + 1]);
        }
        // Returns the count of rows changed, which is 0 when no row has that id.
        return db.update('`' + name + '`', values, '`' + columns.id + "`=?", new String[]{String.valueOf(id)});
    }

    private T read(Cursor cursor) {
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            for (Field field : fields) {
                int index = cursor.getColumnIndex(field.getName());
                // A column missing from the cursor or holding NULL leaves the field at the
                // constructor's value.
                if (index < 0 || cursor.isNull(index)) continue;
                // A field type not handled below, such as short, is not filled in.
                Class<?> t = field.getType();
                if (t == String.class) field.set(bean, cursor.getString(index));
                else if (t == long.class || t == Long.class) field.set(bean, cursor.getLong(index));
                else if (t == int.class || t == Integer.class) field.set(bean, cursor.getInt(index));
                else if (t == boolean.class || t == Boolean.class) field.set(bean, cursor.getInt(index) != 0);
                else if (t == double.class || t == Double.class) field.set(bean, cursor.getDouble(index));
                else if (t == float.class || t == Float.class) field.set(bean, cursor.getFloat(index));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Whole numbers go in as long and Double or Float as double, so an int 7 and a long 7 are
     * stored alike.
     */
    private static void put(ContentValues values, String column, Object value) {
        if (value == null) values.putNull(column);
        else if (value instanceof Boolean) values.put(column, (Boolean) value ? 1 : 0);
        else if (value instanceof Number && !(value instanceof Double || value instanceof Float))
            values.put(column, ((Number) value).longValue());
        else if (value instanceof Number) values.put(column, ((Number) value).doubleValue());
        else values.put(column, value.toString());
    }

    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        // Everything that is neither text nor floating point, booleans included, becomes INTEGER
        // to match put.
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) return "REAL";
        return "INTEGER";
    }
}
