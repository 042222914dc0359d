package com.edu.async;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * A listener bound to a context (an Activity, a Fragment…) held weakly: every callback is skipped
 * once the context is gone (collected, a finishing or destroyed Activity, a Fragment no longer
 * added), so a task never touches a dead screen.
 */
public abstract class TaskListenerWithContext<CTX, Progress, Result> extends TaskListener<Progress, Result> {
    private final WeakReference<CTX> mContext;

    public TaskListenerWithContext(CTX context) {
        mContext = new WeakReference<>(context);
    }

    @Nullable
    private CTX liveContext() {
        CTX context = mContext.get();
        if (context instanceof Activity
                && (((Activity) context).isFinishing() || ((Activity) context).isDestroyed())) {
            return null;
        }
        if (context instanceof Fragment && !((Fragment) context).isAdded()) {
            return null;
        }
        return context;
    }

    @Override
    public final void onPreExecute() {
        CTX context = liveContext();
        if (context != null) {
            actualOnPreExecute(context);
        }
    }

    @Override
    public final void onProgressUpdate(Progress value) {
        CTX context = liveContext();
        if (context != null) {
            actualOnProgressUpdate(context, value);
        }
    }

    @Override
    public final void onPostExecute(Result result) {
        CTX context = liveContext();
        if (context != null) {
            actualOnPostExecute(context, result);
        }
    }

    public abstract void actualOnPreExecute(@NonNull CTX context);

    public abstract void actualOnPostExecute(@NonNull CTX context, Result result);

    public void actualOnProgressUpdate(@NonNull CTX context, Progress value) {
    }

    /** TaskManager cancels no task, so this is never called; listeners may still override it. */
    public void actualOnCancelled(@NonNull CTX context) {
    }
}
