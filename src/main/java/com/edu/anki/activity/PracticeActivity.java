/*
 * Runs a practice quiz over cards of the current deck, from choosing which cards and question
 * types to a scored review list. Loading the collection checks a card-filter radio button, and
 * that button's listener queries matching card ids on a worker thread. The start button shuffles
 * those ids into a round of CardBean items. Adapter renders each card as a true/false,
 * multiple-choice or fill-in page and records the expected answer in shared fields, which the
 * bottom buttons and option taps use to grade. Each answer leads to next(), directly or through
 * showInform's dialog, and the last one builds CheckAdapter's result list.
 */
package com.edu.anki.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.edu.anki.AbstractFlashcardViewer;
import com.edu.anki.AnkiActivity;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.R;
import com.edu.anki.UIUtils;
import com.edu.anki.bean.CardBean;
import com.edu.anki.servicelayer.NoteService;
import com.edu.anki.view.ProgressBarCircle;
import com.edu.async.CollectionTask;
import com.edu.async.TaskListenerWithContext;
import com.edu.async.TaskManager;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Sound;
import com.edu.libanki.StdModels;
import com.edu.library.util.WMHtml;
import com.edu.library.util.WMImageGetter;
import com.edu.library.util.WMUtil;
import com.edu.themes.StyledProgressDialog;
import com.edu.themes.Themes;
import com.edu.ui.FixedEditText;
import com.edu.utils.Computation;
import com.edu.utils.FormatUtils;
import com.edu.utils.ScreenUtils;
import com.edu.utils.VerticalItemDecoration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps a round's whole state in fields that the inner adapters and handler classes read and write
 * directly. cardBeanList and modes are indexed together, judgeOption is keyed by the ids of those
 * cards, currentPosition names the card being graded, and wrongList feeds the score and the retry
 * list.
 */
public class PracticeActivity extends AnkiActivity {
    /**
     * Toolbar progress bar for the round. startPractice and the retry path set its maximum to the
     * round size, and next() moves it to the index of the card now shown, so it counts the cards
     * already answered.
     */
    private ProgressBar progressBar;
    private SharedPreferences preferences;
    /**
     * Card pages sit side by side in this list. Its layout manager refuses user scrolling, so only
     * scrollToPosition calls move between pages.
     */
    private RecyclerView recyclerView;
    /**
     * Screen width minus 66dp, set in onCreate. The adapter compares measured text widths against
     * it to choose between centered and start-aligned paragraphs.
     */
    private int width;
    /**
     * A default Paint, used only for measureText when the adapter chooses paragraph alignment.
     */
    private Paint paint = new Paint();
    private Adapter adapter;
    /**
     * Cards of the current round in display order. Position i here is adapter position i and index
     * i of modes, and currentPosition indexes into it.
     */
    private List<CardBean> cardBeanList = new ArrayList<>();
    /**
     * correct and wrong grade true/false pages, fillPass gives up on a fill-in page, and subscribe
     * submits the typed answer. The answer field's text watcher swaps fillPass for subscribe once
     * typing starts.
     */
    private TextView correct, wrong, fillPass, subscribe;
    private RelativeLayout editLayout;
    private LinearLayout layoutBottom;
    //当前所在位置
    private int currentPosition = 0;
    //选择题的正确答案
    private Map<Long, String> judgeOption = new HashMap<>();
    private FixedEditText answerEditText;
    private InputMethodManager inputMethodManager;
    /**
     * Holds one entry per card of the round: 0 when the question side is the prompt, 1 when the
     * answer side is. startPractice fills it with 0s and binding overwrites the entry; the
     * true/false buttons and showInform read it to know which side to compare or swap.
     */
    private List<Integer> modes = new ArrayList<>();
    /**
     * Candidate card ids from the latest radio-group query, with image occlusion cards removed.
     * startPractice shuffles it and removes the ids it uses, so later rounds draw from the cards
     * left. The number field and plus button cap the round size at its size.
     */
    private List<Long> longList = new ArrayList<>();
    //进入练习模式的方式 0全部，1已标记，其他已掌握
    private int value;
    /**
     * Intent extra "filter" (default 0). 1 keeps cards matching card_status:learning, 2 keeps
     * card_status:master, 3 keeps those matching neither, and any other value applies no status
     * filter. The Mastered button ignores it.
     */
    private int filter;
    /**
     * Requested round size, loaded from the PRACTICE_NUMBER preference (default 20) and saved back
     * on start. The query result clamps it down to the number of candidates.
     */
    private int practiceNumber = 20;
    private EditText numberEdit;
    private TextView numberValue;
    private ImageView addValue, decreaseValue;
    private Switch showANS, typeJudge, typeSelect, typeWrite, modeFront, modeBack;
    /**
     * Loaded from SHOW_TEST_ANSWER. When true, grading opens showInform and the round advances
     * when that dialog is dismissed. When false, grading calls next() directly.
     */
    private boolean showAnswer = false;
    //0,1,2 问题-答案，答案-问题，问题-答案与答案-问题均抽取
    private int type_answer;
    private final String practice_as_answer = "PRACTICE_AS_ANSWER";
    /**
     * Every card id of the current deck, image occlusion cards included. True/false and choice
     * pages draw random other cards from it.
     */
    private List<Long> idList = new ArrayList<>();
    private Dialog loadingDialog;
    private RadioGroup rgCard;
    private RadioButton rbAll, rbMastered, rbMarked;
    private RecyclerView checkRecyclerView;
    private CheckAdapter checkAdapter;
    /**
     * Cards answered wrongly in this round. next() derives the score from its size, and the retry
     * button rebuilds a round from it.
     */
    private List<Card> wrongList = new ArrayList<>();
    private ProgressBarCircle progressBarCircle;
    private LinearLayout checkLayout;
    private TextView startPractice;
    private NestedScrollView preSetting;
    /**
     * Last score in percent from LAST_TEST_CORRECT_VALUE, or -1 when none has been saved. The
     * settings screen shows it and next() overwrites it.
     */
    private int correctV;
    private LinearLayout numberLayout;
    /**
     * Rows shown below the result header: all round cards by default, or only the correct or only
     * the wrong ones after a header tab is tapped.
     */
    private List<CardBean> checkCardList = new ArrayList<>();
    /**
     * Set on the first tap of a choice option so that further taps are ignored. updateBottomLayout
     * clears it when a choice page is shown.
     */
    private boolean isSelected;
    /**
     * Receives the result of the note-selection check that the result header starts on each bind.
     */
    private final CheckSelectedCardsHandler mCheckSelectedCardsHandler = new CheckSelectedCardsHandler(this);

    /**
     * Looks up and wires every widget on the practice, settings and result screens. It reads
     * preferences and type_answer, so onCreate sets both before calling it. Setting the mode
     * switches at the end triggers their listeners, which are attached first.
     */
    private void initView() {
        correct = findViewById(R.id.correct);
        correct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pressing True. Mode 0 pages showed the question with a candidate answer, so the
                // card's own answer is compared. Mode 1 pages showed the answer with a candidate
                // question, so the card's own question is compared.
                int i = modes.get(currentPosition);
                String question;
                if (i == 0) {
                    question = FormatUtils.upDateSearchItem(cardBeanList.get(currentPosition).getCard().getPureAnswer(), false);
                } else {
                    question = FormatUtils.upDateSearchItem(cardBeanList.get(currentPosition).getCard().qSimple(), false);
                }
                // judgeOption holds the back text shown on the page, which is either the card's
                // own side or the same side of a random deck card. Equal text after
                // upDateSearchItem means the statement was true, so True is right. A random card
                // with the same text also counts as true.
                if (question.equals(FormatUtils.upDateSearchItem(judgeOption.get(cardBeanList.get(currentPosition).getCard().getId()), false))) {//回答正确
                    cardBeanList.get(currentPosition).setCorrect(true);
                    cardBeanList.get(currentPosition).setYourChoice("True");
                    cardBeanList.get(currentPosition).setCorrectChoice("True");
                    FormatUtils.setCardStatus(cardBeanList.get(currentPosition).getCard(), true);
                    // Without the answer dialog the round moves on at once; otherwise showInform's
                    // dismiss listener calls next().
                    if (!showAnswer) {
                        next();
                    } else {
                        showInform(true, cardBeanList.get(currentPosition).getCard().qSimple(), cardBeanList.get(currentPosition).getCard().getPureAnswer(), "True");
                    }
                } else {//回答错误
                    cardBeanList.get(currentPosition).setCorrect(false);
                    cardBeanList.get(currentPosition).setYourChoice("True");
                    cardBeanList.get(currentPosition).setCorrectChoice("False");
                    // Added here so next() counts it against the score and the retry list can
                    // replay it.
                    wrongList.add(cardBeanList.get(currentPosition).getCard());
                    FormatUtils.setCardStatus(cardBeanList.get(currentPosition).getCard(), false);
                    if (!showAnswer) {
                        next();
                    } else {
                        showInform(false, cardBeanList.get(currentPosition).getCard().qSimple(), cardBeanList.get(currentPosition).getCard().getPureAnswer(), "True");
                    }
                }
            }
        });
        wrong = findViewById(R.id.wrong);
        wrong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of True: pressing False is right exactly when the shown back differs from
                // the card's own side after upDateSearchItem.
                String judgeString = "";
                int i = modes.get(currentPosition);
                if (i == 0) {
                    judgeString = FormatUtils.upDateSearchItem(cardBeanList.get(currentPosition).getCard().getPureAnswer(), false);
                } else {
                    judgeString = FormatUtils.upDateSearchItem(cardBeanList.get(currentPosition).getCard().qSimple(), false);
                }
                // Equal texts mean the statement was true, so answering False is wrong.
                if (judgeString.equals(FormatUtils.upDateSearchItem(judgeOption.get(cardBeanList.get(currentPosition).getCard().getId()), false))) {//回答错误
                    cardBeanList.get(currentPosition).setCorrect(false);
                    cardBeanList.get(currentPosition).setYourChoice("False");
                    cardBeanList.get(currentPosition).setCorrectChoice("True");
                    wrongList.add(cardBeanList.get(currentPosition).getCard());
                    FormatUtils.setCardStatus(cardBeanList.get(currentPosition).getCard(), false);
                    if (!showAnswer) {
                        next();
                    } else {
                        showInform(false, cardBeanList.get(currentPosition).getCard().qSimple(), cardBeanList.get(currentPosition).getCard().getPureAnswer(), "False");
                    }
                } else {//回答正确
                    cardBeanList.get(currentPosition).setCorrect(true);
                    cardBeanList.get(currentPosition).setYourChoice("False");
                    cardBeanList.get(currentPosition).setCorrectChoice("False");
                    FormatUtils.setCardStatus(cardBeanList.get(currentPosition).getCard(), true);
                    if (!showAnswer) {
                        next();
                    } else {
                        showInform(true, cardBeanList.get(currentPosition).getCard().qSimple(), cardBeanList.get(currentPosition).getCard().getPureAnswer(), "False");
                    }
                }
            }
        });
        answerEditText =  findViewById(R.id.answer_field);
        // Any text change hides the give-up button and shows submit. Clearing the field in
        // updateBottomLayout also fires this, which is why that method sets the buttons after
        // setText.
        answerEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                fillPass.setVisibility(View.GONE);
                subscribe.setVisibility(View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editLayout = findViewById(R.id.edit_layout);
        fillPass = findViewById(R.id.pass);
        fillPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Giving up grades the card wrong. It keeps whatever was typed, possibly nothing,
                // as the user's choice and stores the adapter's expected answer as the correct
                // one.
                wrongList.add(cardBeanList.get(currentPosition).getCard());
                cardBeanList.get(currentPosition).setCorrect(false);
                cardBeanList.get(currentPosition).setYourChoice(answerEditText.getText().toString());
                cardBeanList.get(currentPosition).setCorrectChoice(judgeOption.get(cardBeanList.get(currentPosition).getCard().getId()));
                FormatUtils.setCardStatus(cardBeanList.get(currentPosition).getCard(), false);
                if (showAnswer) {
                    showInform(false, cardBeanList.get(currentPosition).getCard().qSimple(), cardBeanList.get(currentPosition).getCard().getPureAnswer(), answerEditText.getText().toString());
                } else {
                    next();
                }
            }
        });
        subscribe = findViewById(R.id.action_subscribe);
        subscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For fill-in pages judgeOption holds the expected answer wrapped in a <p>
                // paragraph by the adapter. upDateSearchItem is applied to it before comparing.
                String correctAnswer = judgeOption.get(cardBeanList.get(currentPosition).getCard().getId());
                correctAnswer = FormatUtils.upDateSearchItem(correctAnswer, false);
                Log.i("awekpdw", correctAnswer.toLowerCase().trim() + "::" + answerEditText.getText().toString().toLowerCase().trim());
                // Comparison ignores case and leading or trailing whitespace: expected "Paris" and
                // typed " paris " match, while "Pa ris" does not.
                if (correctAnswer.toLowerCase().trim().equals(answerEditText.getText().toString().toLowerCase().trim())) {
                    cardBeanList.get(currentPosition).setCorrect(true);
                    cardBeanList.get(currentPosition).setYourChoice(answerEditText.getText().toString());
                    // The correct choice kept for the result list is the HTML converted to text
                    // with every space removed.
                    cardBeanList.get(currentPosition).setCorrectChoice(Html.fromHtml(correctAnswer).toString().replaceAll(" ", ""));
                    FormatUtils.setCardStatus(cardBeanList.get(currentPosition).getCard(), true);
                    if (showAnswer) {
                        showInform(true, cardBeanList.get(currentPosition).getCard().qSimple(), cardBeanList.get(currentPosition).getCard().getPureAnswer(), answerEditText.getText().toString());
                    } else {
                        next();
                    }
                } else {
                    // A wrong typed answer opens showInform whether or not showAnswer is set, so
                    // the round continues only when that dialog is dismissed.
                    cardBeanList.get(currentPosition).setCorrect(false);
                    cardBeanList.get(currentPosition).setYourChoice(answerEditText.getText().toString());
                    cardBeanList.get(currentPosition).setCorrectChoice(Html.fromHtml(correctAnswer).toString().replaceAll(" ", ""));
                    wrongList.add(cardBeanList.get(currentPosition).getCard());
                    showInform(false, cardBeanList.get(currentPosition).getCard().qSimple(), cardBeanList.get(currentPosition).getCard().getPureAnswer(), answerEditText.getText().toString());
                    FormatUtils.setCardStatus(cardBeanList.get(currentPosition).getCard(), false);
                }
            }
        });
        checkLayout = findViewById(R.id.check_layout);
        startPractice = findViewById(R.id.start_practice);
        // Hides the last-score circle and this button, saves the chosen round size and builds the
        // round.
        startPractice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBarCircle.setVisibility(View.GONE);
                startPractice.setVisibility(View.GONE);
                preferences.edit().putInt("PRACTICE_NUMBER", practiceNumber).apply();
                startPractice();
            }
        });
        progressBarCircle = findViewById(R.id.progress_circular);
        checkRecyclerView = findViewById(R.id.check_list);
        checkRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        checkRecyclerView.addItemDecoration(new VerticalItemDecoration(0, 10, 12, this));
        preSetting = findViewById(R.id.pre_setting);
        // Loaded here so the radio-group listener can show it once the query finishes.
        correctV = preferences.getInt("LAST_TEST_CORRECT_VALUE", -1);

        //设置页面
        numberLayout = findViewById(R.id.id_number_layout);
        // Tapping the row makes the number field editable, puts the cursor after the text and
        // opens the keyboard for it.
        numberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                numberEdit.setFocusable(true);
                numberEdit.setFocusableInTouchMode(true);
                numberEdit.requestFocus();
                numberEdit.setSelection(numberEdit.length());
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.showSoftInput(numberEdit, 0);
            }
        });
        numberEdit = findViewById(R.id.id_number_edit);
        numberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            // Accepts numbers up to the candidate count. A larger value is replaced by the count,
            // which runs this watcher again with an accepted value: typing 50 with 30 candidates
            // leaves "30" and practiceNumber 30. Non-numeric text, such as an emptied field, is
            // ignored, and practiceNumber keeps its last value.
            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                try {
                    if (Integer.parseInt(s.toString()) <= longList.size()) {
                        practiceNumber = Integer.parseInt(s.toString());
                    } else {
                        numberEdit.setText(longList.size() + "");
                    }
                } catch (NumberFormatException nfe) {

                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        numberValue = findViewById(R.id.id_number_value);
        addValue = findViewById(R.id.id_add_value);
        // Raises the round size by one, up to the candidate count. setText runs the number
        // watcher, which stores the same value again.
        addValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (practiceNumber < longList.size()) {
                    practiceNumber = practiceNumber + 1;
                    numberEdit.setText(practiceNumber + "");
                }
            }
        });
        decreaseValue = findViewById(R.id.id_decrease_value);
        // Lowers the round size by one but not below 1.
        decreaseValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (practiceNumber > 1) {
                    practiceNumber = practiceNumber - 1;
                    numberEdit.setText(practiceNumber + "");
                }
            }
        });
        showANS = findViewById(R.id.st_show_answer);
        showAnswer = preferences.getBoolean("SHOW_TEST_ANSWER", false);
        showANS.setChecked(showAnswer);
        // Persists the choice so the next visit starts with it.
        showANS.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                showAnswer = b;
                preferences.edit().putBoolean("SHOW_TEST_ANSWER", b).apply();
            }
        });
        typeJudge = findViewById(R.id.st_type_judge);
        typeJudge.setChecked(preferences.getBoolean("TYPE_JUDGE", true));
        // Turning this type off while the other two are off re-checks it and returns, so at least
        // one question type stays enabled. The re-check runs this listener again with true, which
        // saves true.
        typeJudge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    if (!typeSelect.isChecked() && !typeWrite.isChecked()) {
                        typeJudge.setChecked(true);
                        return;
                    }
                }
                preferences.edit().putBoolean("TYPE_JUDGE", b).apply();
            }
        });
        typeSelect = findViewById(R.id.st_type_select);
        typeSelect.setChecked(preferences.getBoolean("TYPE_SELECT", true));
        // Same at-least-one rule as the true/false switch, applied to multiple-choice questions.
        typeSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    if (!typeJudge.isChecked() && !typeWrite.isChecked()) {
                        typeSelect.setChecked(true);
                        return;
                    }
                }
                preferences.edit().putBoolean("TYPE_SELECT", b).apply();
            }
        });
        typeWrite = findViewById(R.id.st_type_write);
        typeWrite.setChecked(preferences.getBoolean("TYPE_WRITE", true));
        // Same at-least-one rule, applied to fill-in questions.
        typeWrite.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (!b) {
                    if (!typeSelect.isChecked() && !typeJudge.isChecked()) {
                        typeWrite.setChecked(true);
                        return;
                    }
                }
                preferences.edit().putBoolean("TYPE_WRITE", b).apply();
            }
        });
        modeFront = findViewById(R.id.st_mode_front);
        // Keeps type_answer in step with both switches: both on gives 2, only this one gives 1,
        // only modeBack gives 0. Switching this off while modeBack is off turns it back on and
        // shows a snackbar. The re-check re-enters here with true and recomputes the value.
        modeFront.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    if (modeBack.isChecked()) {
                        type_answer = 2;
                    } else {
                        type_answer = 1;
                    }
                    preferences.edit().putInt(practice_as_answer, type_answer).apply();
                } else {
                    if (modeBack.isChecked()) {
                        type_answer = 0;
                        preferences.edit().putInt(practice_as_answer, type_answer).apply();
                    } else {
                        modeFront.setChecked(true);
                        UIUtils.showSnackbar(PracticeActivity.this, getString(R.string.selected_at_least), false, 0, null, null, null);
                    }
                }
            }
        });
        modeBack = findViewById(R.id.st_mode_back);
        // Counterpart of modeFront: both on gives 2, only this one gives 0, only modeFront gives
        // 1. Turning off both is refused the same way.
        modeBack.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {

                    if (modeFront.isChecked()) {
                        type_answer = 2;
                    } else {
                        type_answer = 0;
                    }
                    preferences.edit().putInt(practice_as_answer, type_answer).apply();
                } else {
                    if (modeFront.isChecked()) {
                        type_answer = 1;
                        preferences.edit().putInt(practice_as_answer, type_answer).apply();
                    } else {
                        modeBack.setChecked(true);
                        UIUtils.showSnackbar(PracticeActivity.this, getString(R.string.selected_at_least), false, 0, null, null, null);
                    }
                }
            }
        });
        // Sets the switches from the saved value. The listeners are already attached, so each call
        // that changes a switch runs them. Each listener derives type_answer from both switches,
        // so the last call leaves the saved value; for 2, the first call may store 1 before the
        // second stores 2.
        switch (type_answer) {
            case 0:
                modeFront.setChecked(false);
                modeBack.setChecked(true);
                break;
            case 1:
                modeFront.setChecked(true);
                modeBack.setChecked(false);
                break;
            case 2:
                modeFront.setChecked(true);
                modeBack.setChecked(true);
            default:
        }
        rgCard = findViewById(R.id.rg_card);
        rbAll = findViewById(R.id.rb_all);
        rbMastered = findViewById(R.id.rb_mastered);
        rbMarked = findViewById(R.id.rb_marked);
        // Each selection re-queries the current deck on a worker thread while a loading dialog
        // shows. The result replaces longList, and the widget updates run back on the main thread
        // through runOnUiThread.
        rgCard.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                loadingDialog = StyledProgressDialog.show(PracticeActivity.this, null,
                        getResources().getString(R.string.loading), false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (i == R.id.rb_all) {
                            // With filter 3, the query takes all deck cards and removes those
                            // matching the master or learning queries, leaving cards with neither
                            // status.
                            if (filter == 1) {
                                longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(data:card_status:learning)");
                            } else if (filter == 2) {
                                longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(data:card_status:master)");
                            } else if (filter == 3) {
                                longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" ");
                                List<Long> longList1 = new ArrayList<>();
                                longList1.addAll(getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(data:card_status:master)"));
                                longList1.addAll(getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(data:card_status:learning)"));
                                longList.removeAll(longList1);
                            } else {
                                longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" ");
                            }
                        } else if (i == R.id.rb_mastered) {
                            // Mastered uses one query whatever filter is.
                            longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(data:card_status:master)");
                        } else if (i == R.id.rb_marked) {
                            // Same four filter cases as All, each combined with the marked tag.
                            if (filter == 1) {
                                longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(tag:marked data:card_status:learning)");
                            } else if (filter == 2) {
                                longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(tag:marked data:card_status:master)");
                            } else if (filter == 3) {
                                longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(tag:marked)");
                                List<Long> longList1 = new ArrayList<>();
                                longList1.addAll(getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(tag:marked data:card_status:master)"));
                                longList1.addAll(getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(tag:marked data:card_status:learning)"));
                                longList.removeAll(longList1);
                            } else {
                                longList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" " + "(tag:marked)");
                            }
                        }
                        // 过滤掉圈图卡
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // Drops image occlusion cards by their note type name, and each check
                            // loads the card. removeIf needs API 24, so older versions collect the
                            // ids and remove them in a second pass.
                            longList.removeIf(l -> getCol().getCard(l).model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName()));
                        } else {
                            List<Long> deleteList = new ArrayList<>();
                            for (Long l : longList) {
                                if (getCol().getCard(l).model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())) {
                                    deleteList.add(l);
                                }
                            }
                            longList.removeAll(deleteList);
                        }

                        // Widgets may only be touched on the main thread, so the rest is posted
                        // there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                // Shows the saved last score on the settings screen when one
                                // exists.
                                if (correctV != -1) {
                                    progressBarCircle.setVisibility(View.VISIBLE);
                                    progressBarCircle.setText(getString(R.string.last_record));
                                    progressBarCircle.setCurrentProgress(correctV);
                                } else {
                                    progressBarCircle.setVisibility(View.GONE);
                                }
                                // An empty result shows a snackbar and selects All, which runs
                                // this listener again when All was not already selected.
                                if (longList.size() == 0) {
                                    UIUtils.showSnackbar(PracticeActivity.this, R.string.studyoptions_empty_schedule, false, 0, null, null, null);
                                    rbAll.setChecked(true);
                                } else {
                                    // Clamps the round size to the candidates: a saved 20 with 12
                                    // candidates becomes 12. Setting the field runs its watcher,
                                    // which stores the same number.
                                    if (practiceNumber > longList.size()) {
                                        practiceNumber = longList.size();
                                    }
                                    numberEdit.setText(practiceNumber + "");
                                    numberValue.setText("/" + longList.size());
                                }
                            }
                        });
                    }
                }).start();
            }
        });
    }

    /**
     * Runs once the collection is ready. It fills idList for the whole deck and checks the radio
     * button chosen by value, which fires rgCard's listener and so starts the first candidate
     * query.
     */
    @Override
    public void onCollectionLoaded(Collection col) {
        super.onCollectionLoaded(col);

        // 当前牌组的全部卡片id
        idList = col.findCards("deck:\"" + col.getDecks().current().get("name") + "\" ");
        switch (value) {
            case 0:
                rbAll.setChecked(true);
                break;
            case 1:
                rbMarked.setChecked(true);
                break;
            default:
                rbMastered.setChecked(true);
        }
    }

    /**
     * Reads the intent extras and preferences before initView because initView uses them. It then
     * starts loading the collection, which leads to onCollectionLoaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_practice);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        progressBar = findViewById(R.id.toolbar_progress);
        value = getIntent().getIntExtra("value", 0);
        filter = getIntent().getIntExtra("filter", 0);
        preferences = AnkiDroidApp.getSharedPrefs(this);
        practiceNumber = preferences.getInt("PRACTICE_NUMBER", 20);
        type_answer = preferences.getInt(practice_as_answer, 0);
        recyclerView = findViewById(R.id.card_list);
        // Horizontal pages with user scrolling disabled, so a card changes only through
        // scrollToPosition in startPractice, next() and the retry path.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean canScrollHorizontally() {
                return false; //isn't scroll
            }
        };
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        layoutBottom = findViewById(R.id.id_bottom);
        initView();
        // Width available for text, compared with measured text widths when choosing alignment.
        width = WMUtil.getScreenWidthAndHeight(this)[0] - ScreenUtils.dp2px(66, this);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        startLoadingCollection();
        setTitle(getString(R.string.test));
    }

    //开始
    private void startPractice() {
        // Builds a round from the shuffled candidates, drops the used ids from longList, gives
        // each card a question type and shows the first page. Calling it again from the result
        // header therefore draws new cards from those left; when none remain, the activity
        // finishes.
        Collections.shuffle(longList);
        List<Integer> typeList = new ArrayList<>();
        if (typeJudge.isChecked()) {
            typeList.add(0);
        }
        if (typeSelect.isChecked()) {
            typeList.add(1);
        }
        if (typeWrite.isChecked()) {
            typeList.add(2);
        }
        // If every type switch reads unchecked, true/false questions are used.
        if (typeList.size() == 0) {
            typeList.add(0);
        }
        currentPosition = 0;
        cardBeanList.clear();
        modes.clear();
        judgeOption.clear();
        // Takes up to practiceNumber cards: with 35 candidates and a round size of 20, the first
        // 20 shuffled ids become the round.
        for (Long aLong : longList) {
            Card card = getCol().getCard(aLong);
            if (card.model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())) {
                continue;
            }
            cardBeanList.add(new CardBean(card));
            if (cardBeanList.size() >= practiceNumber) {
                break;
            }
        }
        if (cardBeanList.size() == 0) {
            finish();
            return;
        }
        // Removes the ids just used from the front of longList.
        longList.subList(0, cardBeanList.size()).clear();
        for (int i = 0; i < cardBeanList.size(); i++) {
            // Each card gets a random enabled type. A fill-in draw falls back to index 0 when
            // the question or answer is blank after spaces are removed.
            int currentRandomMode = new Random().nextInt(typeList.size());
            if (typeList.get(currentRandomMode) == 2 && (FormatUtils.upDateSearchItem(cardBeanList.get(i).getCard().getPureAnswer(), false).replaceAll(" ", "").length() == 0
                    || FormatUtils.upDateSearchItem(cardBeanList.get(i).getCard().qSimple(), false).replaceAll(" ", "").length() == 0)) {
                //问题或答案为空时不做填空题
                currentRandomMode = 0;
            }
            cardBeanList.get(i).setType(typeList.get(currentRandomMode));
            // Placeholder orientation; binding the page sets the real value.
            modes.add(0);
        }
        wrongList.clear();
        checkLayout.setVisibility(View.GONE);
        preSetting.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setMax(cardBeanList.size());
        progressBar.setProgress(0);
        // The bottom controls and the title must match the first card's type before it is shown.
        updateBottomLayout(cardBeanList.get(0).getType());
        // The adapter is created once and reused; later rounds only notify it that the data
        // changed.
        if (adapter == null) {
            adapter = new Adapter(this);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        recyclerView.scrollToPosition(currentPosition);

    }

    /**
     * 更新底部布局
     */
    private void updateBottomLayout(int type) {
        // The title counts from 1, so the third card of ten shows 3/10. Type 0 shows the True and
        // False buttons. Type 1 hides the bar but keeps its space and re-enables option taps. Type
        // 2 shows the answer field with the give-up button.
        setTitle((currentPosition + 1) + "/" + cardBeanList.size());
        switch (type) {
            case 0:
                layoutBottom.setVisibility(View.VISIBLE);
                answerEditText.setVisibility(View.GONE);
                editLayout.setVisibility(View.GONE);
                correct.setVisibility(View.VISIBLE);
                wrong.setVisibility(View.VISIBLE);
                fillPass.setVisibility(View.GONE);
                subscribe.setVisibility(View.GONE);
                break;
            case 1:
                layoutBottom.setVisibility(View.INVISIBLE);
                correct.setVisibility(View.GONE);
                editLayout.setVisibility(View.GONE);
                answerEditText.setVisibility(View.GONE);
                wrong.setVisibility(View.GONE);
                fillPass.setVisibility(View.GONE);
                subscribe.setVisibility(View.GONE);
                isSelected = false;
                break;
            case 2:
                layoutBottom.setVisibility(View.VISIBLE);
                correct.setVisibility(View.GONE);
                wrong.setVisibility(View.GONE);
                editLayout.setVisibility(View.VISIBLE);
                answerEditText.setVisibility(View.VISIBLE);
                // Clearing the field fires its text watcher, which shows submit; the visibility
                // calls after it restore give-up and hide submit.
                answerEditText.setText("");
                fillPass.setVisibility(View.VISIBLE);
                subscribe.setVisibility(View.GONE);
                // 延时200毫秒的目的在把文字输入焦点转到editText之后 然后弹出软键盘
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        answerEditText.requestFocus();
                        inputMethodManager.showSoftInput(answerEditText, 0);
                    }
                }, 200); // 延迟
                break;
            default:
                break;
        }
    }

    /**
     * Hides the keyboard. It then either moves to the next page with its bottom controls or, after
     * the last card, saves the score and switches to the result list. Every grading path calls it,
     * directly, after a delay or from showInform's dismissal.
     */
    private void next() {
        inputMethodManager.hideSoftInputFromWindow(answerEditText.getWindowToken(), 0);
        if (currentPosition + 1 < cardBeanList.size()) {
            currentPosition++;
            // Progress equals the new index, which is the number of cards already answered.
            progressBar.setProgress(currentPosition);
            recyclerView.scrollToPosition(currentPosition);
            updateBottomLayout(cardBeanList.get(currentPosition).getType());
        } else {
            setTitle(getString(R.string.test_result));
            progressBar.setVisibility(View.GONE);
            // Score in percent, rounded: 3 cards with 1 wrong gives 67.
            correctV = Math.round(((float) (cardBeanList.size() - wrongList.size())) / cardBeanList.size() * 100);
            // Saved so the settings screen shows it as the last record on the next visit.
            preferences.edit().putInt("LAST_TEST_CORRECT_VALUE", correctV).apply();
            layoutBottom.setVisibility(View.GONE);
            correct.setVisibility(View.GONE);
            wrong.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            checkLayout.setVisibility(View.VISIBLE);
            checkRecyclerView.setVisibility(View.VISIBLE);

            // The result list starts with every card of the round.
            checkCardList.clear();
            checkCardList.addAll(cardBeanList);

            // A new adapter each round, so the header shows no filter of the last round.
            checkAdapter = new CheckAdapter();
            checkRecyclerView.setAdapter(checkAdapter);
        }
    }

    /**
     * Renders each round card as one page. Binding decides the question form, so it writes modes,
     * judgeOption and the CardBean's front, back and correct choice. Random draws happen on each
     * bind, so rebinding a page can change what it shows and what counts as correct.
     */
    public class Adapter extends RecyclerView.Adapter<Adapter.ViewHolder> {
        private Context mContext;

        public Adapter(Context context) {
            mContext = context;
        }

        public class ViewHolder extends RecyclerView.ViewHolder {

            private TextView front, back;
            private View line;
            private RecyclerView optionList;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                front = itemView.findViewById(R.id.front);
                back = itemView.findViewById(R.id.back);
                line = itemView.findViewById(R.id.spline);
                optionList = itemView.findViewById(R.id.options_list);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // Each page uses the item_card_browser layout, with front, divider, back and an option
            // list.
            return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_card_browser, viewGroup, false));
        }

        /**
         * Branches on the card's type: 0 builds a true/false statement, 1 a multiple-choice list,
         * 2 a fill-in prompt.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            Card card = cardBeanList.get(i).getCard();
            String front = card.qSimple();
            String back = card.getPureAnswer();
            String front2 = "";
            String back2 = "";
            int type = cardBeanList.get(i).getType();
            switch (type) {
                //判断
                case 0:
                    // With both directions enabled, a coin flip picks the prompt side. A second
                    // flip picks whether the shown back is the card's own other side or the same
                    // side of a random deck card. With type_answer 0, for example, half the pages
                    // pair the question with its own answer, and those are true statements.
                    if (type_answer == 2) {
                        if (new Random().nextBoolean()) {
                            front = card.qSimple();
                            if (new Random().nextBoolean()) {
                                back = getCol().getCard(idList.get(new Random().nextInt(idList.size()))).getPureAnswer();
                            } else {
                                back = card.getPureAnswer();
                            }
                            modes.set(i, 0);
                        } else {
                            front = card.getPureAnswer();
                            if (new Random().nextBoolean()) {
                                back = getCol().getCard(idList.get(new Random().nextInt(idList.size()))).qSimple();
                            } else {
                                back = card.qSimple();
                            }
                            modes.set(i, 1);
                        }
                    } else if (type_answer == 0) {
                        modes.set(i, 0);
                        front = card.qSimple();
                        if (new Random().nextBoolean()) {
                            back = getCol().getCard(idList.get(new Random().nextInt(idList.size()))).getPureAnswer();
                        } else {
                            back = card.getPureAnswer();
                        }
                    } else if (type_answer == 1) {
                        modes.set(i, 1);
                        front = card.getPureAnswer();
                        if (new Random().nextBoolean()) {
                            back = getCol().getCard(idList.get(new Random().nextInt(idList.size()))).qSimple();
                        } else {
                            back = card.qSimple();
                        }

                    }


                    // Script blocks are removed from both sides before display.
                    if (front.contains("<script>")) {
                        front = FormatUtils.removeJavaScript(front);
                    }
                    if (back.contains("<script>")) {
                        back = FormatUtils.removeJavaScript(back);
                    }
                    // Only text before an {{options: block is shown; sound tags and <hr> are
                    // removed as well.
                    String question3 = "";
                    int index3 = front.indexOf("{{options:");
                    if (index3 >= 0) {
                        question3 = front.substring(0, index3);
                    } else {
                        question3 = front;
                    }
                    Pattern pattern = Sound.SOUND_PATTERN;
                    question3 = question3.replaceAll(pattern.pattern(), "");
                    question3 = question3.replace("<hr>", "");
                    String qFont3 = (FormatUtils.upDateSearchItem(question3, false));
                    String question4;
                    // The measured width goes through dp2px and is compared with width. Text that
                    // fits is centered, and longer text starts at the leading edge.
                    float widthQue2 = paint.measureText(qFont3);
                    if (width > ScreenUtils.dp2px(widthQue2, mContext)) {
                        question4 = "<p style=\"text-align:center\">" + question3 + "</p>";
                    } else {
                        question4 = "<p style=\"text-align:start\">" + question3 + "</p>";
                    }
                    // Images in the HTML are loaded at the screen width minus 76dp.
                    WMHtml.ImageGetter QueImg2 = new WMImageGetter(mContext, viewHolder.front);
                    int widthQue3 = WMUtil.getScreenWidthAndHeight(mContext)[0] - ScreenUtils.dp2px(76, mContext);
                    QueImg2.setWidth(widthQue3);
                    Spanned QueSpanned2 = WMHtml.fromHtml(question4, 1, QueImg2, null, 0);
                    cardBeanList.get(i).setFront(question4);
                    viewHolder.front.setText(QueSpanned2);
                    viewHolder.line.setVisibility(View.VISIBLE);
                    viewHolder.back.setVisibility(View.VISIBLE);
                    viewHolder.optionList.setVisibility(View.GONE);
                    // Stores the back exactly as picked, before trimming. The True/False buttons
                    // compare the upDateSearchItem form of this text with the card's own side.
                    judgeOption.put(card.getId(), back);
                    String text3 = "";
                    int index4 = back.indexOf("{{options:");
                    if (index4 >= 0) {
                        text3 = back.substring(0, index4);
                    } else {
                        text3 = back;
                    }
                    text3 = text3.replaceAll(pattern.pattern(), "");
                    text3 = text3.replace("<hr>", "");
                    String answer2;
                    String aFont2 = (FormatUtils.upDateSearchItem(text3, false));
                    float widthA2 = paint.measureText(aFont2);
                    if (width > ScreenUtils.dp2px(widthA2, mContext)) {
                        answer2 = "<p style=\"text-align:center\">" + text3 + "</p>";
                    } else {
                        answer2 = "<p style=\"text-align:start\">" + text3 + "</p>";
                    }
                    WMHtml.ImageGetter AnsImg = new WMImageGetter(mContext, viewHolder.back);
                    int widthAns3 = WMUtil.getScreenWidthAndHeight(mContext)[0] - ScreenUtils.dp2px(76, mContext);
                    AnsImg.setWidth(widthAns3);
                    Spanned AnsSpanned = WMHtml.fromHtml(answer2, 1, AnsImg, null, 0);
                    cardBeanList.get(i).setBack(answer2);
                    viewHolder.back.setText(AnsSpanned);
                    break;
                //选择
                case 1:
                    // Choice pages prompt with the question, so the mode is 0.
                    List<String> options = new ArrayList<>();
                    modes.set(i, 0);
                    viewHolder.line.setVisibility(View.GONE);
                    viewHolder.back.setVisibility(View.GONE);
                    viewHolder.optionList.setVisibility(View.VISIBLE);
                    viewHolder.optionList.setLayoutManager(new LinearLayoutManager(mContext));
                    String qFont2 = (FormatUtils.upDateSearchItem(card.qSimple(), true));
                    // When the question contains the answer after "<br> ", and an "a." or "A."
                    // list that contains the answer, the prompt is cut before that list. The
                    // listed choices then do not appear above the option buttons.
                    if (card.qSimple().contains("<br> " + card.getPureAnswer())) {
                        if (card.qSimple().contains("<br> a.") && card.qSimple().substring(card.qSimple().indexOf("<br> a.")).contains(card.getPureAnswer())) {
                            qFont2 = (FormatUtils.upDateSearchItem(card.qSimple().substring(0, card.qSimple().indexOf("<br> a.")), true));
                        } else if (card.qSimple().contains("<br> A.") && card.qSimple().substring(card.qSimple().indexOf("<br> A.")).contains(card.getPureAnswer())) {
                            qFont2 = (FormatUtils.upDateSearchItem(card.qSimple().substring(0, card.qSimple().indexOf("<br> A.")), true));
                        }
                    }
                    SpannableStringBuilder qbuilder = new SpannableStringBuilder(qFont2);
                    if (qFont2.contains("\u001f")) {
                        String[] us = qFont2.split("\u001f");
                        String imgPath = us[1].split("/")[0];
                        qFont2 = us[0] + imgPath;
                        qbuilder = new SpannableStringBuilder(qFont2);
                        Bitmap pictureBitmap = BitmapFactory.decodeFile(getCol().getMedia().dir() + '/' + imgPath);
                        if (pictureBitmap != null) {
                            Drawable drawable = new BitmapDrawable(pictureBitmap);
                            drawable.setBounds(0, 0, 400, (int) (400f / pictureBitmap.getWidth() * pictureBitmap.getHeight()));
                            qbuilder.setSpan(new ImageSpan(drawable, DynamicDrawableSpan.ALIGN_BASELINE), qFont2.indexOf(imgPath), qFont2.indexOf(imgPath) + imgPath.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        }
                    }
                    viewHolder.front.setText(qbuilder);
                    String oFont2 = FormatUtils.upDateSearchItem(card.getPureAnswer(), true);
                    cardBeanList.get(i).setFront(qFont2);
                    if (options.size() < 4) {
                        //把正确答案放进去
                        if (!options.contains(card.getPureAnswer())) {//防止两个相同答案
                            if (card.getPureAnswer().contains("{{options:") && card.getPureAnswer().contains("}}")) {
                                options.add(oFont2.substring(0, oFont2.indexOf("{{options:")));
                                cardBeanList.get(i).setCorrectChoice(oFont2.substring(0, oFont2.indexOf("{{options:")));
                                judgeOption.put(card.getId(), oFont2.substring(0, oFont2.indexOf("{{options:")));

                                Matcher matcher = AbstractFlashcardViewer.optionsRegexp.matcher(card.getPureAnswer());
                                if (matcher.find()) {
                                    String content = card.getPureAnswer();
                                    // Takes the last {{options: block, strips the markers and
                                    // splits the entries on <br>. Entries that are empty after
                                    // upDateSearchItem are skipped.
                                    int startIndex = content.lastIndexOf("{{options:");
                                    content = content.substring(startIndex);
                                    content = content.replace("{{options:", "").replace("}}", "");
                                    String[] answers = content.split("<br>");
                                    for (String answer1 : answers) {
                                        answer1 = (FormatUtils.upDateSearchItem(answer1, true));
                                        if (answer1.length() > 0) {
                                            options.add(answer1);
                                        }
                                    }
                                }
                            } else {
                                options.add(oFont2);
                                cardBeanList.get(i).setCorrectChoice(oFont2);
                                judgeOption.put(card.getId(), oFont2);
                            }
                        }
                        //添加先把id复制过来
                        List<Long> tempId = new ArrayList<>(idList);
                        for (int j = 0; j < idList.size(); j++) {
                            int randomPosition = new Random().nextInt(tempId.size());
                            Card tempC = getCol().getCard(tempId.get(randomPosition));
                            if (!tempC.model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())) {//过滤掉圈图卡
                                tempId.remove(randomPosition);
                                if (tempC.getId() != card.getId()) {
                                    String optionString;
                                    optionString = FormatUtils.upDateSearchItem(tempC.getPureAnswer(), true);
                                    // Other cards' options blocks are cut off so that only their
                                    // main answer becomes a distractor.
                                    if (tempC.getPureAnswer().contains("{{options:")) {
                                        optionString = optionString.substring(0, optionString.indexOf("{{options:"));
                                    }
                                    if (!options.contains(optionString)) {
                                        options.add(optionString);
                                    }
                                }
                                if (options.size() >= 4) {
                                    break;
                                }
                            }

                        }

                    }
                    // Shuffling puts the correct option on a random row; the option adapter gets
                    // the card id so it can look up the correct text.
                    Collections.shuffle(options);
                    viewHolder.optionList.setAdapter(new OptionAdapter(mContext, card.getId(), options));
                    return;
                //填空
                case 2:
                    viewHolder.line.setVisibility(View.GONE);
                    viewHolder.back.setVisibility(View.GONE);
                    viewHolder.optionList.setVisibility(View.GONE);
                    switch (type_answer) {
                        case 0:
                            front2 = card.qSimple();
                            back2 = card.getPureAnswer();
                            modes.set(i, 0);
                            break;
                        case 1:
                            front2 = card.getPureAnswer();
                            back2 = card.qSimple();
                            modes.set(i, 1);
                            if (front2.length() == 1) {
                                front2 = card.qSimple();
                                back2 = card.getPureAnswer();
                                modes.set(i, 0);
                            }
                            break;
                        case 2:
                            if (new Random().nextBoolean()) {
                                front2 = card.qSimple();
                                back2 = card.getPureAnswer();
                                modes.set(i, 0);
                            } else {
                                front2 = card.getPureAnswer();
                                back2 = card.qSimple();
                                modes.set(i, 1);
                                if (front2.length() == 1) {
                                    front2 = card.qSimple();
                                    back2 = card.getPureAnswer();
                                    modes.set(i, 0);
                                }
                            }
                    }

                    if (front2.contains("<script>")) {
                        front2 = FormatUtils.removeJavaScript(front2);
                    }
                    if (back2.contains("<script>")) {
                        back2 = FormatUtils.removeJavaScript(back2);
                    }
                    // The prompt gets the same trimming and alignment as true/false pages.
                    String text = "";
                    int index = front2.indexOf("{{options:");
                    if (index >= 0) {
                        text = front2.substring(0, index);
                    } else {
                        text = front2;
                    }
                    text = text.replaceAll(Sound.SOUND_PATTERN.pattern(), "");
                    text = text.replace("<hr>", "");
                    String question;
                    String qFont = (FormatUtils.upDateSearchItem(text, false));
                    float widthF = paint.measureText(qFont);

                    if (width > ScreenUtils.dp2px(widthF, mContext)) {
                        question = "<p style=\"text-align:center\">" + text + "</p>";
                    } else {
                        question = "<p style=\"text-align:start\">" + text + "</p>";
                    }
                    WMHtml.ImageGetter QueImg = new WMImageGetter(mContext, viewHolder.front);
                    int widthQue = WMUtil.getScreenWidthAndHeight(mContext)[0] - ScreenUtils.dp2px(76, mContext);
                    QueImg.setWidth(widthQue);
                    Spanned QueSpanned = WMHtml.fromHtml(question, 1, QueImg, null, 0);
                    cardBeanList.get(i).setFront(question);
                    viewHolder.front.setText(QueSpanned);
                    // The expected answer drops any options block and <hr>, goes through
                    // upDateSearchItem and is wrapped in an aligned paragraph. That paragraph is
                    // what submit compares against and what both submit and give-up record.
                    String text2 = "";
                    int index2 = back2.indexOf("{{options:");
                    if (index2 >= 0) {
                        text2 = back2.substring(0, index2);
                    } else {
                        text2 = back2;
                    }
                    text2 = (FormatUtils.upDateSearchItem(text2, false));
                    text2 = text2.replace("<hr>", "");
                    String answer;
                    String aFont = (FormatUtils.upDateSearchItem(text2, false));
                    float widthA = paint.measureText(aFont);
                    if (width > ScreenUtils.dp2px(widthA, mContext)) {
                        answer = "<p style=\"text-align:center\">" + text2 + "</p>";
                    } else {
                        answer = "<p style=\"text-align:start\">" + text2 + "</p>";
                    }
                    cardBeanList.get(i).setCorrectChoice(answer);
                    judgeOption.put(card.getId(), answer);
                    break;
            }
        }

        @Override
        public int getItemCount() {
            // One page per round card.
            return cardBeanList.size();
        }

        /**
         * Lists the options of one choice page and grades a tap by comparing the tapped text with
         * judgeOption for the card id.
         */
        public class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.ViewHolder> {

            private Context mContext;
            private List<String> options;
            private long id;//卡片id

            public OptionAdapter(Context context, long id, List<String> options) {
                mContext = context;
                this.options = options;
                this.id = id;
            }

            public class ViewHolder extends RecyclerView.ViewHolder {
                private TextView option;
                private ImageView img;

                public ViewHolder(@NonNull View itemView) {
                    super(itemView);
                    option = itemView.findViewById(R.id.tvoption);
                    img = itemView.findViewById(R.id.imgoption);
                }
            }

            @NonNull
            @Override
            public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
                return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_option, viewGroup, false));
            }

            @Override
            public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
                String tempOption = (char) (i + 65) + ". " + options.get(i);
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(tempOption);
                if (tempOption.contains("\u001f")) {
                    //存在图片
                    String[] us = tempOption.split("\u001f");
                    String oFront = us[0];
                    spannableStringBuilder = new SpannableStringBuilder(oFront);
                    String oFront2 = us[1];
                    String[] pandu = oFront2.split("/");
                    String path = pandu[0];

                    Bitmap bitmap = BitmapFactory.decodeFile(getCol().getMedia().dir() + '/' + path);
                    if (bitmap != null) {
                        Drawable drawable = new BitmapDrawable(bitmap);
                        drawable.setBounds(0, 0, 400, (int) (400f / bitmap.getWidth() * bitmap.getHeight()));
                        viewHolder.img.setVisibility(View.VISIBLE);
                        Glide.with(PracticeActivity.this).load(bitmap).into(viewHolder.img);
                    } else {
                        viewHolder.img.setVisibility(View.GONE);
                    }
                } else {
                    viewHolder.img.setVisibility(View.GONE);
                }
                viewHolder.option.setText(spannableStringBuilder);
                viewHolder.option.setTextColor(Themes.getColorFromAttr(PracticeActivity.this, android.R.attr.textColorPrimary));
                viewHolder.itemView.setBackgroundDrawable(getNormalBackground(Themes.getColorFromAttr(PracticeActivity.this, R.attr.thirdBackgroundColor)));
                // A tap is taken once per page, and the highlight and the recorded result stay
                // until next() moves on.
                viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isSelected) {
                            return;
                        }
                        isSelected = true;

                        // Exact string match with the stored correct option, with no case folding.
                        if (options.get(viewHolder.getAdapterPosition()).equals(judgeOption.get(id))) {
                            viewHolder.itemView.setBackgroundDrawable(getNormalBackground(Color.parseColor("#02B274")));
                            viewHolder.option.setTextColor(getResources().getColor(R.color.white));
                            cardBeanList.get(currentPosition).setCorrect(true);
                            if (showAnswer) {
                                showInform(true, cardBeanList.get(currentPosition).getCard().qSimple(), cardBeanList.get(currentPosition).getCard().getPureAnswer(), options.get(viewHolder.getAdapterPosition()));
                            } else {
                                // A 500 ms delay leaves the highlighted row visible before the
                                // page changes.
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        next();
                                    }
                                }, 500);
                            }

                            FormatUtils.setCardStatus(cardBeanList.get(currentPosition).getCard(), true);
                        } else {
                            viewHolder.itemView.setBackgroundDrawable(getNormalBackground(Color.parseColor("#F15A32")));
                            viewHolder.option.setTextColor(getResources().getColor(R.color.white));
                            wrongList.add(cardBeanList.get(currentPosition).getCard());
                            cardBeanList.get(currentPosition).setCorrect(false);
                            // The user's pick is kept as plain text, without its image part, for
                            // the result list.
                            String yourOption = options.get(viewHolder.getAdapterPosition());
                            String correctAnswer = yourOption;
                            if (yourOption.contains("\u001f")) {
                                correctAnswer = yourOption.split("\u001f")[0];
                            }
                            cardBeanList.get(currentPosition).setYourChoice(Html.fromHtml(correctAnswer).toString());
                            if (showAnswer) {
                                showInform(false, cardBeanList.get(currentPosition).getCard().qSimple(), cardBeanList.get(currentPosition).getCard().getPureAnswer(), options.get(viewHolder.getAdapterPosition()));
                            } else {
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        next();
                                    }
                                }, 500);
                            }
                            FormatUtils.setCardStatus(cardBeanList.get(currentPosition).getCard(), false);
                        }

                    }
                });
            }

            @Override
            public int getItemCount() {
                return options.size();
            }

            /**
             * Rounded rectangle with an 8dp corner radius and a 1dp border, filled with the given
             * color.
             */
            private GradientDrawable getNormalBackground(int color) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(color);
                gradientDrawable.setCornerRadius(ScreenUtils.dp2px(8, mContext));
                gradientDrawable.setStroke(ScreenUtils.dp2px(1, mContext), Color.parseColor("#E6E6E6"));
                return gradientDrawable;
            }

        }

    }

    private void showInform(boolean isCorrect, String question, String answer, String yourAnswer) {
        if (question.contains("\u001f")) {
            question = question.split("\u001f")[0];
        }
        if (answer.contains("\u001f")) {
            answer = answer.split("\u001f")[0];
        }
        if (yourAnswer.contains("\u001f")) {
            yourAnswer = yourAnswer.split("\u001f")[0];
        }
        final Dialog dialog = new Dialog(this, R.style.PracticeDialog);
        dialog.setContentView(R.layout.layout_dialog_practice);
        TextView title = dialog.findViewById(R.id.dialog_title);
        ImageView icon = dialog.findViewById(R.id.dialog_icon);

        if (isCorrect) {
            dialog.findViewById(R.id.dialog_background).setBackgroundColor(getResources().getColor(R.color.material_green_600));
            Glide.with(this).load(R.drawable.dadui).into(icon);
            title.setText(getString(R.string.well_done));
            dialog.findViewById(R.id.dialog_bottom_info).setVisibility(View.GONE);

            new Handler().postDelayed(new Runnable() {
                public void run() {
                    dialog.dismiss();
                }
            }, 800);

        } else {
            dialog.findViewById(R.id.dialog_background).setBackgroundColor(getResources().getColor(R.color.material_red_600));
            Glide.with(this).load(R.drawable.dacuo).into(icon);
            title.setText(getString(R.string.learn_this_note));
            dialog.findViewById(R.id.dialog_next).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
            TextView question2 = dialog.findViewById(R.id.dialog_question);
            TextView answer2 = dialog.findViewById(R.id.dialog_answer);
            // Mode 1 pages prompted with the answer, so question and answer swap to match what the
            // user saw.
            if (modes.get(currentPosition) == 1) {
                //答案问题反过来
                String temp = question;
                question = answer;
                answer = temp;
            }
            String qFront;
            String aBack;
            // Options blocks are cut off before display.
            if (question.contains("{{options:")) {
                qFront = question.substring(0, question.indexOf("{{options:"));
            } else {
                qFront = question;
            }
            if (answer.contains("{{options:")) {
                aBack = answer.substring(0, answer.indexOf("{{options:"));
            } else {
                aBack = answer;
            }
            question2.setText(FormatUtils.upDateSearchItem(qFront, false));
            answer2.setText(FormatUtils.upDateSearchItem(aBack, false));

            TextView yours = dialog.findViewById(R.id.dialog_yours);
            yours.setText(FormatUtils.upDateSearchItem(yourAnswer, false));
        }

        // Full screen width, 90% opacity and half-strength dimming; taps outside do not close the
        // dialog.
        Window dialogWindow = dialog.getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.width = getResources().getDisplayMetrics().widthPixels;
        lp.alpha = 0.9f; // 透明度
        lp.dimAmount = 0.5f; // 黑暗度
        dialog.setCanceledOnTouchOutside(false);

        dialogWindow.setAttributes(lp);
        dialog.show();
        // Each dismissal calls next(), whether it comes from the timer, the next button or another
        // way of closing, so each dialog advances the round once. The listener is attached after
        // show(), but closing happens later, on the timer or a tap, so it is in place by then.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                next();
            }
        });


    }

    /**
     * Result screen list. Position 0 is the header with the score and the actions, and position p
     * > 0 shows checkCardList[p - 1].
     */
    public class CheckAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private boolean isAllMarked = false;
        private ImageView ivMarked;

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // The view type equals the position, so 0 is the header and every other value is a
            // card row.
            if (viewType == 0) {
                View view = LayoutInflater.from(PracticeActivity.this).inflate(R.layout.layout_practice_top, parent, false);
                return new TopViewHolder(view);
            } else {
                View view = LayoutInflater.from(PracticeActivity.this).inflate(R.layout.item_practice_layout, parent, false);
                return new ViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Binding the header shows the score and counts, hides each label whose count is 0,
            // and wires the filter tabs and the buttons.
            if (holder instanceof TopViewHolder) {
                final TopViewHolder viewHolder = (TopViewHolder) holder;
                viewHolder.progressBarCircle.setVisibility(View.VISIBLE);
                viewHolder.progressBarCircle.setCurrentProgress(correctV);
                viewHolder.progressBarCircle.setText(getString(R.string.test_result));

                if (wrongList.size() > 0) {
                    viewHolder.tvStartFailure.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.tvStartFailure.setVisibility(View.GONE);
                }

                // The correct count is the round size minus the wrong count: 10 cards with 3 wrong
                // shows 7.
                if (cardBeanList.size() - wrongList.size() > 0) {
                    viewHolder.tvCheckCorrect.setVisibility(View.VISIBLE);
                    viewHolder.tvCheckCorrect.setText(getString(R.string.correct) + ":" + (cardBeanList.size() - wrongList.size()));
                } else {
                    viewHolder.tvCheckCorrect.setVisibility(View.GONE);
                }
                if (wrongList.size() > 0) {
                    viewHolder.tvCheckWrong.setVisibility(View.VISIBLE);
                    viewHolder.tvCheckWrong.setText(getString(R.string.wrong) + ":" + wrongList.size());
                } else {
                    viewHolder.tvCheckWrong.setVisibility(View.GONE);
                }

                // The underline's visibility holds the filter state. Tapping an inactive tab lists
                // only the correct cards and hides the other underline; tapping it again returns
                // to all cards.
                viewHolder.tvCheckCorrect.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolder.lineCorrect.getVisibility() == View.INVISIBLE) {
                            viewHolder.lineCorrect.setVisibility(View.VISIBLE);
                            viewHolder.lineWrong.setVisibility(View.INVISIBLE);
                            checkCardList.clear();
                            for (CardBean tempBean : cardBeanList) {
                                if (tempBean.isCorrect()) {
                                    checkCardList.add(tempBean);
                                }
                            }
                            notifyDataSetChanged();
                        } else {
                            viewHolder.lineCorrect.setVisibility(View.INVISIBLE);
                            checkCardList.clear();
                            checkCardList.addAll(cardBeanList);
                            notifyDataSetChanged();
                        }
                    }
                });

                // Same toggle for the wrong cards, clearing the correct tab's underline.
                viewHolder.tvCheckWrong.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (viewHolder.lineWrong.getVisibility() == View.INVISIBLE) {
                            viewHolder.lineWrong.setVisibility(View.VISIBLE);
                            viewHolder.lineCorrect.setVisibility(View.INVISIBLE);
                            checkCardList.clear();
                            for (CardBean tempBean : cardBeanList) {
                                if (!tempBean.isCorrect()) {
                                    checkCardList.add(tempBean);
                                }
                            }
                            checkAdapter.notifyDataSetChanged();
                        } else {
                            viewHolder.lineWrong.setVisibility(View.INVISIBLE);
                            checkCardList.clear();
                            checkCardList.addAll(cardBeanList);
                            checkAdapter.notifyDataSetChanged();
                        }
                    }
                });

                // Starts a new round from the candidates not used yet.
                viewHolder.tvStartPractice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startPractice();
                    }
                });

                // Replays the cards answered wrong. Enabled types are read again, and each card
                // gets a random type with the same blank-text fallback as startPractice. wrongList
                // is emptied so the new round collects fresh mistakes. It returns without change
                // when no type is enabled or nothing was wrong.
                viewHolder.tvStartFailure.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        List<Integer> typeList = new ArrayList<>();
                        if (typeJudge.isChecked()) {
                            typeList.add(0);
                        }
                        if (typeSelect.isChecked()) {
                            typeList.add(1);
                        }
                        if (typeWrite.isChecked()) {
                            typeList.add(2);
                        }
                        if (typeList.size() == 0) {
                            return;
                        }
                        currentPosition = 0;
                        modes.clear();
                        cardBeanList.clear();
                        judgeOption.clear();
                        for (Card card : wrongList) {
                            cardBeanList.add(new CardBean(card));
                        }
                        if (cardBeanList.size() == 0) {
                            return;
                        }
                        for (int i = 0; i < cardBeanList.size(); i++) {
                            int currentRandomMode = new Random().nextInt(typeList.size());
                            if (typeList.get(currentRandomMode) == 2 && (FormatUtils.upDateSearchItem(cardBeanList.get(i).getCard().getPureAnswer(), false).replaceAll(" ", "").length() == 0
                                    || FormatUtils.upDateSearchItem(cardBeanList.get(i).getCard().qSimple(), false).replaceAll(" ", "").length() == 0)) {
                                //问题或答案为空时不做填空题
                                currentRandomMode = 0;
                            }
                            cardBeanList.get(i).setType(typeList.get(currentRandomMode));
                            modes.add(0);
                        }
                        progressBar.setVisibility(View.VISIBLE);
                        progressBar.setMax(cardBeanList.size());
                        progressBar.setProgress(0);
                        wrongList.clear();
                        checkLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        updateBottomLayout(cardBeanList.get(0).getType());
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(currentPosition);
                    }
                });

                // The header keeps its batch-mark icon here for the handlers. Each header bind
                // starts a check of the listed cards' notes, and the check's result sets that
                // icon.
                ivMarked = viewHolder.allMarked;
                TaskManager.launchCollectionTask(new CollectionTask.CheckCardNoteSelection(checkCardList), mCheckSelectedCardsHandler);
                viewHolder.allMarked.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Marks the notes of the listed rows in one collection task;
                        // MarkCardHandler then flips the icon and refreshes the rows.
                        List<Long> cardIds = new ArrayList<>();
                        for (CardBean temp : checkCardList) {
                            cardIds.add(temp.getCard().getId());
                        }
                        TaskManager.launchCollectionTask(new CollectionTask.MarkNoteMulti(cardIds), markCardHandler());
                    }
                });

            } else if (holder instanceof ViewHolder) {
                final ViewHolder viewHolder = (ViewHolder) holder;
                // Row positions are shifted by one for the header.
                final CardBean tempCardBean = checkCardList.get(position - 1);
                String question = FormatUtils.upDateSearchItem(tempCardBean.getCard().qSimple(), true);
                String answer = FormatUtils.upDateSearchItem(tempCardBean.getCard().getPureAnswer(), true);
                // An image marker in the question or the answer loads the named media file into
                // the row's picture and keeps only the text before the marker. The question is
                // checked first.
                if (question.contains("\u001f")) {
                    //存在图片
                    String[] us = question.split("\u001f");
                    String path = us[1];
                    String[] pandu = path.split("/");
                    String tuName = pandu[0];
                    Glide.with(PracticeActivity.this).load(getCol().getMedia().dir() + '/' + tuName).into(viewHolder.deckImg);
                    viewHolder.deckImg.setVisibility(View.VISIBLE);
                    question = us[0];
                    if (answer.contains("\u001f")) {
                        answer = answer.split("\u001f")[0];
                    }
                } else if (answer.contains("\u001f")) {
                    String[] us = answer.split("\u001f");
                    String path = us[1];
                    String[] pandu = path.split("/");
                    String tuName = pandu[0];
                    Glide.with(PracticeActivity.this).load(getCol().getMedia().dir() + '/' + tuName).into(viewHolder.deckImg);
                    viewHolder.deckImg.setVisibility(View.VISIBLE);
                    answer = us[0];
                } else {
                    viewHolder.deckImg.setVisibility(View.GONE);
                }
                // The options block is cut off before display.
                if (answer.contains("{{options:")) {
                    answer = answer.substring(0, answer.indexOf("{{options:"));
                }
                viewHolder.deckAnswer.setText(answer);
                viewHolder.deckQuestion.setText(question);
                // Correct rows hide the user's answer; wrong rows show it next to the wrong icon.
                if (tempCardBean.isCorrect()) {
                    viewHolder.deckYours.setVisibility(View.GONE);
                    Glide.with(PracticeActivity.this).load(R.drawable.ic_correct).into(viewHolder.status);
                } else {
                    viewHolder.deckYours.setVisibility(View.VISIBLE);
                    viewHolder.deckYours.setText(getString(R.string.your_answer) + ":" + FormatUtils.upDateSearchItem(tempCardBean.getYourChoice(), false));
                    Glide.with(PracticeActivity.this).load(R.drawable.ic_wrong).into(viewHolder.status);
                }
                String correctAnswer = FormatUtils.upDateSearchItem(tempCardBean.getCorrectChoice(), false);
                if (correctAnswer.contains("\u001f")) {
                    correctAnswer = correctAnswer.split("\u001f")[0];
                }
                viewHolder.deckCorrect.setText(getString(R.string.correct_answer) + ":" + correctAnswer);
                // The answer line is shown for true/false cards and hidden for the other types.
                if (tempCardBean.getType() == 0) {
                    viewHolder.deckAnswer.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.deckAnswer.setVisibility(View.GONE);
                }
                // Reads the marked tag from the collection on each bind, so the icon follows the
                // batch action. Tapping toggles the note's mark and rebinds the whole list, header
                // included.
                if (getCol().getCard(tempCardBean.getCard().getId()).note().hasTag("marked")) {
                    viewHolder.mark.setImageResource(R.drawable.ic_marked);
                } else {
                    viewHolder.mark.setImageResource(R.drawable.ic_mark);
                }
                viewHolder.mark.setOnClickListener(v -> {
                    NoteService.toggleMark(tempCardBean.getCard().note());
                    notifyDataSetChanged();
                });

            }

        }

        @Override
        public int getItemCount() {
            // One extra position for the header.
            return checkCardList.size() + 1;
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        public class TopViewHolder extends RecyclerView.ViewHolder {
            private ProgressBarCircle progressBarCircle;
            private TextView tvWrongCardCount;
            private TextView tvStartPractice;
            private TextView tvStartFailure;
            private TextView tvCheckCorrect;
            private TextView tvCheckWrong;
            private ImageView allMarked;
            private View lineCorrect;
            private View lineWrong;


            public TopViewHolder(@NonNull View itemView) {
                super(itemView);
                progressBarCircle = itemView.findViewById(R.id.progress_circular);
                tvWrongCardCount = itemView.findViewById(R.id.id_last_value);
                tvStartPractice = itemView.findViewById(R.id.start_practice);
                tvStartFailure = itemView.findViewById(R.id.test_failure);
                tvCheckCorrect = itemView.findViewById(R.id.check_correct);
                tvCheckWrong = itemView.findViewById(R.id.check_wrong);
                allMarked = itemView.findViewById(R.id.all_marked);
                lineCorrect = itemView.findViewById(R.id.line_check_correct);
                lineWrong = itemView.findViewById(R.id.line_check_wrong);

            }

        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView deckQuestion, deckAnswer, deckCorrect, deckYours;
            public ImageView deckImg;
            public ImageView mark;
            public ImageView status;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                deckQuestion = itemView.findViewById(R.id.card_front);
                deckAnswer = itemView.findViewById(R.id.card_back);
                deckImg = itemView.findViewById(R.id.deck_img);
                mark = itemView.findViewById(R.id.mark_icon);
                status = itemView.findViewById(R.id.iv_status);
                deckCorrect = itemView.findViewById(R.id.card_correct);
                deckYours = itemView.findViewById(R.id.card_yours);
            }
        }
    }

    /**
     * Base for this screen's task listeners. It holds the activity through TaskListenerWithContext
     * and does nothing before execution.
     */
    public abstract static class ListenerWithProgressBar<Progress, Result> extends TaskListenerWithContext<PracticeActivity, Progress, Result> {

        public ListenerWithProgressBar(PracticeActivity activity) {
            super(activity);
        }

        @Override
        public void actualOnPreExecute(@NonNull PracticeActivity activity) {
        }
    }

    // used to update the mark icon after the mark operation is finished.
    private MarkCardHandler markCardHandler() {
        return new MarkCardHandler(this);
    }


    /**
     * After the batch mark task, flips isAllMarked, swaps the header icon to match and refreshes
     * the card rows at positions 1 to checkCardList.size(). It does not read the task result.
     */
    public static class MarkCardHandler extends ListenerWithProgressBar<Void, Computation<? extends Card[]>> {
        public MarkCardHandler(PracticeActivity activity) {
            super(activity);
        }

        @Override
        public void actualOnPostExecute(@NonNull PracticeActivity activity, Computation<? extends Card[]> result) {
            if (activity.checkAdapter.isAllMarked) {
                activity.checkAdapter.isAllMarked = false;
                Glide.with(activity).load(R.drawable.ic_batch_mark).into(activity.checkAdapter.ivMarked);
            } else {
                activity.checkAdapter.isAllMarked = true;
                Glide.with(activity).load(R.drawable.ic_batch_marked).into(activity.checkAdapter.ivMarked);
            }

            activity.checkAdapter.notifyItemRangeChanged(1, activity.checkCardList.size());
        }

    }


    /**
     * Receives a pair from the note check: first whether at least one note was found, second
     * whether all of them are marked.
     */
    public static class CheckSelectedCardsHandler extends ListenerWithProgressBar<Void, Pair<Boolean, Boolean>> {
        public CheckSelectedCardsHandler(PracticeActivity activity) {
            super(activity);
        }

        /**
         * When all notes are marked, the icon becomes ic_batch_mark and isAllMarked is false;
         * otherwise the icon is ic_batch_marked and isAllMarked is true. MarkCardHandler flips
         * both from there after each batch mark.
         */
        public void setMenuIcons(@NonNull PracticeActivity activity, boolean atLeastOneNote, boolean allMarked) {
            activity.checkAdapter.isAllMarked = !allMarked;
            if (allMarked) {
                Glide.with(activity).load(R.drawable.ic_batch_mark).into(activity.checkAdapter.ivMarked);
            } else {
                Glide.with(activity).load(R.drawable.ic_batch_marked).into(activity.checkAdapter.ivMarked);
            }

        }

        @Override
        public void actualOnCancelled(@NonNull PracticeActivity activity) {
            super.actualOnCancelled(activity);
        }

        /**
         * A null result leaves the icon unchanged.
         */
        @Override
        public void actualOnPostExecute(@NonNull PracticeActivity activity, Pair<Boolean, Boolean> result) {
            if (result == null) {
                return;
            }
            setMenuIcons(activity, result.first, result.second);
        }
    }
}
