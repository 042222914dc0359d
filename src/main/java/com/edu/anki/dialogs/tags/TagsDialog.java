/*
 * Puts the tags into one space-joined string in the arguments, shows it in an editable field, and
 * on OK splits the text back into a list for the listener.
 */
package com.edu.anki.dialogs.tags;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.edu.anki.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Edits a list of tags as space-separated words; OK hands the tags to the listener. */
public class TagsDialog extends DialogFragment {
    private static final String ARG_TAGS = "tags";
    private final TagsDialogListener mListener;

    public TagsDialog(TagsDialogListener listener) {
        mListener = listener;
    }

    public TagsDialog withArguments(List<String> tags) {
        Bundle args = new Bundle();
        // For example, [a, b] becomes "a b", which fills the field in onCreateDialog.
        args.putString(ARG_TAGS, String.join(" ", tags));
        setArguments(args);
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EditText input = new EditText(requireContext());
        // A view needs an id for Android to save and restore its text when the dialog is
        // re-created.
        input.setId(R.id.tags_input);
        input.setHint(R.string.note_editor_tags_hint);
        input.setText(requireArguments().getString(ARG_TAGS));
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.note_editor_tags)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Splitting on runs of whitespace turns "a  b" into [a, b]; duplicates are
                    // kept.
                    List<String> tags = new ArrayList<>(Arrays.asList(input.getText().toString().trim().split("\\s+")));
                    // After trim, an empty entry appears only when the whole field is blank, where
                    // split gives [""]. Removing it leaves an empty list.
                    tags.remove("");
                    mListener.onSelectedTags(tags);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
