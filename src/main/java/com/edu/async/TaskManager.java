package com.edu.async;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CollectionHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

/**
 * Runs collection tasks one after another on one background thread, in the order they were
 * launched, and calls their listener on the UI thread. A task launched by a running task (the CSV
 * importer adds each note with a task) runs at once, inside it, so the outer task ends after it.
 */
public final class TaskManager {
    private static volatile Thread sTaskThread;
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CollectionTask");
        thread.setDaemon(true);
        sTaskThread = thread;
        return thread;
    });
    /** Tasks launched and not yet run; their results are posted to the UI thread before the count drops (tests wait for 0). */
    static final AtomicInteger sPending = new AtomicInteger();

    private TaskManager() {
    }

    public static <P, R> void launchCollectionTask(CollectionTask<P, R> task) {
        launchCollectionTask(task, null);
    }

    public static <P, R> void launchCollectionTask(CollectionTask<P, R> task,
                                                   @Nullable TaskListener<? super P, ? super R> listener) {
        sPending.incrementAndGet();
        if (listener != null) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                listener.onPreExecute();
            } else {
                onUiThread(listener::onPreExecute);
            }
            task.mProgressSink = value -> onUiThread(() -> listener.onProgressUpdate(value));
        }
        Runnable run = () -> {
            R result = null;
            try {
                result = task.task(CollectionHelper.getInstance().getCol(AnkiDroidApp.getInstance()));
            } catch (RuntimeException e) {
                Timber.e(e, "%s failed", task.getClass().getSimpleName());
            }
            R taskResult = result;
            if (listener != null) {
                onUiThread(() -> listener.onPostExecute(taskResult));
            }
            sPending.decrementAndGet();
        };
        if (Thread.currentThread() == sTaskThread) {
            run.run();
        } else {
            sExecutor.execute(run);
        }
    }

    private static void onUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
