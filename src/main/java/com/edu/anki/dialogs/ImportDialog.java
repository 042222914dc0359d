package com.edu.anki.dialogs;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.edu.anki.R;

import java.io.File;

/**
 * Asks what to do with a file to import: notes (.csv, .xlsx, .xls) are added to the collection,
 * any other file (a package) replaces it. The activity that shows it is the listener.
 */
public class ImportDialog {

    public interface ImportDialogListener {
        void importAdd(String importPath);

        void importReplace(String importPath);
    }

    public static AlertDialog show(Activity activity, String importPath) {
        ImportDialogListener listener = (ImportDialogListener) activity;
        String path = importPath.toLowerCase();
        boolean notes = path.endsWith(".csv") || path.endsWith(".xlsx") || path.endsWith(".xls");
        return new AlertDialog.Builder(activity)
                .setTitle(notes ? R.string.import_add_title : R.string.import_replace_title)
                .setMessage(new File(importPath).getName())
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> {
                    if (notes) {
                        listener.importAdd(importPath);
                    } else {
                        listener.importReplace(importPath);
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }
}
