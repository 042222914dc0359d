/*
 * Shows the current deck's cards as a RecyclerView list, with a header row at position 0 and one
 * row per card after it. buildDeckList must be called first: it stores the collection, sets deck
 * collapse flags, walks the due tree and launches a card search. SearchCardsHandler then fills
 * mOriginCards with the results and mCards with the rows actually shown, and counts card states on
 * a background thread for the filter dialog. Rows show question and answer text with an optional
 * media image, a mark toggle, speech playback with language detection, and a tap that opens the
 * Previewer with the clicked card first. The header's order and filter dialogs rebuild or re-sort
 * mCards and then refresh the list.
 */
package com.edu.anki.activity;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ListPopupWindow;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.edu.anim.ActivityTransitionAnimation;
import com.edu.anki.AnkiActivity;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CardBrowser;
import com.edu.anki.CollectionHelper;
import com.edu.anki.Previewer;
import com.edu.anki.R;
import com.edu.anki.Reviewer;
import com.edu.anki.StudyOptionsActivity;
import com.edu.anki.UIUtils;
import com.edu.anki.bean.NoteDataBean;
import com.edu.anki.servicelayer.NoteService;
import com.edu.anki.servicelayer.SearchService;
import com.edu.async.CollectionTask;
import com.edu.async.TaskListener;
import com.edu.async.TaskManager;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Deck;
import com.edu.libanki.Decks;
import com.edu.libanki.SortOrder;
import com.edu.libanki.sched.AbstractDeckTreeNode;
import com.edu.libanki.sched.DeckDueTreeNode;
import com.edu.utils.FormatUtils;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import timber.log.Timber;

/**
 * T is the node type of the due tree passed to buildDeckList, which casts that list to
 * DeckDueTreeNode for mDueTree.
 */
class CardListAdapter<T extends AbstractDeckTreeNode<T>> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public static final double SELECTED_DECK_ALPHA_AGAINST_BACKGROUND = 0.45;

    /**
     * Set by buildDeckList; until then getDue and getEta return null instead of a count.
     */
    private boolean mNumbersComputed;
    /**
     * Reset on each build; processNodes adds top-level learning and review counts into mRev and
     * new counts into mNew.
     */
    private int mRev;
    private int mLrn;
    private int mNew;
    /**
     * The due list from the last buildDeckList call; handleDeckSelection() indexes into it by deck
     * position.
     */
    public List<DeckDueTreeNode> mDueTree;
    /**
     * Preference key for letter ordering; read in the constructor and written by both options of
     * the order dialog.
     */
    public static final String order_by_letter = "ORDER_BY_FIRST_LETTER";
    /**
     * Preference key set to true each time a mark is toggled or the batch mark icon is pressed.
     */
    public static final String deck_info_new_mark = "DECK_INFO_NEW_MARK";
    // Context
    private AnkiActivity mContext;
    /**
     * The collection's current deck as of the last build; the next build compares it by reference
     * to decide mIniCollapsedStatus.
     */
    private Deck mCurrentDeck;
    private String mCurrentNodeName;
    private boolean mIniCollapsedStatus = false;
    /**
     * Ids that processNames appends: the top-level ancestor of the current deck and that
     * ancestor's children. On a first visit to a deck they are all marked collapsed.
     */
    private List<Long> mCurrentIDs = new ArrayList<>();
    private DeckMenuFragment.DeckAdapter mDeckListAdapter;
    private LayoutInflater mLayoutInflater;
    /**
     * Nodes that processNodes accepts as deeper than the current deck; findDeckPosition searches
     * this list.
     */
    private List<AbstractDeckTreeNode> mDeckList;
    /**
     * getItemViewType only returns VIEW_TYPE_HEADER and VIEW_TYPE_BROWSER_LIST, so only those two
     * row types ever reach onCreateViewHolder.
     */
    private final int VIEW_TYPE_HEADER = 0;
    private final int VIEW_TYPE_DECK = 1;
    private final int VIEW_TYPE_BROWSER_TAB = 2;
    private final int VIEW_TYPE_BROWSER_LIST = 3;
    private SearchCardsHandler mSearchCardsHandler;
    /**
     * The due-tree node whose did equals the selected deck, found after each build.
     */
    private DeckDueTreeNode node;
    private Collection mCol;
    /**
     * Tab index chosen from the key in buildDeckList: 0 whole deck, 1 marked, 2 card_status. It
     * picks the search restriction and whether results are cut down to master notes.
     */
    private int value;
    /**
     * When true, search results are sorted by question text before they are shown.
     */
    private boolean orderbyletter;
    public String mTextTodayOld;
    public String mTextTodayNew;
    public String mTextCountHard;
    public String mTextCountLearning;
    public String mTextCountHandled;
    int currentFilter = 0;//0-all,1-learning,2-mastered,3-unstudy
    /**
     * Counts shown in the filter dialog labels; the background thread in SearchCardsHandler
     * recomputes them after each search.
     */
    private int learningCard;
    private int masterCard;
    private int newCard;
    private int markCards;
    public ListPopupWindow mListPop;
    /**
     * Set to true by the background counter when a shown card has neither a master nor a learning
     * status. The filter dialog hides its fourth option unless it is true.
     */
    private boolean notStudied = false;
    private boolean isAllMarked = false;
    /**
     * mFlagRes and mFlagContent are index-aligned: entry 0 is the unflagged state and entries 1 to
     * 4 are the four flag colours.
     */
    private final List<Map<String, Object>> mFlagList = new ArrayList<>();
    private final int[] mFlagRes = { R.drawable.ic_flag_unselect, R.drawable.ic_flag_red,
            R.drawable.ic_flag_orange, R.drawable.ic_flag_green, R.drawable.ic_flag_blue };
    /**
     * The rows after the header: adapter position p shows mCards.get(p - 1).
     */
    public List<CardBrowser.CardCache> mCards = new ArrayList<>() ;
    /**
     * The full search result before any filter; setCards and the all-cards option rebuild mCards
     * from it.
     */
    public List<CardBrowser.CardCache> mOriginCards = new ArrayList<>();
    private String[] mFlagContent;
    /**
     * Read from the QUIZLET_MODE preference, which defaults to true.
     */
    private boolean mQuizeletMode;
    /**
     * Keeps the header's batch mark icon from the most recent header bind.
     */
    private ImageView ivMarked;
    TextToSpeech textToSpeech;
    /**
     * Adapter position of the row whose text is being spoken, or -1 when nothing is playing.
     */
    private int currentPlay = -1;
    /**
     * ML Kit client that detects the language of the text to speak, so the speech engine can be
     * given a matching locale.
     */
    private LanguageIdentifier languageIdentifier;

    public CardListAdapter(LayoutInflater layoutInflater, AnkiActivity context) {
        mLayoutInflater = layoutInflater;
        mDeckList = new ArrayList<>();
        mContext = context;
        // Both preferences are read once here; later changes come only through this adapter's own
        // dialogs.
        orderbyletter = AnkiDroidApp.getSharedPrefs(context).getBoolean(order_by_letter, false);
        mQuizeletMode = AnkiDroidApp.getSharedPrefs(context).getBoolean("QUIZLET_MODE", true);

        mFlagContent = new String[]{
                mContext.getString(R.string.menu_flag_card_zero), mContext.getString(R.string.menu_flag_card_one),
                mContext.getString(R.string.menu_flag_card_two), mContext.getString(R.string.menu_flag_card_three),
                mContext.getString(R.string.menu_flag_card_four)
        };
        context.obtainStyledAttributes(new int[] { R.attr.zeroCountColor, R.attr.newCountColor, R.attr.learnCountColor, R.attr.reviewCountColor, R.attr.currentDeckBackground, R.attr.dynDeckColor, R.attr.expandRef, R.attr.collapseRef }).recycle();
        // The speech engine starts up asynchronously, and the listener ignores the init status.
        textToSpeech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

            }
        });
        languageIdentifier =
                LanguageIdentification.getClient();
        // Pitch and rate of 0.9 are slightly below the engine's default of 1.0.
        textToSpeech.setPitch(0.9f);
        textToSpeech.setSpeechRate(0.9f);
        textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                // onDone runs on the speech engine's thread, so currentPlay is cleared here but
                // the refresh is posted to the UI thread, where adapter notifications must happen.
                currentPlay = -1;
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {

            }
        });
    }

    /**
     * Maps the tab index to a search restriction. For example, value 1 and deck "French" give the
     * search text deck:"French" (tag:marked). Index 0 and any unknown index give an empty
     * restriction.
     */
    private String getRestrictByTab(int type) {
        String restrict = "";
        switch (type) {
            case 0:
                break;
            case 1:
                restrict = "(tag:marked)";
                break;
            case 2:
                restrict = "(data:card_status)";
                break;
            default:
        }
        return restrict;
    }

    /**
     * Position 0 is always the header and every later position is a card row; getItemCount adds
     * one to mCards.size() to make room for the header.
     */
    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
           return VIEW_TYPE_HEADER;
        } else {
            return VIEW_TYPE_BROWSER_LIST;
        }
    }

    /**
     * Depth-first search for the node of the current deck. On a match it rebuilds mDeckListAdapter
     * from that node. The break only ends the scan of the current level, so an outer level keeps
     * scanning its remaining siblings.
     */
    private void getCurrentNode(List<DeckDueTreeNode> deckTree) {

        for (DeckDueTreeNode topLevelDeck : deckTree) {
            if (topLevelDeck.getDid() == mCurrentDeck.getLong("id")) {
                mDeckListAdapter.buildDeckList(topLevelDeck, mCol, null, mCurrentDeck.getLong("id"));
                break;

            } else if (topLevelDeck.hasChildren() && topLevelDeck.getChildren() != null) {
                getCurrentNode(topLevelDeck.getChildren());
            }
        }
    }

    /**
     * mContext is cast to CardsListActivity to reach its due tree, so this adapter needs that
     * activity as its context.
     */
    public void __renderPage() {
        if (mContext != null) {
            getCurrentNode(((CardsListActivity) mContext).mDueTree);
        }
    }

    /**
     * Entry point: key must be non-null because key.equals is called on it. The steps run in
     * order: reset counts, refresh the current deck, set collapse flags, collect nodes, launch the
     * card search, then build and render the deck menu adapter.
     */
    public void buildDeckList(List<T> due,Collection mCol,String key) {

        this.mCol = mCol;
        mDueTree = (List<DeckDueTreeNode>) (List) due;
        mDeckList.clear();

        // "marked" searches the marked tag (tab 1), "" the whole deck (tab 0, the deck overview's
        // list). Any other key searches notes with card_status
        // data (tab 2), and tab 2 results are cut down to "master" notes when they arrive.
        if(key.equals("marked")){
            value = 1;
        }else if(key.isEmpty()){
            value = 0;
        }else {
            value = 2;
        }
        // Sum the following over all top-level decks for the entire-deck overview:
        mRev = 0;
        mLrn = 0;
        mNew = 0;
        mNumbersComputed = true;
        // The reference comparison uses the previous mCurrentDeck before it is replaced on the
        // next line. On the first build mCurrentDeck is null, so this is false.
        mIniCollapsedStatus = mCurrentDeck == (mCol.getDecks().current());
        mCurrentDeck = mCol.getDecks().current();
        processNames();
        long current_did = mCurrentDeck.optLong("id");
        TreeMap<String, Long> children = mCol.getDecks().children(current_did);
        // On the first visit to a deck (isInitStruct records it and returns false), every id from
        // processNames is collapsed, then the deck's ancestors and direct children are expanded
        // and saved.
        if (!mIniCollapsedStatus) {
            if (!isInitStruct()) {
                mIniCollapsedStatus = true;
                for (long id : mCurrentIDs) {
                    mCol.getDecks().get(id).put("collapsed", true);
                }
                for (Deck deck : mCol.getDecks().parents(current_did)) {

                    deck.put("collapsed", false);
                    mCol.getDecks().save(deck);
                }
                for (String name : children.keySet()) {
                    mCol.getDecks().get(children.get(name)).put("collapsed", false);
                    mCol.getDecks().save(mCol.getDecks().get(children.get(name)));
                }
            }
        }
        // A deck with children is expanded so that processNodes does not stop at it and its
        // subdecks get listed.
        if (children.size() > 0) {
            mCurrentDeck.put("collapsed", false);
        }

        processNodes(due);

        mSearchCardsHandler = new CardListAdapter.SearchCardsHandler();
        // For example, a current deck "A::B" on tab 0 searches deck:"A::B" with a trailing space
        // and no restriction.
        String searchText = "deck:\"" + mCurrentDeck.getString("name") + "\" " + getRestrictByTab(value);
        // The search runs as a collection task; its result arrives in
        // SearchCardsHandler.onPostExecute, which replaces mCards.
        TaskManager.launchCollectionTask(new CollectionTask.SearchCards(searchText, new SortOrder.NoOrdering(), 5, 0, 0), mSearchCardsHandler);
        // Only the top level of mDueTree is scanned, so node stays at its old value if the
        // selected deck is a subdeck.
        for (DeckDueTreeNode deckDueTreeNode : mDueTree) {
            if (deckDueTreeNode.getDid() == mCol.getDecks().selected()) {
                node = deckDueTreeNode;
                break;
            }
        }

        // Update deck list in its own adapter
        mDeckListAdapter = new DeckMenuFragment.DeckAdapter<>(mContext.getLayoutInflater(),mContext);
        mDeckListAdapter.setDeckClickListener((deck) -> onDeckClick(deck));
        mDeckListAdapter.setDeckExpanderClickListener((deck)-> {
            // The expander view's tag holds the deck id; a deck without children is left unchanged
            // and no re-render happens.
            long did = ((long) deck.getTag());
            if (!this.mCol.getDecks().children(did).isEmpty()) {
                this.mCol.getDecks().collapse(did);
                __renderPage();
            }

        });

        __renderPage();
    }

    /**
     * Walks the due tree depth-first, filling mDeckList and the study totals. The default deck
     * (did 1) is skipped when it has siblings, no children and no cards.
     */
    private void processNodes(List<T> dueTree) {
        for (T node : dueTree) {
            Timber.i("节点审核：%s", node.getFullDeckName());
            if (node.getDid() == 1 && dueTree.size() > 1 && !node.hasChildren()) {
                if (mCol.getDb().queryScalar("select 1 from cards where did = 1") == 0) {
                    continue;
                }
            }
            List<Deck> deckList = mCol.getDecks().parents(node.getDid());
            for (Deck deck : deckList) {
                Timber.i("我的父节点关闭啦：%s：%s", deck.optString("name"), deck.optBoolean("collapsed"));
                // Siblings share the same ancestors, so a collapsed ancestor ends the walk of the
                // whole sibling list at once.
                if (deck.optBoolean("collapsed")) {
                    return;
                }
            }
            // Decks.path splits the deck name into its parts. For the current deck "A::B" it has
            // two parts, so only nodes of depth 2 or more are added.
            if (node.getDepth() > Decks.path(mCurrentDeck.optString("name")).length - 1) {
                Timber.i("添加节点到目录：%s", node.getFullDeckName());
                mDeckList.add(node);
            }
            // One more deck - Add up total studyable cards, only for decks not filtered
            if (node.getDepth() == 0 && node.shouldDisplayCounts()) {
                // Learning cards are added to the review count
                mNew += node.getNewCount();
                mRev += node.getLrnCount();
                mRev += node.getRevCount();
            }

            // All decks should process their children (to unearth filtered decks)
            processNodes(node.getChildren());
        }

    }

    /**
     * Collects ids for collapse handling. For each ancestor of the current deck whose name has no
     * "::" (a top-level deck), it adds that deck's id and the ids of its children. If none
     * matched, the current deck and its children are used instead.
     */
    private void processNames() {
        long current_did = mCurrentDeck.optLong("id");
        for (Deck deck : mCol.getDecks().parents(current_did)) {
            if (!deck.optString("name").contains("::")) {
                long id = deck.optLong("id");
                mCurrentIDs.add(id);
                TreeMap<String, Long> children = mCol.getDecks().children(id);
                for (String name : children.keySet()) {
                    mCurrentIDs.add(children.get(name));
                }
            }
        }
        if (mCurrentIDs.isEmpty()) {
            mCurrentIDs.add(current_did);
            TreeMap<String, Long> children = mCol.getDecks().children(current_did);
            for (String name : children.keySet()) {
                mCurrentIDs.add(children.get(name));
            }
        }
        for (long id : mCurrentIDs) {
            Timber.d("find my id :%s", mCol.getDecks().get(id).optString("name"));
        }

    }

    /**
     * Compares against the deck id from the last build, not the live selection.
     */
    private boolean isCurrentlySelectedDeck(AbstractDeckTreeNode node) {
        return node.getDid() == mCurrentDeck.optLong("id");
    }

    /**
     * The safeDisplay preference turns transition animations off.
     */
    public boolean animationDisabled() {
        return AnkiDroidApp.getSharedPrefs(mContext).getBoolean("safeDisplay", false);
    }

    /**
     * With safeDisplay on, the intent's own animation is suppressed and the slide direction is
     * forced to NONE. Otherwise the given direction is used.
     */
    public void startActivityForResultWithAnimation(Intent intent, int requestCode,
                                                    ActivityTransitionAnimation.Direction direction) {
        if (animationDisabled()) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }
        mContext.startActivityForResult(intent, requestCode);

        if (mContext != null) {
            if (animationDisabled()) {
                ActivityTransitionAnimation.slide(mContext, ActivityTransitionAnimation.Direction.NONE);
            } else {
                ActivityTransitionAnimation.slide(mContext, direction);
            }
        }
    }

    public List<AbstractDeckTreeNode> getDeckList() {
        return mDeckList;
    }

    /**
     * mutate() gives this view its own drawable state, so other views sharing the background keep
     * their alpha. Alpha 0.45 becomes (int)(0.45 * 255) = 114.
     */
    private void setBackgroundAlpha(View view, double alpha) {
        Drawable background = view.getBackground().mutate();
        background.setAlpha((int) (alpha * 255));
        view.setBackground(background);
    }

    /**
     * Find the position in the deck list of the deck with the specified did.
     * Intended to get the deck that we currently have open.
     *
     * @return The position of the deck in the adapter's dataset
     */
    public int findDeckPosition(long did) {
        // A direct match returns its index at once.
        for (int i = 0; i < mDeckList.size(); i++) {
            if (mDeckList.get(i).getDid() == did) {
                return i;
            }
        }

        // If the deck is not listed, the lookup retries with the last deck that parents(did)
        // returns. For example, a collapsed "A::B" falls back to the position of that listed
        // ancestor.
        List<Deck> parents = mCol.getDecks().parents(did);
        if (parents.size() == 0) {
            return 0; // deck not found default to first deck
        }

        long parentId = parents.get(parents.size() - 1).optLong("id", 0);
        return findDeckPosition(parentId);
    }

    /**
     * Bottom sheet with two options. Original order re-runs the search, while letter order sorts
     * the current mCards in place. Each option saves its choice to the letter-order preference.
     */
    private void showOrderDialog() {

        Dialog dialog = new Dialog(mContext, R.style.MainBottomDialog);
        ConstraintLayout orderLayout = (ConstraintLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_bottom, null);
        orderLayout.findViewById(R.id.origin_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before the search is launched, so onPostExecute leaves the
                // new results in search order.
                orderbyletter = false;
                String deckname =  mCurrentDeck.getString("name");
                String searchText = "deck:\"" + deckname + "\" " + getRestrictByTab(value);
                TaskManager.launchCollectionTask(new CollectionTask.SearchCards(searchText, new SortOrder.NoOrdering(), 5, 0, 0), mSearchCardsHandler);
                notifyDataSetChanged();
                dialog.dismiss();
                AnkiDroidApp.getSharedPrefs(mContext).edit().putBoolean(order_by_letter, false).apply();
            }
        });
        ImageView originChecked = orderLayout.findViewById(R.id.origin_checked);
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.icon_selected);
        drawable.setTint(mContext.getResources().getColor(R.color.color_theme));
        Glide.with(mContext).load(drawable).into((originChecked));
        ImageView letterChecked = orderLayout.findViewById(R.id.letter_checked);
        Glide.with(mContext).load(drawable).into((letterChecked));
        // The check mark sits next to whichever ordering is active.
        if (orderbyletter) {
            originChecked.setVisibility(View.GONE);
            letterChecked.setVisibility(View.VISIBLE);
        } else {
            originChecked.setVisibility(View.VISIBLE);
            letterChecked.setVisibility(View.GONE);
        }
        orderLayout.findViewById(R.id.letter_order).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderbyletter = true;
                // Collator compares by the rules of the UI locale rather than raw char codes, so
                // case and accent variants sort next to each other.
                final Comparator<Object> cmp = Collator.getInstance(mContext.getResources().getConfiguration().locale);
                Collections.sort(mCards, new Comparator<CardBrowser.CardCache>() {
                    @Override
                    public int compare(CardBrowser.CardCache o1, CardBrowser.CardCache o2) {
                        String a = o1.getColumnHeaderText(CardBrowser.Column.QUESTION);
                        String b = o2.getColumnHeaderText(CardBrowser.Column.QUESTION);
                        return cmp.compare(a, b);
                    }
                });
                notifyDataSetChanged();
                dialog.dismiss();
                AnkiDroidApp.getSharedPrefs(mContext).edit().putBoolean(order_by_letter, true).apply();
            }
        });
        dialog.setContentView(orderLayout);
        // The dialog is pinned to the bottom at full screen width. measure(0, 0) uses UNSPECIFIED
        // specs, so the height is the layout's natural height.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
        orderLayout.measure(0, 0);
        layoutParams.height = orderLayout.getMeasuredHeight();
        layoutParams.alpha = 0.9f;
        window.setAttributes(layoutParams);
        dialog.show();
    }

    /**
     * Bottom sheet with four filters. The counts in the labels come from the last background
     * count, while the all-cards option shows mOriginCards.size() directly.
     */
    private void showFilterDialog() {

        Dialog dialog = new Dialog(mContext, R.style.MainBottomDialog);
        ConstraintLayout orderLayout = (ConstraintLayout) LayoutInflater.from(mContext).inflate(R.layout.dialog_filter, null);
        Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.icon_selected);
        drawable.setTint(mContext.getResources().getColor(R.color.color_theme));
        TextView option1 = orderLayout.findViewById(R.id.option_one);
        option1.setText(mContext.getString(R.string.tags_dialog_option_all_cards) + "(" + mOriginCards.size() + ")");
        option1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Filter 0 copies every original card back, because setCards has no branch for 0.
                currentFilter = 0;
                mCards.clear();
                mCards.addAll(mOriginCards);
                dialog.dismiss();
                notifyDataSetChanged();
            }
        });
        TextView option2 = orderLayout.findViewById(R.id.option_two);
        option2.setText(mContext.getString(R.string.still_learning)  + "(" + learningCard + ")");
        option2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFilter = 1;
                setCards();
                dialog.dismiss();
                notifyDataSetChanged();
            }
        });
        TextView option3 = orderLayout.findViewById(R.id.option_three);
        option3.setText(mContext.getString(R.string.mastered) + "(" + masterCard + ")");
        option3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFilter = 2;
                setCards();
                dialog.dismiss();
                notifyDataSetChanged();
            }
        });
        TextView option4 = orderLayout.findViewById(R.id.option_four);
        option4.setText(mContext.getString(R.string.unstudy_cards) + "(" + newCard + ")");
        option4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                currentFilter = 3;
                setCards();
                dialog.dismiss();
                notifyDataSetChanged();
            }
        });
        ImageView img1 = orderLayout.findViewById(R.id.check_one);
        ImageView img2 = orderLayout.findViewById(R.id.check_two);
        ImageView img3 = orderLayout.findViewById(R.id.check_three);
        ImageView img4 = orderLayout.findViewById(R.id.check_four);
        // The unstudied option and its check mark appear only once a shown card without a status
        // has been found.
        if(!notStudied){
            orderLayout.findViewById(R.id.option_four).setVisibility(View.GONE);
            img4.setVisibility(View.GONE);
        }
        Glide.with(mContext).load(drawable).into(img1);
        Glide.with(mContext).load(drawable).into(img2);
        Glide.with(mContext).load(drawable).into(img3);
        Glide.with(mContext).load(drawable).into(img4);
        // Exactly one check mark is visible, matching currentFilter.
        switch (currentFilter){
            case 0:
                img1.setVisibility(View.VISIBLE);
                img2.setVisibility(View.GONE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.GONE);
                break;
            case 1:
                img1.setVisibility(View.GONE);
                img2.setVisibility(View.VISIBLE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.GONE);
                break;
            case 2:
                img1.setVisibility(View.GONE);
                img2.setVisibility(View.GONE);
                img3.setVisibility(View.VISIBLE);
                img4.setVisibility(View.GONE);
                break;
            case 3:
                img1.setVisibility(View.GONE);
                img2.setVisibility(View.GONE);
                img3.setVisibility(View.GONE);
                img4.setVisibility(View.VISIBLE);
                break;
        }
        dialog.setContentView(orderLayout);
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        layoutParams.y = 0;
        layoutParams.width = mContext.getResources().getDisplayMetrics().widthPixels;
        orderLayout.measure(0, 0);
        layoutParams.height = orderLayout.getMeasuredHeight();
        layoutParams.alpha = 0.9f;
        window.setAttributes(layoutParams);
        dialog.show();
    }

    /**
     * The header type inflates the summary layout; every other type inflates a card row.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(viewType == VIEW_TYPE_HEADER) {
            View view = mLayoutInflater.inflate(R.layout.item_sum, parent, false);
            return new ViewHolder(view) ;
        } else {
            View view = mLayoutInflater.inflate(R.layout.deck_item_self_study, parent, false);
            return new CardsViewHolder(view) ;
        }
    }

    /**
     * Holds one card row's views: question, answer, optional image, play icon and mark icon.
     */
    public static class CardsViewHolder extends RecyclerView.ViewHolder{
        public final LinearLayout itemRoot;
        public final TextView deckQuestion;
        public final TextView deckAnswer;
        public final ImageView deckImg;
        public final ImageView play;
        public final ImageView mark;
        public CardsViewHolder(View rootView){
            super(rootView);
            this.itemRoot = rootView.findViewById(R.id.DeckPickerHoriz);
            this.deckQuestion = rootView.findViewById(R.id.deck_question);
            this.deckAnswer = rootView.findViewById(R.id.deck_answer);
            this.deckImg = rootView.findViewById(R.id.deck_img);
            this.play = rootView.findViewById(R.id.play_icon);
            this.mark = rootView.findViewById(R.id.mark_icon);
        }
    }

    /**
     * Holds the header's total label and its order, filter and batch mark icons.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        private TextView sumText;
        private ImageView orderLayout;
        private ImageView filterItem;
        private ImageView batchMark;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            sumText = itemView.findViewById(R.id.total);
            orderLayout = itemView.findViewById(R.id.id_order);
            filterItem = itemView.findViewById(R.id.id_filter);
            batchMark = itemView.findViewById(R.id.id_mark_batch);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof CardsViewHolder) {
            CardsViewHolder h = (CardsViewHolder) holder;
            // Minus one because position 0 is the header.
            CardBrowser.CardCache cache = mCards.get(position - 1);
            String front = cache.getCard().qSimple();
            String back = cache.getCard().getPureAnswer();
            String updateFrontSearchItem = FormatUtils.upDateSearchItem(front, true);
            String updateBackSearchItem = FormatUtils.upDateSearchItem(back, true);
            if (updateFrontSearchItem.contains("\u001F")) {
                String[] frontDate = updateFrontSearchItem.split("\u001F");
                Glide.with(mContext).load(mCol.getMedia().dir() + "/" + frontDate[1].split("/")[0]).into(h.deckImg);
                h.deckImg.setVisibility(View.VISIBLE);
                updateFrontSearchItem = frontDate[0];
                // When the front has an image, only the back's text is kept and any image on the
                // back is not loaded.
                updateBackSearchItem = updateBackSearchItem.contains("\u001F") ? updateBackSearchItem.split("\u001F")[0] : updateBackSearchItem;
            } else if (updateBackSearchItem.contains("\u001F")) {
                String[] backData = updateBackSearchItem.split("\u001F");
                Glide.with(mContext).load(mCol.getMedia().dir() + "/" + backData[1].split("/")[0]).into(h.deckImg);
                h.deckImg.setVisibility(View.VISIBLE);
                updateBackSearchItem = backData[0];
            } else {
                h.deckImg.setVisibility(View.GONE);
            }
            // Text from the "{{options:" marker onward is cut off; "Paris{{options:...}}" shows
            // "Paris". In that case the answer view stays visible even when the remaining text is
            // empty.
            if (updateBackSearchItem.contains("{{options:")) {
                h.deckAnswer.setText(updateBackSearchItem.substring(0, updateBackSearchItem.indexOf("{{options:")));
                h.deckAnswer.setVisibility(View.VISIBLE);
            } else {
                h.deckAnswer.setText(updateBackSearchItem);
                if (updateBackSearchItem.length() == 0) {
                    h.deckAnswer.setVisibility(View.GONE);
                } else {
                    h.deckAnswer.setVisibility(View.VISIBLE);
                }
            }
            h.deckQuestion.setText(updateFrontSearchItem);
            if (updateFrontSearchItem.length() == 0) {
                h.deckQuestion.setVisibility(View.GONE);
            } else {
                h.deckQuestion.setVisibility(View.VISIBLE);
            }
            // Each clickable view carries the card id in its tag; the row click reads it back.
            h.mark.setTag(cache.getId());
            h.play.setTag(cache.getId());
            h.itemRoot.setTag(cache.getId());

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)h.itemRoot.getLayoutParams();
            // Rows are recycled, so the right margin is reset on every bind.
            params.rightMargin = 0;
            h.itemRoot.setLayoutParams(params);
            // The mark icon follows the note's "marked" tag, read from the card loaded again by
            // id.
            if(mCol.getCard(cache.getId()).note().hasTag("marked")){
                h.mark.setImageResource(R.drawable.ic_marked);
            }else  {
                h.mark.setImageResource(R.drawable.ic_mark);
            }
            // The blue icon shows only while speech is playing and this row is the one being
            // spoken.
            if(textToSpeech.isSpeaking() && currentPlay == position){
                h.play.setImageResource(R.drawable.ic_baseline_volume_up_blue);
            }else {
                h.play.setImageResource(R.drawable.ic_baseline_volume_up_grey);
            }
            // Toggling rebinds the whole list because every row of the same note shows its mark
            // state.
            h.mark.setOnClickListener(v -> {
                NoteService.toggleMark(cache.getCard().note());
                AnkiDroidApp.getSharedPrefs(mContext).edit().putBoolean(deck_info_new_mark, true).apply();
                notifyDataSetChanged();
            });
            h.play.setOnClickListener(v -> {
                // A second tap on the playing row stops speech. Any other tap speaks that row's
                // question and answer, and stopSpeech inside text2Speech refreshes the row that
                // was playing before.
                if(currentPlay == position){
                    textToSpeech.stop();
                    currentPlay = -1;
                    notifyItemChanged(position);
                }else {
                    h.play.setImageResource(R.drawable.ic_baseline_volume_up_blue);
                    text2Speech(h.deckQuestion.getText().toString() + " " + h.deckAnswer.getText().toString());
                    currentPlay = position;
                }
            });
            // Opens the Previewer at index 0 with the clicked card first. Over 100 ids, the
            // clicked id is put in front of the full list, making it one longer. Otherwise the
            // clicked id swaps places with the first: [7, 8, 9] with 9 clicked becomes [9, 8, 7].
            h.itemRoot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, Previewer.class);
                    long[] longs = getAllCardIds();
                    long id = (long) v.getTag();
                    if(longs.length > 100){
                        long[] newLongs = new long[longs.length + 1];
                        newLongs[0] = id;
                        System.arraycopy(longs, 0, newLongs, 1, longs.length);
                        longs = newLongs;
                        intent.putExtra("cardList", longs);
                    }else {
                        for(int i=0;i<longs.length;i++){
                            if(longs[i] == id){
                                longs[i] = longs[0];
                                longs[0] = id;
                            }
                        }
                        intent.putExtra("cardList", longs);
                    }
                    intent.putExtra("index", 0);
                    mContext.startActivityForResultWithoutAnimation(intent, 2);
                }
            });
        } else if(holder instanceof ViewHolder){

            ViewHolder h = (ViewHolder) holder;
            // The label counts mCards, so it shows the size after filtering, under the name of the
            // active filter.
            if(currentFilter == 0){
                h.sumText.setText(mContext.getString(R.string.tags_dialog_option_all_cards) + "(" + mCards.size() + ")");
            }else if(currentFilter == 1){
                h.sumText.setText(mContext.getString(R.string.still_learning) + "(" + mCards.size() + ")");
            }else if(currentFilter == 2){
                h.sumText.setText(mContext.getString(R.string.mastered) + "(" + mCards.size() + ")");
            }else {
                h.sumText.setText(mContext.getString(R.string.unstudy_cards) + "(" + mCards.size() + ")");
            }
            h.orderLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showOrderDialog();
                }
            });
            // The filter icon is hidden, so showFilterDialog cannot be reached from the header
            // while this stays GONE.
            h.filterItem.setVisibility(View.GONE);
            h.filterItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showFilterDialog();
                }
            });
            ivMarked = h.batchMark;
            // Batch marking is offered only under a non-all filter that has at least one card.
            if(currentFilter == 0 || mCards.size() == 0){
                h.batchMark.setVisibility(View.GONE);
            }else {
                h.batchMark.setVisibility(View.VISIBLE);
            }
            h.batchMark.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<Long> selectId = new ArrayList<>();
                    for(CardBrowser.CardCache card : mCards){
                        selectId.add(card.getCard().getId());
                    }
                    AnkiDroidApp.getSharedPrefs(mContext).edit().putBoolean(deck_info_new_mark, true).apply();
                }
            });
        }

    }

    /**
     * Rebuilds mCards from mOriginCards for filters 1 to 3 by parsing each note's data as JSON.
     * Filters 1 and 2 need an exact "learning" or "master" status. Filter 3 takes notes with no
     * status or with data that fails to parse. Filter 0 yields an empty list, so callers handle it
     * separately.
     */
    void setCards(){
        mCards.clear();
        for(CardBrowser.CardCache card : mOriginCards){
            try{
                NoteDataBean bean = JSON.toJavaObject(JSON.parseObject(card.getCard().note().getData()), NoteDataBean.class);
                if(bean != null && bean.getCard_status() != null){
                    if(currentFilter == 1 && bean.getCard_status().equals("learning")){
                        mCards.add(card);
                    }else if(currentFilter == 2 && bean.getCard_status().equals("master")){
                        mCards.add(card);
                    }
                }else if(currentFilter == 3){
                    mCards.add(card);
                }
            }catch (Exception e){
                if(currentFilter == 3){
                    mCards.add(card);
                }
            }
        }
    }

    private void onDeckClick(View deckView) {
        // The deck row's tag holds its deck id; if opening fails, a toast names that id.
        long did = (Long)deckView.getTag();
        Timber.i("DeckPicker:: Selected deck with id %d", did);
        // Clicking open the deck
        try {
            CollectionHelper.getInstance().colIsOpen();
            handleDeckSelection(did);
        } catch (Exception e) {
            Timber.w(e);
            displayFailedToOpenDeck(did);
        }
    }

    /**
     * Undo history is cleared only when the selection changes. Selecting the deck already shown
     * here ends the method without starting anything; any other deck opens the deck info screen
     * with request code 901.
     */
    private void handleDeckSelection(long did) {
        if (mCol.getDecks().selected() != did) {
            // only reset undo if this is a different deck
            mCol.clearUndo();
        }
        mCol.getDecks().select(did);

        CardBrowser.clearLastDeckId();
        if (mCurrentDeck.getLong("id") == did) {
            return;
        } else {
            Intent deckInfoIntent = new Intent(mContext, DeckInfoActivity.class);
            startActivityForResultWithAnimation(deckInfoIntent, 901,
                    ActivityTransitionAnimation.Direction.START);
        }
    }

    private void displayFailedToOpenDeck(long deckId) {
        String mesage = mContext.getString(R.string.deck_picker_failed_deck_load, Long.toString(deckId));
        UIUtils.showThemedToast(mContext, mesage, false);
        Timber.w(mesage);
    }

    /**
     * The name is cached on the first call and kept after that.
     */
    private String getCurrentNodeName() {
        if (mCurrentNodeName == null) {
            mCurrentNodeName = mCurrentDeck.optString("name");
        }
        return mCurrentNodeName;
    }

    /**
     * Get the ids of all the cards currently shown in the list.
     */
    private long[] getAllCardIds() {
        // The ids follow the row order of mCards.
        long[] cardIds = new long[mCards.size()];
        for (int i = 0; i < mCards.size(); i++) {
            cardIds[i] = mCards.get(i).getId();
        }
        return cardIds;
    }

    @Override
    public int getItemCount() {
        // The extra item is the header, so an empty result still shows one row.
        return mCards.size() + 1;
    }

    /**
     * Receives the card search results. It is created in buildDeckList and reused when the order
     * dialog searches again.
     */
    public class SearchCardsHandler extends TaskListener {

        private SearchCardsHandler() {
        }

        @Override
        public void onPreExecute() {
        }


        @Override
        public void onPostExecute(Object result) {
            // A null result leaves both lists as they were.
            if(result != null){
                SearchService.SearchCardsResult res = (SearchService.SearchCardsResult) result;
                mCards.clear();
                mOriginCards.clear();
                // Tab 2 keeps only notes whose data contains the text "card_status":"master".
                // Other tabs use the result list as returned.
                if(value == 2){
                    for(CardBrowser.CardCache card : res.getResult()){
                        if(card.getCard().note().getData().contains("\"card_status\":\"master")){
                            mCards.add(card);
                        }
                    }
                }else {
                    mCards = res.getResult();
                }
                if(orderbyletter){
                    final Comparator<Object> cmp = Collator.getInstance(mContext.getResources().getConfiguration().locale);
                    Collections.sort(mCards, new Comparator<CardBrowser.CardCache>() {
                        @Override
                        public int compare(CardBrowser.CardCache o1, CardBrowser.CardCache o2) {
                            String a = o1.getColumnHeaderText(CardBrowser.Column.QUESTION);
                            String b = o2.getColumnHeaderText(CardBrowser.Column.QUESTION);
                            return cmp.compare(a, b);
                        }
                    });
                }
                // The original list is filled after sorting, so switching filters keeps the letter
                // order.
                mOriginCards.addAll(mCards);
                // A non-all filter stays active across searches and is applied again to the new
                // results.
                if(currentFilter != 0){
                    setCards();
                }
                notifyDataSetChanged();
                // The counts for the filter dialog are computed off the UI thread after the list
                // is shown. They read zero or stale values until this finishes. notStudied looks
                // at the filtered mCards, while the counts use mOriginCards, both copied here so
                // that a later filter or search can change the lists meanwhile.
                List<CardBrowser.CardCache> shown = new ArrayList<>(mCards);
                List<CardBrowser.CardCache> cards = new ArrayList<>(mOriginCards);
                new Thread(() -> {
                    for(CardBrowser.CardCache cardCache : shown){
                        if(!cardCache.getCard().note().getData().contains("\"card_status\":\"master") && !cardCache.getCard().note().getData().contains("\"card_status\":\"learning")){
                            notStudied = true;
                            break;
                        }
                    }
                    // Each card counts in exactly one bucket, and master is checked first. For
                    // example, 3 master, 2 learning and 5 other notes give masterCard 3,
                    // learningCard 2 and newCard 5.
                    learningCard = masterCard = newCard = 0;
                    for(CardBrowser.CardCache card : cards){
                        if(card.getCard().note().hasTag("marked")){
                            markCards += 1;
                        }
                        if(card.getCard().note().getData().contains("\"card_status\":\"master")){
                            masterCard += 1;
                        }else if(card.getCard().note().getData().contains("\"card_status\":\"learning")){
                            learningCard += 1;
                        }else {
                            newCard += 1;
                        }
                    }
                }).start();

            }
        }
    }

    /**
     * Stops any current speech, then detects the language of the text asynchronously. Only on
     * success is the locale set from the returned tag and the text spoken, flushing the queue.
     * With no failure listener, a failed detection speaks nothing.
     */
    private void text2Speech(String question){
        stopSpeech();
        languageIdentifier.identifyLanguage(question).addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String s) {
                textToSpeech.setLanguage(Locale.forLanguageTag(s));
                textToSpeech.speak(question, TextToSpeech.QUEUE_FLUSH, null, "0");
            }
        });
    }

    /**
     * Refreshes the row that was playing so its icon can turn grey; callers set currentPlay
     * themselves afterwards.
     */
    public void stopSpeech(){
        if(textToSpeech.isSpeaking()){
            textToSpeech.stop();
        }
        if(currentPlay != -1){
            notifyItemChanged(currentPlay);
        }
    }

    /**
     * Chooses the study screen from scheduler state, in order: reviewer, reviewer after extending
     * new cards by 10, study options, nothing, study options for a dynamic deck, or a snackbar.
     */
    private void handleDeckSelection() {

        if (mDueTree == null) {
            return;
        }
        int deckPosition = findDeckPosition(mCol.getDecks().current().getLong("id"));
        AbstractDeckTreeNode currentTopLevelDeck = mDueTree.get(deckPosition);
        // Reviews start right away when the deck hides its counts or is known to have reps.
        if (!currentTopLevelDeck.shouldDisplayCounts() || currentTopLevelDeck.knownToHaveRep()) {
            // Open the reviewer for the current deck
            Intent reviewer = new Intent(mContext, Reviewer.class);
            mContext.startActivityForResultWithAnimation(reviewer, 901,
                    ActivityTransitionAnimation.Direction.START);
        } else if (mCol.getSched().newDue()) {
            // The 10-card extension is saved in three places: the extendNew preference, the
            // current deck's extendNew field, and the scheduler limits.
            AnkiDroidApp.getSharedPrefs(mContext).edit().putInt("extendNew", 10).apply();
            Deck deck = mCol.getDecks().current();
            deck.put("extendNew", 10);
            mCol.getDecks().save(deck);
            mCol.getSched().extendLimits(10, 0);
            Intent reviewer = new Intent(mContext, Reviewer.class);
            mContext.startActivityForResultWithoutAnimation(reviewer, 901);
        } else if (mCol.getSched().hasCardsTodayAfterStudyAheadLimit()) {
            Intent intent = new Intent();
            intent.putExtra("withDeckOptions", false);
            intent.setClass(mContext, StudyOptionsActivity.class);
            mContext.startActivityForResultWithAnimation(intent, 11,
                    ActivityTransitionAnimation.Direction.START);
        } else if (mCol.getSched().newDue() || mCol.getSched().revDue()) {
            // The current top-level deck has cards due in the future, but not today
        } else if (mCol.getDecks().isDyn(mCol.getDecks().current().getLong("id"))) {
            // This is a dynamic deck; show the study options
            Intent intent = new Intent();
            intent.putExtra("withDeckOptions", false);
            intent.setClass(mContext, StudyOptionsActivity.class);
            mContext.startActivityForResultWithAnimation(intent, 11,ActivityTransitionAnimation.Direction.START);
        } else if (currentTopLevelDeck.hasChildren() || !mCol.isEmptyDeck(mCol.getDecks().current().getLong("id"))) {
            // This deck has subdecks or cards, but is not yet ready for study
            UIUtils.showSnackbar(mContext, R.string.studyoptions_empty_schedule, false, 0, null, null, null);
        } else {
            // This deck has no subdecks and no cards
            UIUtils.showSnackbar(mContext, R.string.empty_deck, false, 0, null, null, null);
        }
    }

    /**
     * KEY_STRUCT_INIT holds a comma-separated list of deck ids already set up. It returns true if
     * the current deck is in it. Otherwise it appends the id and returns false, so only the first
     * call per deck returns false. For example, "5,9" with current deck 12 is saved as "5,9,12".
     */
    private boolean isInitStruct() {
        StringBuilder sb = new StringBuilder(AnkiDroidApp.getSharedPrefs(mContext).getString("KEY_STRUCT_INIT", ""));
        if (sb.length() > 0) {
            String[] init = sb.toString().split(",");
            if (init.length > 0) {
                for (String s : init) {
                    if (mCol.getDecks().current().getLong("id") == Long.parseLong(s)) {
                        return true;
                    }
                }
            }
        }
        if (!sb.toString().isEmpty()) {
            sb.append(",");
        }
        sb.append(mCol.getDecks().current().getLong("id"));
        AnkiDroidApp.getSharedPrefs(mContext).edit().putString("KEY_STRUCT_INIT", sb.toString()).apply();
        return false;
    }

    /**
     * Decodes the file with BitmapFactory and redraws it into a new ARGB_8888 bitmap of its
     * intrinsic size. A missing file returns null.
     */
    private Bitmap getSvgBitmap(File file){
        Bitmap resultBitmap = null;
        try {
            InputStream inputStream = new FileInputStream(file);
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            Drawable drawable = new BitmapDrawable(mContext.getResources(),bitmap);
            resultBitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888
            );
            Canvas canvas = new Canvas(resultBitmap);
            drawable.setBounds(0,0,canvas.getWidth(),canvas.getHeight());
            drawable.draw(canvas);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return resultBitmap;
    }

    /**
     * Flags 1 to 7 map to their colour icons; 0 and any other value map to the unflagged icon.
     */
    public int getFlagRes(Card card){
        switch (card.userFlag()) {
            case 1:
                return R.drawable.ic_flag_red;
            case 2:
                return R.drawable.ic_flag_orange;
            case 3:
                return R.drawable.ic_flag_green;
            case 4:
                return R.drawable.ic_flag_blue;
            case 5:
                return R.drawable.ic_flag_pink;
            case 6:
                return R.drawable.ic_flag_turquoise;
            case 7:
                return R.drawable.ic_flag_purple;
            default:
                return R.drawable.ic_flag_unselect;
        }
    }

    /**
     * @return Total number of cards due for today
     */
    @Nullable
    public Integer getDue() {
        // Sums new, learning and review counts. For example, 12 new and 30 review give 42, since
        // learning counts are already folded into mRev.
        if (mNumbersComputed) {
            return mNew + mLrn + mRev;
        } else {
            return null;
        }
    }


    @Nullable
    public Integer getEta() {
        if (mNumbersComputed) {
            // The array order is new, learning, review, as the scheduler's eta expects it here.
            return mCol.getSched().eta(new int[]{mNew, mLrn, mRev});
        } else {
            return null;
        }
    }

}
