package com.edu.async;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.edu.libanki.Collection;

import java.util.function.Consumer;

/**
 * A piece of work on the collection, run off the UI thread by {@link TaskManager}; it may send
 * progress values and gives one result. The tasks the screens launch are nested here.
 */
public abstract class CollectionTask<Progress, Result> {
    @Nullable
    Consumer<Progress> mProgressSink;

    /** The work, on the task thread, with the open collection. */
    protected abstract Result task(@NonNull Collection col);

    /** Hands a progress value to the listener's onProgressUpdate (on the UI thread). */
    protected void doProgress(Progress value) {
        if (mProgressSink != null) {
            mProgressSink.accept(value);
        }
    }
}
