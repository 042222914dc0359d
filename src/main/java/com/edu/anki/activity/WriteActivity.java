/*
 * Runs one pass of write mode over the current deck once the collection has loaded.
 * onCollectionLoaded fixes the list of card ids, and mPos walks it from 0. show() puts the card at
 * mPos on screen, and check() grades the typed answer, saves the result into that card's note,
 * moves mPos on by one and calls show() again. When mPos reaches the end of the list, show() opens
 * WriteStatusActivity and closes this screen.
 */
package com.edu.anki.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.edu.anki.AnkiActivity;
import com.edu.anki.R;
import com.edu.anki.UIUtils;
import com.edu.anki.bean.NoteDataBean;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Note;

import java.util.List;

/**
 * Write mode, started by WriteStatusActivity's "start all over": each card of the current deck
 * shows its question and the user types the answer. A right answer sets write_correct, a wrong one
 * adds one to write_wrong in the note data; at the end WriteStatusActivity shows the results.
 */
public class WriteActivity extends AnkiActivity {
    /**
     * Ids of the current deck's cards, fixed when the collection loads; mPos indexes into this
     * list.
     */
    private List<Long> mCardIds;
    /**
     * Index of the card on screen, starting at 0; it equals mCardIds.size() only when every card
     * has been answered.
     */
    private int mPos;
    private TextView mQuestion;
    private EditText mAnswer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quizlet);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mQuestion = findViewById(R.id.quizlet_question);
        mAnswer = findViewById(R.id.quizlet_answer);
        findViewById(R.id.quizlet_check).setOnClickListener(v -> check());
        startLoadingCollection();
    }

    @Override
    public void onCollectionLoaded(Collection col) {
        super.onCollectionLoaded(col);
        // The search string quotes the current deck's name, e.g. deck Verbs gives deck:"Verbs".
        mCardIds = col.findCards("deck:\"" + col.getDecks().current().getString("name") + "\"");
        findViewById(R.id.quizlet_typed).setVisibility(View.VISIBLE);
        show();
    }

    private void show() {
        // An empty deck hits this at once, since mPos 0 equals size 0, so it goes straight to the
        // status screen.
        if (mPos == mCardIds.size()) {
            Intent intent = new Intent(this, WriteStatusActivity.class);
            intent.putExtra("function", 1);
            startActivity(intent);
            finish();
            return;
        }
        // The title counts from 1, e.g. mPos 2 of 10 cards shows "3/10".
        setTitle((mPos + 1) + "/" + mCardIds.size());
        mQuestion.setText(QuizletActivity.plain(getCol().getCard(mCardIds.get(mPos)).qSimple()));
        mAnswer.setText("");
    }

    private void check() {
        Card card = getCol().getCard(mCardIds.get(mPos));
        String answer = QuizletActivity.plain(card.getPureAnswer());
        // Surrounding spaces and letter case are ignored, so " Apple " matches "apple".
        boolean right = mAnswer.getText().toString().trim().equalsIgnoreCase(answer);
        Note note = card.note();
        NoteDataBean data = QuizletActivity.noteData(note);
        if (right) {
            data.setWrite_correct("true");
        } else {
            String wrong = data.getWrite_wrong();
            // A missing or empty count stands for 0, so the first miss stores "1" and a stored "2"
            // becomes "3".
            data.setWrite_wrong(String.valueOf(wrong == null || wrong.isEmpty() ? 1 : Integer.parseInt(wrong) + 1));
            UIUtils.showThemedToast(this, getString(R.string.correct_answer) + ":" + answer, false);
        }
        // The bean goes back into the note as JSON and upDate() saves it before the position moves
        // on.
        note.setData(JSON.toJSONString(data));
        note.upDate();
        mPos++;
        show();
    }
}
