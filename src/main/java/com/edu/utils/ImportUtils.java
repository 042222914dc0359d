/*
 * Copies a document the user picked into the app's cache folder under a name with an ending, then
 * opens the import dialog on that copy. handleFileImport takes the picker's result intent, gets a
 * name from fileName, copies the bytes and reports the outcome as an ImportResult. A failed result
 * carries a message that showImportUnsuccessfulDialog can show. A later import with the same name
 * overwrites the earlier copy in cache/import, because FileOutputStream truncates.
 */
package com.edu.utils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.appcompat.app.AlertDialog;

import com.edu.anki.R;
import com.edu.anki.dialogs.ImportDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import timber.log.Timber;

/**
 * Takes a document the picker returned, copies it to a local file that keeps its name and ending
 * (.xlsx, .xls, .csv, or a package's), and hands that file to the ImportDialog.
 */
public class ImportUtils {

    /**
     * A null intent, or an intent without data, gives a failed result with the no-file message,
     * and nothing is written.
     */
    public static ImportResult handleFileImport(Activity activity, Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null) {
            return new ImportResult(false, activity.getString(R.string.import_no_file));
        }
        File dir = new File(activity.getCacheDir(), "import");
        // The name is worked out before the folder is made. The result of mkdirs is not checked,
        // so a folder that can't be made surfaces as an IOException when the output file is
        // opened.
        File file = new File(dir, fileName(activity, uri));
        dir.mkdirs();
        try (InputStream in = activity.getContentResolver().openInputStream(uri); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Any read or write failure gives the same no-file message as a missing URI.
            Timber.w(e, "could not copy %s", uri);
            return new ImportResult(false, activity.getString(R.string.import_no_file));
        }
        // The dialog gets the absolute path of the local copy, not the content URI. Success is
        // reported as soon as the dialog is shown.
        ImportDialog.show(activity, file.getAbsolutePath());
        return new ImportResult(true, null);
    }

    /** The document's display name; a name without an ending gets the one of its MIME type. */
    private static String fileName(Activity activity, Uri uri) {
        // The URI's last path segment is the fallback when the provider gives no display name or
        // the query throws.
        String name = uri.getLastPathSegment();
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            Timber.w(e, "no display name for %s", uri);
        }
        // getName keeps only what follows the last separator, so a name "a/b.csv" becomes "b.csv".
        // With no name at all, the base is "import".
        name = new File(name == null ? "import" : name).getName();
        // String.valueOf turns a null MIME type into the text "null", which matches none of the
        // endings below.
        String type = String.valueOf(activity.getContentResolver().getType(uri));
        if (!name.contains(".")) {
            // spreadsheetml is checked first. For example, "words" with type
            // application/vnd.openxmlformats-officedocument.spreadsheetml.sheet becomes
            // words.xlsx. A type containing "excel" gives .xls and one containing "csv" gives
            // .csv; any other type adds nothing.
            name += type.contains("spreadsheetml") ? ".xlsx" : type.contains("excel") ? ".xls" : type.contains("csv") ? ".csv" : "";
        }
        return name;
    }

    /**
     * Only pressing OK finishes the activity, and only when exitActivity is true. Dismissing the
     * dialog any other way leaves the activity open.
     */
    public static void showImportUnsuccessfulDialog(Activity activity, String errorMessage, boolean exitActivity) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.import_title)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                    if (exitActivity) {
                        activity.finish();
                    }
                })
                .show();
    }

    /**
     * On success the message is null; on failure it holds text for the user.
     */
    public static class ImportResult {
        private final boolean mSuccess;
        private final String mMessage;

        public ImportResult(boolean success, String message) {
            mSuccess = success;
            mMessage = message;
        }

        public boolean isSuccess() {
            return mSuccess;
        }

        public String getHumanReadableMessage() {
            return mMessage;
        }
    }
}
