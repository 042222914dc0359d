/*
 * Asks for confirmation, then writes a deck to a package file in a background collection task and
 * shows where it was saved. The collection is fetched through the supplier when the user confirms,
 * and the task gets its own collection to write from.
 */
package com.edu.anki.export;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.edu.anki.AnkiActivity;
import com.edu.anki.CollectionHelper;
import com.edu.anki.R;
import com.edu.async.CollectionTask;
import com.edu.async.TaskListener;
import com.edu.async.TaskManager;
import com.edu.libanki.Collection;
import com.edu.libanki.Package;

import java.io.File;
import java.util.function.Supplier;

/** Exports a deck as a package file into the app's directory for its activity. */
public class ActivityExportingDelegate {
    private final AnkiActivity mActivity;
    /**
     * Only used to look up the deck's name when OK is pressed.
     */
    private final Supplier<Collection> mCollection;

    public ActivityExportingDelegate(AnkiActivity activity, Supplier<Collection> collection) {
        mActivity = activity;
        mCollection = collection;
    }

    /** Asks with {@code message}; on OK writes deck {@code did} (with its subdecks and media) and shows the path. */
    public void showExportDialog(String message, long did) {
        new AlertDialog.Builder(mActivity)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> export(did))
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    private void export(long did) {
        // The file is named after the deck, so deck French becomes French.apkg in the app's
        // current directory; a file of the same name is the target again.
        File out = new File(CollectionHelper.getCurrentAnkiDroidDirectory(mActivity),
                mCollection.get().getDecks().name(did) + ".apkg");
        // The export runs as a collection task, and only the result is handled on the listener
        // side.
        TaskManager.launchCollectionTask(new CollectionTask<Void, File>() {
            @Override
            protected File task(@NonNull Collection col) {
                // Package.export writes deck did into the file fixed above, and the task then
                // returns that same File.
                Package.export(col, did, out);
                return out;
            }
        }, new TaskListener<Void, File>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(File file) {
                // A null result shows the failure text; otherwise the message gives the saved
                // file's path.
                mActivity.showSimpleMessageDialog(file != null
                        ? mActivity.getString(R.string.export_deck_saved, file.getPath())
                        : mActivity.getString(R.string.send_file_fail));
            }
        });
    }
}
