/*
 * Builds a two-item menu from a deck id and a paused flag stored in its arguments, and routes the
 * chosen item to MainActivity.
 */
package com.edu.anki.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.edu.anki.CollectionHelper;
import com.edu.anki.R;
import com.edu.anki.activity.MainActivity;

/** Long-press menu of a deck on the main screen: pause or resume it, or delete it. */
public class DeckPickerContextMenu extends DialogFragment {

    /**
     * did is used only to show the deck's name as the title; the MainActivity calls it makes take
     * no deck id.
     */
    public static DeckPickerContextMenu newInstance(long did, boolean pauseSelected) {
        DeckPickerContextMenu menu = new DeckPickerContextMenu();
        Bundle args = new Bundle();
        args.putLong("did", did);
        args.putBoolean("paused", pauseSelected);
        menu.setArguments(args);
        return menu;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        long did = requireArguments().getLong("did");
        // A paused deck offers "resume" and an active one offers "pause", both in the first slot.
        int pause = requireArguments().getBoolean("paused") ? R.string.resume_deck : R.string.pause_deck;
        return new MaterialDialog.Builder(requireActivity())
                .title(CollectionHelper.getInstance().getCol(getContext()).getDecks().name(did))
                .items(getString(pause), getString(R.string.delete_deck_item))
                .itemsCallback((dialog, view, which, text) -> {
                    MainActivity main = (MainActivity) requireActivity();
                    if (which == 0) {
                        main.pauseContextMenuDeck();
                    } else {
                        main.deleteContextMenuDeck();
                    }
                })
                .build();
    }
}
