/*
 * Tests how TaskManager runs CollectionTask jobs and calls their listeners. Each test launches a
 * task, and TaskQueue.drain waits until the pending count is zero and the main looper has
 * delivered every posted result. Recorder logs each callback together with the thread it ran on,
 * which shows that pre-execute, progress and post-execute all run on the UI thread. The other
 * tests check the search rows, a CSV import committed before its result arrives, the deck an
 * AddNote task keeps, that a finished activity's listener stays silent, and that toggling the mark
 * tag is saved.
 */
package com.edu.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.edu.anki.CardBrowser;
import com.edu.anki.CollectionHelper;
import com.edu.anki.servicelayer.NoteService;
import com.edu.anki.servicelayer.SearchService;
import com.edu.libanki.Collection;
import com.edu.libanki.Model;
import com.edu.libanki.Note;
import com.edu.libanki.SortOrder;
import com.edu.libanki.StdModels;
import com.edu.libanki.importer.CSVImporter;
import com.edu.utils.Triple;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CollectionTaskTest {
    private Collection col;

    @Before
    public void open() {
        // Each test works on the collection that CollectionHelper opens for the application.
        col = CollectionHelper.getInstance().getCol(RuntimeEnvironment.getApplication());
    }

    @After
    public void close() {
        // Draining first means no task is still running when the collection is closed under it.
        TaskQueue.drain();
        CollectionHelper.getInstance().closeCollection();
    }

    /**
     * Adds a Basic note to the named deck, creating the deck if needed. The back is the front plus
     * " back".
     */
    private Note add(String deck, String front) {
        Model basic = col.getModels().byName(StdModels.BASIC_MODEL.getDefaultName());
        basic.put("did", col.getDecks().id(deck));
        Note note = new Note(col, basic);
        note.values()[0] = front;
        note.values()[1] = front + " back";
        col.addNote(note);
        return note;
    }

    /** Records each callback with whether it ran on the UI thread. */
    private static class Recorder<P, R> extends TaskListener<P, R> {
        final List<String> calls = new ArrayList<>();
        R result;

        private void record(String call) {
            // The thread is judged by comparing the current looper with the main looper.
            calls.add(call + (Looper.myLooper() == Looper.getMainLooper() ? "@ui" : "@bg"));
        }

        @Override
        public void onPreExecute() {
            record("pre");
        }

        @Override
        public void onProgressUpdate(P value) {
            record("progress");
        }

        @Override
        public void onPostExecute(R r) {
            // The result is stored before the call is recorded, so it is ready when the post entry
            // appears.
            result = r;
            record("post");
        }
    }

    @Test
    public void searchCardsGivesTheRowsOfTheSearchToTheListenerOnTheUiThread() {
        Note cat = add("Animals::Cats", "cat");
        add("Animals", "dog");
        add("Plants", "fern");
        Recorder<Void, SearchService.SearchCardsResult> listener = new Recorder<>();

        TaskManager.launchCollectionTask(new CollectionTask.SearchCards("deck:\"Animals\" ", new SortOrder.NoOrdering(), 5, 0, 0), listener);
        // Only pre is recorded before draining, so onPreExecute runs at once on the launching UI
        // thread.
        assertEquals(List.of("pre@ui"), listener.calls);
        TaskQueue.drain();

        assertEquals(List.of("pre@ui", "post@ui"), listener.calls);
        List<CardBrowser.CardCache> rows = listener.result.getResult();
        // The search matches Animals and its subdeck Animals::Cats but not Plants, giving two
        // rows.
        assertEquals(2, rows.size());
        // The cat card comes first, and its question column shows the front text.
        assertEquals(cat.cards().get(0).getId(), rows.get(0).getId());
        assertEquals("cat", rows.get(0).getColumnHeaderText(CardBrowser.Column.QUESTION));
        assertEquals("dog back", rows.get(1).getCard().getPureAnswer());
    }

    @Test
    public void importCsvAddsEveryNoteBeforeItsResultAndSendsProgress() throws Exception {
        long did = col.getDecks().id("Imported");
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "words.csv");
        // Two tab-separated lines, so the import should create exactly two notes.
        Files.write(csv.toPath(), "apple\tpomme\npear\tpoire\n".getBytes(StandardCharsets.UTF_8));
        Recorder<String, Triple<CSVImporter, Boolean, String>> listener = new Recorder<>() {
            @Override
            public void onPostExecute(Triple<CSVImporter, Boolean, String> r) {
                super.onPostExecute(r);
                // The notes are counted inside onPostExecute, which proves they were committed
                // before the result arrived.
                calls.add("notes:" + col.findCards("deck:\"Imported\"").size());
            }
        };

        TaskManager.launchCollectionTask(new CollectionTask.ImportCSV(csv.getPath(), did), listener);
        TaskQueue.drain();

        assertFalse(listener.result.second);
        assertTrue(listener.calls.contains("progress@ui"));
        // The last two entries must be post and then notes:2.
        assertEquals(List.of("post@ui", "notes:2"), listener.calls.subList(listener.calls.size() - 2, listener.calls.size()));
    }

    @Test
    public void addNoteKeepsTheDeckItsNoteTypeNamedWhenMade() {
        Model basic = col.getModels().byName(StdModels.BASIC_MODEL.getDefaultName());
        // The deck is First when the task is built.
        basic.put("did", col.getDecks().id("First"));
        Note note = new Note(col, basic);
        note.values()[0] = "one";
        CollectionTask.AddNote task = new CollectionTask.AddNote(note);
        // The model's deck is changed after the task was built. The test expects the note to stay
        // in First, the deck it had when the task was made.
        basic.put("did", col.getDecks().id("Second"));

        TaskManager.launchCollectionTask(task);
        TaskQueue.drain();

        assertEquals(1, col.findCards("deck:\"First\"").size());
        assertEquals(0, col.findCards("deck:\"Second\"").size());
    }

    @Test
    public void listenerOfAFinishedActivityHearsNothing() {
        // A listener tied to an activity is checked for whether it still reports after that
        // activity is finished.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        TaskListenerWithContext<Activity, Void, Void> listener = new TaskListenerWithContext<>(activity) {
            @Override
            public void actualOnPreExecute(Activity context) {
                calls.add("pre");
            }

            @Override
            public void actualOnPostExecute(Activity context, Void result) {
                calls.add("post");
            }
        };

        TaskManager.launchCollectionTask(new CollectionTask.LoadCollectionComplete(), listener);
        // The activity is finished after launch but before the task completes, so only the pre
        // callback has already run.
        activity.finish();
        TaskQueue.drain();

        // Only pre was recorded, so the post-execute callback was not delivered to the finished
        // activity.
        assertEquals(List.of("pre"), calls);
    }

    @Test
    public void toggleMarkIsSaved() {
        Note note = add("Default", "word");

        NoteService.toggleMark(note);
        assertTrue(col.getNote(note.getId()).hasTag("marked"));
        // The note is reloaded before the second toggle, so the toggle starts from the stored tags
        // and not from the object in memory.
        NoteService.toggleMark(col.getNote(note.getId()));
        assertFalse(col.getNote(note.getId()).hasTag("marked"));
    }
}
