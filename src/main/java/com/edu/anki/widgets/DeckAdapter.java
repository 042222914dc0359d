package com.edu.anki.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.edu.anki.R;
import com.edu.libanki.Collection;
import com.edu.libanki.Decks;
import com.edu.libanki.sched.AbstractDeckTreeNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The main screen's deck list: one row per deck, its name indented by depth, its new/learn/review
 * counts and an expander for decks with subdecks. Every clickable view carries its deck id as a
 * Long tag. The filter keeps the decks whose full name contains the text, collapsed or not.
 */
public class DeckAdapter extends RecyclerView.Adapter<DeckAdapter.ViewHolder> implements Filterable {
    private final LayoutInflater mInflater;
    private final int mIndent;
    private View.OnClickListener mDeckClickListener;
    private View.OnClickListener mCountsClickListener;
    private View.OnLongClickListener mDeckLongClickListener;
    private Collection mCol;
    private List<? extends AbstractDeckTreeNode<?>> mTree = Collections.emptyList();
    private final List<AbstractDeckTreeNode<?>> mDeckList = new ArrayList<>();
    private String mFilterText = "";
    private boolean mNumbersComputed;
    private int mNew, mLrn, mRev;

    /** mode: the kind of list shown (1: the decks to learn, the only one the main screen has). */
    public DeckAdapter(LayoutInflater inflater, Context context, int mode) {
        mInflater = inflater;
        mIndent = Math.round(16 * context.getResources().getDisplayMetrics().density);
    }

    public void setDeckClickListener(View.OnClickListener listener) {
        mDeckClickListener = listener;
    }

    public void setCountsClickListener(View.OnClickListener listener) {
        mCountsClickListener = listener;
    }

    public void setDeckLongClickListener(View.OnLongClickListener listener) {
        mDeckLongClickListener = listener;
    }

    /** Shows the tree; filter (null: the current one) narrows it; mode as in the constructor. */
    public void buildDeckList(List<? extends AbstractDeckTreeNode<?>> nodes, Collection col,
                              @Nullable CharSequence filter, int mode) {
        mCol = col;
        mTree = nodes;
        if (filter != null) {
            mFilterText = filter.toString().toLowerCase(Locale.ROOT);
        }
        mNew = mLrn = mRev = 0;
        for (AbstractDeckTreeNode<?> node : nodes) {
            if (node.shouldDisplayCounts()) {
                mNew += node.getNewCount();
                mLrn += node.getLrnCount();
                mRev += node.getRevCount();
            }
        }
        mNumbersComputed = true;
        showRows();
    }

    private void showRows() {
        mDeckList.clear();
        addRows(mTree);
        notifyDataSetChanged();
    }

    private void addRows(List<? extends AbstractDeckTreeNode<?>> nodes) {
        for (AbstractDeckTreeNode<?> node : nodes) {
            boolean filtering = !mFilterText.isEmpty();
            if (!filtering || node.getFullDeckName().toLowerCase(Locale.ROOT).contains(mFilterText)) {
                mDeckList.add(node);
            }
            if (node.hasChildren() && (filtering || !isCollapsed(node.getDid()))) {
                addRows(node.getChildren());
            }
        }
    }

    private boolean isCollapsed(long did) {
        return mCol.getDecks().get(did).optBoolean("collapsed");
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.deck_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        AbstractDeckTreeNode<?> node = mDeckList.get(position);
        Long did = node.getDid();
        holder.itemView.setPaddingRelative(node.getDepth() * mIndent, 0, holder.itemView.getPaddingEnd(), 0);
        String[] path = Decks.path(node.getFullDeckName());
        holder.name.setText(path[path.length - 1]);
        holder.expander.setText(!node.hasChildren() ? "" : isCollapsed(did) ? "+" : "−");
        holder.counts.setVisibility(node.shouldDisplayCounts() ? View.VISIBLE : View.GONE);
        holder.newCount.setText(String.valueOf(node.getNewCount()));
        holder.lrnCount.setText(String.valueOf(node.getLrnCount()));
        holder.revCount.setText(String.valueOf(node.getRevCount()));
        holder.itemView.setTag(did);
        holder.counts.setTag(did);
        holder.expander.setTag(did);
        holder.itemView.setOnClickListener(mDeckClickListener);
        holder.itemView.setOnLongClickListener(mDeckLongClickListener);
        holder.counts.setOnClickListener(mCountsClickListener);
        holder.expander.setOnClickListener(v -> {
            if (node.hasChildren()) {
                mCol.getDecks().collapse(did);
                showRows();
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDeckList.size();
    }

    /** Minutes the due cards of all decks take, null before the first build. */
    public Integer getEta() {
        return mNumbersComputed ? mCol.getSched().eta(new int[] {mNew, mLrn, mRev}) : null;
    }

    /** Cards due in all decks (new, learning and review), null before the first build. */
    public Integer getDue() {
        return mNumbersComputed ? mNew + mLrn + mRev : null;
    }

    public int getNew() {
        return mNew;
    }

    /** Learning and review cards due in all decks. */
    public int getRev() {
        return mLrn + mRev;
    }

    /** The row of the deck, 0 when it isn't shown. */
    public int findDeckPosition(long did) {
        for (int i = 0; i < mDeckList.size(); i++) {
            if (mDeckList.get(i).getDid() == did) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.values = constraint == null ? "" : constraint.toString().toLowerCase(Locale.ROOT);
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The rows are rebuilt here, on the UI thread, where the collection is read.
                mFilterText = (String) results.values;
                showRows();
            }
        };
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView expander, name, newCount, lrnCount, revCount;
        final View counts;

        ViewHolder(View row) {
            super(row);
            expander = row.findViewById(R.id.deck_expander);
            name = row.findViewById(R.id.deck_name);
            counts = row.findViewById(R.id.deck_counts);
            newCount = row.findViewById(R.id.deck_new);
            lrnCount = row.findViewById(R.id.deck_lrn);
            revCount = row.findViewById(R.id.deck_rev);
        }
    }
}
