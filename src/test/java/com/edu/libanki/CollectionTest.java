/*
 * Checks the libanki Collection through the instance that CollectionHelper opens for the
 * application, and closes it after each test. add creates a Basic note in a named deck and asserts
 * that exactly one card was made. Other tests cover default decks and options, search syntax,
 * media naming, undo, template rendering, deck rename and removal, and database repair. Some tests
 * close and reopen the collection to show that changes reach the stored file. The last test shows
 * that an AnkiActivity loads that same instance in the background.
 */
package com.edu.libanki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.edu.anki.AnkiActivity;
import com.edu.anki.CollectionHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectionTest {
    private Collection col;

    @Before
    public void open() {
        col = CollectionHelper.getInstance().getCol(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        CollectionHelper.getInstance().closeCollection();
    }

    /**
     * Shared with other tests. The assertion fails at once if addNote does not report one card.
     */
    static Note add(Collection col, String deck, String front, String back) {
        Model basic = col.getModels().byName(StdModels.BASIC_MODEL.getDefaultName());
        basic.put("did", col.getDecks().id(deck));
        Note note = new Note(col, basic);
        note.values()[0] = front;
        note.values()[1] = back;
        assertEquals(1, col.addNote(note));
        return note;
    }

    @Test
    public void newCollectionHasDefaultDeckOptionsAndNoteTypes() {
        // With the collection already open, getCol returns the same instance even when given a
        // null context.
        assertSame(col, CollectionHelper.getInstance().getCol(null));
        assertEquals("Default", col.getDecks().get(1).getString("name"));
        assertEquals(1, col.getDecks().selected());
        assertEquals(20, col.getDecks().confForDid(1).getJSONObject("new").getInt("perDay"));
        // Review perDay is compared as a string, while new perDay above is read as an int.
        assertEquals("200", col.getDecks().confForDid(1).getJSONObject("rev").getString("perDay"));
        assertEquals(Arrays.asList("Front", "Back"), col.getModels().current().getFieldsNames());
        assertNotNull(col.getModels().byName(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName()));
        assertTrue(col.isEmpty());
        // No card sits in Default, and for that query queryScalar gives 0.
        assertEquals(0, col.getDb().queryScalar("select 1 from cards where did = 1"));
        // it is a real file: closed and opened again, a note is still there
        add(col, "Default", "kept", "");
        // Closing and reopening shows that the note was stored in the collection file.
        CollectionHelper.getInstance().closeCollection();
        col = CollectionHelper.getInstance().getCol(RuntimeEnvironment.getApplication());
        assertEquals(1, col.noteCount());
        assertEquals("kept", col.getNote(col.findNotes("").get(0)).getItem("Front"));
    }

    @Test
    public void noteInSubdeckIsFoundByParentDeck() {
        Note note = add(col, "Parent::Child", "dog", "chien");
        add(col, "Default", "cat", "chat");
        Card card = note.cards().get(0);
        assertEquals(col.getDecks().id("Parent::Child"), card.getDid());
        // A deck search for the parent also finds cards in its subdecks, even with a trailing
        // space.
        assertEquals(Arrays.asList(card.getId()), col.findCards("deck:\"Parent\" "));
        // Deck names match regardless of case, including the full path.
        assertEquals(Arrays.asList(card.getId()), col.findCards("deck:\"parent::child\""));
        assertEquals("Parent", col.getDecks().parents(card.getDid()).get(0).getString("name"));
        assertEquals(1, col.getDecks().children(col.getDecks().id("Parent")).size());
        List<Long> found = col.findCards("deck:\"Parent\"");
        // Adding to the list succeeds only if findCards returns a list that can be changed.
        found.add(0L); // a new, mutable list
    }

    @Test
    public void tagAndNoteDataSearches() {
        Note a = add(col, "Default", "one", "1");
        a.addTag("marked");
        a.setData("{\"card_status\":\"master\",\"quizlet_status\":\"pass\"}");
        a.upDate();
        Note b = add(col, "Default", "two", "2");
        b.setData("{\"card_status\":\"learning\"}");
        b.upDate();
        add(col, "Other", "three", "3");
        long ca = a.cards().get(0).getId();
        long cb = b.cards().get(0).getId();
        assertEquals(Arrays.asList(ca), col.findCards("deck:\"Default\" (tag:marked)"));
        // data:key:value matches notes whose data JSON has that key with that value.
        assertEquals(Arrays.asList(ca), col.findCards("deck:\"Default\" (data:card_status:master)"));
        assertEquals(Arrays.asList(cb), col.findCards("deck:\"Default\" (data:card_status:learning)"));
        assertTrue(col.findCards("deck:\"Default\" (tag:marked data:card_status:learning)").isEmpty());
        // Without a value, data:key matches any note that has the key, here both a and b.
        assertEquals(Arrays.asList(ca, cb), col.findCards("deck:\"Default\" (data:card_status)"));
        assertEquals(Arrays.asList(ca), col.findCards("deck:\"Default\"  (data:quizlet_status:pass)"));
        // An unquoted deck name works, and -tag excludes the marked note.
        assertEquals(Arrays.asList(cb), col.findCards("deck:Default -tag:marked"));
        // Terms match regardless of case, * is a wildcard, and or joins the two terms.
        assertEquals(Arrays.asList(ca, cb), col.findCards("ONE or tw*"));
        // An empty query matches all three cards, across every deck.
        assertEquals(3, col.findCards("").size());
    }

    @Test
    public void mediaAddedTwiceGetsTwoNames() throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
        Files.write(f.toPath(), new byte[] {1, 2, 3});
        String first = col.getMedia().addFile(f);
        // A second copy of the same file is stored under a new name, so the first is not
        // overwritten.
        String second = col.getMedia().addFile(f);
        assertEquals("pic.png", first);
        assertNotEquals(first, second);
        assertTrue(new File(col.getMedia().dir(), second).isFile());
        // a file already in the folder keeps its name
        assertEquals(second, col.getMedia().addFile(new File(col.getMedia().dir(), second)));
    }

    @Test
    public void undoOfNoteChangeAndDeletion() {
        Note note = add(col, "Default", "before", "x");
        // Adding the note does not make undo available, while the edit below does.
        assertFalse(col.undoAvailable());
        note.setItem("Front", "after");
        note.upDate();
        assertTrue(col.undoAvailable());
        assertEquals("Edit note", col.undoName(RuntimeEnvironment.getApplication().getResources()));
        col.undo();
        assertFalse(col.undoAvailable());
        assertEquals("before", col.getNote(note.getId()).getItem("Front"));

        long cid = note.cards().get(0).getId();
        // Deleting the note removes its card too, and the undo that follows brings both back with
        // the old text.
        col.remNotes(new long[] {note.getId()});
        assertNull(col.getCard(cid));
        col.undo();
        assertEquals("before", col.getCard(cid).note().getItem("Front"));
    }

    @Test
    public void cardsRenderTheirTemplates() {
        Note note = add(col, "Default", "<b>Q</b><img src=\"a.png\">", "A &amp; B");
        Card card = note.cards().get(0);
        assertEquals("<b>Q</b><img src=\"a.png\">", card.qSimple());
        assertTrue(card.q().startsWith("<style>"));
        assertTrue(card.a().contains("<hr id=answer>"));
        assertEquals("A &amp; B", card.getPureAnswer());
        // With both flags set, _getQA returns a question equal to qSimple, without the style
        // block.
        assertEquals(card.qSimple(), card._getQA(true, true).get("q"));
        // a question with no text is an empty card
        note.setItem("Front", "");
        note.upDate();
        // Once Front is empty the card renders nothing, so emptyCards lists it.
        assertEquals(Arrays.asList(card.getId()), col.emptyCards());
    }

    @Test
    public void decksRenameAndRemove() {
        Note note = add(col, "A::B", "x", "y");
        long a = col.getDecks().id("A");
        // Renaming the parent also renames its subdeck, giving Z::B.
        col.getDecks().rename(col.getDecks().get(a), "Z");
        assertEquals("Z::B", col.getDecks().name(note.cards().get(0).getDid()));
        assertEquals(Arrays.asList("Default", "Z", "Z::B"), col.getDecks().allNames());
        // Removing A without its cards moves them to Default (id 1).
        col.getDecks().rem(a, false);
        assertEquals(1, note.cards().get(0).getDid());
        // Removing Default with its cards empties the collection, but the Default deck itself
        // remains.
        col.getDecks().rem(1, true);
        assertTrue(col.isEmpty());
        assertNotNull(col.getDecks().byName("Default"));
    }

    @Test
    public void checkDatabaseFixesAndReports() {
        Note note = add(col, "Gone", "x", "y");
        // Deleting the deck leaves the card pointing at a deck that no longer exists.
        col.getDb().execute("delete from decks where id = ?", note.cards().get(0).getDid());
        // Inserts note 5, which has no cards.
        col.getDb().execute("insert into notes values (5, 'g', ?, 0, '', 'a\u001fb', '')", note.getMid());
        CollectionHelper.getInstance().closeCollection();
        // The collection is reopened so it rereads the changed tables before the check.
        col = CollectionHelper.getInstance().getCol(RuntimeEnvironment.getApplication());
        List<String> fixed = col.checkDatabase();
        // Two problems are reported: the card's missing deck and the note without cards.
        assertEquals(2, fixed.size());
        assertEquals(1, col.getNote(note.getId()).cards().get(0).getDid());
        assertNull(col.getNote(5));
        // A second check finds nothing more to fix.
        assertTrue(col.checkDatabase().isEmpty());
    }

    /**
     * Keeps the collection passed to onCollectionLoaded, so the test can tell when background
     * loading is done.
     */
    public static class Screen extends AnkiActivity {
        Collection loaded;

        @Override
        public void onCollectionLoaded(Collection c) {
            loaded = c;
        }
    }

    @Test
    public void activityLoadsTheCollectionInTheBackground() throws Exception {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        screen.startLoadingCollection();
        // Waits up to 100 rounds of 20 ms, idling the main looper so the posted onCollectionLoaded
        // call runs.
        for (int i = 0; i < 100 && screen.loaded == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The activity receives the same instance the test opened, not a second copy.
        assertSame(col, screen.loaded);
        assertSame(col, screen.getCol());
    }
}
