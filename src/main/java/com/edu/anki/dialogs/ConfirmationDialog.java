/*
 * Shows a title and message kept in the fragment's arguments, and runs the Runnable set by
 * setConfirm when OK is pressed.
 */
package com.edu.anki.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.edu.anki.R;

/** A title and a message with OK and Cancel; OK runs the given action. */
public class ConfirmationDialog extends DialogFragment {
    /**
     * By default it does nothing, so OK without a call to setConfirm just closes the dialog.
     */
    private Runnable mConfirm = () -> { };

    /**
     * The texts are kept in the arguments bundle, which onCreateDialog reads back with
     * requireArguments().
     */
    public void setArgs(String title, String message) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        setArguments(args);
    }

    public void setConfirm(Runnable confirm) {
        mConfirm = confirm;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(requireArguments().getString("title"))
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(R.string.dialog_ok, (dialog, which) -> mConfirm.run())
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
