/*
 * Shows the selected deck's name and counts and starts the Reviewer. newInstance stores the
 * withDeckOptions flag in the arguments; onCreate reads the flag on first creation only and opens
 * the options screen that fits the deck. onResume resets the scheduler and rereads the counts each
 * time the fragment resumes.
 */
package com.edu.anki;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.edu.libanki.Collection;

/**
 * The current deck's name and its new / learning / review counts, with Study (→ Reviewer). Built with
 * withDeckOptions, it first opens the deck's options (FilteredDeckOptions for a filtered deck).
 */
public class StudyOptionsFragment extends Fragment {
    private static final String ARG_WITH_DECK_OPTIONS = "withDeckOptions";

    /**
     * The flag travels in the arguments bundle, so it survives when the system recreates the
     * fragment.
     */
    public static Fragment newInstance(boolean withDeckOptions) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_WITH_DECK_OPTIONS, withDeckOptions);
        StudyOptionsFragment fragment = new StudyOptionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The null check keeps the options screen from opening again when the fragment is rebuilt,
        // e.g. after rotation.
        if (savedInstanceState == null && requireArguments().getBoolean(ARG_WITH_DECK_OPTIONS)) {
            long did = getCol().getDecks().selected();
            // A filtered (dynamic) deck opens FilteredDeckOptions; any other deck opens
            // DeckOptions, both given the deck id as "did".
            Class<?> options = getCol().getDecks().isDyn(did) ? FilteredDeckOptions.class : DeckOptions.class;
            startActivity(new Intent(requireContext(), options).putExtra("did", did));
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.studyoptions, container, false);
        view.findViewById(R.id.studyoptions_start).setOnClickListener(v ->
                startActivity(new Intent(requireContext(), Reviewer.class)));
        return view;
    }

    /** Counts are read each time the screen shows: options, a rebuild or a review change them. */
    @Override
    public void onResume() {
        super.onResume();
        Collection col = getCol();
        // The scheduler is reset before counts() so the numbers reflect the collection as it is
        // now.
        col.getSched().reset();
        int[] counts = col.getSched().counts();
        View view = requireView();
        ((TextView) view.findViewById(R.id.studyoptions_deck_name)).setText(col.getDecks().current().getString("name"));
        ((TextView) view.findViewById(R.id.studyoptions_counts)).setText(getString(R.string.studyoptions_counts,
                counts[0], counts[1], counts[2]));
    }

    /**
     * A Fragment has no getCol of its own, so it fetches the collection through CollectionHelper
     * with its context.
     */
    private Collection getCol() {
        return CollectionHelper.getInstance().getCol(requireContext());
    }
}
