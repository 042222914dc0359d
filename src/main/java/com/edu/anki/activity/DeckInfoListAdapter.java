package com.edu.anki.activity;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.edu.anim.ActivityTransitionAnimation;
import com.edu.anki.AnkiActivity;
import com.edu.anki.CardBrowser;
import com.edu.anki.R;
import com.edu.libanki.Collection;
import com.edu.libanki.sched.DeckDueTreeNode;

import java.util.List;
import java.util.Locale;

/**
 * The deck overview's list: CardListAdapter's rows for all of the deck's cards, under a header that
 * also shows today's counts and opens the marked, mastered and write-result lists. The filter box
 * narrows the rows to cards whose question or answer holds its text.
 */
public class DeckInfoListAdapter extends CardListAdapter<DeckDueTreeNode> implements Filterable {
    /** The study modes of startAction(0..3). */
    private static final Class<?>[] ACTIONS = {QuizletActivity.class, CardActivity.class,
            MatchExActivity.class, PracticeActivity.class};
    private final LayoutInflater mInflater;
    private final AnkiActivity mActivity;

    public DeckInfoListAdapter(LayoutInflater layoutInflater, AnkiActivity context) {
        super(layoutInflater, context);
        mInflater = layoutInflater;
        mActivity = context;
    }

    /** Lists every card of the current deck (the key "" is CardListAdapter's whole-deck list). */
    public void buildDeckList(List<DeckDueTreeNode> due, Collection col) {
        buildDeckList(due, col, "");
    }

    /** The deck menu CardListAdapter builds belongs to CardsListActivity; this list has none. */
    @Override
    public void __renderPage() {
    }

    /** Starts learn, flash cards, match or test on the whole deck under the list's filter. */
    public void startAction(int action) {
        mActivity.sendBroadcast(new Intent("play_card").setPackage(mActivity.getPackageName()));
        Intent intent = new Intent(mActivity, ACTIONS[action]);
        intent.putExtra("value", 0);
        intent.putExtra("filter", currentFilter);
        mActivity.startActivityWithAnimation(intent, ActivityTransitionAnimation.Direction.START);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != getItemViewType(0)) {
            return super.onCreateViewHolder(parent, viewType);
        }
        View view = mInflater.inflate(R.layout.item_deckinfo_header, parent, false);
        // the list's own "learn this deck" opens the screen's learn overlay, as its floating twin does
        view.findViewById(R.id.learn_deck_header).setOnClickListener(v ->
                mActivity.findViewById(R.id.layout_learn).setVisibility(View.VISIBLE));
        view.findViewById(R.id.marked_list).setOnClickListener(v -> openList("marked"));
        view.findViewById(R.id.mastered_list).setOnClickListener(v -> openList("mastered"));
        view.findViewById(R.id.write_results).setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, WriteStatusActivity.class);
            intent.putExtra("function", 0);
            mActivity.startActivityWithAnimation(intent, ActivityTransitionAnimation.Direction.START);
        });
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        if (position == 0) {
            ((TextView) holder.itemView.findViewById(R.id.today_counts)).setText(
                    mActivity.getString(R.string.deck_today_counts, mTextTodayNew, mTextTodayOld));
            // The overview chooses which cards its study modes take through the filter dialog.
            holder.itemView.findViewById(R.id.id_filter).setVisibility(View.VISIBLE);
        }
    }

    private void openList(String tags) {
        Intent intent = new Intent(mActivity, CardsListActivity.class);
        intent.putExtra("tags", tags);
        mActivity.startActivityWithAnimation(intent, ActivityTransitionAnimation.Direction.START);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                return new FilterResults();
            }

            /** Runs on the UI thread, where the rows change. */
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                String text = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                if (currentFilter == 0) {
                    mCards.clear();
                    mCards.addAll(mOriginCards);
                } else {
                    setCards();
                }
                mCards.removeIf(c -> !c.getColumnHeaderText(CardBrowser.Column.QUESTION).toLowerCase(Locale.ROOT).contains(text)
                        && !c.getColumnHeaderText(CardBrowser.Column.ANSWER).toLowerCase(Locale.ROOT).contains(text));
                notifyDataSetChanged();
            }
        };
    }
}
