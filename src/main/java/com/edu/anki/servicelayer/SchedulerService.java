/*
 * Scheduling work for the screens. ResetCards turns a list of card ids into a CollectionTask that
 * makes those cards new, reloads them, and hands them back as an array inside NextCard inside an
 * ok Computation.
 */
package com.edu.anki.servicelayer;

import androidx.annotation.NonNull;

import com.edu.async.CollectionTask;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.utils.Computation;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/** Scheduling work the screens launch as tasks. */
public class SchedulerService {

    /** What a scheduling action gives back. */
    public static class NextCard<T> {
        private final T mResult;

        public NextCard(T result) {
            mResult = result;
        }

        public T getResult() {
            return mResult;
        }
    }

    /** Makes the cards new again; the result holds the cards reset. */
    public static class ResetCards {
        /**
         * The list given is kept as is, not copied; the task reads it when it runs.
         */
        private final List<Long> mCids;

        public ResetCards(List<Long> cids) {
            mCids = cids;
        }

        public CollectionTask<Unit, Computation<NextCard<Card[]>>> toDelegate() {
            return new CollectionTask<Unit, Computation<NextCard<Card[]>>>() {
                @Override
                protected Computation<NextCard<Card[]>> task(@NonNull Collection col) {
                    // The cards are reloaded only after the reset, so the result shows their new
                    // state.
                    col.getSched().forgetCards(mCids);
                    List<Card> cards = new ArrayList<>(mCids.size());
                    for (long cid : mCids) {
                        Card card = col.getCard(cid);
                        // Ids with no card are skipped, so the array can be shorter than the id
                        // list.
                        if (card != null) {
                            cards.add(card);
                        }
                    }
                    return Computation.ok(new NextCard<>(cards.toArray(new Card[0])));
                }
            };
        }
    }
}
