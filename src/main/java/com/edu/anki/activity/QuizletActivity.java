/*
 * Runs one learn session on the open collection. onCreate wires the buttons and loads the
 * collection. onCollectionLoaded picks the card ids and the deck's stored learn type, or asks
 * LearnTypeActivity for one, whose result arrives in onActivityResult. start turns the type into
 * mQueue. show then draws the entry at mPos, or the summary once mPos passes the end. Every button
 * ends in answer, which saves the result on the note, counts it, moves mPos one step on and calls
 * show again, so mQueue and mPos are the state all steps share.
 */
package com.edu.anki.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.edu.anki.AnkiActivity;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.R;
import com.edu.anki.UIUtils;
import com.edu.anki.bean.NoteDataBean;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Note;
import com.edu.libanki.StdModels;
import com.edu.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Learn mode over the current deck's cards ("value" 1 marked, 2 mastered; "filter" 1 learning,
 * 2 mastered, 3 neither). The deck's learn type ("110", "011" or "001", from LearnTypeActivity,
 * kept under TYPE_LEARN) picks the rounds, in order: recall (known / not known), multiple choice
 * and typed answer. Every answer stores quizlet_status "pass" or "again" in the card's note data.
 */
public class QuizletActivity extends AnkiActivity {
    /** Preference key: JSON object of deck id to learn type. */
    public static final String TYPE_LEARN = "TYPE_LEARN";
    /**
     * Request code of LearnTypeActivity; its result is the learn type.
     */
    private static final int REQUEST_LEARN_TYPE = 1;
    /**
     * Question kinds, which are also the positions of their digits in the learn type string.
     */
    private static final int RECALL = 0, CHOICE = 1, TYPED = 2;

    /**
     * The "value" extra: 0 selects the whole deck.
     */
    private int value;
    private int filter;
    private List<Long> mCardIds;
    /** The questions, each {kind, card id}, all cards of one kind before the next kind. */
    private final List<long[]> mQueue = new ArrayList<>();
    /**
     * Index into mQueue of the question on screen; when it equals the queue size, the summary is
     * shown.
     */
    private int mPos;
    private int mPass;
    private int mAgain;
    private TextView mQuestion;
    private LinearLayout mOptions;
    private EditText mAnswer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quizlet);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        value = getIntent().getIntExtra("value", 0);
        filter = getIntent().getIntExtra("filter", 0);
        mQuestion = findViewById(R.id.quizlet_question);
        mOptions = findViewById(R.id.quizlet_options);
        mAnswer = findViewById(R.id.quizlet_answer);
        findViewById(R.id.quizlet_known).setOnClickListener(v -> answer(true));
        findViewById(R.id.quizlet_unknown).setOnClickListener(v -> answer(false));
        // Typed answers pass when, after trimming, they equal the card's plain answer ignoring
        // case; any other difference counts as wrong.
        findViewById(R.id.quizlet_check).setOnClickListener(v -> answer(mAnswer.getText().toString().trim().equalsIgnoreCase(plain(card().getPureAnswer()))));
        findViewById(R.id.quizlet_done).setOnClickListener(v -> finish());
        startLoadingCollection();
    }

    @Override
    public void onCollectionLoaded(Collection col) {
        super.onCollectionLoaded(col);
        String deck = "deck:\"" + col.getDecks().current().getString("name") + "\"";
        // The filter extra indexes this array; 0, or any value outside 1..3, adds no condition.
        String[] filters = {"", " data:card_status:learning", " data:card_status:master", " -data:card_status:learning -data:card_status:master"};
        // The filter applies only to value 0 or 1. Example: value 1, filter 3 searches deck:"X"
        // tag:marked -data:card_status:learning -data:card_status:master. Any other value ignores
        // the filter and takes the deck's mastered cards.
        if (value == 0 || value == 1) {
            mCardIds = col.findCards(deck + (value == 1 ? " tag:marked" : "") + (filter > 0 && filter < 4 ? filters[filter] : ""));
        } else {
            mCardIds = col.findCards(deck + filters[2]);
        }
        // Image occlusion cards have no text to ask.
        mCardIds.removeIf(id -> col.getCard(id).model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName()));
        // With nothing stored, the map or the deck's entry is missing, and the user is asked for a
        // type.
        JSONObject types = JSON.parseObject(AnkiDroidApp.getSharedPrefs(this).getString(TYPE_LEARN, ""));
        String type = types == null ? null : types.getString(String.valueOf(col.getDecks().current().getLong("id")));
        if (type == null) {
            startActivityForResult(new Intent(this, LearnTypeActivity.class), REQUEST_LEARN_TYPE);
        } else {
            start(type);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_LEARN_TYPE) {
            return;
        }
        if (resultCode == RESULT_OK) {
            // The chosen type comes in the "data" bundle under "learnType". Leaving
            // LearnTypeActivity any other way ends the session.
            start(data.getBundleExtra("data").getString("learnType"));
        } else {
            finish();
        }
    }

    private void start(String type) {
        // This check comes after the search and the image occlusion removal, so a deck with only
        // such cards also ends here.
        if (mCardIds.isEmpty()) {
            UIUtils.showThemedToast(this, getString(R.string.empty_deck), true);
            finish();
            return;
        }
        // Each '1' adds every card once for that kind, in kind order. With "011" and three cards,
        // the queue holds three choice questions and then three typed ones, six in all.
        for (int kind = RECALL; kind <= TYPED; kind++) {
            if (type.charAt(kind) == '1') {
                for (long id : mCardIds) {
                    mQueue.add(new long[] {kind, id});
                }
            }
        }
        show();
    }

    private Card card() {
        // The card is loaded from the collection on each call rather than kept.
        return getCol().getCard(mQueue.get(mPos)[1]);
    }

    /** The card's side as plain text: no options block, media or HTML. */
    static String plain(String html) {
        // Everything from the first "{{options:" on is dropped before the HTML is turned into
        // text.
        int options = html.indexOf("{{options:");
        return Html.fromHtml(FormatUtils.upDateSearchItem(options < 0 ? html : html.substring(0, options), false)).toString().trim();
    }

    /** The note's data, or a new one when it has none or it is not JSON (as the other modes do). */
    static NoteDataBean noteData(Note note) {
        NoteDataBean data = null;
        try {
            data = JSON.toJavaObject(JSON.parseObject(note.getData()), NoteDataBean.class);
        } catch (Exception e) {
            Timber.w(e, "note data");
        }
        // A null parse result and a failed parse both give an empty bean, so the caller can always
        // set a field on it.
        return data == null ? new NoteDataBean() : data;
    }

    private void show() {
        // -1 hides all three answer areas and shows the summary with the pass and again counts.
        int kind = mPos < mQueue.size() ? (int) mQueue.get(mPos)[0] : -1;
        findViewById(R.id.quizlet_recall).setVisibility(kind == RECALL ? View.VISIBLE : View.GONE);
        mOptions.setVisibility(kind == CHOICE ? View.VISIBLE : View.GONE);
        findViewById(R.id.quizlet_typed).setVisibility(kind == TYPED ? View.VISIBLE : View.GONE);
        if (kind == -1) {
            setTitle(R.string.learn_deck);
            mQuestion.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.quizlet_summary)).setText(getString(R.string.learn_more_flashcard, mPass, mAgain));
            findViewById(R.id.quizlet_summary).setVisibility(View.VISIBLE);
            findViewById(R.id.quizlet_done).setVisibility(View.VISIBLE);
            return;
        }
        // The title shows progress over all rounds, for example "4/6".
        setTitle((mPos + 1) + "/" + mQueue.size());
        Card card = card();
        mQuestion.setText(plain(card.qSimple()));
        mAnswer.setText("");
        if (kind == CHOICE) {
            // The card's answer and up to three other answers of the cards asked, shuffled.
            String right = plain(card.getPureAnswer());
            List<String> options = new ArrayList<>();
            options.add(right);
            List<Long> others = new ArrayList<>(mCardIds);
            Collections.shuffle(others);
            for (long id : others) {
                String other = plain(getCol().getCard(id).getPureAnswer());
                // The current card is among the others, but its answer already matches right and
                // is skipped. Empty answers and repeats are skipped too, so a deck with few
                // distinct answers gets fewer than four options.
                if (options.size() < 4 && !other.isEmpty() && !options.contains(other)) {
                    options.add(other);
                }
            }
            Collections.shuffle(options);
            mOptions.removeAllViews();
            for (String option : options) {
                TextView view = new TextView(this);
                view.setText(option);
                view.setTextSize(18);
                view.setPadding(16, 24, 16, 24);
                // The options are distinct, so text equality picks out exactly the right one.
                view.setOnClickListener(v -> answer(option.equals(right)));
                mOptions.addView(view);
            }
        }
    }

    private void answer(boolean pass) {
        Card card = card();
        // Recall has no answer to reveal; only wrong choice or typed answers show the right one.
        if (!pass && mQueue.get(mPos)[0] != RECALL) {
            UIUtils.showThemedToast(this, getString(R.string.correct_answer) + ":" + plain(card.getPureAnswer()), false);
        }
        Note note = card.note();
        NoteDataBean data = noteData(note);
        // The note is saved on each answer. A card asked in several rounds keeps only the status
        // of its last answer.
        data.setQuizlet_status(pass ? "pass" : "again");
        note.setData(JSON.toJSONString(data));
        note.upDate();
        if (pass) {
            mPass++;
        } else {
            mAgain++;
        }
        mPos++;
        show();
    }
}
