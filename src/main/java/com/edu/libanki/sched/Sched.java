/*
 * Counts each deck's due cards into a tree, picks the next card from the selected deck and its
 * subdecks, and applies answers. It also moves cards in and out of filtered decks. deckDueTree
 * refills the shared mOwn map with each deck's own counts, then rolls them up the tree; pick reads
 * that map, so getCard rebuilds the tree just before picking. Daily counters are kept on each deck
 * as [day, count] pairs and read as zero once the day number changes. Answers record undo data;
 * forgetting and filtered-deck moves clear it.
 */
package com.edu.libanki.sched;

import android.database.Cursor;

import com.edu.anki.R;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Deck;
import com.edu.libanki.DeckConfig;
import com.edu.libanki.Utils;
import com.edu.utils.JSONArray;
import com.edu.utils.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The scheduler. A new card goes through the learning steps (new.delays, minutes), then becomes a
 * review card with the graduating interval (new.ints[0] days; easy: new.ints[1]). A review answer
 * multiplies the interval: hard by rev.hardFactor, good by the ease (factor/1000), easy by the ease
 * times rev.ease4 (each at least one day more); hard lowers the ease by 0.15, easy raises it by
 * 0.15. Again on a review card is a lapse: the ease drops by 0.2 (not under 1.3), the interval is
 * multiplied by lapse.mult (at least lapse.minInt) and the card relearns through lapse.delays.
 * Each day the deck options' new.perDay and rev.perDay limit what a deck and its subdecks show.
 */
public class Sched {
    /**
     * Ease floor in thousandths, 1300 meaning 1.3 times; it applies on hard and again answers.
     */
    private static final int MIN_FACTOR = 1300;
    private final Collection mCol;

    public Sched(Collection col) {
        mCol = col;
    }

    /** Today's day number: days since the collection's first day began. */
    public int today() {
        // Integer division truncates: with crt 0 and now 172805, this is day 2.
        return (int) ((Utils.intTime() - mCol.getCrt()) / 86400);
    }

    private long dayStart() {
        // With crt 1000 and now 91000, today is 1 and the day starts at 87400.
        return mCol.getCrt() + today() * 86400L;
    }

    private long learnAheadLimit() {
        // Learning cards due within collapseTime seconds count as due now (default 1200, 20
        // minutes).
        return Utils.intTime() + mCol.getConf().optInt("collapseTime", 1200);
    }

    public void reset() {
        // counts are read from the database each time: nothing is cached
    }

    // Today's counters on each deck: "newToday" etc. = [day, count]

    private int doneToday(Deck d, String key) {
        // A missing pair, one of another length or one from an earlier day gives 0: [120, 5] read
        // on day 121 is 0.
        JSONArray a = d.optJSONArray(key) == null ? null : d.getJSONArray(key);
        return a != null && a.length() == 2 && a.getInt(0) == today() ? a.getInt(1) : 0;
    }

    private void addToday(Deck d, String key, int n) {
        // The old count is read before the key is rewritten; n may be negative (extendLimits),
        // which can push the count below zero.
        JSONArray a = new JSONArray();
        a.put(today());
        a.put(doneToday(d, key) + n);
        d.put(key, a);
    }

    private DeckConfig conf(Card card) {
        // A card in a filtered deck uses its home deck's options (odid).
        return mCol.getDecks().confForDid(card.getOdid() != 0 ? card.getOdid() : card.getDid());
    }

    private int newLimit(Deck d) {
        // Filtered decks have no daily limit.
        if (d.isDyn()) {
            return Integer.MAX_VALUE;
        }
        // With perDay 20 and 5 done today, 15 remain; the result can be negative, and count clamps
        // it at 0.
        return mCol.getDecks().confForDid(d.getLong("id")).getJSONObject("new").getInt("perDay") - doneToday(d, "newToday");
    }

    private int revLimit(Deck d) {
        if (d.isDyn()) {
            return Integer.MAX_VALUE;
        }
        return mCol.getDecks().confForDid(d.getLong("id")).getJSONObject("rev").getInt("perDay") - doneToday(d, "revToday");
    }

    // Deck tree

    private static class Own {
        /**
         * A deck's own counts, without its subdecks.
         */
        int mNew, mLrn, mRev, mCards, mStudied;
    }

    /**
     * what selects the counter: 0 new, 1 learning, 2 review, any other value adds the card total
     * and the third column (studied). Rows for dids missing from the map are skipped.
     */
    private void fill(Map<Long, Own> own, String sql, int what, Object... args) {
        try (Cursor c = mCol.getDb().query(sql, args)) {
            while (c.moveToNext()) {
                Own o = own.get(c.getLong(0));
                if (o == null) {
                    continue;
                }
                int n = c.getInt(1);
                switch (what) {
                    case 0: o.mNew += n; break;
                    case 1: o.mLrn += n; break;
                    case 2: o.mRev += n; break;
                    default: o.mCards += n; o.mStudied += c.getInt(2);
                }
            }
        }
    }

    /**
     * Shared by deckDueTree, count and pick; each deckDueTree call refills it.
     */
    private final Map<Long, Own> mOwn = new HashMap<>();

    /** The top-level decks with their subdecks, sorted by name; counts within today's limits. */
    public synchronized List<DeckDueTreeNode> deckDueTree() {
        List<Deck> decks = mCol.getDecks().all();
        // Cleared first so a deck no longer listed leaves no entry behind.
        mOwn.clear();
        for (Deck d : decks) {
            mOwn.put(d.getLong("id"), new Own());
        }
        fill(mOwn, "select did, count() from cards where queue = 0 group by did", 0);
        // Learning due is compared in seconds (learnStep sets now plus delay), review due in day
        // numbers (review sets today plus interval).
        fill(mOwn, "select did, count() from cards where queue = 1 and due <= ? group by did", 1, learnAheadLimit());
        fill(mOwn, "select did, count() from cards where queue = 2 and due <= ? group by did", 2, today());
        // Filtered-deck cards count here under the filtered deck, and again under their home deck
        // through the odid query below.
        fill(mOwn, "select did, count(), sum(type != 0) from cards group by did", 3);
        fill(mOwn, "select odid, count(), sum(type != 0) from cards where odid != 0 group by odid", 3);
        Map<String, DeckDueTreeNode> byName = new HashMap<>();
        List<DeckDueTreeNode> top = new ArrayList<>();
        List<DeckDueTreeNode> all = new ArrayList<>();
        for (Deck d : decks) {
            String name = d.getString("name");
            DeckDueTreeNode node = new DeckDueTreeNode(d.getLong("id"), name);
            // The key is lowercased so the parent lookup ignores case.
            byName.put(name.toLowerCase(), node);
            all.add(node);
            // The parent of "A::B::C" is found under "a::b"; it must already be in byName, that
            // is, listed earlier by all(), or the deck goes to top.
            DeckDueTreeNode parent = name.contains("::") ? byName.get(name.substring(0, name.lastIndexOf("::")).toLowerCase()) : null;
            (parent == null ? top : parent.getChildren()).add(node);
        }
        // Each top-level call counts its whole subtree.
        for (DeckDueTreeNode node : top) {
            count(node);
        }
        return top;
    }

    /**
     * Children are counted first, so their already limited counts are summed, and each level
     * clamps the sum by its own limit: own 3 new plus a child limited to 10 gives 13, and a perDay
     * of 8 leaves 8.
     */
    private void count(DeckDueTreeNode node) {
        Own o = mOwn.get(node.getDid());
        int newc = o.mNew, lrn = o.mLrn, rev = o.mRev;
        node.mCardCount = o.mCards;
        node.mCardRev = o.mStudied;
        for (DeckDueTreeNode child : node.getChildren()) {
            count(child);
            newc += child.mNew;
            lrn += child.mLrn;
            rev += child.mRev;
            node.mCardCount += child.mCardCount;
            node.mCardRev += child.mCardRev;
        }
        Deck d = mCol.getDecks().get(node.getDid());
        // max(0, …) because the remaining limit can be negative.
        node.mNew = Math.max(0, Math.min(newc, newLimit(d)));
        // Learning cards have no daily limit.
        node.mLrn = lrn;
        node.mRev = Math.max(0, Math.min(rev, revLimit(d)));
    }

    /** The node of the deck (in a freshly counted tree), or null. */
    public DeckDueTreeNode deckDueTree(long did) {
        // Rebuilds and recounts the whole tree on every call.
        return find(deckDueTree(), did);
    }

    private static DeckDueTreeNode find(List<DeckDueTreeNode> nodes, long did) {
        for (DeckDueTreeNode n : nodes) {
            // Depth first: a deck is checked before its subdecks.
            DeckDueTreeNode found = n.getDid() == did ? n : find(n.getChildren(), did);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** new, learning and review counts of the current deck. */
    public int[] counts() {
        DeckDueTreeNode node = deckDueTree(mCol.getDecks().selected());
        // A selected deck not found in the tree gives zero counts.
        return node == null ? new int[] {0, 0, 0} : new int[] {node.mNew, node.mLrn, node.mRev};
    }

    private String activeDids() {
        long did = mCol.getDecks().selected();
        // The values of children(did) are the subdeck ids.
        List<Long> dids = new ArrayList<>(mCol.getDecks().children(did).values());
        dids.add(did);
        return Utils.ids2str(dids);
    }

    // Next card

    /** The next card of the current deck: learning due, then reviews and new cards (by newSpread), then learning ahead. */
    public synchronized Card getCard() {
        String dids = activeDids();
        // Learning cards due now come first, earliest due first, then by id; the code treats 0 as
        // no card.
        long cid = mCol.getDb().queryLongScalar("select id from cards where did in " + dids
                + " and queue = 1 and due <= ? order by due, id limit 1", Utils.intTime());
        if (cid == 0) {
            DeckDueTreeNode node = deckDueTree(mCol.getDecks().selected());
            if (node != null) {
                // newSpread 2 puts new cards first; 0 interleaves them; other values put reviews
                // first.
                int spread = mCol.get_config_int("newSpread");
                // mNew > 0 is checked before dividing by it. With 10 new and 30 reviews, a new
                // card comes every (40 / 10) = 4 answers: 8 studied today gives 8 % 4 = 0, so new
                // comes first.
                boolean newFirst = spread == 2 || (spread == 0 && node.mNew > 0
                        && todayStudied()[0] % Math.max(1, (node.mNew + node.mRev) / node.mNew) == 0);
                cid = newFirst ? pick(node, 0) : pick(node, 2);
                // The other queue is tried when the preferred one gives nothing.
                if (cid == 0) {
                    cid = newFirst ? pick(node, 2) : pick(node, 0);
                }
            }
        }
        // Only then are learning cards due within the learn-ahead window taken.
        if (cid == 0) {
            cid = mCol.getDb().queryLongScalar("select id from cards where did in " + dids
                    + " and queue = 1 and due <= ? order by due, id limit 1", learnAheadLimit());
        }
        if (cid == 0) {
            return null;
        }
        Card card = mCol.getCard(cid);
        // timeTaken in answerCard reads this timer.
        card.startTimer();
        return card;
    }

    /** A new (queue 0) or due review (queue 2) card of the node's deck or subdecks within their limits; 0 if none. */
    private long pick(DeckDueTreeNode node, int queue) {
        // A zero count after the limits ends the search, even if subdecks still hold such cards.
        if ((queue == 0 ? node.mNew : node.mRev) <= 0) {
            return 0;
        }
        Own own = mOwn.get(node.getDid());
        // The deck's own cards come first; only when it has none are its subdecks searched in
        // order.
        if ((queue == 0 ? own.mNew : own.mRev) > 0) {
            if (queue == 2) {
                return mCol.getDb().queryLongScalar("select id from cards where did = ? and queue = 2 and due <= ? order by due, id limit 1",
                        node.getDid(), today());
            }
            // Order 0 sorts by a key computed from the note id rather than by due, with ties by
            // id.
            boolean random = mCol.getDecks().confForDid(node.getDid()).getJSONObject("new").optInt("order", 1) == 0;
            return mCol.getDb().queryLongScalar("select id from cards where did = ? and queue = 0 order by "
                    + (random ? "(nid * 7919) % 100003, id" : "due, id") + " limit 1", node.getDid());
        }
        for (DeckDueTreeNode child : node.getChildren()) {
            long cid = pick(child, queue);
            if (cid != 0) {
                return cid;
            }
        }
        return 0;
    }

    /**
     * Each call rebuilds the tree.
     */
    public boolean newDue() {
        return counts()[0] > 0;
    }

    public boolean revDue() {
        return counts()[2] > 0;
    }

    /** Learning cards due later today, past the learn-ahead limit. */
    public boolean hasCardsTodayAfterStudyAheadLimit() {
        // Learning cards due after the learn-ahead window but before tomorrow's start.
        return mCol.getDb().queryScalar("select count() from cards where did in " + activeDids()
                + " and queue = 1 and due > ? and due < ?", learnAheadLimit(), dayStart() + 86400) > 0;
    }

    /** New cards in the current deck and its subdecks, whatever the limits. */
    public int totalNewForCurrentDeck() {
        return mCol.getDb().queryScalar("select count() from cards where queue = 0 and did in " + activeDids());
    }

    /** Due review cards in the current deck and its subdecks, whatever the limits. */
    public int totalRevForCurrentDeck() {
        return mCol.getDb().queryScalar("select count() from cards where queue = 2 and due <= ? and did in " + activeDids(), today());
    }

    /** Raises today's new and review limits of the current deck (and its parents and subdecks). */
    public synchronized void extendLimits(int newc, int rev) {
        // A negative amount lowers each deck's done counter, which raises what remains: perDay 20
        // with 20 done, extended by 10, leaves 10 more. Parents and subdecks are changed too,
        // since count clamps at every level.
        long did = mCol.getDecks().selected();
        List<Deck> decks = mCol.getDecks().parents(did);
        decks.add(mCol.getDecks().current());
        for (long child : mCol.getDecks().children(did).values()) {
            decks.add(mCol.getDecks().get(child));
        }
        for (Deck d : decks) {
            addToday(d, "newToday", -newc);
            addToday(d, "revToday", -rev);
            mCol.getDecks().save(d);
        }
    }

    /** Minutes the given new, learning and review counts take at the collection's average answer time. */
    public int eta(int[] counts) {
        double avg = 0;
        // Average answer time of the last 1000 revlog rows, in milliseconds.
        try (Cursor c = mCol.getDb().query("select avg(time) from (select time from revlog order by id desc limit 1000)")) {
            if (c.moveToFirst() && !c.isNull(0)) {
                avg = c.getDouble(0);
            }
        }
        // Without history, 20000 ms is assumed: 30 cards give 30 * 20000 / 60000 = 10 minutes.
        avg = avg > 0 ? avg : 20000;
        return (int) Math.round((counts[0] + counts[1] + counts[2]) * avg / 60000);
    }

    /** {cards answered, seconds spent} today. */
    public int[] todayStudied() {
        // Revlog ids are compared with today's start in milliseconds; the sum of ms is turned into
        // seconds below.
        try (Cursor c = mCol.getDb().query("select count(), coalesce(sum(time), 0) from revlog where id >= ?", dayStart() * 1000)) {
            c.moveToFirst();
            return new int[] {c.getInt(0), (int) (c.getLong(1) / 1000)};
        }
    }

    // Answering

    /** Answers the card: 1 again, 2 hard, 3 good, 4 easy. Undoable. */
    public synchronized void answerCard(Card card, int ease) {
        // The card's deck and all its parents receive the daily counters.
        List<Deck> decks = mCol.getDecks().parents(card.getDid());
        decks.add(mCol.getDecks().get(card.getDid()));
        List<Long> dids = new ArrayList<>();
        for (Deck d : decks) {
            dids.add(d.getLong("id"));
        }
        // Card and deck rows are saved for undo before anything changes.
        mCol.markUndo(R.string.undo_review);
        mCol.undoRestore("cards", "id = ?", card.getId());
        mCol.undoRestore("decks", "id in " + Utils.ids2str(dids));
        // Type and interval before the answer are what the revlog row records.
        int type = card.getType();
        int lastIvl = card.getIvl();
        String counter;
        card.setReps(card.getReps() + 1);
        DeckConfig conf = conf(card);
        // A new card becomes learning (type 1) with all its steps left and the initial ease.
        if (card.getQueue() == 0) {
            counter = "newToday";
            card.setType(1);
            card.setLeft(conf.getJSONObject("new").getJSONArray("delays").length());
            card.setFactor(conf.getJSONObject("new").getInt("initialFactor"));
            answerLearning(card, ease, conf);
        } else if (card.getQueue() == 1) {
            counter = "lrnToday";
            answerLearning(card, ease, conf);
        } else {
            counter = "revToday";
            answerReview(card, ease, conf);
        }
        // A filtered-deck card drops its stored due, and it returns to its home deck once it
        // reaches review.
        if (card.getOdid() != 0) {
            card.setOdue(0);
            if (card.getQueue() == 2) {
                card.setDid(card.getOdid());
                card.setOdid(0);
            }
        }
        int time = card.timeTaken();
        long id = mCol.timestampID("revlog");
        mCol.getDb().execute("insert into revlog (id, cid, ease, ivl, lastIvl, factor, time, type) values (?,?,?,?,?,?,?,?)",
                id, card.getId(), ease, card.getIvl(), lastIvl, card.getFactor(), time, type);
        // Undo deletes the revlog row just written.
        mCol.undoDelete("revlog", id);
        card.flush();
        for (Deck d : decks) {
            // The counter chosen above and the time spent are added to each deck in the chain.
            addToday(d, counter, 1);
            addToday(d, "timeToday", time);
            mCol.getDecks().save(d);
        }
    }

    private static int[] delays(JSONObject section) {
        JSONArray a = section.getJSONArray("delays");
        int[] out = new int[a.length()];
        for (int i = 0; i < out.length; i++) {
            // Minutes to seconds, rounded: 1.5 becomes 90.
            out[i] = (int) Math.round(a.getDouble(i) * 60);
        }
        return out;
    }

    private void answerLearning(Card card, int ease, DeckConfig conf) {
        // Type 3 (relearning) uses the lapse steps; others use the new steps.
        boolean relearn = card.getType() == 3;
        int[] delays = delays(conf.getJSONObject(relearn ? "lapse" : "new"));
        // left counts remaining steps, and the current index is length minus left. With steps [60,
        // 600] and left 2, good sets left 1 and waits 600 s; a second good graduates. Hard repeats
        // the current step, and again restarts at step 0.
        if (ease == 1) {
            card.setLeft(delays.length);
            learnStep(card, delays, 0);
        } else if (ease == 2 && card.getLeft() > 0) {
            learnStep(card, delays, delays.length - card.getLeft());
        } else if (ease == 3 && card.getLeft() > 1) {
            card.setLeft(card.getLeft() - 1);
            learnStep(card, delays, delays.length - card.getLeft());
        } else {
            // Graduation: new cards take ints[0], or ints[1] on easy; relearning cards keep their
            // lapse interval, plus one day on easy.
            JSONArray ints = conf.getJSONObject("new").getJSONArray("ints");
            int ivl = relearn ? card.getIvl() + (ease == 4 ? 1 : 0) : ints.getInt(ease == 4 ? 1 : 0);
            card.setType(2);
            card.setLeft(0);
            review(card, ivl, conf);
        }
    }

    private void learnStep(Card card, int[] delays, int step) {
        // The step is clamped into range, and no steps at all give 60 seconds.
        int secs = delays.length == 0 ? 60 : delays[Math.max(0, Math.min(step, delays.length - 1))];
        card.setQueue(1);
        card.setDue(Utils.intTime() + secs);
    }

    private void review(Card card, int ivl, DeckConfig conf) {
        // The interval stays between 1 and maxIvl (default 36500 days).
        ivl = Math.max(1, Math.min(ivl, conf.getJSONObject("rev").optInt("maxIvl", 36500)));
        card.setIvl(ivl);
        card.setQueue(2);
        card.setDue(today() + ivl);
    }

    private void answerReview(Card card, int ease, DeckConfig conf) {
        JSONObject rev = conf.getJSONObject("rev");
        int ivl = card.getIvl();
        int factor = card.getFactor();
        if (ease == 1) {
            JSONObject lapse = conf.getJSONObject("lapse");
            card.setLapses(card.getLapses() + 1);
            card.setFactor(Math.max(MIN_FACTOR, factor - 200));
            // Interval 20 with mult 0.5 gives 10; the default mult 0 gives minInt.
            card.setIvl(Math.max(lapse.optInt("minInt", 1), (int) (ivl * lapse.optDouble("mult", 0))));
            int[] delays = delays(lapse);
            // Without lapse steps the card goes straight back to review.
            if (delays.length == 0) {
                review(card, card.getIvl(), conf);
                return;
            }
            card.setType(3);
            card.setLeft(delays.length);
            learnStep(card, delays, 0);
            return;
        }
        // Ivl 10, factor 2500: good gives 25, easy 2.5 * 1.3 gives 32, hard 1.2 gives 12; ivl 1 on
        // hard truncates to 1, so the floor ivl + 1 gives 2. The old factor is used before it
        // changes.
        double mult = ease == 2 ? rev.optDouble("hardFactor", 1.2)
                : factor / 1000.0 * (ease == 4 ? rev.optDouble("ease4", 1.3) : 1);
        card.setFactor(ease == 2 ? Math.max(MIN_FACTOR, factor - 150) : ease == 4 ? factor + 150 : factor);
        review(card, Math.max(ivl + 1, (int) (ivl * mult)), conf);
    }

    /** The cards become new again (at the end of the new queue), back in their home decks. */
    public synchronized void forgetCards(List<Long> cids) {
        // Undo is cleared because these raw updates are not recorded for it.
        mCol.clearUndo();
        for (long cid : cids) {
            // Each card takes the next position, so the list order becomes the new-queue order.
            int pos = mCol.get_config_int("nextPos");
            mCol.set_config("nextPos", pos + 1);
            mCol.getDb().execute("update cards set did = (case when odid != 0 then odid else did end), odid = 0, odue = 0, "
                    + "type = 0, queue = 0, due = ?, ivl = 0, factor = 0, reps = 0, lapses = 0, left = 0, mod = ? where id = ?",
                    pos, Utils.intTime(), cid);
        }
    }

    // Filtered decks

    /** Moves the cards the filtered deck's search finds (up to its limit) into it; returns how many. */
    public synchronized int rebuildDyn(long did) {
        Deck deck = mCol.getDecks().get(did);
        // A deck that isn't filtered is left alone and 0 is returned.
        if (!deck.isDyn()) {
            return 0;
        }
        // Emptying first sends cards already in the deck home before the search runs.
        emptyDyn(did);
        // Only the first term, [search, limit, …], is used.
        JSONArray term = deck.getJSONArray("terms").getJSONArray(0);
        int limit = term.getInt(1);
        List<Long> moved = new ArrayList<>();
        for (long cid : mCol.findCards(term.getString(0))) {
            if (moved.size() >= limit) {
                break;
            }
            // A card is taken only if it is in no filtered deck (odid 0), has queue 0 or more, and
            // sits in a deck that isn't filtered.
            if (mCol.getDb().queryScalar("select 1 from cards where id = ? and odid = 0 and queue >= 0", cid) == 1
                    && !mCol.getDecks().isDyn(mCol.getDb().queryLongScalar("select did from cards where id = ?", cid))) {
                moved.add(cid);
            }
        }
        // The home deck and due go into odid and odue; review cards become due today.
        mCol.getDb().execute("update cards set odid = did, odue = due, did = ?, due = (case when queue = 2 then ? else due end) where id in "
                + Utils.ids2str(moved), did, today());
        mCol.clearUndo();
        return moved.size();
    }

    /** Sends the filtered deck's cards back to their home decks. */
    public synchronized void emptyDyn(long did) {
        // Review cards get their stored due back; other cards keep their current due.
        mCol.getDb().execute("update cards set did = odid, due = (case when queue = 2 and odue != 0 then odue else due end), "
                + "odue = 0, odid = 0 where did = ? and odid != 0", did);
        mCol.clearUndo();
    }
}
