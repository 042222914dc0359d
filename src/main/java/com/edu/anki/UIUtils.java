/*
 * Holds static helpers for user messages and saving. The toast and snackbar overloads turn the
 * boolean shortLength into the platform's short or long duration. Each snackbar overload ends in
 * getSnackbar, which picks the view to attach to and adds an optional action and callback.
 * saveCollectionInBackground hands the save to a collection task.
 */
package com.edu.anki;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.edu.async.CollectionTask;
import com.edu.async.TaskManager;
import com.edu.libanki.Collection;
import com.edu.libanki.Deck;

import com.google.android.material.snackbar.Snackbar;

/** Toasts, snackbars and saving the collection. */
public class UIUtils {

    public static void showThemedToast(Context context, String text, boolean shortLength) {
        // true gives Toast.LENGTH_SHORT, false gives Toast.LENGTH_LONG.
        Toast.makeText(context, text, shortLength ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    public static void showSimpleSnackbar(Activity activity, int mainTextResource, boolean shortLength) {
        // The resource is resolved through the activity, then the String overload does the rest.
        showSimpleSnackbar(activity, activity.getString(mainTextResource), shortLength);
    }

    public static void showSimpleSnackbar(Activity activity, String mainText, boolean shortLength) {
        // Action text 0 and a null listener mean the snackbar gets no action button; null root and
        // callback mean the activity's content view and no callback.
        showSnackbar(activity, mainText, shortLength, 0, null, null, null);
    }

    public static void showSnackbar(Activity activity, int mainTextResource, boolean shortLength,
                                    int actionTextResource, @Nullable View.OnClickListener listener,
                                    @Nullable View root, @Nullable Snackbar.Callback callback) {
        showSnackbar(activity, activity.getString(mainTextResource), shortLength, actionTextResource, listener, root, callback);
    }

    public static void showSnackbar(Activity activity, String mainText, boolean shortLength,
                                    int actionTextResource, @Nullable View.OnClickListener listener,
                                    @Nullable View root, @Nullable Snackbar.Callback callback) {
        // The boolean maps to Snackbar.LENGTH_SHORT or LENGTH_LONG; callers who need another
        // duration use getSnackbar directly.
        int length = shortLength ? Snackbar.LENGTH_SHORT : Snackbar.LENGTH_LONG;
        getSnackbar(activity, mainText, length, actionTextResource, listener, root, callback).show();
    }

    /**
     * A snackbar (not shown yet) on {@code root}, else on the activity's content; the action is
     * added when both its text and listener are given.
     */
    public static Snackbar getSnackbar(Activity activity, String mainText, int length,
                                       int actionTextResource, @Nullable View.OnClickListener listener,
                                       @Nullable View root, @Nullable Snackbar.Callback callback) {
        // android.R.id.content is the activity's content frame, used when the caller gives no
        // root.
        View parent = root != null ? root : activity.findViewById(android.R.id.content);
        Snackbar snackbar = Snackbar.make(parent, mainText, length);
        // An action text without a listener, or a listener without text, adds no action at all.
        if (actionTextResource != 0 && listener != null) {
            snackbar.setAction(actionTextResource, listener);
        }
        if (callback != null) {
            snackbar.addCallback(callback);
        }
        return snackbar;
    }

    /**
     * Writes the open collection's note types and decks, which are edited in memory, to its
     * database on the task thread; notes, cards and the rest are written as they change.
     */
    public static void saveCollectionInBackground() {
        // With no open collection the method does nothing and no task is launched.
        if (!CollectionHelper.getInstance().colIsOpen()) {
            return;
        }
        TaskManager.launchCollectionTask(new CollectionTask<Void, Void>() {
            @Override
            protected Void task(@NonNull Collection col) {
                // The note types are flagged as changed and each deck is saved one by one, which
                // covers every deck that all() returns.
                col.getModels().setChanged();
                for (Deck deck : col.getDecks().all()) {
                    col.getDecks().save(deck);
                }
                return null;
            }
        });
    }
}
