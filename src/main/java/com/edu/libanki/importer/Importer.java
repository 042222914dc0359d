package com.edu.libanki.importer;

import android.content.Context;
import android.content.res.Resources;

import com.edu.anki.exception.ImportExportException;
import com.edu.libanki.Collection;

import java.util.ArrayList;
import java.util.List;

/** Base of the importers: reads mFile into mCol, writing what it did to mLog. */
public abstract class Importer {
    /** Receives the importer's progress messages. */
    public interface ProgressCallback {
        void publishProgress(String message);
    }

    protected boolean mNeedMapper = false;
    protected final Context mContext;
    protected final Collection mCol;
    protected final String mFile;
    protected final List<String> mLog = new ArrayList<>();
    /** Set by whoever runs the import to see its progress; may stay null. */
    public ProgressCallback mProgress;

    public Importer(Collection col, String file) {
        mCol = col;
        mFile = file;
        mContext = col.getContext();
    }

    public abstract void run() throws ImportExportException;

    public List<String> getLog() {
        return mLog;
    }

    public Resources getRes() {
        return mContext.getResources();
    }
}
