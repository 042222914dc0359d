/*
 * Shows the deck list inside a one-tab ViewPager whose page, the nested NewFragment, owns the
 * RecyclerView and DeckAdapter. refreshState launches background collection tasks, either LoadDeck
 * or LoadDeckCounts. Their UpdateDeckListListener stores the resulting tree in mDueTree and calls
 * __renderPage. __renderPage switches between the list and an empty placeholder, rebuilds the
 * nested adapter, fills the new, review and time counters, and scrolls to the current deck. Menu
 * actions mostly call methods on the static MainActivity instance. Row taps in the nested fragment
 * select a deck and open a screen for it, and long taps open a context menu dialog. Both fragments
 * read the collection through the CollectionHelper singleton and skip transitions when the
 * "safeDisplay" preference is set.
 */
package com.edu.anki.activity;

import static android.content.Intent.FLAG_ACTIVITY_NO_ANIMATION;
import static androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE;
import static com.edu.anim.ActivityTransitionAnimation.Direction.START;
import static com.edu.anim.ActivityTransitionAnimation.slide;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.edu.anim.ActivityTransitionAnimation.Direction;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CardBrowser;
import com.edu.anki.CollectionHelper;
import com.edu.anki.ModelBrowser;
import com.edu.anki.R;
import com.edu.anki.StudyOptionsActivity;
import com.edu.anki.StudyOptionsFragment;
import com.edu.anki.UIUtils;
import com.edu.anki.dialogs.CreateDeckDialog;
import com.edu.anki.dialogs.DeckPickerContextMenu;
import com.edu.anki.stats.AnkiStatsTaskHandler;
import com.edu.anki.widgets.DeckAdapter;
import com.edu.async.CollectionTask;
import com.edu.async.TaskListenerWithContext;
import com.edu.async.TaskManager;
import com.edu.libanki.Collection;
import com.edu.libanki.Utils;
import com.edu.libanki.sched.AbstractDeckTreeNode;
import com.edu.utils.VerticalItemDecoration;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Host fragment whose view fields are bound in initView during onCreateView, so any method that
 * touches them, or learnFragment, needs the view to exist first.
 */
public class DeckFragment extends Fragment {
    private View rootView;
    /**
     * Index of the page the pager last made primary, written by the adapter's setPrimaryItem.
     */
    private int currentFragment = 0;
    private RelativeLayout mDeckPickerContent;
    private LinearLayout mNoDecksPlaceholder;
    private Toolbar toolbar;
    private TextView mReviewSummaryTextView;
    private TextView newContent;
    private TextView oldContent;
    private TextView persumeTime;
    private int mShortAnimDuration;
    private TabLayout tabLayout;
    private ViewPager listViewPager;
    /**
     * Tab titles; the pager adapter takes its page count and titles from this list, matched by
     * index with the newFragments list built in initView.
     */
    private List<String> tabsList = new ArrayList<>();
    /**
     * Last deck tree delivered by a load task; it stays null until the first load completes, and
     * refreshState uses that to queue a full deck load.
     */
    public List<? extends AbstractDeckTreeNode<?>> mDueTree;
    private static final int SWIPE_TO_SYNC_TRIGGER_DISTANCE = 400;
    private SearchView mToolbarSearchView;
    private NewFragment learnFragment, pauseFragment;
    /**
     * When true, study options load into a child container instead of a separate activity, and the
     * undo menu item stays hidden.
     */
    public Boolean mFragmented = false;
    private List<Long> decksList = new ArrayList<>();
    /**
     * Kept from onCreate so initView, which runs later from onCreateView, can find the saved child
     * fragment.
     */
    private Bundle savedInstance;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedInstance = savedInstanceState;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.deck_picker,container,false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);

        rootView = view;
        initView(view);

        return view;
    }

    private void initView(View view) {
        mDeckPickerContent = view.findViewById(R.id.deck_picker_content);
        mNoDecksPlaceholder = view.findViewById(R.id.no_decks_placeholder);
        toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        // The toolbar becomes the activity's action bar; refresh sets it again, so it is re-bound
        // each time this fragment refreshes.
        activity.setSupportActionBar(toolbar);

        // Both views start hidden; __renderPage chooses which to show once deck data arrives, and
        // its fade logic reads these visibilities to decide what to animate.
        mDeckPickerContent.setVisibility(View.GONE);
        mNoDecksPlaceholder.setVisibility(View.GONE);

        toolbar.setTitle(getString(R.string.app_name));
        toolbar.setTitleTextAppearance(getContext(), R.style.title_actionbar);

        mReviewSummaryTextView = view.findViewById(R.id.today_stats_text_view);
        newContent = view.findViewById(R.id.new_cards);
        oldContent = view.findViewById(R.id.old_cards);
        persumeTime = view.findViewById(R.id.persume_time);
        // System short animation duration in milliseconds, used for fade lengths and for the delay
        // between a fade-out and the following fade-in.
        mShortAnimDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        tabLayout = view.findViewById(R.id.tab_layout);
        listViewPager = view.findViewById(R.id.list_viewpager);

        tabsList.add(getString(R.string.learning_deck));
        for (String currentTab: tabsList) {
            tabLayout.addTab(tabLayout.newTab().setText(currentTab));
        }

        List<Fragment> newFragments = new ArrayList<>();

        // A fresh start creates a new child fragment; after recreation the child manager has
        // already restored it, so it is looked up under the key written in onSaveInstanceState
        // instead of being duplicated.
        if(savedInstance == null) {
            learnFragment = new NewFragment();
        } else {
            learnFragment = (NewFragment)
                    getChildFragmentManager().getFragment(savedInstance, "LEARNFRAGMENT");
        }
        newFragments.add(learnFragment);

        // FragmentPagerAdapter keeps page fragments in the child manager and calls getItem only
        // when a page is first created; positions map to newFragments by index.
        listViewPager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public int getCount() {
                return tabsList.size();
            }

            @NonNull
            @Override
            public Fragment getItem(int position) {
                return newFragments.get(position);
            }

            @Override
            public @Nullable
            CharSequence getPageTitle(int position) {
                return tabsList.get(position);
            }

            @Override
            public void setPrimaryItem(@NonNull ViewGroup container, int position, @NonNull Object
                    object) {
                super.setPrimaryItem(container, position, object);
                // Tracks the visible page whenever the pager settles its primary item.
                currentFragment = position;
            }
        });

        // Tabs are filled from the adapter's page titles during this setup; with autoRefresh false
        // they are not rebuilt when the adapter's data changes later.
        tabLayout.setupWithViewPager(listViewPager,false);

        listViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * replace swaps out any fragment already in that container; the transaction is not added to
     * the back stack, so Back does not reverse it.
     */
    private void loadStudyOptionsFragment(boolean withDeckOptions) {
        Fragment fragment = StudyOptionsFragment.newInstance(withDeckOptions);
        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.replace(R.id.studyoptions_fragment, fragment);
        ft.commit();
    }

    /**
     * In the single-pane case the flag travels as the "withDeckOptions" extra of an activity
     * started for a result with request code 11.
     */
    private void openStudyOptions(boolean withDeckOptions) {
        if (mFragmented) {
            loadStudyOptionsFragment(withDeckOptions);
        } else {
            Intent intent = new Intent();
            intent.putExtra("withDeckOptions", withDeckOptions);
            intent.setClass(getContext(), StudyOptionsActivity.class);
            startActivityForResultWithAnimation(intent, 11, START);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Timber.d("onResume()");

        // Reloads deck data each time the fragment becomes visible, including when returning from
        // an activity it started.
        refreshState();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        // The child is stored only when added, because putFragment needs a fragment attached to
        // this manager; the key matches the lookup in initView.
        FragmentManager fm = getChildFragmentManager();
        if (learnFragment != null) {
            if (learnFragment.isAdded())
                fm.putFragment(out, "LEARNFRAGMENT", learnFragment);
        }
        super.onSaveInstanceState(out);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // Only runs after recreation; a fresh start relies on onResume alone.
        if (savedInstanceState != null) {
            refreshState();
        }
    }

    /**
     * Reads the "safeDisplay" flag from the app's shared preferences, defaulting to false; when
     * true, fades and activity transitions are skipped.
     */
    public boolean animationDisabled() {
        SharedPreferences preferences = AnkiDroidApp.getSharedPrefs(getContext());
        return preferences.getBoolean("safeDisplay", false);
    }

    /**
     * Shorthand with no vertical offset; the default start action makes the view visible when the
     * animation begins.
     */
    public static ViewPropertyAnimator fadeIn(View v, int duration) {
        return fadeIn(v, duration, 0);
    }

    /**
     * Resets alpha to 0 and offsets the view by yTranslation, then animates back to full opacity
     * at its rest position and runs onStart as the animation begins. The returned animator starts
     * on the next frame, so callers can still adjust it, as __renderPage does with setStartDelay.
     */
    public static ViewPropertyAnimator fadeIn(View v, int duration, float yTranslation, Runnable
            onStart) {
        v.setAlpha(0f);
        v.setTranslationY(yTranslation);
        return v.animate()
                .alpha(1)
                .translationY(0)
                .setDuration(duration)
                .withStartAction(onStart);
    }

    public static ViewPropertyAnimator fadeIn(View v, int duration, float yTranslation) {
        return fadeIn(v, duration, yTranslation, () -> v.setVisibility(View.VISIBLE));
    }

    public static ViewPropertyAnimator fadeOut(View v, int duration) {
        return fadeOut(v, duration, 0);
    }

    /**
     * Mirror of fadeIn: starts at alpha 1 and rest position, slides by yTranslation while fading
     * out, and runs onEnd when finished.
     */
    public static ViewPropertyAnimator fadeOut(View v, int duration, float yTranslation, Runnable
            onEnd) {
        v.setAlpha(1f);
        v.setTranslationY(0);
        return v.animate()
                .alpha(0)
                .translationY(yTranslation)
                .setDuration(duration)
                .withEndAction(onEnd);
    }

    public static ViewPropertyAnimator fadeOut(View v, int duration, float yTranslation) {
        // The default end action sets GONE, so the faded view stops taking layout space.
        return fadeOut(v, duration, yTranslation, () -> v.setVisibility(View.GONE));
    }
    
    /**
     * Asks the shared CollectionHelper instance; callers skip collection work when this returns
     * false.
     */
    public boolean colIsOpen() {
        return CollectionHelper.getInstance().colIsOpen();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        Timber.d("onCreateOptionsMenu()");
        // Drops any items already in the menu before inflating this fragment's own menu.
        menu.clear();
        inflater.inflate(R.menu.deck_picker, menu);
        // Actions that touch storage are disabled while external storage is not mounted.
        boolean sdCardAvailable = AnkiDroidApp.isSdCardMounted();
        menu.findItem(R.id.action_sync).setEnabled(sdCardAvailable);
        menu.findItem(R.id.action_new_filtered_deck).setEnabled(sdCardAvailable);
        menu.findItem(R.id.action_check_database).setEnabled(sdCardAvailable);
        menu.findItem(R.id.action_check_media).setEnabled(sdCardAvailable);
        menu.findItem(R.id.action_empty_cards).setEnabled(sdCardAvailable);

        MenuItem searchItem = menu.findItem(R.id.deck_picker_action_filter);
        mToolbarSearchView = (SearchView) searchItem.getActionView();
        mToolbarSearchView.setQueryHint(getString(R.string.search_decks));

        mToolbarSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listViewPager.setCurrentItem(1);
            }
        });

        mToolbarSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Each keystroke goes to the nested adapter's Filter; learnFragment's list must
                // already have been created because mRecyclerView is read directly.
                Filterable filterable = (Filterable) learnFragment.mRecyclerView.getAdapter();

                if (filterable != null) {
                    Filter flt = filterable.getFilter();

                    if (flt != null) {
                        flt.filter(newText);
                    }
                }

                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus, which hides the keyboard; filtering already
                // happened while typing.
                mToolbarSearchView.clearFocus();
                return true;
            }
        });

        // While the collection is closed the undo item keeps its inflated state; otherwise it
        // shows only in single-pane mode with undo available, titled with the name of the action
        // undo would reverse.
        if(colIsOpen()) {
            if (!mFragmented && getCol().undoAvailable()) {
                Resources res = getResources();
                menu.findItem(R.id.action_undo).setVisible(true);
                String undoString = res.getString(R.string.studyoptions_congrats_undo,
                        getCol().undoName(res));
                menu.findItem(R.id.action_undo).setTitle(undoString);
            } else {
                menu.findItem(R.id.action_undo).setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int itemId = item.getItemId();
        // Most actions delegate to the instance held in MainActivity's static activity field,
        // which must be a MainActivity for these casts.
        if (itemId == R.id.action_undo) {
            Timber.i("DeckPicker:: Undo button pressed");
            ((MainActivity) MainActivity.activity).undo();
            return true;
        }

        if (itemId == R.id.action_import) {
            Timber.i("DeckPicker:: Import button pressed");
            ((MainActivity) MainActivity.activity).importFile();
            return true;
        }

        if (itemId == R.id.action_import_excel) {
            Timber.i("DeckPicker:: Import excel button pressed");
            ((MainActivity) MainActivity.activity).importExcel();
            return true;
        }

        if (itemId == R.id.action_new_filtered_deck) {
            // Once the dialog creates the filtered deck, study options open with deck options
            // included.
            CreateDeckDialog createDeckDialog = new CreateDeckDialog(getContext(),
                    R.string.new_deck, CreateDeckDialog.DeckDialogType.FILTERED_DECK, null);
            createDeckDialog.setOnNewDeckCreated(newDeckId -> openStudyOptions(true));
            createDeckDialog.showFilteredDeckDialog();
            return true;
        }

        if (itemId == R.id.action_check_database) {
            Timber.i("DeckPicker:: Check database button pressed");
            ((MainActivity) MainActivity.activity).showDatabaseErrorDialog(6);
            return true;
        }

        if (itemId == R.id.action_check_media) {
            Timber.i("DeckPicker:: Check media button pressed");
            ((MainActivity) MainActivity.activity).showMediaCheckDialog(0);
            return true;
        }

        if (itemId == R.id.action_empty_cards) {
            Timber.i("DeckPicker:: Empty cards button pressed");
            ((MainActivity) MainActivity.activity).handleEmptyCards();
            return true;
        }

        if (itemId == R.id.action_model_browser_open) {
            Timber.i("DeckPicker:: Model browser button pressed");
            Intent i = new Intent(getContext(), ModelBrowser.class);
            // Opens the model browser for a result under request code 0, using the shared
            // transition handling.
            startActivityForResultWithAnimation(i, 0,
                    START);
            return true;
        }

        if (itemId == R.id.action_export) {
            Timber.i("DeckPicker:: Export collection button pressed");
            String apkgStr = getResources().getString(R.string.confirm_apkg_export);
            ((MainActivity) MainActivity.activity).exportFile(apkgStr);
            return true;
        }

        if (itemId == R.id.action_scan) {
            Timber.i("DeckPicker:: Qr Scan");
            // The "tag" extra names this fragment as the launcher of the scan activity.
            Intent intent = new Intent(getContext(), P2Activity.class);
            intent.putExtra("tag", "DeckFragment");
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void showProgressBar() {
        // Looked up on every call instead of cached, and a missing bar is ignored; rootView is set
        // in onCreateView, so this must not run before it.
        ProgressBar bar = rootView.findViewById(R.id.progress_bar);
        if (bar != null)
            bar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        ProgressBar bar = rootView.findViewById(R.id.progress_bar);
        if (bar != null)
            bar.setVisibility(View.GONE);
    }

    public void refresh() {
        // Does nothing while detached, since both the action bar and the collection calls need the
        // activity.
        if (getActivity() != null) {
            ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
            refreshState();
        }
    }

    /**
     * With no tree yet, a full LoadDeck is queued and then a LoadDeckCounts, so the first refresh
     * launches two load tasks; later refreshes queue only the counts load. A
     * LoadCollectionComplete task follows, launched without a listener.
     */
    public void refreshState() {
        if (colIsOpen()) {
            // blank the decklist display. This indicates to the user the reload has occurred.
            // Then queue it to be refreshed
            if (mDueTree == null) {
                updateDeckList(true);
            }
            updateDeckList();
        }

        if (colIsOpen()) {
            TaskManager.launchCollectionTask(new CollectionTask.LoadCollectionComplete());
        }
    }

    /*
     * Handler for update of deck list
     * Updates the deck list and the statistical information display
     */
    public void updateDeckList() {
        updateDeckList(false);
    }

    /**
     * true launches LoadDeck and false launches LoadDeckCounts; both report to a fresh
     * UpdateDeckListListener bound to this fragment.
     */
    private void updateDeckList(boolean shouldRestoreScrollPosition) {
        if (shouldRestoreScrollPosition) {
            // Full deck load; otherwise only the due counts are reloaded.
            TaskManager.launchCollectionTask(new CollectionTask.LoadDeck(), updateDeckListListener());
        } else {
            TaskManager.launchCollectionTask(new CollectionTask.LoadDeckCounts(), updateDeckListListener());
        }
    }

    /**
     * Generic helper so the listener's node type is inferred from each launch call.
     */
    private <T extends AbstractDeckTreeNode<T>> UpdateDeckListListener<T> updateDeckListListener() {
        return new UpdateDeckListListener<>(this);
    }

    /**
     * Listener bound to a DeckFragment through TaskListenerWithContext; its actualOn callbacks
     * receive that fragment as their first argument.
     */
    public static class UpdateDeckListListener<T extends AbstractDeckTreeNode<T>>
            extends TaskListenerWithContext<DeckFragment, Void, List<T>> {

        public UpdateDeckListListener(DeckFragment deckFragment) {
            super(deckFragment);
        }


        /**
         * @param fragment The DeckFragment which has been passed to us
         */
        @Override
        public void actualOnPreExecute(@NonNull DeckFragment fragment) {
            // The progress bar appears only when the collection is not yet open.
            if (!fragment.colIsOpen()) {
                fragment.showProgressBar();
            }
            Timber.d("Refreshing deck list");
        }


        @Override
        public void actualOnPostExecute(@NonNull DeckFragment fragment, List<T> result) {
            Timber.i("Updating deck list UI");
            // Hidden for every result, null included, so a failed load does not leave the bar
            // showing.
            fragment.hideProgressBar();
            if (result == null) {
                Timber.e("null result loading deck counts");
          } else {
                // Render the page
                fragment.mDueTree = result;
                fragment.__renderPage();
                // Update the mini statistics bar as well
                AnkiStatsTaskHandler.createReviewSummaryStatistics(fragment.getCol(), fragment.mReviewSummaryTextView);
                Timber.d("Startup - Deck List UI Completed");
            }
        }
    }

    /**
     * Renders mDueTree into the views. With no tree it queues a counts load and returns, and the
     * listener calls back here once the load completes. Otherwise it picks the placeholder or
     * list, rebuilds the nested adapter, sets the three counters and refocuses the list.
     */
    public void __renderPage() {
        if (null == mDueTree) {
            updateDeckList();
            return;
        }
        if (getContext() == null) {
            // Not attached to a context
            return;
        }

        // Empty means a tree of exactly one node with deck id 1 on a collection that reports
        // itself empty: a tree [1] on an empty collection gives true, while a tree [1, 5] gives
        // false.
        boolean isEmpty = mDueTree.size() == 1 && mDueTree.get(0).getDid() == 1 &&
                getCol().isEmpty();

        // Without animation the two views swap instantly.
        if (animationDisabled()) {
            mDeckPickerContent.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
            mNoDecksPlaceholder.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        } else {
            // An 8dp offset converted to pixels, for example 16px at display density 2.0.
            float translation =
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                            getResources().getDisplayMetrics());
            boolean recyclerViewVisible =
                    mDeckPickerContent.getVisibility() == View.VISIBLE;
            boolean placeholderVisible =
                    mNoDecksPlaceholder.getVisibility() == View.VISIBLE;

            long startDelay = 0;
            if (isEmpty) {
                if (recyclerViewVisible) {
                    fadeOut(mDeckPickerContent, mShortAnimDuration, translation);
                }
                if (!placeholderVisible) {
                    // When the other view is still visible and fading out, the fade-in waits two
                    // short durations, for example 400ms if config_shortAnimTime is 200, so the
                    // two fades do not overlap.
                    startDelay = recyclerViewVisible ? mShortAnimDuration * 2 : 0;
                    fadeIn(mNoDecksPlaceholder, mShortAnimDuration, translation).setStartDelay(startDelay);
                }
            } else {
                if (!recyclerViewVisible) {
                    startDelay = placeholderVisible ? mShortAnimDuration * 2 : 0;
                    fadeIn(mDeckPickerContent, mShortAnimDuration, translation).setStartDelay(startDelay);
                }
                if (placeholderVisible) {
                    fadeOut(mNoDecksPlaceholder, mShortAnimDuration, translation);
                }
            }
        }

        // The current query is reapplied in the empty case so the list stays filtered by what is
        // typed.
        CharSequence filter = mToolbarSearchView != null ? mToolbarSearchView.getQuery() : null;

        // Counters read 0 and the adapter is not rebuilt; the early return also skips the scroll
        // update at the end.
        if (isEmpty) {
            newContent.setText("0");
            oldContent.setText("0");
            persumeTime.setText("0");
            if(mToolbarSearchView != null) {
                if(learnFragment.mDeckListAdapter != null)
                    learnFragment.mDeckListAdapter.getFilter().filter(filter);
            }
            return;
        }

        if(learnFragment.mDeckListAdapter != null) {
            // Rows are rebuilt from the new tree first, because the totals read below come from
            // this build.
            learnFragment.mDeckListAdapter.buildDeckList(mDueTree, getCol(), null, 1);
        }

        // Emptied on each render; afterImport refills it with every top-level deck id.
        decksList.clear();
        // A RuntimeException while reading the totals is only logged, and the counters keep their
        // previous text.
        try {
            if(learnFragment.mDeckListAdapter != null) {
                Integer eta = learnFragment.mDeckListAdapter.getEta();
                Integer due = learnFragment.mDeckListAdapter.getDue();
                // Counters change only when the card count is not -1 and a due total exists;
                // otherwise the old values remain.
                if (getCol().cardCount() != -1 && due != null) {
                    newContent.setText(""+learnFragment.mDeckListAdapter.getNew());
                    oldContent.setText(""+learnFragment.mDeckListAdapter.getRev());
                    persumeTime.setText(""+eta);
                }
            } else {
                // When the nested page has not created its adapter yet, another counts load is
                // queued so rendering runs again.
                updateDeckList();
            }
        } catch (RuntimeException e) {
            Timber.e(e, "RuntimeException setting time remaining");
        }

        // Scrolls the list to the collection's current deck if it changed since the last focus.
        learnFragment.update();
    }

    /**
     * Records the id of each node in mDueTree, which must be non-null here, then queues a counts
     * reload.
     */
    public void afterImport() {
        decksList.clear();
        for (AbstractDeckTreeNode<?> node : mDueTree) {
            decksList.add(node.getDid());
        }
        updateDeckList();
    }

    public void dismissAllDialog(){
        // Dialogs from the nested list are added through the nested fragment's manager, which is
        // this fragment's child manager because the pager adapter uses it, so popping the "dialog"
        // entry here also removes them.
        getChildFragmentManager().popBackStack("dialog", POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * Redraws every row of the nested adapter without rebuilding it from the tree; the adapter
     * must already exist.
     */
    public void notifi() {
        learnFragment.mDeckListAdapter.notifyDataSetChanged();
    }

    /**
     * With animation off, FLAG_ACTIVITY_NO_ANIMATION suppresses the system transition and slide is
     * called with NONE; otherwise slide gets the requested direction right after the launch.
     */
    public void startActivityForResultWithAnimation(Intent intent, int requestCode,
                                                    Direction direction) {
        if (animationDisabled()) {
            // Start the activity without a transition animation
            intent.addFlags(FLAG_ACTIVITY_NO_ANIMATION);
        }
        startActivityForResult(intent, requestCode);
        if (animationDisabled()) {
            slide(getActivity(), Direction.NONE);
        } else {
            slide(getActivity(), direction);
        }
    }

    /**
     * Fetched from the singleton on every call, using this fragment's context.
     */
    public Collection getCol() {
        return CollectionHelper.getInstance().getCol(getContext());
    }

    /**
     * Page fragment that owns the deck RecyclerView and its adapter; DeckFragment reads
     * mRecyclerView and mDeckListAdapter directly, so both are null until this fragment's view is
     * created.
     */
    public static class NewFragment extends Fragment {
        public enum DeckSelectionType {
            /**
             * Just select this deck and exit
             */
            DEFAULT,
            /**
             * Select this deck and open study options
             */
            SHOW_STUDY_OPTIONS,
            /**
             * Select this deck and go immediately to the reviewer for this deck (skipping study options)
             */
            SKIP_STUDY_OPTIONS
        }

        private RecyclerView mRecyclerView;
        private LinearLayoutManager mRecyclerViewLayoutManager;

        /** Adapter for the deck list */
        public DeckAdapter mDeckListAdapter;
        /**
         * Taps on a row pass DEFAULT, and taps on its counts pass SHOW_STUDY_OPTIONS.
         */
        private final OnClickListener mDeckClickListener = (View view) ->
                onDeckClick(view, DeckSelectionType.DEFAULT);
        private final OnClickListener mCountsClickListener = (View view) ->
                onDeckClick(view, DeckSelectionType.SHOW_STUDY_OPTIONS);
        private int mode = 1;

        /**
         * Id of the deck the list last scrolled to or opened; update scrolls only when the current
         * deck differs. It starts at 0.
         */
        private long mFocusedDeck;

        private void initView(View view) {
            mRecyclerView = view.findViewById(R.id.files);
            mRecyclerViewLayoutManager = new LinearLayoutManager(getContext());
            mRecyclerView.setLayoutManager(mRecyclerViewLayoutManager);
            mRecyclerView.addItemDecoration(new VerticalItemDecoration(8, 0,
                    15, getContext()));

            // mDeckLongClickListener is declared further down, but every field initializer runs at
            // construction, before onCreateView calls this method, so it is already set here.
            mDeckListAdapter = new DeckAdapter(
                    getLayoutInflater(),
                    getContext(),
                    mode);

            mDeckListAdapter.setDeckClickListener(mDeckClickListener);
            mDeckListAdapter.setCountsClickListener(mCountsClickListener);
            mDeckListAdapter.setDeckLongClickListener(mDeckLongClickListener);
            mRecyclerView.setAdapter(mDeckListAdapter);
        }

        /**
         * Same launch logic as the outer fragment, but started from this fragment so results are
         * delivered to it.
         */
        public void startActivityForResultWithAnimation(Intent intent, int requestCode,
                                                        Direction direction) {
            if (animationDisabled()) {
                // Start the activity without a transition animation
                intent.addFlags(FLAG_ACTIVITY_NO_ANIMATION);
            }
            startActivityForResult(intent, requestCode);
            if (animationDisabled()) {
                slide(getActivity(), Direction.NONE);
            } else {
                slide(getActivity(), direction);
            }
        }

        public boolean animationDisabled() {
            SharedPreferences preferences = AnkiDroidApp.getSharedPrefs(getContext());
            return preferences.getBoolean("safeDisplay", false);
        }

        private final OnLongClickListener mDeckLongClickListener = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Each row view must carry its deck id as its tag.
                long did = (long) view.getTag();
                Timber.i("DeckPicker:: Long tapped on deck with id %d", did);
                // The id is also published in MainActivity's static mContextMenuDid.
                MainActivity.mContextMenuDid = did;

                SharedPreferences prefs = AnkiDroidApp.getSharedPrefs(getContext());
                // A deck counts as paused when the preference string holds its whole id followed
                // by "/". An absent preference means none are paused.
                boolean pauseSelected = (("/" + prefs.getString("pause_deck_list", ""))
                        .contains("/" + did + "/"));
                // For example, a stored "3/17/" becomes "/3/17/", which contains "/17/" for deck
                // 17 but not "/7/" for deck 7. The flag sets the context menu's pause state. The
                // dialog goes through this page's manager, which is the outer fragment's child
                // manager.
                showDialogFragment(getFragmentManager(), DeckPickerContextMenu.newInstance(did, pauseSelected));
                return true;
            }
        };

        /**
         * Removes any dialog tagged "dialog" and adds the new one in one transaction saved on the
         * back stack under that name, so a later popBackStack("dialog", POP_BACK_STACK_INCLUSIVE)
         * dismisses it. executePendingTransactions shows it before this method returns.
         */
        public static void showDialogFragment(FragmentManager fm, DialogFragment newFragment) {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment prev = fm.findFragmentByTag("dialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack("dialog");

            newFragment.show(ft, "dialog");
            fm.executePendingTransactions();
        }

        public void dismissAllDialogFragments() {
            getFragmentManager().popBackStack("dialog", POP_BACK_STACK_INCLUSIVE);
        }

        public Long[] cardIds(long deckId) {
            // Card ids of the deck, from cids with its flag set to true, boxed into an array.
            return Utils.list2ObjectArray(getCol().getDecks().cids(deckId, true));
        }

        /**
         * Any exception from selecting or opening the deck is logged and shown as a toast naming
         * the deck id instead of propagating to the click handler.
         */
        private void onDeckClick(View view, DeckSelectionType selectionType) {
            long did = (long) view.getTag();
            Timber.i("DeckPicker:: Selected deck with id %d", did);
            try {
                colIsOpen();
                handleDeckSelection(did, selectionType);
            } catch (Exception e) {
                Timber.w(e);
                displayFailedToOpenDeck(did);
            }
        }

        private void displayFailedToOpenDeck(long did) {
            String errorMessage = getString(R.string.deck_picker_failed_deck_load,
                    Long.toString(did));
            UIUtils.showThemedToast(getContext(), errorMessage, false);
            Timber.w(errorMessage);
        }

        /**
         * Undo history is cleared only when the tapped deck differs from the selected one.
         * Selecting makes it current for openReviewer, and mFocusedDeck is set so the next update
         * does not scroll to it.
         */
        private void handleDeckSelection(long did, DeckSelectionType selectionType) {
            // Clear the undo history when moving between decks
            if (getCol().getDecks().selected() != did) {
                getCol().clearUndo();
            }

            getCol().getDecks().select(did);
            CardBrowser.clearLastDeckId();

            mFocusedDeck = did;
            openReviewer();
        }

        /**
         * Scroll the deck list so that the user's currently selected deck is visible.
         */
        private void scrollDecklistToDeck(long did) {
            // Places the deck's row half the list height below the top; a 1200px list gives an
            // offset of 600.
            if (mDeckListAdapter != null) {
                int pos = mDeckListAdapter.findDeckPosition(did);
                int offset = mRecyclerView.getHeight() / 2;
                mRecyclerViewLayoutManager.scrollToPositionWithOffset(pos, offset);
            }
        }

        /**
         * Opens the card screen for the intro deck, otherwise the deck info screen.
         */
        private void openReviewer() {
            // Decides by the current deck's name, which handleDeckSelection has just set. An exact
            // match opens CardActivity without a result; any other deck opens DeckInfoActivity for
            // a result under request code 901.
            if (getCol().getDecks().current().getString("name").equals("What is Knowlet"))
                startActivity(new Intent(getActivity(), CardActivity.class));
            else
                startActivityForResultWithAnimation(new Intent(getContext(), DeckInfoActivity.class),
                        901, START);
        }

        /**
         * Always takes the separate-activity path, with the same extra and request code 11 as the
         * outer fragment.
         */
        private void openStudyOptions(boolean withDeckOptions) {
            Intent intent = new Intent();
            intent.putExtra("withDeckOptions", withDeckOptions);
            intent.setClass(getContext(), StudyOptionsActivity.class);
            startActivityForResultWithAnimation(intent, 11, START);
        }

        public boolean colIsOpen() {
            return CollectionHelper.getInstance().colIsOpen();
        }

        public Collection getCol() {
            return CollectionHelper.getInstance().getCol(getContext());
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                 @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.deck_fragment,container,false);

            initView(view);
            return view;
        }

        /**
         * True only when the adapter has rows and the layout manager has laid out at least one
         * child view.
         */
        public boolean hasAtLeastOneDeckBeingDisplayed() {
            return
                    mDeckListAdapter.getItemCount() > 0 &&
                            mRecyclerViewLayoutManager.getChildAt(0) != null;
        }

        /**
         * Update the focus with the current deck Id
         */
        public void update() {
            // Comparing with mFocusedDeck keeps repeated renders from scrolling again to a deck
            // the list is already on.
            long did = getCol().getDecks().current().optLong("id");
            if (mFocusedDeck != did) {
                scrollDecklistToDeck(did);
                mFocusedDeck = did;
            }
        }
    }
}
