package com.edu.anki.dialogs.customstudy;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.edu.anki.R;
import com.edu.libanki.Collection;

/**
 * Custom study of the current deck: today's new and review limits are raised by the numbers typed
 * (empty counts as 0), then the listener reloads the counts.
 */
public class CustomStudyDialog extends DialogFragment {
    private final Collection mCol;
    private final CustomStudyListener mListener;

    public interface CustomStudyListener {
        void onCreateCustomStudySession();

        void onExtendStudyLimits();
    }

    public CustomStudyDialog(Collection col, CustomStudyListener listener) {
        mCol = col;
        mListener = listener;
    }

    /** {@code dialogId} 0 is the limits dialog, the only one; {@code did} the deck it studies. */
    public CustomStudyDialog withArguments(int dialogId, long did) {
        Bundle args = new Bundle();
        args.putInt("id", dialogId);
        args.putLong("did", did);
        setArguments(args);
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(requireActivity());
        View view = View.inflate(requireActivity(), R.layout.custom_study_dialog, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.content)).setText(getString(R.string.custom_study_dialog_content,
                mCol.getSched().totalNewForCurrentDeck(), mCol.getSched().totalRevForCurrentDeck()));
        view.findViewById(R.id.cancel).setOnClickListener(v -> dismiss());
        view.findViewById(R.id.start).setOnClickListener(v -> {
            mCol.getSched().extendLimits(number(view, R.id.add_new_card), number(view, R.id.add_rev_card));
            mListener.onExtendStudyLimits();
            dismiss();
        });
        return dialog;
    }

    private static int number(View view, int id) {
        String text = ((EditText) view.findViewById(id)).getText().toString();
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }
}
