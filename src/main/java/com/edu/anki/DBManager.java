/*
 * Stores the app's list of downloaded or collected store decks in its own SQLite file, store.db,
 * apart from the collection. A single helper per process backs every call. insert deletes any row
 * with the same id and type before adding, which keeps one row per deck and type. selectFile
 * returns rows newest first, and delete removes a deck's rows of every type.
 */
package com.edu.anki;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.edu.anki.bean.LocalFileBean;

import java.util.ArrayList;
import java.util.List;

/**
 * The local list of store decks that were downloaded (type 0) or collected (type 1).
 */
public class DBManager extends SQLiteOpenHelper {
    /**
     * Created once, from the application context, so it does not hold any one activity.
     */
    private static DBManager sInstance;

    private DBManager(Context context) {
        // Version 1 with an empty onUpgrade, so any change to the schema here is not applied to an
        // existing store.db.
        super(context, "store.db", null, 1);
    }

    public static synchronized DBManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DBManager(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The table has no key, so the one-row-per-deck-and-type rule rests on insert's delete.
        db.execSQL("CREATE TABLE files (id INTEGER NOT NULL, name TEXT, description TEXT, time INTEGER, size INTEGER, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Records a deck; an earlier row of the same deck and type is replaced. */
    public void insert(LocalFileBean file) {
        SQLiteDatabase db = getWritableDatabase();
        // Removes only the same id and type, so a deck can have both a downloaded row and a
        // collected row.
        db.delete("files", "id = ? AND type = ?", new String[]{String.valueOf(file.getDeckid()), String.valueOf(file.getType())});
        ContentValues values = new ContentValues();
        values.put("id", file.getDeckid());
        values.put("name", file.getDeckname());
        values.put("description", file.getDescribe());
        values.put("time", file.getDownloadtime());
        values.put("size", file.getSize());
        values.put("type", file.getType());
        db.insert("files", null, values);
    }

    /** Every row, newest first. */
    public List<LocalFileBean> selectFile() {
        List<LocalFileBean> files = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query("files", new String[]{"id", "name", "description", "time", "size", "type"},
                null, null, null, null, "time DESC")) {
            while (cursor.moveToNext()) {
                files.add(new LocalFileBean(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getLong(3), cursor.getLong(4), cursor.getInt(5)));
            }
        }
        return files;
    }

    public void delete(long deckid) {
        // Matches on id only, which removes the deck's rows of both types.
        getWritableDatabase().delete("files", "id = ?", new String[]{String.valueOf(deckid)});
    }
}
