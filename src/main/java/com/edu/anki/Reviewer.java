/*
 * Shows due cards one at a time. showNextCard asks the scheduler for a card and switches between
 * the card view and the nothing-due message. showAnswer swaps in the answer and the four ease
 * buttons. answer passes the ease to the scheduler and moves on. undo restores the collection and
 * resets the scheduler before drawing again, since mCard holds the card on screen.
 */
package com.edu.anki;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Utils;

/**
 * Reviews the current deck: the scheduler's next card, its answer on request, then again / hard / good
 * / easy answer it. Undo takes the collection's last change back. A message shows when nothing is due.
 */
public class Reviewer extends AnkiActivity {
    private Card mCard;
    private WebView mWebView;
    private View mMessage;
    private View mShowAnswer;
    private View mEaseButtons;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reviewer);
        mWebView = findViewById(R.id.reviewer_web_view);
        mMessage = findViewById(R.id.reviewer_message);
        mShowAnswer = findViewById(R.id.reviewer_show_answer);
        mEaseButtons = findViewById(R.id.reviewer_ease_buttons);
        mShowAnswer.setOnClickListener(v -> showAnswer());
        // Button order sets the ease: again is 1, hard 2, good 3, easy 4.
        int[] easeButtons = {R.id.reviewer_again, R.id.reviewer_hard, R.id.reviewer_good, R.id.reviewer_easy};
        for (int i = 0; i < easeButtons.length; i++) {
            // A new local per pass gives each lambda its own ease value; the loop counter itself
            // cannot be captured.
            int ease = i + 1;
            findViewById(easeButtons[i]).setOnClickListener(v -> answer(ease));
        }
        findViewById(R.id.reviewer_undo).setOnClickListener(v -> undo());
        showNextCard();
    }

    private void showNextCard() {
        mCard = getCol().getSched().getCard();
        // A null card means nothing is due, so only the message shows.
        boolean due = mCard != null;
        mWebView.setVisibility(due ? View.VISIBLE : View.GONE);
        mMessage.setVisibility(due ? View.GONE : View.VISIBLE);
        mShowAnswer.setVisibility(due ? View.VISIBLE : View.GONE);
        // The ease buttons are hidden for each new card until its answer is shown.
        mEaseButtons.setVisibility(View.GONE);
        if (due) {
            load(mCard.q());
        }
    }

    /**
     * Reachable only through the show-answer button, which is visible only while mCard is
     * non-null.
     */
    private void showAnswer() {
        load(mCard.a());
        mShowAnswer.setVisibility(View.GONE);
        mEaseButtons.setVisibility(View.VISIBLE);
    }

    private void load(String html) {
        Collection col = getCol();
        mWebView.loadDataWithBaseURL(Utils.getBaseUrl(col.getMedia().dir()), html, "text/html", "utf-8", null);
    }

    private void answer(int ease) {
        getCol().getSched().answerCard(mCard, ease);
        showNextCard();
    }

    private void undo() {
        if (getCol().undoAvailable()) {
            getCol().undo();
            // The scheduler is reset after undo, so the next card is drawn from the restored
            // collection and not from the scheduler's earlier queues.
            getCol().getSched().reset();
            showNextCard();
        }
    }
}
