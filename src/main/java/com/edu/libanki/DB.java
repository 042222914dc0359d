/*
 * Wraps one SQLiteDatabase, opened or created at the given path, and gives helpers that run SQL
 * with positional arguments and read results. The query helpers turn every argument into its text
 * form before binding, while execute hands the objects to execSQL unchanged. The scalar and list
 * helpers close their cursor themselves; query returns an open cursor that its caller must close.
 */
package com.edu.libanki;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/** The collection's SQLite database. Values go in as {@code ?} parameters. */
public class DB {
    private final SQLiteDatabase mDatabase;

    public DB(String path) {
        mDatabase = SQLiteDatabase.openOrCreateDatabase(path, null);
    }

    public SQLiteDatabase getDatabase() {
        return mDatabase;
    }

    /**
     * rawQuery binds only strings, so each argument becomes its toString text (42L becomes "42"),
     * and a null argument stays null.
     */
    private static String[] strings(Object[] args) {
        String[] out = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            out[i] = args[i] == null ? null : args[i].toString();
        }
        return out;
    }

    /**
     * The cursor is left open; the helpers below close it with try-with-resources.
     */
    public Cursor query(String sql, Object... args) {
        return mDatabase.rawQuery(sql, strings(args));
    }

    /** The first column of the first row as an int; 0 when there is no row. */
    public int queryScalar(String sql, Object... args) {
        // The cast keeps only the low 32 bits, so a long outside int range wraps.
        return (int) queryLongScalar(sql, args);
    }

    public long queryLongScalar(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            // An empty result gives 0, which cannot be told apart from a stored 0.
            return c.moveToFirst() ? c.getLong(0) : 0;
        }
    }

    public String queryString(String sql, Object... args) {
        try (Cursor c = query(sql, args)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    public List<Long> queryLongList(String sql, Object... args) {
        List<Long> out = new ArrayList<>();
        try (Cursor c = query(sql, args)) {
            while (c.moveToNext()) {
                out.add(c.getLong(0));
            }
        }
        return out;
    }

    public List<String> queryStringList(String sql, Object... args) {
        List<String> out = new ArrayList<>();
        try (Cursor c = query(sql, args)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    /** Every row as column values (for undo, export and import). */
    public List<ContentValues> queryRows(String sql, Object... args) {
        List<ContentValues> out = new ArrayList<>();
        try (Cursor c = query(sql, args)) {
            while (c.moveToNext()) {
                ContentValues v = new ContentValues();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // SQLite types each value, not each column, so the type is checked per cell.
                    // Integers stay long, reals stay double, nulls stay null, and anything else is
                    // read as a string.
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: v.put(c.getColumnName(i), c.getLong(i)); break;
                        case Cursor.FIELD_TYPE_FLOAT: v.put(c.getColumnName(i), c.getDouble(i)); break;
                        case Cursor.FIELD_TYPE_NULL: v.putNull(c.getColumnName(i)); break;
                        default: v.put(c.getColumnName(i), c.getString(i));
                    }
                }
                out.add(v);
            }
        }
        return out;
    }

    public void execute(String sql, Object... args) {
        // Unlike the query helpers, the arguments go to execSQL as objects, without the string
        // conversion.
        mDatabase.execSQL(sql, args);
    }

    public void insertOrReplace(String table, ContentValues values) {
        // With CONFLICT_REPLACE, a row that clashes on a unique key is deleted before the new one
        // is inserted.
        mDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public boolean isOpen() {
        return mDatabase.isOpen();
    }

    public void close() {
        mDatabase.close();
    }
}
