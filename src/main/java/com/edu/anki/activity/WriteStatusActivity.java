/*
 * Shows the result of a writing test for the current deck. Once the collection loads, a background
 * thread reads each card's note data to record how many times it was missed and whether it was
 * answered correctly, sorts the cards by miss count, and inserts null group-title rows before each
 * run of equal counts. The UI thread then dismisses the loading dialog, optionally shows the
 * correct percentage, and attaches CheckAdapter, which renders nulls as titles and other entries
 * as cards. The loader, the two filter buttons and the adapter all share cardList, originCards and
 * longIntegerMap, while the restart button clears the stored results and opens WriteActivity.
 */
package com.edu.anki.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bumptech.glide.Glide;
import com.edu.anki.AnkiActivity;
import com.edu.anki.R;
import com.edu.anki.bean.NoteDataBean;
import com.edu.anki.servicelayer.NoteService;
import com.edu.anki.view.ProgressBarCircle;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.themes.StyledProgressDialog;
import com.edu.utils.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WriteStatusActivity extends AnkiActivity {
    private RecyclerView cardListView;
    /**
     * Rows bound by the adapter: cards sorted by descending miss count with null entries as group
     * titles, or, after a filter tap, only the matching cards without titles.
     */
    private List<Card> cardList = new ArrayList<>();
    /**
     * Card id to miss count, parsed from the note's write_wrong value; 0 when that value is absent
     * or empty, or when the note data cannot be parsed. The filters, the sort comparator and the
     * title rows all read it.
     */
    private Map<Long, Integer> longIntegerMap = new HashMap<>();
    private CheckAdapter checkAdapter;
    /**
     * Number of loaded cards whose write_correct value is non-empty; the numerator of the
     * percentage.
     */
    private int correctNumber = 0;
    private ProgressBarCircle progressBarCircle;
    private TextView tvTitle, checkCorrectCard, checkWrongCard, startAllOver;
    private LinearLayout checkLayout;
    /**
     * Mode from the launching intent, 0 when absent; only the value 1 shows the filter bar and the
     * percentage circle.
     */
    private int function;
    private View lineCorrect, lineWrong;
    /**
     * Loaded cards in query order, with no title rows; the source for both filters and the
     * denominator of the percentage.
     */
    private List<Card> originCards = new ArrayList<>();
    /**
     * Held so onDestroy can dismiss it if the activity ends while the loader thread is still
     * running.
     */
    private Dialog loadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_write_status);
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        function = getIntent().getIntExtra("function", 0);
        initView();
        startLoadingCollection();
        setTitle(getString(R.string.test_result));
    }

    private void initView() {
        cardListView = findViewById(R.id.card_list);
        cardListView.setLayoutManager(new LinearLayoutManager(this));
        checkLayout = findViewById(R.id.check_layout);
        // Otherwise the filter bar keeps the visibility set in the layout.
        if (function == 1) {
            checkLayout.setVisibility(View.VISIBLE);
        }
        progressBarCircle = findViewById(R.id.progress_circular);
        tvTitle = findViewById(R.id.id_tv_title);
        startAllOver = findViewById(R.id.start_all_over);
        startAllOver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the stored write results of every card in the current deck, then restarts
                // the test in WriteActivity and closes this screen.
                List<Long> collectionIdList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\" ");
                for (long cardId : collectionIdList) {
                    Card card = getCol().getCard(cardId);
                    String noteData = card.note().getData();
                    // Notes with empty data hold no result and are skipped; parse failures are
                    // only logged, so one bad note does not stop the loop.
                    if (!noteData.equals("")) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(noteData);
                            NoteDataBean noteDataBean = JSON.toJavaObject(jsonObject, NoteDataBean.class);
                            if (noteDataBean != null) {
                                // Each field is reset to an empty string rather than removed,
                                // which the loader treats the same as missing. When both fields
                                // exist the note is written twice, and the second write carries
                                // both cleared values because the same bean is reused.
                                if (noteDataBean.getWrite_correct() != null) {
                                    noteDataBean.setWrite_correct("");
                                    card.note().setData(JSON.toJSONString(noteDataBean));
                                    card.note().upDate();
                                }
                                if (noteDataBean.getWrite_wrong() != null) {
                                    noteDataBean.setWrite_wrong("");
                                    card.note().setData(JSON.toJSONString(noteDataBean));
                                    card.note().upDate();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Started before finish() so the new test replaces this result screen.
                Intent intent = new Intent(WriteStatusActivity.this, WriteActivity.class);
                startActivity(intent);
                finish();
            }
        });
        lineCorrect = findViewById(R.id.line_check_correct);
        lineWrong = findViewById(R.id.line_check_wrong);
        checkCorrectCard = findViewById(R.id.check_correct);
        checkCorrectCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The underline moves to the tab that was tapped.
                lineCorrect.setVisibility(View.VISIBLE);
                lineWrong.setVisibility(View.INVISIBLE);
                // Rebuilds cardList from originCards, keeping only never-missed cards (count 0);
                // the group-title nulls are not re-added, so the filtered list holds cards only,
                // in load order rather than sorted.
                cardList.clear();
                for (Card card : originCards) {
                    if (longIntegerMap.get(card.getId()) == 0) {
                        cardList.add(card);
                    }
                }
                checkAdapter.notifyDataSetChanged();
            }
        });
        checkWrongCard = findViewById(R.id.check_wrong);
        checkWrongCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineWrong.setVisibility(View.VISIBLE);
                lineCorrect.setVisibility(View.INVISIBLE);
                cardList.clear();
                for (Card card : originCards) {
                    // Keeps cards missed at least once; as with the other filter, titles are
                    // dropped and the order is the load order.
                    if (longIntegerMap.get(card.getId()) > 0) {
                        cardList.add(card);
                    }
                }
                checkAdapter.notifyDataSetChanged();
            }
        });

    }

    @Override
    public void onCollectionLoaded(final Collection col) {
        super.onCollectionLoaded(col);
        // Shown on the UI thread before the worker starts; the worker dismisses it through
        // runOnUiThread once the list is built.
        loadingDialog = StyledProgressDialog.show(this, null, getResources().getString(R.string.loading), false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread; the lists and map it fills are handed to an adapter
                // only after the loop and the sort finish.
                List<Long> collectionIdList = getCol().findCards("deck:\"" + getCol().getDecks().current().get("name") + "\"");
                for (long cardId : collectionIdList) {
                    Card card = col.getCard(cardId);
                    String noteData = card.note().getData();
                    if (!noteData.equals("")) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(noteData);
                            NoteDataBean noteDataBean = JSON.toJavaObject(jsonObject, NoteDataBean.class);
                            // A non-empty write_wrong becomes the card's miss count via
                            // Integer.parseInt; a missing or empty value gives 0.
                            if (noteDataBean != null && noteDataBean.getWrite_wrong() != null && !noteDataBean.getWrite_wrong().equals("")) {
                                cardList.add(card);
                                longIntegerMap.put(card.getId(), Integer.parseInt(noteDataBean.getWrite_wrong()));
                                originCards.add(card);
                            } else {
                                cardList.add(card);
                                longIntegerMap.put(card.getId(), 0);
                                originCards.add(card);
                            }
                            if (noteDataBean != null && noteDataBean.getWrite_correct() != null && !noteDataBean.getWrite_correct().equals("")) {
                                correctNumber++;
                            }
                        } catch (Exception e) {
                            // Note data that cannot be parsed counts as never missed.
                            cardList.add(card);
                            longIntegerMap.put(card.getId(), 0);
                            originCards.add(card);
                        }
                    } else {
                        cardList.add(card);
                        longIntegerMap.put(card.getId(), 0);
                        originCards.add(card);
                    }
                }
                // Descending by miss count, so the most-missed cards come first; Collections.sort
                // is stable, so cards with equal counts keep their query order. Example: counts
                // [0, 3, 1] sort to [3, 1, 0].
                Collections.sort(cardList, new Comparator<Card>() {
                    @Override
                    public int compare(Card o1, Card o2) {
                        if (longIntegerMap.get(o1.getId()) > longIntegerMap.get(o2.getId())) {
                            return -1;
                        } else if (longIntegerMap.get(o1.getId()) < longIntegerMap.get(o2.getId())) {
                            return 1;
                        } else {
                            return 0;
                        }
                    }
                });
                // Insert a null entry as a group title before each run of equal miss counts
                int key = 0;
                // The size is re-read on each pass because inserting grows the list. Inserting at
                // i shifts the card to i + 1, which is visited next with an equal key, so it gets
                // no second title. Example: counts [3, 3, 0] become [null, 3, 3, null, 0].
                for (int i = 0; i < cardList.size(); i++) {
                    if (i == 0) {
                        key = longIntegerMap.get(cardList.get(i).getId());
                        cardList.add(i, null);
                    } else {
                        if (key != longIntegerMap.get(cardList.get(i).getId())) {
                            key = longIntegerMap.get(cardList.get(i).getId());
                            cardList.add(i, null);
                        }
                    }
                }
                WriteStatusActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs after the worker's sort and title insertion, so the adapter is
                        // attached to a finished list.
                        loadingDialog.dismiss();
                        if (function == 1) {
                            progressBarCircle.setText(getString(R.string.stats_percentage_correct));
                            // Float division over the cards (not the title rows), truncated by the
                            // int cast, so 2/3 gives 66. With no cards, 0f/0f is NaN and the cast
                            // yields 0.
                            int progress = (int) (((float) correctNumber / (float) originCards.size()) * 100);
                            progressBarCircle.setCurrentProgress(progress);
                        }
                        // The adapter is created only here, and it reads cardList and
                        // longIntegerMap directly instead of keeping its own copy.
                        checkAdapter = new CheckAdapter(WriteStatusActivity.this);
                        cardListView.setAdapter(checkAdapter);
                    }
                });
            }
        }).start();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismissing a dialog that is still showing as the activity is destroyed avoids leaking
        // its window.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Binds the shared cardList: a null entry becomes a group title and any other entry a card
     * row. A title row takes its text from the card that follows it, so each null must be followed
     * by a card.
     */
    public class CheckAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context mContext;
        /**
         * View-type codes returned by getItemViewType and used by onCreateViewHolder to choose the
         * layout.
         */
        private int TYPE_CARD = 0;
        private int TYPE_TITLE = 1;

        public CheckAdapter(Context context) {
            this.mContext = context;
        }


        @Override
        public int getItemCount() {
            return cardList.size();
        }

        @Override
        public int getItemViewType(int position) {
            if (cardList.get(position) == null) {
                return TYPE_TITLE;
            } else {
                return TYPE_CARD;
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ViewHolder) {
                ViewHolder viewHolder = (ViewHolder) holder;
                Card card = cardList.get(position);
                String qSimple = card.qSimple();
                String aSimple = card.getPureAnswer();
                qSimple = FormatUtils.upDateSearchItem(qSimple, true);
                aSimple = FormatUtils.upDateSearchItem(aSimple, true);
                // An image on the question takes precedence, and the answer's separator part is
                // simply dropped; only when the question has no image can the answer's image show.
                if (qSimple.contains("\u001f")) {
                    String[] arr = qSimple.split("\u001f");
                    String filePath = arr[1];
                    String[] arrTmp = filePath.split("/");
                    String imageName = arrTmp[0];
                    Glide.with(mContext).load(getCol().getMedia().dir() + "/" + imageName).into(viewHolder.deckImg);
                    viewHolder.deckImg.setVisibility(View.VISIBLE);
                    qSimple = arr[0];
                    if (aSimple.contains("\u001f")) {
                        String[] arrA = aSimple.split("\u001f");
                        aSimple = arrA[0];
                    }
                } else {
                    if (aSimple.contains("\u001f")) {
                        String[] arr = aSimple.split("\u001f");
                        String filePath = arr[1];
                        String[] arrTmp = filePath.split("/");
                        String imageName = arrTmp[0];
                        Glide.with(mContext).load(getCol().getMedia().dir() + "/" + imageName).into(viewHolder.deckImg);
                        viewHolder.deckImg.setVisibility(View.VISIBLE);
                        aSimple = arr[0];
                    } else {
                        // Hidden explicitly because a recycled holder may still show the image of
                        // an earlier row.
                        viewHolder.deckImg.setVisibility(View.GONE);
                    }
                }
                // Everything from the {{options: marker onward is cut from the displayed answer.
                if (aSimple.contains("{{options:")) {
                    int optionsPos = aSimple.indexOf("{{options:");
                    viewHolder.deckAnswer.setText(aSimple.substring(0, optionsPos));
                } else {
                    viewHolder.deckAnswer.setText(aSimple);
                }
                viewHolder.deckQuestion.setText(qSimple);
                // The icon reflects the note's "marked" tag at bind time.
                if (card.note().hasTag("marked")) {
                    viewHolder.mark.setImageResource(R.drawable.ic_marked);
                } else {
                    viewHolder.mark.setImageResource(R.drawable.ic_mark);
                }
                // mark
                viewHolder.mark.setOnClickListener((view) -> {
                    NoteService.toggleMark(card.note());
                    // Refreshes the whole list so the icon is rebound from the toggled tag.
                    this.notifyDataSetChanged();
                });
            } else if (holder instanceof TitleHolder) {
                TitleHolder titleHolder = (TitleHolder) holder;
                // A title's count comes from the card right after it, the first card of the group
                // it heads; 0 gives the green never-missed label and any other count the orange
                // missed-times label.
                int wrongTime = longIntegerMap.get(cardList.get(position + 1).getId());
                if (wrongTime == 0) {
                    titleHolder.title.setTextColor(getResources().getColor(R.color.color_green));
                    titleHolder.title.setText(getString(R.string.never_missed));
                } else {
                    titleHolder.title.setTextColor(getResources().getColor(R.color.color_orange));
                    titleHolder.title.setText(String.format(getString(R.string.missed_time), wrongTime));
                }
            }

        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Title rows and card rows use different layouts, so each view type gets its own
            // holder class.
            if (viewType == TYPE_TITLE) {
                View view = LayoutInflater.from(mContext).inflate(R.layout.item_check_layout_title, parent, false);
                return new TitleHolder(view);
            } else {
                View view = LayoutInflater.from(mContext).inflate(R.layout.deck_item_self_study, parent, false);
                return new ViewHolder(view);
            }
        }

        /**
         * Card row holder; its views are looked up once here and reused on each rebind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            public LinearLayout itemRoot;
            public TextView deckQuestion;
            public TextView deckAnswer;
            public ImageView deckImg;
            public ImageView mark;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                itemRoot = itemView.findViewById(R.id.DeckPickerHoriz);
                deckQuestion = itemView.findViewById(R.id.deck_question);
                deckAnswer = itemView.findViewById(R.id.deck_answer);
                deckImg = itemView.findViewById(R.id.deck_img);
                mark = itemView.findViewById(R.id.mark_icon);
            }
        }

        public class TitleHolder extends RecyclerView.ViewHolder {

            private TextView title;

            public TitleHolder(@NonNull View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
            }
        }
    }
}
