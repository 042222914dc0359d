package com.edu.anki.activity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.edu.anki.AnkiActivity;
import com.edu.libanki.Collection;
import com.edu.libanki.sched.AbstractDeckTreeNode;
import com.edu.libanki.sched.DeckDueTreeNode;

import java.util.ArrayList;
import java.util.List;

/** Holds the deck menu's adapter that CardListAdapter builds for the current deck's subdecks. */
public class DeckMenuFragment {

    /**
     * One row per deck: the given deck and, under each expanded deck, its subdecks. A row is an
     * expander ("+" / "-" when the deck has subdecks) and the deck name; both carry the deck id
     * as their tag.
     */
    public static class DeckAdapter<T extends AbstractDeckTreeNode<T>> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final List<DeckDueTreeNode> mRows = new ArrayList<>();
        private Collection mCol;
        private View.OnClickListener mDeckClickListener;
        private View.OnClickListener mDeckExpanderClickListener;

        public DeckAdapter(LayoutInflater inflater, AnkiActivity context) {
        }

        public void setDeckClickListener(View.OnClickListener listener) {
            mDeckClickListener = listener;
        }

        public void setDeckExpanderClickListener(View.OnClickListener listener) {
            mDeckExpanderClickListener = listener;
        }

        /** The filter is never given (callers pass null); currentDid is the deck the menu is for. */
        public void buildDeckList(DeckDueTreeNode node, Collection col, CharSequence filter, long currentDid) {
            mCol = col;
            mRows.clear();
            addRows(node);
            notifyDataSetChanged();
        }

        private void addRows(DeckDueTreeNode node) {
            mRows.add(node);
            if (!mCol.getDecks().get(node.getDid()).optBoolean("collapsed")) {
                for (DeckDueTreeNode child : node.getChildren()) {
                    addRows(child);
                }
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(parent.getContext());
            row.addView(new TextView(parent.getContext()));
            row.addView(new TextView(parent.getContext()));
            return new RecyclerView.ViewHolder(row) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DeckDueTreeNode node = mRows.get(position);
            LinearLayout row = (LinearLayout) holder.itemView;
            TextView expander = (TextView) row.getChildAt(0);
            TextView name = (TextView) row.getChildAt(1);
            boolean collapsed = mCol.getDecks().get(node.getDid()).optBoolean("collapsed");
            expander.setText(node.hasChildren() ? (collapsed ? "+ " : "- ") : "  ");
            expander.setPadding(node.getDepth() * 24, 0, 0, 0);
            name.setText(node.getLastDeckNameComponent());
            expander.setTag(node.getDid());
            name.setTag(node.getDid());
            expander.setOnClickListener(mDeckExpanderClickListener);
            name.setOnClickListener(mDeckClickListener);
        }

        @Override
        public int getItemCount() {
            return mRows.size();
        }
    }
}
