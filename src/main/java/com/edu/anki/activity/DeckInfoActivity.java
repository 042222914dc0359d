/*
 * Shows the current deck's study screen: its name, a progress bar, today's new and old counts, a
 * list of its subdecks and a toolbar menu of deck actions. onCreate reads the collection's current
 * deck and starts loading the collection. onCollectionLoaded, and onResume through refreshState,
 * call updateDeckList, which runs LoadDeckAim in the background. UpdateDeckListListener passes the
 * resulting tree to setCurrentDueTree, which stores it and calls __renderPage to total the counts
 * with processNodes and rebuild the adapter. Menu actions such as delete, reset, rename and pause
 * run tasks or dialogs whose callbacks mostly end in updateDeckList. Excel export first searches
 * the deck's cards, then writes one worksheet per note type on a worker thread.
 */
package com.edu.anki.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.edu.anim.ActivityTransitionAnimation;
import com.edu.anki.AnkiActivity;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CardBrowser;
import com.edu.anki.CollectionHelper;
import com.edu.anki.DeckOptions;
import com.edu.anki.FilteredDeckOptions;
import com.edu.anki.NoteEditor;
import com.edu.anki.R;
import com.edu.anki.Reviewer;
import com.edu.anki.UIUtils;
import com.edu.anki.dialogs.ConfirmationDialog;
import com.edu.anki.dialogs.CreateDeckDialog;
import com.edu.anki.dialogs.DeckPickerConfirmDeleteDeckDialog;
import com.edu.anki.dialogs.customstudy.CustomStudyDialog;
import com.edu.anki.dialogs.customstudy.CustomStudyDialogFactory;
import com.edu.anki.export.ActivityExportingDelegate;
import com.edu.anki.servicelayer.DeckService;
import com.edu.anki.servicelayer.SchedulerService;
import com.edu.anki.servicelayer.SearchService;
import com.edu.async.CollectionTask;
import com.edu.async.TaskListener;
import com.edu.async.TaskListenerWithContext;
import com.edu.async.TaskManager;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Deck;
import com.edu.libanki.Model;
import com.edu.libanki.SortOrder;
import com.edu.libanki.Utils;
import com.edu.libanki.sched.AbstractDeckTreeNode;
import com.edu.libanki.sched.DeckDueTreeNode;
import com.edu.themes.StyledProgressDialog;
import com.edu.utils.Computation;
import com.edu.utils.VerticalItemDecoration;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import kotlin.Unit;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import timber.log.Timber;

/**
 * Implements CustomStudyListener, so both custom study callbacks below reload the deck tree after
 * a custom study change.
 */
public class DeckInfoActivity extends AnkiActivity implements CustomStudyDialog.CustomStudyListener {
    /**
     * Deck ids paused by the user, each followed by "/" (for example "12/34/"). It is stored under
     * "pause_deck_list", loaded in onCreate, toggled by pausedeck and read by onPrepareOptionsMenu
     * to title the pause item.
     */
    private String pauseList;
    /**
     * Read from the "QUIZLET_MODE" preference, which defaults to true. It hides the daily mission
     * view and the review setting menu item, and makes __renderPage count progress from cards
     * marked with quizlet_status pass or again.
     */
    private boolean mQuizeletMode;
    private SearchView mToolbarSearchView;
    // Activity request code for adding a note
    private static final int ADD_NOTE = 12;
    /**
     * Captured once in onCreate from the collection's current deck. Every menu action uses its id,
     * and onResume selects it again in the collection.
     */
    private Deck currentDeck;
    private SharedPreferences preference;
    private Collection mCol;
    /**
     * Progress dialog shown while a deck is deleted. DeleteDeckListener creates it and dismisses
     * it.
     */
    private MaterialDialog mProgressDialog;
    /**
     * Progress dialog for the Excel export. The worker thread in exportExcel updates it and
     * dismisses it.
     */
    private MaterialDialog progressDialog;
    private RecyclerView recyclerView;
    private ViewPager listViewPager;
    /**
     * The list of sibling nodes that contains the current deck, set by setCurrentDueTree. While it
     * is null, __renderPage starts a load instead of rendering.
     */
    public List<DeckDueTreeNode> mDueTree;
    private TabLayout tabLayout;
    private TextView deckName, deckValue, newContent, oldContent,learnDeck;
    private LinearLayout dailyMission,match,practice,flashCard,learn;
    private Animation animation;
    private DeckInfoListAdapter mDeckListAdapter;
    private RelativeLayout layoutLearn;
    private TextView layoutLearnClose;
    private FragmentAdaptor fragmentPagerAdapter;
    private TodayFragment todayFragment;
    private TodayFragment todayFragment1;
    private TodayFragment todayFragment2;
    private List<String> tabsList = new ArrayList<>();
    private ProgressBar deckProgress;
    private final Snackbar.Callback mSnackbarShowHideCallback = new Snackbar.Callback();

    /**
     * Cards found for the Excel export. SearchCardsHandler fills it, and exportExcel sorts it in
     * place and reads it.
     */
    public List<CardBrowser.CardCache> mCards = new ArrayList<CardBrowser.CardCache>();
    /**
     * Note type ids, as strings, that already have a worksheet in the export. Index n here matches
     * index n in sheets, and exportExcel depends on that to switch sheets.
     */
    private List<String> modelList = new ArrayList<String>();

    private List<Sheet> sheets = new ArrayList<Sheet>();
    private ActivityExportingDelegate mExportingDelegate;
    /**
     * Today's counts for the current deck. __renderPage resets them to zero and processNodes adds
     * to them, so each render starts from fresh totals.
     */
    public int mNew = 0;
    public int mLrn = 0;
    public int mRev = 0;
    public CustomStudyDialogFactory mCustomStudyDialogFactory;
    private List<Fragment> fragments = new ArrayList<>();

    /**
     * Background-task callbacks for deleting a deck. They show a progress dialog before the task,
     * then close this screen and clean up stored per-deck data afterwards.
     */
    public static class DeleteDeckListener extends TaskListenerWithContext<DeckInfoActivity, Void, int[]> {
        private final long mDid;
        /**
         * Set to true in actualOnPreExecute when the deck being deleted is the collection's
         * current deck.
         */
        private boolean mRemovingCurrent;


        public DeleteDeckListener(long did, DeckInfoActivity deckInfoActivity) {
            super(deckInfoActivity);
            mDid = did;
        }

        @Override
        public void actualOnPreExecute(@NonNull DeckInfoActivity deckInfoActivity) {
            // The dialog is stored on the activity so actualOnPostExecute can find it and dismiss
            // it.
            deckInfoActivity.mProgressDialog = StyledProgressDialog.show(deckInfoActivity, null,
                    deckInfoActivity.getResources().getString(R.string.delete_deck), false);
            if (mDid == deckInfoActivity.getCol().getDecks().current().optLong("id")) {
                mRemovingCurrent = true;
            }
        }


        @Override
        public void actualOnPostExecute(@NonNull DeckInfoActivity deckInfoActivity, @Nullable int[] ints) {
            deckInfoActivity.invalidateOptionsMenu();
            // Dismissal is guarded and its exceptions are only logged, so afterDelete and the
            // preference cleanup below still run.
            if ((deckInfoActivity.mProgressDialog != null) && deckInfoActivity.mProgressDialog.isShowing()) {
                try {
                    deckInfoActivity.mProgressDialog.dismiss();
                } catch (Exception e) {
                    Timber.e(e, "onPostExecute - Exception dismissing dialog");
                }
            }
            deckInfoActivity.afterDelete();
            // Removes the deleted deck's id key from the JSON object stored under
            // QuizletActivity.TYPE_LEARN and writes it back. A null parse result skips the
            // rewrite.
            JSONObject jsonObject = JSON.parseObject(AnkiDroidApp.getSharedPrefs(deckInfoActivity).getString(QuizletActivity.TYPE_LEARN, ""));
            if (jsonObject != null) {
                jsonObject.remove(String.valueOf(mDid));
                AnkiDroidApp.getSharedPrefs(deckInfoActivity).edit().putString(QuizletActivity.TYPE_LEARN, jsonObject.toJSONString()).apply();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {//page onCreate
        // initView must run before deckName is used, and mQuizeletMode must be read before
        // initView, because initView hides the daily mission view based on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deckinfo);

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar((toolbar));
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCol = CollectionHelper.getInstance().getCol(DeckInfoActivity.this);
        currentDeck = mCol.getDecks().current();
        preference = AnkiDroidApp.getSharedPrefs(this);
        // Quiz mode is the default when the preference has never been written.
        mQuizeletMode = preference.getBoolean("QUIZLET_MODE", true);

        initView();

        mCustomStudyDialogFactory = (CustomStudyDialogFactory) new CustomStudyDialogFactory(this::getCol, this).attachToActivity(this);

        // Only the last "::" segment is shown. For example, "Lang::French::Verbs" yields "Verbs",
        // because the substring starts two characters after the last "::".
        if (currentDeck.getString("name").contains("::")) {
            deckName.setText(currentDeck.getString("name").substring(currentDeck.getString("name").lastIndexOf("::") + 2));
        } else {
            deckName.setText(currentDeck.getString("name"));
            // Only for top-level decks, it stores the current time in milliseconds under the deck
            // id as the preference key.
            preference.edit().putLong(String.valueOf(currentDeck.getLong("id")), System.currentTimeMillis()).apply();

        }

        // The toolbar title is cleared; the deck name appears in the deckName view instead.
        setTitle("");

        mExportingDelegate = new ActivityExportingDelegate(this, this::getCol);
        // Loaded before the collection finishes loading, so the first options menu already shows
        // the right pause title.
        pauseList = preference.getString("pause_deck_list", "");
        // Loading continues in onCollectionLoaded, which fetches the deck tree.
        startLoadingCollection();
    }


    /**
     * Opens NoteEditor for a result under request code ADD_NOTE and passes CALLER value 3.
     */
    private void addNote() {
        Intent intent = new Intent(this, NoteEditor.class);
        intent.putExtra("CALLER", 3);
        startActivityForResultWithAnimation(intent, ADD_NOTE, ActivityTransitionAnimation.Direction.START);
    }

    /**
     * This screen belongs to the deleted deck, so after a deletion it closes with a fade.
     */
    private void afterDelete() {
        // Finish with a fade
        finishActivityWithFade(this);
    }

    /**
     * Creates a subdeck under did. When the dialog reports the new deck, the tree is reloaded so
     * the child appears in the list.
     */
    private void createSubDeckDialog(long did) {
        CreateDeckDialog dialog = new CreateDeckDialog(this, R.string.create_subdeck, CreateDeckDialog.DeckDialogType.SUB_DECK, did);
        dialog.setOnNewDeckCreated(newDid -> updateDeckList());
        dialog.showDialog();
    }


    // Callbacks fired when deleting a deck
    private DeleteDeckListener deleteDeckListener(final long did) {

        return new DeleteDeckListener(did, this);
    }


    /**
     * Binds the views and sets their listeners. layoutLearn is assigned a few lines after
     * learnDeck's listener is attached, but before any click can arrive, so that listener always
     * sees the panel.
     */
    private void initView() {//page init
        deckName = findViewById(R.id.deck_name);
        deckValue = findViewById(R.id.deck_progress_value);
        deckProgress = findViewById(R.id.deck_progress);
        newContent = findViewById(R.id.new_cards);
        oldContent = findViewById(R.id.old_cards);
        tabLayout = findViewById(R.id.tab_layout);
        listViewPager = findViewById(R.id.list_viewpager);
        // Keeps up to three pages on each side of the current one alive in the ViewPager.
        listViewPager.setOffscreenPageLimit(3);
        dailyMission = findViewById(R.id.id_daily);
        if (mQuizeletMode) {
            dailyMission.setVisibility(View.GONE);
        }

        recyclerView = findViewById(R.id.files);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.addItemDecoration(new VerticalItemDecoration(0, 0, 12, this));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Once the first visible row is at position 2 or later, the learnDeck button
                // slides in. Scrolling back to rows 0 or 1 slides it out.
                int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                setScrollToTop(firstVisibleItem > 1);
            }
        });
        learnDeck = findViewById(R.id.id_learn_this_deck);
        learnDeck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the learn-mode panel. It closes through the cancel view, through choosing
                // a mode below, or through the back button.
                layoutLearn.setVisibility(View.VISIBLE);
            }
        });
        layoutLearn = findViewById(R.id.layout_learn);
        layoutLearnClose = findViewById(R.id.cancel_layout_learn);
        layoutLearnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutLearn.setVisibility(View.GONE);
            }
        });
        match = findViewById(R.id.id_match);
        match.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each mode option passes its code to the adapter's startAction (match 2, practice
                // 3, flash card 1, learn 0) and then hides the panel.
                mDeckListAdapter.startAction(2);
                layoutLearn.setVisibility(View.GONE);
            }
        });
        practice = findViewById(R.id.id_test);
        practice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeckListAdapter.startAction(3);
                layoutLearn.setVisibility(View.GONE);
            }
        });
        flashCard = findViewById(R.id.id_card);
        flashCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeckListAdapter.startAction(1);
                layoutLearn.setVisibility(View.GONE);
            }
        });
        learn = findViewById(R.id.id_learn);
        learn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDeckListAdapter.startAction(0);
                layoutLearn.setVisibility(View.GONE);
            }
        });
    }


    /**
     * Serves pages from the fragments list and titles from tabsList at the same index, so the two
     * lists must stay the same length.
     */
    public class FragmentAdaptor extends FragmentPagerAdapter {


        public FragmentAdaptor(@NonNull FragmentManager fm) {
            super(fm);
        }


        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Returning POSITION_NONE makes every notifyDataSetChanged treat all pages as removed,
            // so the ViewPager asks for each page again.
            return POSITION_NONE;
        }


        @Override
        public long getItemId(int position) {
            // Uses the fragment instance's hashCode as the item id, so replacing a fragment in the
            // list gives it a new id.
            return fragments.get(position).hashCode();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Nullable
        @Override
        public CharSequence getPageTitle(int position) {
            return tabsList.get(position);
        }

        @Override
        public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            super.setPrimaryItem(container, position, object);
            // The page at index 1 of three, or index 2 of four, is rendered again when the
            // "DECK_INFO_NEW_MARK" flag is set. The flag is then cleared, so later selections of
            // that page do not render again.
            if (((position == 1 && fragments.size() == 3) || (fragments.size() == 4 && position == 2)) && preference.getBoolean("DECK_INFO_NEW_MARK", false)) {
                ((TodayFragment) fragments.get(position)).__renderPage();
                preference.edit().putBoolean("DECK_INFO_NEW_MARK", false).apply();
            }
        }
    }


    /**
     * Renders the current deck's header counts and the subdeck list from mDueTree. The counters
     * are zeroed first because processNodes only adds to them.
     */
    public void __renderPage() { //page refresh
        mNew = 0;
        mLrn = 0;
        mRev = 0;
        // With no tree yet, it requests one and returns. The task's listener calls back here
        // through setCurrentDueTree.
        if (mDueTree == null) {
            updateDeckList();
            return;
        }
        // The adapter is created lazily on the first render that has a tree.
        if (mDeckListAdapter == null) {
            mDeckListAdapter = new DeckInfoListAdapter(getLayoutInflater(), DeckInfoActivity.this);
            recyclerView.setAdapter(mDeckListAdapter);

        }
        // Treats the collection as empty when the tree is only the default deck (id 1) and the
        // collection holds no cards; both counts then show 0.
        boolean isEmpty = mDueTree.size() == 1 && mDueTree.get(0).getDid() == 1L && getCol().isEmpty();
        if (isEmpty) {
            newContent.setText("0");
            oldContent.setText("0");
        } else {
            // Finds the node of the collection's selected deck, sums its subtree with processNodes
            // and uses its total card count as the progress maximum.
            for (DeckDueTreeNode node : mDueTree) {
                if (node.getDid() == mCol.getDecks().selected()) {
                    processNodes(node);
                    deckProgress.setMax(node.getCardCount());
                    if (mQuizeletMode) {
                        // In quiz mode, progress is the number of cards in the deck, matched by
                        // quoted name, with quizlet_status pass plus those with again. For
                        // example, 30 pass and 5 again out of 100 cards shows ":35/100" and sets
                        // progress to 35.
                        int left = getCol().findCards("deck:\"" + currentDeck.getString("name") + "\"  (data:quizlet_status:pass)").size()
                                + getCol().findCards("deck:\"" + currentDeck.getString("name") + "\"  (data:quizlet_status:again)").size();
                        deckValue.setText(getString(R.string.total_progress) + ":" + left + "/" + node.getCardCount());
                        deckProgress.setProgress(left);
                    } else {
                        // Otherwise the node's getCardRev value is the progress.
                        deckValue.setText(getString(R.string.total_progress) + ":" + node.getCardRev() + "/" + node.getCardCount());
                        deckProgress.setProgress(node.getCardRev());
                    }
                    break;
                }
            }
            if (mDeckListAdapter == null) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        __renderPage();
                    }
                }, 500);
                return;
            }
            // The adapter receives today's figures as text, with old meaning learning plus review.
            // For example, mLrn 3 and mRev 7 give "10".
            mDeckListAdapter.mTextTodayNew = String.valueOf(mNew);
            mDeckListAdapter.mTextTodayOld = String.valueOf(mLrn + mRev);
            // Sets collapsed to false and saves every parent of the current deck, so buildDeckList
            // gets a tree that is unfolded down to this deck.
            long current = getCol().getDecks().current().optLong("id");
            // Expand all parents of the current deck
            List<Deck> parents = getCol().getDecks().parents(current);
            for (Deck p : parents) {
                p.put("collapsed", false);
                getCol().getDecks().save(p);
            }
            mDeckListAdapter.buildDeckList(mDueTree, getCol());
            try {
                Integer cnt = mNew + mLrn + mRev;
                // The header counts are written only when cardCount is not -1. Any
                // RuntimeException here is logged and the render ends.
                if (getCol().cardCount() == -1 || cnt == null) {
                    // Not Initialised
                } else {

                    newContent.setText("" + mNew);
                    oldContent.setText("" + (mLrn + mRev));
                }

            } catch (RuntimeException e) {
                Timber.e(e, "RuntimeException setting time remaining");
            }
        }
    }


    /**
     * Walks the subtree depth-first. Only the node whose id equals the current deck's id adds its
     * new, learning and review counts; every other node is only traversed.
     */
    private void processNodes(DeckDueTreeNode ddNode) {
        // For the default deck (id 1) with no children, it calls DeckService.defaultDeckHasCards.
        if (ddNode.getDid() == 1L && !ddNode.hasChildren()) {
            DeckService.defaultDeckHasCards(mCol);
        }
        if (ddNode.getDid() == currentDeck.getLong("id")) {
            mNew += ddNode.getNewCount();
            mLrn += ddNode.getLrnCount();
            mRev += ddNode.getRevCount();

        }
        // Recursion needs both checks, because hasChildren alone does not rule out a null children
        // list.
        if (ddNode.hasChildren() && ddNode.getChildren() != null) {
            for (DeckDueTreeNode child : ddNode.getChildren()) {
                processNodes(child);
            }
        }
    }


    private ResetProgressCardHandler resetProgressCardHandler() {
        return new ResetProgressCardHandler(this);
    }

    /**
     * Callbacks for resetting card progress. After the task, it shows how many cards were reset,
     * then refreshes the menu and the deck tree.
     */
    public static class ResetProgressCardHandler extends TaskListenerWithContext<DeckInfoActivity, Unit, Computation<? extends SchedulerService.NextCard<? extends Card[]>>> {

        public ResetProgressCardHandler(DeckInfoActivity deckInfoActivity) {
            super(deckInfoActivity);
        }

        @Override
        public void actualOnPreExecute(@NonNull DeckInfoActivity activity) {
            Timber.d("CardBrowser::ResetProgressCardHandler() onPreExecute");
        }


        @Override
        public void actualOnPostExecute(@NonNull DeckInfoActivity activity,
                                        Computation<? extends SchedulerService.NextCard<? extends Card[]>> taskResult) {
            Timber.d("CardBrowser::ResetProgressCardHandler() onPostExecute");
            // The number of cards reset is the length of the task's result array. For example, 12
            // cards select the plural message form and insert 12.
            int cardCount = taskResult.getValue().getResult().length;
            UIUtils.showThemedToast(
                    activity,
                    activity.getResources()
                            .getQuantityString(R.plurals.reset_cards_dialog_acknowledge, cardCount, cardCount),
                    true
            );
            activity.supportInvalidateOptionsMenu();
            activity.updateDeckList();
        }
    }

    /**
     * Searches the tree recursively for the current deck. The list of siblings containing it
     * becomes mDueTree and is rendered. For example, with [A[B, C]] and current deck C, the
     * recursion into A's children matches C, so mDueTree becomes [B, C]. If the deck is never
     * found, nothing is rendered.
     */
    private void setCurrentDueTree(List<DeckDueTreeNode> dueTree) {
        for (DeckDueTreeNode node : dueTree) {
            if (node.getDid() == currentDeck.getLong("id")) {
                mDueTree = dueTree;
                __renderPage();
                return;
            }
            if (node.hasChildren()) {
                setCurrentDueTree(node.getChildren());
            }
        }

    }

    /**
     * A running slide animation is cancelled only when a new one starts. The visibility checks
     * ensure the animation starts only on a real change, not on every scroll event.
     */
    private void setScrollToTop(boolean scrollToTop) {
        // Cancels the previous animation only when the requested state differs from the button's
        // current visibility.
        if (animation != null && scrollToTop == (learnDeck.getVisibility() == View.GONE)) {
            animation.cancel();
        }
        if (scrollToTop && learnDeck.getVisibility() == View.GONE) {
            animation = AnimationUtils.loadAnimation(this, R.anim.slide_up_in);
            learnDeck.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    // The button becomes visible as the slide-in starts, so the animation can be
                    // seen.
                    learnDeck.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        } else if (!scrollToTop && learnDeck.getVisibility() == View.VISIBLE) {
            animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_out);
            learnDeck.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The button is hidden only when the slide-out ends, so the whole slide-out
                    // plays before it disappears.
                    learnDeck.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

        }
    }


    @Override
    public void onCreateCustomStudySession() {
        // A custom study session changes the deck counts, so the tree is reloaded.
        updateDeckList();

    }

    private Dialog mCustomStudyDialog;

    /**
     * Builds a centered, transparent-background dialog showing the deck's total new and review
     * cards, with fields to extend each limit. When both totals are 0, the start button is
     * disabled and shows the limit-reached text.
     */
    private void showCustomStudyDialog(Collection col) {
        mCustomStudyDialog = new Dialog(this);
        View custom_study_dialog = View.inflate(this, R.layout.custom_study_dialog, null);
        mCustomStudyDialog.setContentView(custom_study_dialog);
        Window dialogWindow = mCustomStudyDialog.getWindow();
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        EditText addNewCard = mCustomStudyDialog.findViewById(R.id.add_new_card);
        EditText addRevCard = mCustomStudyDialog.findViewById(R.id.add_rev_card);
        int totalNewForCurrentDeck = col.getSched().totalNewForCurrentDeck();
        int totalRevForCurrentDeck = col.getSched().totalRevForCurrentDeck();
        TextView content = mCustomStudyDialog.findViewById(R.id.content);
        content.setText(String.format(getString(R.string.custom_study_dialog_content), totalNewForCurrentDeck, totalRevForCurrentDeck));
        TextView start = mCustomStudyDialog.findViewById(R.id.start);
        if (totalNewForCurrentDeck + totalRevForCurrentDeck == 0) {
            start.setEnabled(false);
            start.setText(getString(R.string.studyoptions_limit_reached));
        } else {
            start.setOnClickListener((view) -> {
                int extendNew, extendRev;
                try {
                    // An empty or non-numeric entry becomes 0. For example, "5" and "" give
                    // extendNew 5 and extendRev 0.
                    extendNew = Integer.parseInt(addNewCard.getText().toString());
                } catch (Exception e) {
                    extendNew = 0;
                }

                try {
                    extendRev = Integer.parseInt(addRevCard.getText().toString());
                } catch (Exception e) {
                    extendRev = 0;
                }
                // Each extension is saved to preferences and to the current deck under "extendNew"
                // or "extendRev", then applied in its own extendLimits call: new first, review
                // second. The Reviewer is then opened with request code 901.
                preference.edit().putInt("extendNew", extendNew).apply();
                Deck deck = col.getDecks().current();
                deck.put("extendNew", extendNew);
                col.getDecks().save(deck);
                col.getSched().extendLimits(extendNew, 0);

                preference.edit().putInt("extendRev", extendRev).apply();
                deck.put("extendRev", extendRev);
                col.getDecks().save(deck);
                col.getSched().extendLimits(0, extendRev);
                startActivityForResultWithoutAnimation(new Intent(this, Reviewer.class), 901);
                mCustomStudyDialog.dismiss();
            });
        }
        // The content variable is reused for the cancel view, which only closes the dialog.
        content = mCustomStudyDialog.findViewById(R.id.cancel);
        content.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCustomStudyDialog.dismiss();

            }
        });
        mCustomStudyDialog.setCanceledOnTouchOutside(true);
        mCustomStudyDialog.setCancelable(true);
        mCustomStudyDialog.show();
    }


    @Override
    public void onExtendStudyLimits() {
        updateDeckList();
    }

    /**
     * The first load of the deck tree happens here, once the collection is available.
     */
    @Override
    public void onCollectionLoaded(Collection col) {//page load data
        super.onCollectionLoaded(col);
        updateDeckList();
    }


    @Override
    public void onResume() {//page onResume
        super.onResume();
        if (currentDeck != null) {
            // Selects this screen's deck again, because __renderPage matches tree nodes against
            // the collection's selected deck, and another screen may have changed it.
            getCol().getDecks().select(currentDeck.getLong("id"));
        }
        refreshState();
    }


    /**
     * Loads the due tree for the current deck in the background. UpdateDeckListListener delivers
     * it to setCurrentDueTree.
     */
    private void updateDeckList() {
        TaskManager.launchCollectionTask(
                new CollectionTask.LoadDeckAim(currentDeck.getLong("id")),
                updateDeckListListener()
        );
    }

    private <T extends AbstractDeckTreeNode<T>> UpdateDeckListListener<T> updateDeckListListener() {
        return new UpdateDeckListListener<>(this);
    }

    /**
     * Before the load, it shows a progress bar only when the collection is not yet open. After the
     * load, it hides the bar; a null result is logged and leaves the screen unchanged.
     */
    public static class UpdateDeckListListener<T extends AbstractDeckTreeNode<T>>
            extends TaskListenerWithContext<DeckInfoActivity, Void, List<DeckDueTreeNode>> {
        public UpdateDeckListListener(DeckInfoActivity deckInfoActivity) {
            super(deckInfoActivity);
        }


        @Override
        public void actualOnPreExecute(@NonNull DeckInfoActivity deckInfoActivity) {

            if (!deckInfoActivity.colIsOpen()) {
                deckInfoActivity.showProgressBar();
            }
            Timber.d("Refreshing deck list");
        }


        @Override
        public void actualOnPostExecute(@NonNull DeckInfoActivity deckInfoActivity, @Nullable List<DeckDueTreeNode> result) {
            Timber.i("Updating deck list UI");
            deckInfoActivity.hideProgressBar();

            if (result == null) {
                Timber.e("null result loading deck counts");
                return;
            }
            deckInfoActivity.setCurrentDueTree(result);
            Timber.d("Startup - Deck List UI Completed");
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {//page option menu prepared

        // The menu is cleared and inflated again on every prepare, so the pause item's title
        // always reflects the current pauseList.
        menu.clear();
        getMenuInflater().inflate(R.menu.deck_menu, menu);

        // Wrapping in "/" matches whole ids only. For example, with pauseList "12/34/", id 34
        // matches "/34/" while id 4 does not, because "/4/" is absent.
        if (("/" + pauseList).contains("/" + currentDeck.getLong("id") + "/")) {
            menu.findItem(R.id.action_pause_deck).setTitle(getString(R.string.learn_deck));
        } else {
            menu.findItem(R.id.action_pause_deck).setTitle(getString(R.string.pause_deck));
        }
        mToolbarSearchView = (SearchView) menu.findItem(R.id.deck_picker_action_filter).getActionView();
        mToolbarSearchView.setQueryHint(this.getString(R.string.search_decks));

        mToolbarSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                if (mDeckListAdapter != null) {
                    // Each query change filters the subdeck list through the adapter's filter,
                    // once the adapter exists.
                    mDeckListAdapter.getFilter().filter(newText);
                }
                return true;
            }


            @Override
            public boolean onQueryTextSubmit(String query) {
                // Remove SearchView focus
                mToolbarSearchView.clearFocus();
                return true;
            }
        });
        MenuItem menuItem = menu.findItem(R.id.action_review_setting);
        // The review setting item is hidden in quiz mode.
        if (mQuizeletMode) {
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {//page menu option item selected
        /** Handle item selection */
        int itemId = item.getItemId();
        if (itemId == R.id.action_add_note) {
            addNote();
            return true;

        } else if (itemId == R.id.action_add_subdeck) {
            createSubDeckDialog(currentDeck.getLong("id"));
            return true;
        } else if (itemId == R.id.action_add_notes){
            Intent intent = new Intent(this, ImportNotesActivity.class);
            intent.putExtra("function", 0);
            startActivityWithAnimation(intent, ActivityTransitionAnimation.Direction.FADE);
            return true;
        } else if (itemId == R.id.action_rename_deck) {
            renameDeckDialog(currentDeck.getLong("id"));
            return true;
        } else if (itemId == R.id.action_custom_study) {
            // Opens the custom study dialog with arguments 0 and the current deck's id.
            CustomStudyDialog dialog = new CustomStudyDialog(getCol(), this);
            dialog.withArguments(0, currentDeck.getLong("id"));
            showDialogFragment(dialog);
            return true;
        } else if (itemId == R.id.action_pause_deck) {
            pausedeck(currentDeck.getLong("id"));
            return true;
        } else if (itemId == R.id.action_reset_card_progress) {
            onResetProgress(currentDeck.getLong("id"));
            return true;
        } else if (itemId == R.id.action_review_setting) {
            startActivityWithAnimation(new Intent(this, SimpleSettingActivity.class), ActivityTransitionAnimation.Direction.START);
            return true;
        } else if (itemId == R.id.action_delete) {
            confirmDeckDeletion(currentDeck.getLong("id"));
            return true;
        } else if (itemId == R.id.action_export) {
            exportDeck(currentDeck.getLong("id"));
            return true;
        } else if (itemId == R.id.action_deck_options) {
            // Filtered (dynamic) decks open FilteredDeckOptions and regular decks open
            // DeckOptions; both receive the deck id as "did".
            if (getCol().getDecks().isDyn(currentDeck.getLong("id"))) {//filtered Deck
                Intent intent = new Intent(this, FilteredDeckOptions.class);
                intent.putExtra("did", currentDeck.getLong("id"));
                startActivityWithAnimation(intent, ActivityTransitionAnimation.Direction.FADE);
            } else {
                Intent intent = new Intent(this, DeckOptions.class);
                intent.putExtra("did", currentDeck.getLong("id"));
                startActivityWithAnimation(intent, ActivityTransitionAnimation.Direction.FADE);
            }
            return true;
        } else if (itemId == R.id.action_card_browser) {
            startActivityForResultWithAnimation(
                    new Intent(this, CardBrowser.class),
                    101,
                    ActivityTransitionAnimation.Direction.START
            );
            return true;
        } else if (itemId == R.id.action_export_excel) {
            // Searches for the current deck's cards by quoted name with no ordering. The results
            // go to SearchCardsHandler, which starts the Excel export.
            TaskManager.launchCollectionTask(new CollectionTask.SearchCards("deck:\"" + currentDeck.getString("name") + "\" ", new SortOrder.NoOrdering(), 5, 0, 0), new SearchCardsHandler());
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the search result in mCards and starts the export only when at least one card was
     * found, because exportExcel reads the first card to build its first sheet.
     */
    public class SearchCardsHandler extends TaskListener {

        private SearchCardsHandler() {
        }


        @Override
        public void onPreExecute() {
        }


        @Override
        public void onPostExecute(Object result) {
            SearchService.SearchCardsResult multiColumnSearch = (SearchService.SearchCardsResult) result;
            if (multiColumnSearch != null) {
                mCards = multiColumnSearch.getResult();
                if (mCards.size() > 0) {
                    exportExcel();
                }
            }
        }
    }

    public void exportExcel() {
        // Builds the workbook on a background thread. The progress dialog is created before
        // start(), so the thread finds it however fast it runs. UI work is posted
        // back with runOnUiThread.
        progressDialog = new MaterialDialog.Builder(this).title(getString(R.string.export_deck)).content(getString(R.string.download_context)).progress(false, 100, false)
                .cancelable(false).negativeText(getString(R.string.dialog_cancel)).onNegative((dialog1, which) -> {
                    dialog1.dismiss();

                }).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    modelList.clear();
                    sheets.clear();
//0 创建工作簿对象
                    Workbook workbook = new XSSFWorkbook();
//1.2  创建表单对象
                    Model model = getCol().getModels().get(mCards.get(0).getCard().model().getLong("id"));
                    modelList.add(model.getLong("id") + "");
                    List<String> field = new ArrayList<>();
                    field.add(getString(R.string.menu));
                    field.addAll(model.getFieldsNames());
                    field.add("id");
                    sheets.add(workbook
                            .createSheet(model.getString("name")));
//2. 创建标题行(第一行)
                    int titleRowNum = 0;//起始行索引和Excel是一样的
                    Row row = sheets.get(0).createRow(titleRowNum);//创建行对象
                    for (int i = 0, len = field.size(); i < len; i++) {
//加的宽度
                        sheets.get(0).setColumnWidth(i, 256 * 25);
                        row.createCell(i).setCellValue(field.get(i));// 创建单元格 创建标题行单元格
                    }

                    // ofModelSheet indexes both sheets and dirStrings for the note type being
                    // written.
                    int ofModelSheet = 0;
                    int dirRow = 0;
                    Sheet spExcel = sheets.get(ofModelSheet);
                    // Sorts cards by the length of their deck name, shortest first. Because
                    // Collections.sort is stable, cards with equal name lengths keep their order.
                    // For example, cards in "A" come before cards in "A::B".
                    Collections.sort(mCards, new Comparator<CardBrowser.CardCache>() {
                        @Override
                        public int compare(CardBrowser.CardCache o1, CardBrowser.CardCache o2) {
                            String s1 = getCol().getDecks().get(o1.getCard().getDid()).getString("name");
                            String s2 = getCol().getDecks().get(o2.getCard().getDid()).getString("name");
                            if (s1.length() > s2.length()) {
                                return 1;
                            }
                            if (s1.length() < s2.length()) {
                                return -1;
                            }
                            return 0;
                        }
                    });
                    // One list per sheet of the deck heading labels already written there,
                    // starting with the first sheet's list.
                    List<List<String>> dirStrings = new ArrayList<>();
                    dirStrings.add(new ArrayList<String>());
                    for (int i = 0; i < mCards.size(); i++) {
                        // A note type without a sheet gets a new sheet, a header row, and a new
                        // heading list. Its id is appended to modelList in step with sheets, so
                        // later lookups by index find the same sheet.
                        if (!modelList.contains(mCards.get(i).getCard().model().getLong("id") + "")) {
                            Model model1 = mCards.get(i).getCard().model();
                            modelList.add(model1.getLong("id") + "");
                            spExcel = workbook
                                    .createSheet(model1.getString("name"));
                            sheets.add(spExcel);
                            field.clear();
                            field.add(getString(R.string.menu));
                            field.addAll(model1.getFieldsNames());
                            field.add("id");

                            row = spExcel.createRow(titleRowNum);//创建行对象

                            for (int x = 0, len = field.size(); x < len; x++) {
                                spExcel.setColumnWidth(x, 256 * 25);
                                row.createCell(x).setCellValue(field.get(x));// 创建单元格 创建标题行单元格
                            }
                            dirStrings.add(new ArrayList<String>());
                            ofModelSheet = dirStrings.size() - 1;

                        } else {
                            // When the card's note type differs from the current sheet, it
                            // switches to that type's sheet by matching ids in modelList, and
                            // rebuilds the field list so columns match that sheet's header.
                            if (!spExcel.getSheetName().equals(mCards.get(i).getCard().model().getString("name"))) {
                                for (int n = 0; n < modelList.size(); n++) {
                                    if (modelList.get(n).equals(mCards.get(i).getCard().model().getLong("id") + "")) {
                                        Model model1 = mCards.get(i).getCard().model();

                                        spExcel = sheets.get(n);
                                        field.clear();
                                        field.add(getString(R.string.menu));
                                        field.addAll(model1.getFieldsNames());
                                        field.add("id");
                                        ofModelSheet = n;
                                        break;
                                    }
                                }
                            }
                        }
                        String trueDeck = getCol().getDecks().get(mCards.get(i).getCard().getDid()).getString("name");
                        String[] first = trueDeck.split("::");
                        StringBuilder builder = new StringBuilder();
                        dirRow = spExcel.getLastRowNum();
                        // Write a heading row for each deck level not yet listed on this sheet
                        for (int x = 0; x < first.length; x++) {
                            if (x != 0) {
                                builder.append("      ");
                            }
                            if ((trueDeck.contains("::") && dirRow == 0) || !dirStrings.get(ofModelSheet).contains(builder.toString() + "dir" + (x + 1) + ":" + first[x])) {

                                row = spExcel.createRow(spExcel.getLastRowNum() + 1);
                                row.setHeightInPoints(28);
                                row.createCell(0).setCellValue(builder.toString() + "dir" + (x + 1) + ":" + first[x]);
                                dirStrings.get(ofModelSheet).add(builder.toString() + "dir" + (x + 1) + ":" + first[x]);
                                // After a level is written, every remembered label for a deeper
                                // level on this sheet is blanked. Those levels then print again
                                // under the new parent; for example, after a new "dir1:B", an
                                // earlier "dir2" entry is cleared so B's subdecks get their own
                                // headings.
                                int count = x + 1;
                                while (count < first.length) {
                                    for (int z = 0; z < dirStrings.get(ofModelSheet).size(); z++) {
                                        if (dirStrings.get(ofModelSheet).get(z).contains("dir" + (count + 1))) {
                                            dirStrings.get(ofModelSheet).set(z, "");
                                        }
                                    }
                                    count++;
                                }
                            }
                        }

                        // Card rows leave column 0 empty, fill the middle columns from the note's
                        // fields by name, and put the card id in the last column. For example,
                        // header [menu, Front, Back, id] gives "", the Front value, the Back value
                        // and the id.
                        row = spExcel.createRow(spExcel.getLastRowNum() + 1);
                        row.setHeightInPoints(28);
                        for (int x = 0; x < field.size(); x++) {
                            Cell cell = row.createCell(x);
                            if (x == field.size() - 1) {
                                cell.setCellValue(mCards.get(i).getId() + "");
                                continue;
                            }
                            if (x == 0) {
                                continue;
                            }
                            cell.setCellValue(mCards.get(i).getCard().note().getItem(field.get(x)));

                        }
                        if (progressDialog != null) {
                            // Progress is the integer percentage of cards processed. For example,
                            // card 50 of 200 sets 25.
                            progressDialog.setProgress((100 * i) / mCards.size());
                        }
                    }
                    // The workbook is saved in the collection directory as the deck's full name
                    // plus ".xlsx". The directory is created when its path is not an existing
                    // file.
                    String path = CollectionHelper.getCurrentAnkiDroidDirectory(DeckInfoActivity.this);
                    File dir = new File(path);
                    if (!dir.isFile()) {
                        dir.mkdir();
                    }
                    File file = new File(dir, currentDeck.getString("name") + ".xlsx");
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    //把相应的Excel 工作簿存盘
                    workbook.write(fileOutputStream);

                    fileOutputStream.flush();
                    fileOutputStream.close();
                    // The completion dialog is posted to the UI thread and skipped when the
                    // activity is finishing. An IOException is only printed.
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                if (!isFinishing()) {
                                    new MaterialDialog.Builder(DeckInfoActivity.this).content(String.format(getString(R.string.excel_directory), dir)).cancelable(true)
                                            .positiveColorRes(R.color.wb_fg_color_inv).positiveText(getString(R.string.dialog_ok)).onPositive((dialog, which) -> {

                                            dialog.dismiss();

                                    }).show();
                                }
                            }
                        });
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    /**
     * Reads a POI cell as text: null gives "", numeric cells go through String.valueOf on the
     * double (so 3 becomes "3.0"), booleans give "true" or "false", and any other type is read as
     * a string. It overloads the inherited getString by parameter type.
     */
    public String getString(Cell cell) {
        if (cell == null) {
            return "";
        }
        if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {// 判断当前的cell是否为Numeric
            return String.valueOf(cell.getNumericCellValue());// 如果是Numeric类型,则将此cell的值转换为Numeric,并转换为String类型
        } else if (cell.getCellType() == Cell.CELL_TYPE_BOOLEAN) {// boolean cell
            return String.valueOf(cell.getBooleanCellValue());
        } else {// 否则(如果不是数字类型,比如说是String类型),则按String类型读取
            return cell.getStringCellValue();
        }

    }

    /**
     * Does nothing until the collection is open. It refuses to delete the default deck (id 1). It
     * deletes an empty deck at once and otherwise asks for confirmation.
     */
    public void confirmDeckDeletion(long did) {
        Resources res = getResources();

        if (!colIsOpen()) {
            return;// collection not yet opened
        }
        if (did == 1) {// The default deck cannot be deleted
            UIUtils.showSimpleSnackbar(this, R.string.delete_deck_default_deck, true);
            dismissAllDialogFragments();
            return;
        }

        // Get the number of cards contained in this deck and its subdecks
        TreeMap<String, Long> children = getCol().getDecks().children(did);
        // Collects the deck's own id followed by the id of each descendant returned by children.
        // For example, a deck with two subdecks gives an array of three ids.
        long[] dids = new long[children.size() + 1];
        dids[0] = did;
        int ii = 1;
        for (Long l : children.values()) {
            dids[ii] = l;
            ii++;
        }
        String cids_str = Utils.ids2str(dids);
        // Counts cards whose deck (did) or original deck (odid) is in the list, so cards currently
        // moved into filtered decks still count toward their home deck.
        int cnt = getCol().getDb().queryScalar("select count() from cards where did in " + cids_str + " or odid in " + cids_str);

        // If the deck is empty then it is deleted without asking for confirmation
        if (cnt == 0) {
            deleteDeck(did);
            dismissAllDialogFragments();
            // otherwise we show a standard confirmation dialog
        } else {
            String deckName = getCol().getDecks().name(did);
            String msg;
            // Filtered decks use the cram deck message. Other decks use a plural message with the
            // card count.
            if (getCol().getDecks().isDyn(did)) {
                msg = res.getString(R.string.delete_cram_deck_message, deckName);
            } else {
                msg = res.getQuantityString(R.plurals.delete_deck_message, cnt, deckName, cnt);
            }
            DeckPickerConfirmDeleteDeckDialog deckPickerConfirmDeleteDeckDialog = DeckPickerConfirmDeleteDeckDialog.newInstance(msg);
            showDialogFragment(deckPickerConfirmDeleteDeckDialog);
        }
    }


    public void deleteContextMenuDeck() {
        // Deletes the current deck directly, with no card count check.
        deleteDeck(currentDeck.getLong("id"));
    }

    public void deleteDeck(long did) {
        // DeleteDeckListener shows progress, and afterwards closes this screen and clears the
        // deck's stored learn data.
        TaskManager.launchCollectionTask(new CollectionTask.DeleteDeck(did),
                deleteDeckListener(did));
    }

    public void exportDeck(long did) {
        // Shows the export dialog with a message naming the deck; ActivityExportingDelegate
        // handles the rest.
        String msg = getResources().getString(R.string.confirm_apkg_export_deck, getCol().getDecks().get(did).getString("name"));
        mExportingDelegate.showExportDialog(msg, did);
    }

    /**
     * The reset runs only after the user confirms in the dialog.
     */
    public void onResetProgress(long id) {
        ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setArgs(getString(R.string.reset_card_dialog_title), getString(R.string.reset_alert));
        dialog.setConfirm(() -> {
            Timber.i("CardBrowser:: ResetProgress button pressed");
            resetProgressNoConfirm(id);
        });
        showDialogFragment(dialog);
    }

    public void pausedeck(long did) {
        // pauseList is a run of "id/" entries, such as "12/34/". This toggles the entry for did,
        // then persists the list and reloads. A leading "/" makes only whole ids match.
        if (("/" + pauseList).contains("/" + did + "/")) {
            // Removing an entry: for example, removing 12 from "12/34/" turns "/12/34/" into
            // "/34/", and substring(1) stores "34/".
            pauseList = ("/" + pauseList).replace("/" + did + "/", "/").substring(1);
        } else {
            // Adding an entry: for example, adding 56 to "34/" gives "34/56/".
            pauseList += did + "/";
        }
        preference.edit().putString("pause_deck_list", pauseList).apply();
        // The list is reloaded with the new pause state. The menu title changes the next time the
        // menu is prepared.
        updateDeckList();
        dismissAllDialogFragments();
    }

    // 刷新状态
    public void refreshState() {
        // Reloads only when the collection is open; otherwise onCollectionLoaded performs the
        // first load.
        if (colIsOpen()) {
            updateDeckList();
        }
    }


    /**
     * Nested decks pass their full name with setStandDeckName and show only the last segment for
     * editing. After a rename, the header shows the last segment of the new name and the tree is
     * reloaded.
     */
    public void renameDeckDialog(long did) {
        Resources res = getResources();
        String oldName = getCol().getDecks().name(did);

        CreateDeckDialog renameDeckDialog = new CreateDeckDialog(this, R.string.rename_deck, CreateDeckDialog.DeckDialogType.RENAME_DECK, null);

        String deckName;
        if (oldName.contains("::")) {
            renameDeckDialog.setStandDeckName(oldName);
            deckName = oldName.substring(oldName.lastIndexOf("::") + 2);
        } else {
            deckName = oldName;
        }
        renameDeckDialog.setDeckName(deckName);//显示
        renameDeckDialog.setOnNewDeckCreated((deckId) -> {
            dismissAllDialogFragments();
            String newName = getCol().getDecks().name(deckId);

            if (newName.contains("::")) {
                this.deckName.setText(newName.substring(newName.lastIndexOf("::") + 2));
            } else {
                this.deckName.setText(newName);
            }
            updateDeckList();
        });
        renameDeckDialog.showDialog();

    }

    public void resetProgressNoConfirm(long id) {
        // Resets the cards returned by cids for this deck in a background task.
        // ResetProgressCardHandler reports the count and refreshes the screen.
        List<Long> cids = getCol().getDecks().cids(id);
        TaskManager.launchCollectionTask(
                new SchedulerService.ResetCards(cids)
                        .toDelegate(),
                resetProgressCardHandler());
    }


    @Override
    public void onBackPressed() {
        // Back first closes the learn-mode panel if it is open, and leaves the screen only when
        // the panel is hidden.
        if (layoutLearn.getVisibility() == View.VISIBLE) {
            layoutLearn.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDeckListAdapter != null) {
            // Stops any speech from the adapter when the screen leaves the foreground.
            mDeckListAdapter.stopSpeech();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mDeckListAdapter != null) {
            // Calls shutdown on the adapter's textToSpeech when the screen is destroyed, if the
            // adapter was ever created.
            mDeckListAdapter.textToSpeech.shutdown();
        }
    }


}
