package com.edu.anki;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.edu.anim.ActivityTransitionAnimation;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The card browser: the deck's cards with their question and answer, narrowed by the words in the
 * search box (the collection's search); tapping a card edits its note (NoteEditor, CALLER 13).
 */
public class CardBrowser extends AnkiActivity {
    /** The deck the browser last showed; a new deck chosen elsewhere clears it. */
    private static Long sLastDeckId;
    private ListView mList;
    private EditText mSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.card_browser);
        mList = findViewById(R.id.card_browser_list);
        mList.setOnItemClickListener((parent, view, position, id) -> {
            CardCache row = (CardCache) parent.getItemAtPosition(position);
            Intent edit = new Intent(this, NoteEditor.class).putExtra("CALLER", 13)
                    .putExtra(NoteEditor.EXTRA_CARD_ID, row.getId());
            startActivityWithAnimation(edit, ActivityTransitionAnimation.Direction.START);
        });
        mSearch = findViewById(R.id.card_browser_search);
        mSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search();
            }
        });
    }

    /** Searches again each time the screen shows, so that edited notes show as they are now. */
    @Override
    protected void onResume() {
        super.onResume();
        search();
    }

    private void search() {
        Collection col = getCol();
        if (sLastDeckId == null) {
            sLastDeckId = col.getDecks().selected();
        }
        String query = "deck:\"" + col.getDecks().name(sLastDeckId) + "\" " + mSearch.getText();
        List<CardCache> rows = new ArrayList<>();
        for (long cid : col.findCards(query)) {
            rows.add(new CardCache(cid, col));
        }
        mList.setAdapter(new ArrayAdapter<CardCache>(this, android.R.layout.simple_list_item_2, android.R.id.text1, rows) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(getItem(position).getColumnHeaderText(Column.QUESTION));
                ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getColumnHeaderText(Column.ANSWER));
                return view;
            }
        });
    }

    public static void clearLastDeckId() {
        sLastDeckId = null;
    }

    /** The columns a row can show. */
    public enum Column {
        QUESTION,
        ANSWER
    }

    /** One row: a card, loaded from the collection when first asked for. */
    public static class CardCache {
        private final long mId;
        private final Collection mCol;
        private Card mCard;

        public CardCache(long id, Collection col) {
            mId = id;
            mCol = col;
        }

        public long getId() {
            return mId;
        }

        public Card getCard() {
            if (mCard == null) {
                mCard = mCol.getCard(mId);
            }
            return mCard;
        }

        /** The column's text: the card's question or answer without HTML. */
        public String getColumnHeaderText(Column column) {
            return Utils.stripHTML(column == Column.QUESTION ? getCard().qSimple() : getCard().getPureAnswer());
        }
    }
}
