/*
 * Lists the cards of the current deck for the tag passed in the "tags" intent extra, and offers a
 * button that starts a study session. onCreate sets up the adapter and then starts loading the
 * collection. Once it is loaded, a background task fetches the due tree for the current deck. Its
 * listener hands the result to setCurrentDueTree, which finds the current deck in the tree and
 * calls __renderPage to fill the adapter. The adapter must exist before the task finishes, which
 * is why onCreate builds it before startLoadingCollection.
 */
package com.edu.anki.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.edu.anim.ActivityTransitionAnimation;
import com.edu.anki.AnkiActivity;
import com.edu.anki.R;
import com.edu.async.CollectionTask;
import com.edu.async.TaskListenerWithContext;
import com.edu.async.TaskManager;
import com.edu.libanki.Collection;
import com.edu.libanki.Deck;
import com.edu.libanki.sched.AbstractDeckTreeNode;
import com.edu.libanki.sched.DeckDueTreeNode;

import java.util.List;

import timber.log.Timber;

public class CardsListActivity extends AnkiActivity {

    private TextView studyCards;

    public List<DeckDueTreeNode> mDueTree;

    private String tags;

    private CardListAdapter mDeckListAdapter;

    private RecyclerView cardView;

    /**
     * Searches the tree depth first for the current deck id and keeps the whole sibling list that
     * holds it, not just the node. For example, with tree [A[B,C]] and C current, mDueTree becomes
     * [B,C]. If the id is nowhere in the tree, nothing is rendered.
     */
    private void setCurrentDueTree(List<DeckDueTreeNode> mDueTree) {
        // Check if any of the subdecks is the current one
        for (DeckDueTreeNode node : mDueTree) {
            if (node.getDid() == getCol().getDecks().current().getLong("id")) {
                // If the selected deck is found, set which due tree we are using
                this.mDueTree = mDueTree;
                __renderPage();
                return;
            } else {
                if (node.hasChildren()) {
                    setCurrentDueTree(node.getChildren());
                }
            }
        }
    }

    private <T extends AbstractDeckTreeNode<T>> UpdateDeckListListener<T> updateDeckListListener() {
        return new UpdateDeckListListener<T>(this);
    }


    /**
     * Clears the "collapsed" flag on every ancestor of the current deck and saves each one, so the
     * deck is reachable in the list. It then rebuilds the adapter from mDueTree, filtered by tags.
     */
    public void __renderPage() {
        long currentDid = getCol().getDecks().current().optLong("id");
        // expand the parents of the current deck
        for(Deck n:getCol().getDecks().parents(currentDid)){
            n.put("collapsed",false);
            getCol().getDecks().save(n);
        }
        mDeckListAdapter.buildDeckList(mDueTree, getCol(),tags);

    }

    @Override
    public void onCollectionLoaded(Collection col) {
        super.onCollectionLoaded(col);
        Deck curntDeck = col.getDecks().current();
        TaskManager.launchCollectionTask(new CollectionTask.LoadDeckAim(curntDeck.getLong("id")), updateDeckListListener());
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cardslist);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        tags = intent.getStringExtra("tags");
        cardView = findViewById(R.id.cards);
        cardView.setLayoutManager(new LinearLayoutManager(this));
        mDeckListAdapter = new CardListAdapter(this.getLayoutInflater(), this);
        cardView.setAdapter(mDeckListAdapter);

        studyCards = findViewById(R.id.id_study);

        studyCards.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "value" extra tells QuizletActivity what to study: 1 for the "marked" tag, 2
                // for anything else. The result returns under request code 901.
                Intent intent = new Intent(CardsListActivity.this, QuizletActivity.class);
                if (tags.equals("marked")) {
                    intent.putExtra("value",1);
                }else {
                    intent.putExtra("value",2);
                }
                startActivityForResultWithAnimation(intent, 901, ActivityTransitionAnimation.Direction.START);
            }
        });

        startLoadingCollection();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the text-to-speech engine that the adapter owns, so it does not outlive the
        // activity.
        mDeckListAdapter.textToSpeech.shutdown();
    }

    /**
     * Receives the due tree from the background task. Its callbacks are given the activity as an
     * argument rather than keeping it themselves.
     */
    public static class UpdateDeckListListener<T extends AbstractDeckTreeNode<T>> extends TaskListenerWithContext<CardsListActivity, Void, List<DeckDueTreeNode>> {

        public UpdateDeckListListener(CardsListActivity activity) {
            super(activity);
        }

        @Override
        public void actualOnPreExecute(@NonNull CardsListActivity activity) {
            // The progress bar is shown only while the collection is still opening.
            if (!activity.colIsOpen()) {
                activity.showProgressBar();
            }
            Timber.d("Refreshing deck list");
        }


        @Override
        public void actualOnPostExecute(@NonNull CardsListActivity activity, List<DeckDueTreeNode> result) {
            Timber.i("Updating deck list UI");
            activity.hideProgressBar();
            // On a null result the error is logged and the list is left unchanged, but the
            // progress bar is still hidden.
            if (result == null) {
                Timber.e("null result loading deck counts");

            } else {
                activity.setCurrentDueTree(result);
                Timber.d("Startup - Deck List UI Completed");
            }
        }
    }

}
