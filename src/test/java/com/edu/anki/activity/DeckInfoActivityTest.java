/*
 * Robolectric tests of DeckInfoActivity, the deck overview, on a "Words" deck that setUp fills
 * with three notes. open selects the deck, builds the activity and waits until the card list
 * adapter has four items: a header at position 0 and one row per card. Tests click menu items and
 * buttons through Robolectric shadows. They fill the resulting dialogs with helpers: confirm for
 * the DialogFragment tagged "dialog" and nameDialog for the latest MaterialDialog. They then check
 * the collection, shared preferences, toasts, menus or files written to the AnkiDroid directory.
 * Collection tasks report back by posting to the main looper, so await polls with sleeps and
 * idles, and tearDown runs settle so those reports are in before the collection is closed.
 */
package com.edu.anki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CollectionHelper;
import com.edu.anki.R;
import com.edu.async.CollectionTask;
import com.edu.async.TaskListener;
import com.edu.async.TaskManager;
import com.edu.libanki.Collection;
import com.edu.libanki.DeckConfig;
import com.edu.libanki.Note;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The deck overview as the main screen opens it: the deck is selected, then DeckInfoActivity starts. */
@RunWith(RobolectricTestRunner.class)
public class DeckInfoActivityTest {
    private Application mApp;
    private Collection mCol;
    private long mDid;
    /**
     * Kept so a test can pause and resume the same overview to make it refresh.
     */
    private ActivityController<DeckInfoActivity> mController;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // a task the last test's screen left may have opened its collection again
        CollectionHelper.getInstance().closeCollection();
        mCol = CollectionHelper.getInstance().getCol(mApp);
        mDid = mCol.getDecks().id("Words");
        mCol.getDecks().select(mDid);
        // Fields are set by name, so the current model must have "Front" and "Back" fields; the
        // notes are added in this order, which the row positions below depend on.
        for (String[] qa : new String[][] {{"apple", "pomme"}, {"dog", "chien"}, {"house", "maison"}}) {
            Note note = new Note(mCol, mCol.getModels().current());
            note.setItem("Front", qa[0]);
            note.setItem("Back", qa[1]);
            mCol.addNote(note);
        }
    }

    @After
    public void tearDown() throws InterruptedException {
        // Waiting for pending tasks to report before closing keeps a late task from working on a
        // closed collection.
        settle();
        CollectionHelper.getInstance().closeCollection();
    }

    /** Background threads post to the main looper: idle it until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 1000 polls of 10 ms each, roughly 10 seconds, before the final assertion fails
        // the test.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Tasks run in launch order: once one launched now has reported, the screen's earlier ones have
     * too. Twice, as a deck tree result launches the list's search.
     */
    private static void settle() throws InterruptedException {
        for (int round = 0; round < 2; round++) {
            // A one-element array so the anonymous listener can set the flag from inside its
            // callback.
            boolean[] done = {false};
            // The task does no work; only its onPostExecute matters, as a marker that launches
            // made before it have reported.
            TaskManager.launchCollectionTask(new CollectionTask<Void, Void>() {
                @Override
                protected Void task(@NonNull Collection col) {
                    return null;
                }
            }, new TaskListener<Void, Void>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void onPostExecute(Void result) {
                    done[0] = true;
                }
            });
            await(() -> done[0]);
        }
    }

    private DeckInfoActivity open() throws InterruptedException {
        // Re-selects Words in case the current deck was changed since setUp.
        mCol.getDecks().select(mDid);
        mController = Robolectric.buildActivity(DeckInfoActivity.class).setup();
        DeckInfoActivity activity = mController.get();
        // The adapter is null until the first load finishes; 4 items means the header plus the
        // three cards.
        await(() -> list(activity).getAdapter() != null && list(activity).getAdapter().getItemCount() == 4);
        return activity;
    }

    private static RecyclerView list(DeckInfoActivity activity) {
        return activity.findViewById(R.id.files);
    }

    private static String text(DeckInfoActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void confirm(DeckInfoActivity activity) {
        // The confirmation is a DialogFragment, which is added to the fragment manager only after
        // the looper runs its commit.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static MaterialDialog nameDialog(String name) {
        // The name dialog is taken as the most recently shown dialog, so it must be the last
        // dialog shown before this call.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText(name);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /** D1: name, counts, progress, today's counts in the list header and one row per card. */
    @Test
    public void deckWithCardsShowsCountsAndRows() throws Exception {
        DeckInfoActivity activity = open();
        assertEquals("Words", text(activity, R.id.deck_name));
        assertEquals("3", text(activity, R.id.new_cards));
        assertEquals("0", text(activity, R.id.old_cards));
        assertTrue(text(activity, R.id.deck_progress_value).endsWith(":0/3"));
        RecyclerView list = list(activity);
        // Measuring and laying out at 1080 by 4000 makes the list bind a holder for every
        // position; without it findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        TextView header = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.today_counts);
        // The header's today counts include the 3 new cards; the text itself is passed as the
        // failure message.
        assertTrue(header.getText().toString(), header.getText().toString().contains("3"));
        // Position 2 is the second card added, "dog", after the header at 0 and "apple" at 1.
        TextView question = list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.deck_question);
        assertEquals("dog", question.getText().toString());
        // The header's marked list button opens CardsListActivity filtered by the tag "marked".
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.marked_list).performClick();
        Intent marked = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardsListActivity.class.getName(), marked.getComponent().getClassName());
        assertEquals("marked", marked.getStringExtra("tags"));
    }

    /** D2: the list's learn button opens the overlay; its flash cards start CardActivity on the whole deck, speech stopped first. */
    @Test
    public void flashCardsStartCardActivityOnTheWholeDeck() throws Exception {
        DeckInfoActivity activity = open();
        RecyclerView list = list(activity);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 4000);
        // The header's learn button opens the overlay, and its id_card entry starts flash cards.
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.learn_deck_header).performClick();
        activity.findViewById(R.id.id_card).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(0, started.getIntExtra("value", -1));
        assertEquals(0, started.getIntExtra("filter", -1));
        // The first recorded broadcast is "play_card", limited to the app's own package.
        Intent broadcast = shadowOf(mApp).getBroadcastIntents().get(0);
        assertEquals("play_card", broadcast.getAction());
        assertEquals(mApp.getPackageName(), broadcast.getPackage());
    }

    /** D3: the filter box keeps the cards whose question or answer holds the text. */
    @Test
    public void filterBoxNarrowsTheList() throws Exception {
        DeckInfoActivity activity = open();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.deck_picker_action_filter).getActionView();
        // "CHIEN" in capitals still matches the back "chien", so matching ignores case; 2 items
        // are the header plus the dog row.
        search.setQuery("CHIEN", false);
        await(() -> list(activity).getAdapter().getItemCount() == 2);
    }

    /** D5, D6: a subdeck is added under the deck, then the deck is renamed. */
    @Test
    public void addSubdeckThenRename() throws Exception {
        DeckInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_add_subdeck);
        // A subdeck named "Verbs" is created under the current deck as "Words::Verbs".
        nameDialog("Verbs");
        assertTrue(mCol.getDecks().byName("Words::Verbs") != null);
        shadowOf(activity).clickMenuItem(R.id.action_rename_deck);
        nameDialog("Vocabulary");
        assertEquals("Vocabulary", mCol.getDecks().name(mDid));
        assertEquals("Vocabulary", text(activity, R.id.deck_name));
        // Renaming the parent also moves the subdeck, which becomes "Vocabulary::Verbs".
        assertTrue(mCol.getDecks().byName("Vocabulary::Verbs") != null);
    }

    /** D8: custom study raises today's new limit; the count follows. */
    @Test
    public void customStudyExtendsTodaysNewCards() throws Exception {
        DeckConfig conf = mCol.getDecks().confForDid(mDid);
        // A limit of one new card per day makes the overview show 1 of the 3 new cards.
        conf.getJSONObject("new").put("perDay", 1);
        mCol.getDecks().save(conf);
        DeckInfoActivity activity = open();
        assertEquals("1", text(activity, R.id.new_cards));
        shadowOf(activity).clickMenuItem(R.id.action_custom_study);
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ((TextView) dialog.findViewById(R.id.add_new_card)).setText("2");
        dialog.findViewById(R.id.start).performClick();
        // Custom study adds 2 to today's limit of 1, giving 3, the whole deck.
        await(() -> text(activity, R.id.new_cards).equals("3"));
    }

    /**
     * D9: pause puts the deck into pause_deck_list; the menu then offers to resume it. The default deck
     * (id 1) is not taken for a paused deck whose id ends in 1.
     */
    @Test
    public void pauseStoresTheDeck() throws Exception {
        DeckInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_pause_deck);
        // Starting from an empty list, pausing stores exactly the deck id followed by "/".
        assertEquals(mDid + "/", AnkiDroidApp.getSharedPrefs(mApp).getString("pause_deck_list", ""));
        // Rebuilding the menu makes the pause item read as the resume title learn_deck.
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.learn_deck),
                toolbar.getMenu().findItem(R.id.action_pause_deck).getTitle().toString());

        String other = "1700000000001/";
        // commit writes the preference synchronously, so the activity built next reads the new
        // value.
        AnkiDroidApp.getSharedPrefs(mApp).edit().putString("pause_deck_list", other).commit();
        mCol.getDecks().select(1);
        // Built without open because only the menu is checked for deck 1; idling lets the menu be
        // created.
        DeckInfoActivity defaultDeck = Robolectric.buildActivity(DeckInfoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar defaultToolbar = defaultDeck.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.pause_deck),
                defaultToolbar.getMenu().findItem(R.id.action_pause_deck).getTitle().toString());
        shadowOf(defaultDeck).clickMenuItem(R.id.action_pause_deck);
        // Pausing deck 1 appends "1/" after the existing entry.
        assertEquals(other + "1/", AnkiDroidApp.getSharedPrefs(mApp).getString("pause_deck_list", ""));
    }

    /** D10: after confirming, studied cards are new again and a toast counts the deck's cards. */
    @Test
    public void resetProgressMakesCardsNew() throws Exception {
        // Answering the first due card with ease 3 takes it out of new, leaving 2 of 3.
        mCol.getSched().answerCard(mCol.getSched().getCard(), 3);
        assertEquals(2, mCol.findCards("deck:Words is:new").size());
        DeckInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_reset_card_progress);
        confirm(activity);
        // The toast's quantity and argument are 3, the deck's card count, although only one card
        // had been studied.
        await(() -> mApp.getResources().getQuantityString(R.plurals.reset_cards_dialog_acknowledge, 3, 3)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, mCol.findCards("deck:Words is:new").size());
    }

    /** D11: review settings saved in SimpleSettingActivity change the overview's new count. */
    @Test
    public void reviewSettingsChangeTheNewCount() throws Exception {
        AnkiDroidApp.getSharedPrefs(mApp).edit().putBoolean("QUIZLET_MODE", false).commit();
        DeckInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_review_setting);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        SimpleSettingActivity settings = Robolectric.buildActivity(SimpleSettingActivity.class, intent).setup().get();
        // The settings screen loads asynchronously and first shows the current new-card limit, 20.
        await(() -> ((TextView) settings.findViewById(R.id.new_cards)).getText().toString().equals("20"));
        ((TextView) settings.findViewById(R.id.new_cards)).setText("2");
        settings.findViewById(R.id.save).performClick();
        // Saving closes the settings screen.
        assertTrue(settings.isFinishing());
        // Pausing and resuming the same overview is what the test relies on to reload the count,
        // which then reads 2.
        mController.pause().resume();
        await(() -> text(activity, R.id.new_cards).equals("2"));
    }

    /** D12: a deck with cards is deleted after the confirmation; the screen closes. */
    @Test
    public void deleteAfterConfirmation() throws Exception {
        DeckInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        confirm(activity);
        // The screen finishes asynchronously after deletion, hence the await.
        await(activity::isFinishing);
        assertNull(mCol.getDecks().byName("Words"));
        // The deck's three cards are removed together with the deck, leaving the collection empty.
        assertEquals(0, mCol.cardCount());
    }

    /** D13: the deck is written as a package into the app's directory; the path is shown. */
    @Test
    public void exportWritesThePackage() throws Exception {
        DeckInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_export);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The package is named after the deck and written to the AnkiDroid directory.
        File file = new File(CollectionHelper.getCurrentAnkiDroidDirectory(mApp), "Words.apkg");
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // A MaterialDialog shown after the export reports the path of the written file.
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()
                .contains(file.getPath()));
        assertTrue(file.length() > 0);
    }

    /** D13 on a full disk (the package's path leads to /dev/full): the export says it failed. */
    @Test
    public void exportOnAFullDiskShowsTheFailure() throws Exception {
        File file = new File(CollectionHelper.getCurrentAnkiDroidDirectory(mApp), "Words.apkg");
        // The link is made before the screen opens, so the export writes through it into
        // /dev/full, where every write fails for lack of space.
        Files.createSymbolicLink(file.toPath(), Paths.get("/dev/full"));
        DeckInfoActivity activity = open();
        shadowOf(activity).clickMenuItem(R.id.action_export);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // The failure message must match send_file_fail exactly.
        assertEquals(mApp.getString(R.string.send_file_fail),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString());
    }

    /** D16: the .xlsx holds the deck's notes on the note type's sheet; the directory is shown. */
    @Test
    public void excelExportHasTheDecksNotes() throws Exception {
        DeckInfoActivity activity = open();
        // Unlike the package export, this menu item shows no confirmation; the result dialog names
        // the directory.
        shadowOf(activity).clickMenuItem(R.id.action_export_excel);
        String dir = CollectionHelper.getCurrentAnkiDroidDirectory(mApp);
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().contains(dir));
        Set<String> fronts = new HashSet<>();
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(new File(dir, "Words.xlsx")))) {
            // The sheet is looked up by the current model's name.
            Sheet sheet = book.getSheet(mCol.getModels().current().getString("name"));
            for (Row row : sheet) {
                // Column index 1 holds the front field; an empty cell is counted as "", and the
                // header row supplies "Front".
                fronts.add(row.getCell(1) == null ? "" : row.getCell(1).getStringCellValue());
            }
        }
        // Set contents are passed as the failure message; extra rows do not fail the check, since
        // containsAll is used.
        assertTrue(fronts.toString(), fronts.containsAll(java.util.Arrays.asList("Front", "apple", "dog", "house")));
    }
}
