package com.edu.async;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CardBrowser;
import com.edu.anki.exception.ImportExportException;
import com.edu.anki.servicelayer.SearchService;
import com.edu.anki.bean.CardBean;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Model;
import com.edu.libanki.Note;
import com.edu.libanki.Package;
import com.edu.libanki.SortOrder;
import com.edu.libanki.importer.CSVImporter;
import com.edu.libanki.sched.DeckDueTreeNode;
import com.edu.utils.Computation;
import com.edu.utils.Triple;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import timber.log.Timber;

/**
 * A piece of work on the collection, run off the UI thread by {@link TaskManager}; it may send
 * progress values and gives one result. The tasks the screens launch are nested here.
 */
public abstract class CollectionTask<Progress, Result> {
    @Nullable
    Consumer<Progress> mProgressSink;

    /** The work, on the task thread, with the open collection. */
    protected abstract Result task(@NonNull Collection col);

    /** Hands a progress value to the listener's onProgressUpdate (on the UI thread). */
    protected void doProgress(Progress value) {
        if (mProgressSink != null) {
            mProgressSink.accept(value);
        }
    }

    /** The due tree (new/learn/review counts) of all decks. */
    public static class LoadDeckCounts extends CollectionTask<Void, List<DeckDueTreeNode>> {
        @Override
        protected List<DeckDueTreeNode> task(@NonNull Collection col) {
            return col.getSched().deckDueTree();
        }
    }

    /** The first load of the deck list: the same due tree as a refresh of its counts. */
    public static class LoadDeck extends LoadDeckCounts {
    }

    /** One deck's due-tree node (with its subdecks) as a one-item list; empty if the deck is gone. */
    public static class LoadDeckAim extends CollectionTask<Void, List<DeckDueTreeNode>> {
        private final long mDid;

        public LoadDeckAim(long did) {
            mDid = did;
        }

        @Override
        protected List<DeckDueTreeNode> task(@NonNull Collection col) {
            DeckDueTreeNode node = col.getSched().deckDueTree(mDid);
            List<DeckDueTreeNode> result = new ArrayList<>(1);
            if (node != null) {
                result.add(node);
            }
            return result;
        }
    }

    /**
     * Queued after the deck list's loads, when the collection is fully loaded. The collection is
     * opened before any task runs and keeps no other state to prepare, so nothing is left to do.
     */
    public static class LoadCollectionComplete extends CollectionTask<Void, Void> {
        @Override
        protected Void task(@NonNull Collection col) {
            Timber.d("Collection load complete");
            return null;
        }
    }

    /** The cards a search finds, as browser rows with their cards loaded. */
    public static class SearchCards extends CollectionTask<Void, SearchService.SearchCardsResult> {
        private final String mQuery;

        /**
         * @param order only NoOrdering is used: cards come in the order they were created
         * @param numCardsToRender, column1Index, column2Index the rows are all loaded with both columns
         */
        public SearchCards(String query, SortOrder order, int numCardsToRender, int column1Index, int column2Index) {
            mQuery = query;
        }

        @Override
        protected SearchService.SearchCardsResult task(@NonNull Collection col) {
            List<CardBrowser.CardCache> rows = new ArrayList<>();
            for (long cid : col.findCards(mQuery)) {
                CardBrowser.CardCache row = new CardBrowser.CardCache(cid, col);
                row.getCard();
                rows.add(row);
            }
            return new SearchService.SearchCardsResult(rows);
        }
    }

    /** Deletes a deck with its subdecks and cards; the result is {cards deleted}. */
    public static class DeleteDeck extends CollectionTask<Void, int[]> {
        private final long mDid;

        public DeleteDeck(long did) {
            mDid = did;
        }

        @Override
        protected int[] task(@NonNull Collection col) {
            int cards = col.getDecks().cids(mDid, true).size();
            col.getDecks().rem(mDid, true);
            return new int[] {cards};
        }
    }

    /**
     * Adds a note and its cards to the deck its note type named ("did") when this task was made:
     * the CSV importer reuses one note type for every sheet and changes its deck between notes.
     */
    public static class AddNote extends CollectionTask<Void, Integer> {
        private final Note mNote;
        private final long mDid;

        public AddNote(Note note) {
            mNote = note;
            mDid = note.model().optLong("did", 0L);
        }

        @Override
        protected Integer task(@NonNull Collection col) {
            Model model = mNote.model();
            if (mDid != 0L) {
                model.put("did", mDid);
            }
            return col.addNote(mNote);
        }
    }

    /** Saves the note (and card) an editor changed; the result is the card. */
    public static class UpdateNote extends CollectionTask<Void, Card> {
        private final Card mCard;

        /**
         * @param fromReviewer, canAccessScheduler how the editor was reached; saving is the same
         */
        public UpdateNote(Card card, boolean fromReviewer, boolean canAccessScheduler) {
            mCard = card;
        }

        @Override
        protected Card task(@NonNull Collection col) {
            mCard.note().flush();
            mCard.flush();
            return mCard;
        }
    }

    /** Marks the notes of the cards, or unmarks them all if all are marked; the result is the cards. */
    public static class MarkNoteMulti extends CollectionTask<Void, Computation<? extends Card[]>> {
        private final List<Long> mCids;

        public MarkNoteMulti(List<Long> cids) {
            mCids = cids;
        }

        @Override
        protected Computation<? extends Card[]> task(@NonNull Collection col) {
            List<Card> cards = new ArrayList<>();
            Map<Long, Note> notes = new LinkedHashMap<>();
            for (long cid : mCids) {
                Card card = col.getCard(cid);
                if (card != null) {
                    cards.add(card);
                    notes.put(card.note().getId(), card.note());
                }
            }
            boolean allMarked = true;
            for (Note note : notes.values()) {
                allMarked &= note.hasTag("marked");
            }
            for (Note note : notes.values()) {
                if (allMarked) {
                    note.delTag("marked");
                } else {
                    note.addTag("marked");
                }
                note.flush();
            }
            return Computation.ok(cards.toArray(new Card[0]));
        }
    }

    /** For the cards listed: {whether there is at least one note, whether all their notes are marked}. */
    public static class CheckCardNoteSelection extends CollectionTask<Void, Pair<Boolean, Boolean>> {
        private final List<CardBean> mCards;

        public CheckCardNoteSelection(List<CardBean> cards) {
            mCards = new ArrayList<>(cards);
        }

        @Override
        protected Pair<Boolean, Boolean> task(@NonNull Collection col) {
            boolean hasNote = false;
            boolean allMarked = true;
            for (CardBean bean : mCards) {
                Note note = col.getNote(bean.getCard().getNid());
                if (note != null) {
                    hasNote = true;
                    allMarked &= note.hasTag("marked");
                }
            }
            return new Pair<>(hasNote, hasNote && allMarked);
        }
    }

    /**
     * Imports the notes of a .csv/.xlsx/.xls file into the deck (-2: a deck named after the file),
     * sending the importer's progress texts; the result is (importer, failed, error message).
     */
    public static class ImportCSV extends CollectionTask<String, Triple<CSVImporter, Boolean, String>> {
        private final String mPath;
        private final long mDid;

        public ImportCSV(String path, long did) {
            mPath = path;
            mDid = did;
        }

        @Override
        protected Triple<CSVImporter, Boolean, String> task(@NonNull Collection col) {
            CSVImporter importer = new CSVImporter(col, mPath, mDid);
            importer.mProgress = this::doProgress;
            try {
                importer.run();
                return new Triple<>(importer, false, null);
            } catch (ImportExportException e) {
                Timber.w(e, "Import of %s failed", mPath);
                return new Triple<>(importer, true, e.getMessage());
            }
        }
    }

    /** Replaces the collection and its media by those of a package file. */
    public static class ImportReplace extends CollectionTask<String, Computation<?>> {
        private final String mPath;

        public ImportReplace(String path) {
            mPath = path;
        }

        @Override
        protected Computation<?> task(@NonNull Collection col) {
            try {
                Package.importReplace(AnkiDroidApp.getInstance(), new File(mPath));
                return Computation.ok(null);
            } catch (RuntimeException e) {
                Timber.w(e, "Replacing the collection from %s failed", mPath);
                return Computation.err();
            }
        }
    }
}
