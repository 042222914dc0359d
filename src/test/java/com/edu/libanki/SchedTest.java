/*
 * Runs the collection's scheduler through whole study scenarios on a collection from
 * CollectionHelper, reopened for each test: answering new, learning and review cards, daily limits
 * with subdecks, undo, filtered decks, forgetting, the media check, and package export and import.
 * Tests add notes with CollectionTest.add, answer with eases 1 to 4, then read cards back through
 * col.getCard to compare queue, type, interval and due with sched.counts(). Time moves forward by
 * shifting the collection's creation time back, so no test waits on the clock.
 */
package com.edu.libanki;

import static com.edu.libanki.CollectionTest.add;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.edu.anki.CollectionHelper;
import com.edu.libanki.sched.DeckDueTreeNode;
import com.edu.libanki.sched.Sched;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SchedTest {
    private Context ctx;
    private Collection col;
    private Sched sched;

    @Before
    public void open() {
        ctx = RuntimeEnvironment.getApplication();
        col = CollectionHelper.getInstance().getCol(ctx);
        sched = col.getSched();
    }

    @After
    public void close() {
        CollectionHelper.getInstance().closeCollection();
    }

    /**
     * Moving the creation time back by whole days of seconds makes the scheduler's day count
     * behave as if days had passed: daysPass(3) takes 259200 from mCrt.
     */
    private void daysPass(int days) {
        col.mCrt -= days * 86400L;
    }

    @Test
    public void answeredNewCardLeavesNewCountAndIsDueByItsInterval() {
        add(col, "Default", "a", "1");
        add(col, "Default", "b", "2");
        // counts() is {new, learning, review}, which is the order the asserts in these tests rely
        // on.
        assertArrayEquals(new int[] {2, 0, 0}, sched.counts());
        Card card = sched.getCard();
        // Ease 4 on a new card skips learning: it goes straight to the review queue (2), due its
        // interval of 4 days after today.
        sched.answerCard(card, 4);
        card = col.getCard(card.getId());
        assertEquals(2, card.getQueue());
        assertEquals(4, card.getIvl());
        assertEquals(sched.today() + 4, card.getDue());
        assertArrayEquals(new int[] {1, 0, 0}, sched.counts());
        assertEquals(1, sched.todayStudied()[0]);
        // After three days the card is still one day short of due, so the review count stays 0
        // until the fourth.
        daysPass(3);
        assertEquals(0, sched.counts()[2]);
        daysPass(1);
        assertArrayEquals(new int[] {1, 0, 1}, sched.counts());
        col.set_config("newSpread", 1); // reviews first
        // Both a new card and this review are due now, so the card shown must be the review.
        assertEquals(card.getId(), sched.getCard().getId());
    }

    @Test
    public void learningStepsGraduationAndLapse() {
        Card card = add(col, "Default", "a", "1").cards().get(0);
        long now = Utils.intTime();
        // Ease 3 on a new card moves it into learning (queue 1) with one step left, due no sooner
        // than 600 seconds on.
        sched.answerCard(card, 3);
        assertEquals(1, card.getQueue());
        assertEquals(1, card.getLeft());
        assertTrue(card.getDueLong() >= now + 600);
        // Ease 1 sends it back to the first step: two steps left, due within two minutes.
        sched.answerCard(card, 1);
        assertEquals(2, card.getLeft());
        assertTrue(card.getDueLong() < now + 120);
        assertArrayEquals(new int[] {0, 1, 0}, sched.counts());
        // Two more good answers take it through the remaining steps and graduate it to type 2 with
        // a one-day interval.
        sched.answerCard(card, 3);
        sched.answerCard(card, 3);
        assertEquals(2, card.getType());
        assertEquals(1, card.getIvl());
        daysPass(1);
        sched.answerCard(card, 3);
        assertEquals(2, card.getIvl()); // max(ivl + 1, ivl * 2.5)
        daysPass(2);
        // Failing a review makes it a relearning card (type 3), counts one lapse, lowers the
        // factor to 2300 and resets the interval to 1.
        sched.answerCard(card, 1);
        assertEquals(3, card.getType());
        assertEquals(1, card.getLapses());
        assertEquals(2300, card.getFactor());
        assertEquals(1, card.getIvl());
        // The card is read back from the database before answering, and a good answer returns it
        // to the review queue.
        sched.answerCard(col.getCard(card.getId()), 3);
        assertEquals(2, col.getCard(card.getId()).getQueue());
        // One revlog row per answer in this test: 767, 771, 775, 776, 780, 783 and 788 give 7.
        assertEquals(7, col.getDb().queryScalar("select count() from revlog where cid = ?", card.getId()));
    }

    @Test
    public void dailyLimitsSubdecksAndCustomStudy() {
        for (int i = 0; i < 3; i++) {
            add(col, "P::C", "c" + i, "");
        }
        add(col, "P", "p", "");
        long p = col.getDecks().id("P");
        DeckConfig conf = col.getDecks().confForDid(p);
        // A limit of 2 new cards a day, set on P's options, while P and its subdeck C hold 4 new
        // cards between them.
        conf.getJSONObject("new").put("perDay", 2);
        col.getDecks().save(conf);
        List<DeckDueTreeNode> tree = sched.deckDueTree();
        // The top level lists the deck with id 1 first, then P.
        assertEquals(Arrays.asList(1L, p), Arrays.asList(tree.get(0).getDid(), tree.get(1).getDid()));
        DeckDueTreeNode node = tree.get(1);
        // P shows 2 new, not 4, and C shows 2 of its 3 cards: the limit applies while getCardCount
        // still counts all 4 cards, subdeck included.
        assertEquals(2, node.getNewCount());
        assertEquals(2, node.getChildren().get(0).getNewCount());
        assertEquals(1, node.getChildren().get(0).getDepth());
        assertEquals(4, node.getCardCount());
        col.getDecks().select(p);
        sched.answerCard(sched.getCard(), 3);
        // The two answers use up today's limit, so no new card is left to show.
        sched.answerCard(sched.getCard(), 3);
        assertEquals(0, sched.counts()[0]);
        // totalNewForCurrentDeck counts the new cards still waiting (4 minus 2), not what today's
        // limit allows.
        assertEquals(2, sched.totalNewForCurrentDeck());
        // Raising today's new limit by 1 brings exactly one more new card into the counts.
        sched.extendLimits(1, 0);
        assertEquals(1, sched.counts()[0]);
        assertTrue(sched.newDue());
    }

    @Test
    public void undoOfAnswerRestoresCardAndCounts() {
        Card card = add(col, "Default", "a", "1").cards().get(0);
        sched.answerCard(sched.getCard(), 4);
        assertEquals(0, sched.counts()[0]);
        // The undo label of an answered card is "Review".
        assertEquals("Review", col.undoName(ctx.getResources()));
        // Undo gives back the new queue, the new count and today's studied count of 0.
        col.undo();
        assertArrayEquals(new int[] {1, 0, 0}, sched.counts());
        assertEquals(0, col.getCard(card.getId()).getQueue());
        assertEquals(0, sched.todayStudied()[0]);
    }

    @Test
    public void filteredDeckTakesMatchingCardsAndGivesThemBack() {
        Note tagged = add(col, "Home", "a", "1");
        tagged.addTag("hard");
        tagged.flush();
        add(col, "Home", "b", "2");
        long home = col.getDecks().id("Home");
        // Making a filtered deck also selects it, which the next assert checks.
        long dyn = col.getDecks().newDyn("Filtered");
        assertTrue(col.getDecks().isDyn(dyn));
        assertEquals(dyn, col.getDecks().selected());
        Deck deck = col.getDecks().get(dyn);
        // The first search term is replaced so only the tagged note's card matches.
        deck.getJSONArray("terms").getJSONArray(0).put(0, "deck:Home tag:hard");
        col.getDecks().save(deck);
        assertEquals(1, sched.rebuildDyn(dyn));
        Card card = col.getCard(tagged.cards().get(0).getId());
        assertEquals(dyn, card.getDid());
        // The card moves into the filtered deck and keeps its home deck in odid.
        assertEquals(home, card.getOdid());
        assertEquals(card.getId(), sched.getCard().getId());
        // A deck search still finds the moved card under its home deck.
        assertEquals(2, col.findCards("deck:Home").size());
        // Removing the filtered deck sends its card home and clears odid to 0.
        col.getDecks().rem(dyn, false);
        card = col.getCard(card.getId());
        assertEquals(home, card.getDid());
        assertEquals(0, card.getOdid());
    }

    @Test
    public void forgetCardsMakesThemNew() {
        Card card = add(col, "Default", "a", "1").cards().get(0);
        sched.answerCard(card, 4);
        // Forgetting resets the reviewed card to type 0, queue 0 and interval 0, so it is shown
        // again as new.
        sched.forgetCards(Arrays.asList(card.getId()));
        card = col.getCard(card.getId());
        assertEquals(0, card.getType());
        assertEquals(0, card.getQueue());
        assertEquals(0, card.getIvl());
        assertEquals(card.getId(), sched.getCard().getId());
    }

    @Test
    public void checkMediaFindsUnusedAndMissingFiles() throws Exception {
        add(col, "Default", "<img src=\"used.png\">", "[sound:gone.mp3]");
        Files.write(new File(col.getMedia().dir(), "used.png").toPath(), new byte[] {1});
        Files.write(new File(col.getMedia().dir(), "spare.png").toPath(), new byte[] {2});
        List<List<String>> check = col.getMedia().check();
        // The first list holds files in the media folder that no note uses, the second holds files
        // that notes name but the folder lacks.
        assertEquals(Arrays.asList("spare.png"), check.get(0));
        assertEquals(Arrays.asList("gone.mp3"), check.get(1));
    }

    @Test
    public void exportThenImportReplaceGivesTheSameNotesAndMedia() throws Exception {
        Note note = add(col, "Lang::Verbs", "<img src=\"p.png\"> été", "summer");
        note.setData("{\"card_status\":\"master\"}");
        note.upDate();
        Files.write(new File(col.getMedia().dir(), "p.png").toPath(), new byte[] {7, 8});
        sched.answerCard(note.cards().get(0), 4);
        File pkg = new File(ctx.getCacheDir(), "all.zip");
        // A null deck id exports the whole collection, including media and scheduling; the next
        // export holds only the Lang tree.
        Package.export(col, null, pkg);
        File deckPkg = new File(ctx.getCacheDir(), "deck.zip");
        Package.export(col, col.getDecks().id("Lang"), deckPkg);

        col.remNotes(new long[] {note.getId()});
        new File(col.getMedia().dir(), "p.png").delete();
        Package.importReplace(ctx, pkg);
        // The collection is fetched again after the replace rather than reusing the object opened
        // before it.
        col = CollectionHelper.getInstance().getCol(ctx);
        Note back = col.getNote(note.getId());
        assertEquals(Arrays.asList(note.getFields()), Arrays.asList(back.getFields()));
        assertEquals(note.getData(), back.getData());
        assertEquals(4, back.cards().get(0).getIvl());
        assertArrayEquals(new byte[] {7, 8}, Files.readAllBytes(new File(col.getMedia().dir(), "p.png").toPath()));

        // the same deck imported again comes in as a new deck of new cards
        List<Long> tops = Package.importDecks(col, deckPkg);
        // Lang already exists, so the imported top deck is renamed "Lang (2)".
        assertEquals("Lang (2)", col.getDecks().name(tops.get(0)));
        List<Long> cids = col.findCards("deck:\"Lang (2)::Verbs\"");
        assertEquals(1, cids.size());
        assertEquals(0, col.getCard(cids.get(0)).getType());
        // Two notes: the restored original and the copy imported as a new deck.
        assertEquals(2, col.noteCount());
    }

    @Test
    public void importReplaceRefusesAFileThatIsNoPackage() throws Exception {
        add(col, "Default", "stays", "");
        File bad = new File(ctx.getCacheDir(), "bad.zip");
        Files.write(bad.toPath(), new byte[] {1, 2, 3});
        assertThrows(RuntimeException.class, () -> Package.importReplace(ctx, bad));
        // The failed import leaves the collection as it was: the one note is still there.
        assertEquals(1, CollectionHelper.getInstance().getCol(ctx).noteCount());
    }
}
