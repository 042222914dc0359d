/*
 * Fragment that lists decks in a RecyclerView through a DeckInfoListAdapter. A learnDeck button
 * slides in once the list is scrolled past its first rows and slides out when the list is scrolled
 * back. __renderPage expands the current deck's parents and rebuilds the list from the host
 * DeckInfoActivity's due tree, so the host must be that activity. A receiver for the "play_card"
 * broadcast, registered when the view is created and removed in onDestroy, stops the adapter's
 * speech.
 */
package com.edu.anki.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.edu.anki.AnkiActivity;
import com.edu.anki.CollectionHelper;
import com.edu.anki.R;
import com.edu.libanki.Collection;
import com.edu.libanki.Deck;
import com.edu.utils.VerticalItemDecoration;

public class TodayFragment extends Fragment {

    private RecyclerView recyclerView;
    public DeckInfoListAdapter mDeckListAdapter;
    private TextView learnDeck;
    private android.view.animation.Animation animation;

    /**
     * Fetches the collection from the shared CollectionHelper instance on each call rather than
     * caching it in the fragment.
     */
    private Collection getCol() {
        return CollectionHelper.getInstance().getCol(getContext());
    }
    private void initView(View view) {
        recyclerView = view.findViewById(R.id.files);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(new VerticalItemDecoration(0, 0, 12, getContext()));
        mDeckListAdapter = new DeckInfoListAdapter(getLayoutInflater(),getAnkiActivity());
        recyclerView.setAdapter(mDeckListAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // True once the first fully visible row is at index 3 or later, meaning the top
                // three rows are no longer fully visible. For example, position 3 shows the button
                // and 2 hides it. The method returns -1 when no row is fully visible, which hides
                // the button. This runs on every scroll step.
                boolean isScrollToTop = manager.findFirstCompletelyVisibleItemPosition() > 2;
                setScrollToTop(isScrollToTop);
            }
        });
        learnDeck = view.findViewById(R.id.id_learn_this_deck);

        learnDeck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }
    /**
     * Starts a slide only when the button's visibility has to change, so repeated calls with the
     * same value do nothing.
     */
    private void setScrollToTop(boolean isScrollToTop) {
        // Cancels a running slide only when a new one starts, so a fast scroll does not leave two
        // animations on learnDeck.
        if (animation != null && isScrollToTop == (learnDeck.getVisibility() == View.GONE)) {
            animation.cancel();
             }

        if (isScrollToTop && learnDeck.getVisibility() == View.GONE) {
            animation = AnimationUtils.loadAnimation(getContext(),R.anim.slide_up_in);
            learnDeck.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // Made visible at animation start so the slide-in can be seen.
                    learnDeck.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else if (!isScrollToTop && learnDeck.getVisibility() == View.VISIBLE) {
            animation =  AnimationUtils.loadAnimation(getContext(),R.anim.slide_down_out);
            learnDeck.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Set to GONE only at animation end so the slide-out plays first. Until then
                    // the button still counts as VISIBLE for the checks above.
                    learnDeck.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }
    public void __renderPage() {

        long deckDueId = getCol().getDecks().current().optLong("id");
        // Each ancestor of the current deck is un-collapsed and saved so that the current deck is
        // not hidden inside a collapsed parent in the rebuilt list.
        for (Deck parentDeck : getCol().getDecks().parents(deckDueId)) {
            parentDeck.put("collapsed", false);
            getCol().getDecks().save(parentDeck);
        }
        // getActivity is null once the fragment is detached. The cast also requires the host to be
        // DeckInfoActivity, whose mDueTree supplies the deck tree.
        if (getActivity() != null) {
            mDeckListAdapter.buildDeckList(((DeckInfoActivity) getActivity()).mDueTree, getCol());
        }
    }

    public AnkiActivity getAnkiActivity() {
        return (AnkiActivity) getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.today_fragment, container, false);
        initView(view);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("play_card");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(getContext(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        return view;
    }

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A "play_card" broadcast stops any speech started by the adapter.
            if (intent!=null&&intent.getAction().equals("play_card")){
                mDeckListAdapter.stopSpeech();
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters from the context that onCreateView registered with.
        if (receiver!=null){
            getContext().unregisterReceiver(receiver);
        }

    }
}
