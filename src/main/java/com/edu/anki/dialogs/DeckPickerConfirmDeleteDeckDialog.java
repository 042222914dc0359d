/*
 * Keeps the message in the fragment's arguments and, on OK, calls deleteContextMenuDeck() on the
 * activity that shows it.
 */
package com.edu.anki.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.edu.anki.R;
import com.edu.anki.activity.DeckInfoActivity;

/** Asks before the deck overview's deck and its cards are deleted. */
public class DeckPickerConfirmDeleteDeckDialog extends DialogFragment {

    public static DeckPickerConfirmDeleteDeckDialog newInstance(String message) {
        DeckPickerConfirmDeleteDeckDialog dialog = new DeckPickerConfirmDeleteDeckDialog();
        Bundle args = new Bundle();
        args.putString("message", message);
        dialog.setArguments(args);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast means this dialog may be shown only from a DeckInfoActivity; any other host
        // throws a ClassCastException when OK is pressed. Cancel only closes the dialog.
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.delete_deck)
                .setMessage(requireArguments().getString("message"))
                .setPositiveButton(R.string.dialog_ok, (dialog, which) ->
                        ((DeckInfoActivity) requireActivity()).deleteContextMenuDeck())
                .setNegativeButton(R.string.dialog_cancel, null)
                .create();
    }
}
