package com.edu.anki;

import android.content.Context;

import com.edu.libanki.Collection;

import java.io.File;

import timber.log.Timber;

/** Holds the one open collection: collection.db with its collection.media folder in the app's files dir. */
public class CollectionHelper {
    private static final CollectionHelper sInstance = new CollectionHelper();
    private Collection mCol;

    public static CollectionHelper getInstance() {
        return sInstance;
    }

    /** The open collection, opened now if it isn't (a null context means the application). */
    public synchronized Collection getCol(Context context) {
        if (mCol == null) {
            Context ctx = context != null ? context : AnkiDroidApp.getInstance();
            mCol = new Collection(ctx, getCollectionPath(ctx));
            Timber.i("Collection opened: %s", mCol.getPath());
        }
        return mCol;
    }

    public synchronized boolean colIsOpen() {
        return mCol != null;
    }

    public synchronized void closeCollection() {
        if (mCol != null) {
            mCol.close();
            mCol = null;
        }
    }

    public String getCollectionPath(Context context) {
        return new File(context.getFilesDir(), "collection.db").getPath();
    }

    /** The app's external files dir, or its files dir when there is no external storage. */
    public static String getCurrentAnkiDroidDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }
}
