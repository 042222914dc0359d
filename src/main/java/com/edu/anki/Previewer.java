package com.edu.anki;

import android.os.Bundle;
import android.webkit.WebView;

import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Utils;

/** Shows the cards of the `cardList` extra from `index` on: each card's question, then its answer. */
public class Previewer extends AnkiActivity {
    private long[] mCardList;
    private int mIndex;
    private boolean mShowingAnswer;
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.previewer);
        mCardList = getIntent().getLongArrayExtra("cardList");
        mIndex = getIntent().getIntExtra("index", 0);
        mWebView = findViewById(R.id.previewer_web_view);
        findViewById(R.id.previewer_previous).setOnClickListener(v -> move(-1));
        findViewById(R.id.previewer_next).setOnClickListener(v -> move(1));
        show();
    }

    /** One step: question to answer of the same card, or answer to question of the next card (backwards alike). */
    private void move(int step) {
        int index = mIndex;
        if (mShowingAnswer == (step > 0)) {
            index += step;
        }
        if (index < 0 || index >= mCardList.length) {
            return;
        }
        mIndex = index;
        mShowingAnswer = !mShowingAnswer;
        show();
    }

    private void show() {
        Collection col = getCol();
        Card card = col.getCard(mCardList[mIndex]);
        String html = mShowingAnswer ? card.a() : card.q();
        mWebView.loadDataWithBaseURL(Utils.getBaseUrl(col.getMedia().dir()), html, "text/html", "utf-8", null);
    }
}
