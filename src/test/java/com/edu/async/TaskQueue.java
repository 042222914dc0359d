package com.edu.async;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

/** For tests: waits until every launched collection task has run and its listener has had its result. */
public class TaskQueue {
    public static void drain() {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (TaskManager.sPending.get() == 0) {
                // the results were posted before the count dropped: deliver them (they may launch more)
                shadowOf(Looper.getMainLooper()).idle();
                if (TaskManager.sPending.get() == 0) {
                    return;
                }
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("collection tasks still running");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
