/*
 * Adapter for a deck spinner. Each row shows the deck's name, plus a second line of subtitle when
 * the Context is a SubtitleListener that returns non-empty text. Item ids are deck ids.
 */
package com.edu.anki.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.edu.libanki.Deck;

import java.util.List;

/**
 * The decks of a deck spinner: each deck's name, under it the subtitle the screen gives (if any).
 */
public class DeckDropDownAdapter extends BaseAdapter {

    /**
     * Implemented by the screen whose Context builds this adapter; the same text is shown under
     * every deck.
     */
    public interface SubtitleListener {
        String getSubtitleText();
    }

    private final Context mContext;
    private final List<Deck> mDecks;

    public DeckDropDownAdapter(Context context, List<Deck> decks) {
        mContext = context;
        mDecks = decks;
    }

    @Override
    public int getCount() {
        return mDecks.size();
    }

    @Override
    public Deck getItem(int position) {
        return mDecks.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The deck id is the item id, so the spinner's selected item id is the deck id.
        return mDecks.get(position).getLong("id");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // simple_spinner_item is a single TextView, which the cast below relies on.
            convertView = LayoutInflater.from(mContext).inflate(android.R.layout.simple_spinner_item, parent, false);
        }
        // The subtitle is asked for at each bind, so a changed text shows when rows are redrawn;
        // BaseAdapter's drop-down rows use getView too, so they show it as well.
        String subtitle = mContext instanceof SubtitleListener ? ((SubtitleListener) mContext).getSubtitleText() : null;
        String name = mDecks.get(position).getString("name");
        ((TextView) convertView).setText(TextUtils.isEmpty(subtitle) ? name : name + "\n" + subtitle);
        return convertView;
    }
}
