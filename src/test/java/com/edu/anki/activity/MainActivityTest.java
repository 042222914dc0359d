/*
 * Starts MainActivity on a real collection opened through CollectionHelper. setUp seeds it with
 * three notes in French and French::Verbs, beside the Default deck. The tests check the deck rows
 * and counts, and the dialogs and screens that taps, long presses and menu items open. Much of the
 * work finishes in the background, so waitFor polls and drains the main looper before assertions
 * run. tearDown closes the collection, and the next setUp opens it again through getCol.
 */
package com.edu.anki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.edu.anki.CollectionHelper;
import com.edu.anki.ModelBrowser;
import com.edu.anki.R;
import com.edu.anki.StudyOptionsActivity;
import com.edu.async.TaskQueue;
import com.edu.libanki.Collection;
import com.edu.libanki.Note;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/** The main screen as the app starts it: decks Default, "French" (2 new cards) and "French::Verbs" (1). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the same collection instance the activity reads, so changes made here are visible to
     * it.
     */
    private Collection col;
    private long frenchId;
    /**
     * The controller is kept so a test can take the activity through pause, stop and resume again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Closes whatever collection the singleton still holds. getCol then opens it again for
        // this test.
        CollectionHelper.getInstance().closeCollection(); // one an earlier test class left open
        col = CollectionHelper.getInstance().getCol(context);
        // Kept for the assertions on deck selection and on the long-pressed deck id.
        frenchId = col.getDecks().id("French");
        addNote("French", "le chat");
        addNote("French", "le chien");
        // The "::" name makes Verbs a child of French, so the list shows three rows: Default,
        // French and Verbs.
        addNote("French::Verbs", "manger");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Every test needs the three rows in place before it taps or reads them.
        waitFor(() -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 3);
    }

    @After
    public void tearDown() {
        CollectionHelper.getInstance().closeCollection();
    }

    private Note addNote(String deck, String front) {
        // Each note's card goes to the deck selected just before it, which the per-deck counts
        // depend on.
        col.getDecks().select(col.getDecks().id(deck));
        Note note = new Note(col, col.getModels().current());
        note.values()[0] = front;
        note.values()[1] = "back";
        col.addNote(note);
        return note;
    }

    @Test
    public void startShowsTheDecksWithTheirCounts() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.deck_picker_content).getVisibility());
        // Position 0 is Default, so French is at 1 and Verbs at 2. findViewByPosition returns null
        // for a row that is not laid out.
        View french = rows().getLayoutManager().findViewByPosition(1);
        assertEquals("French", text(french, R.id.deck_name));
        // French counts 3 new cards: its own two plus the one in its child Verbs.
        assertEquals("3", text(french, R.id.deck_new));
        View verbs = rows().getLayoutManager().findViewByPosition(2);
        assertEquals("Verbs", text(verbs, R.id.deck_name));
        assertEquals("1", text(verbs, R.id.deck_new));
        // The header total is 3, counted across all decks.
        assertEquals("3", text(activity.getWindow().getDecorView(), R.id.new_cards));
        assertTrue(text(activity.getWindow().getDecorView(), R.id.today_stats_text_view).startsWith("Studied 0 cards"));
    }

    @Test
    public void tappingADeckSelectsItAndOpensItsOverview() {
        rows().getLayoutManager().findViewByPosition(1).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeckInfoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(frenchId, col.getDecks().selected());
    }

    @Test
    public void longPressDeletesTheDeckAfterConfirmation() throws Exception {
        rows().getLayoutManager().findViewByPosition(1).performLongClick();
        // mContextMenuDid is a static field that holds the id of the deck that was long-pressed.
        assertEquals(frenchId, MainActivity.mContextMenuDid);
        MaterialDialog menu = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("French", menu.getTitleView().getText().toString());
        // The menu's list is measured and laid out by hand so that its rows exist as views.
        // Otherwise findViewByPosition would return null.
        menu.getRecyclerView().measure(0, 0);
        menu.getRecyclerView().layout(0, 0, 500, 500);
        // Row 1 opens the confirmation, and R.id.right2 is its confirm button.
        menu.getRecyclerView().getLayoutManager().findViewByPosition(1).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.right2).performClick();
        // Deletion runs in the background. The extra idle afterwards runs the dismissal of the
        // menu, which is posted later.
        waitFor(() -> col.getDecks().byName("French") == null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(menu.isShowing());
        // Deleting French also removes its child Verbs, so none of the three cards is left.
        assertEquals(0, col.cardCount());
    }

    @Test
    public void searchFiltersTheDeckList() throws Exception {
        // menu() idles first so the toolbar's menu is inflated before the item is looked up.
        SearchView search = (SearchView) menu().findItem(R.id.deck_picker_action_filter).getActionView();
        // Passing false types the query without submitting it, so only the live filter reacts.
        search.setQuery("verb", false);
        // Only "Verbs" contains "verb", and the match is checked with the capital V left in place.
        waitFor(() -> rows().getAdapter().getItemCount() == 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Verbs", text(rows().getLayoutManager().findViewByPosition(0), R.id.deck_name));
    }

    @Test
    public void newFilteredDeckAsksForANameThenOpensItsOptions() {
        // performIdentifierAction returns true only when the item exists and is enabled.
        assertTrue(menu().performIdentifierAction(R.id.action_new_filtered_deck, 0)); // enabled, as a user taps it
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Cram");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        long did = col.getDecks().byName("Cram").getLong("id");
        // isDyn is true for a filtered deck. byName returns the deck, and its "id" is read from
        // it.
        assertTrue(col.getDecks().isDyn(did));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StudyOptionsActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("withDeckOptions", false));
    }

    @Test
    public void undoAppearsAfterAnUndoableChangeAndUndoesIt() throws Exception {
        assertFalse(menu().findItem(R.id.action_undo).isVisible());
        Note note = addNote("French", "la souris");
        // The undoable change is made on the collection directly. The full pause-to-resume cycle
        // makes the activity rebuild its menu when it comes back.
        col.remNotes(new long[] {note.getId()});
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu().findItem(R.id.action_undo).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        // 3 seeded notes plus "la souris" restored by undo makes 4.
        assertEquals(4, col.noteCount());
        // The header count refreshes asynchronously, so the test waits for it to read "4".
        waitFor(() -> "4".equals(text(activity.getWindow().getDecorView(), R.id.new_cards)));
    }

    @Test
    public void checkDatabaseFixesAndReportsWhatItFound() throws Exception {
        Note note = addNote("French", "orphan");
        // Deleting only the note row leaves its card without a note, giving 4 cards with one
        // orphan.
        col.getDb().execute("delete from notes where id = ?", note.getId());
        shadowOf(activity).clickMenuItem(R.id.action_check_database);
        String report = confirmThenReport();
        assertTrue(report, report.contains("Deleted 1 cards with a missing note"));
        // The check removes the orphan card, so 3 cards remain.
        assertEquals(3, col.cardCount());
    }

    @Test
    public void checkMediaListsUnusedAndMissingFiles() throws Exception {
        // An empty file in the media folder that no note refers to.
        new FileOutputStream(new File(col.getMedia().dir(), "unused.png")).close();
        // This note refers to gone.png, which is never created.
        addNote("French", "<img src=\"gone.png\">");
        shadowOf(activity).clickMenuItem(R.id.action_check_media);
        String report = confirmThenReport();
        assertTrue(report, report.contains("Unused files: unused.png"));
        assertTrue(report, report.contains("Missing files: gone.png"));
    }

    @Test
    public void exportWritesThePackageAndShowsItsPath() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_export);
        String report = confirmThenReport();
        // Everything from the first '/' in the report is taken as the file path.
        File out = new File(report.substring(report.indexOf('/')));
        assertTrue(report, out.getName().endsWith(".apkg") && out.length() > 0);
    }

    @Test
    public void importReplacesTheCollectionWithAnExportedPackage() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.action_export);
        String report = confirmThenReport();
        // The export holds 3 notes. Adding "la pomme" makes 4, and importing the package must
        // bring the count back to 3.
        File exported = new File(report.substring(report.indexOf('/')));
        addNote("French", "la pomme");
        shadowOf(activity).clickMenuItem(R.id.action_import);
        Intent picker = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(picker, MainActivity.RESULT_OK, new Intent().setData(Uri.fromFile(exported)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // TaskQueue.drain() runs the queued background work before the check. The collection is
        // then fetched again from CollectionHelper rather than through the col field.
        TaskQueue.drain();
        assertEquals(3, CollectionHelper.getInstance().getCol(activity).noteCount());
    }

    @Test
    public void menuEntriesOpenTheirScreens() {
        shadowOf(activity).clickMenuItem(R.id.action_model_browser_open);
        Intent models = shadowOf(activity).getNextStartedActivity();
        // The browser's intent is started for real, so the text of its first list entry can be
        // read.
        ViewGroup content = Robolectric.buildActivity(ModelBrowser.class, models).setup().get().findViewById(android.R.id.content);
        assertEquals("Basic (3 notes)", ((ListView) content.getChildAt(0)).getAdapter().getItem(0));
        shadowOf(activity).clickMenuItem(R.id.action_import_excel);
        assertEquals(ImportNotesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_download_history);
        assertEquals(FileHistoryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        Intent feedback = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.jalrodex.about.feedback.MainActivity.FEEDBACK_ACTION, feedback.getAction());
        assertEquals(activity.getString(R.string.app_name), feedback.getStringExtra("product_name"));
    }

    /** Confirms the DIYAlertDialog shown, then returns the text of the dialog that reports the result. */
    private String confirmThenReport() throws Exception {
        // Every action checked this way first shows a DIYAlertDialog, and R.id.right2 confirms it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof DIYAlertDialog);
        confirm.findViewById(R.id.right2).performClick();
        // The result arrives later as a MaterialDialog, so the test waits until one becomes the
        // latest dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    private RecyclerView rows() {
        // R.id.files is the RecyclerView that lists the decks.
        return activity.findViewById(R.id.files);
    }

    private Menu menu() {
        // Idling first lets any pending menu updates run before the menu is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks every 10 ms for up to 20 seconds, idling the main looper on each pass so posted
        // results get delivered.
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The final assert makes a timeout fail the test with "timed out" instead of letting it
        // carry on.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
