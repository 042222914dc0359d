/*
 * Robolectric tests that start the note screens with the intents their callers use, then check
 * what reaches the collection. These screens are the note editor, the card browser, study options
 * with the Reviewer, and filtered deck options. Before each test, openCollection gets the
 * collection from CollectionHelper and makes "Animals" the current deck, and the collection is
 * closed again after the test. When one screen starts another, the test takes the intent the first
 * screen recorded and passes it to start, so extras such as CALLER arrive as the app sends them.
 * idle drains the main looper for work posted later, such as a DialogFragment being shown.
 */
package com.edu.anki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.edu.anki.activity.RecordDialog;
import com.edu.libanki.Collection;
import com.edu.libanki.Note;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

/** The notes screens, each started as its caller starts it. */
@RunWith(RobolectricTestRunner.class)
public class NotesTest {
    private Application mApp;
    private Collection mCol;

    @Before
    public void openCollection() {
        mApp = RuntimeEnvironment.getApplication();
        mCol = CollectionHelper.getInstance().getCol(mApp);
        // "Animals" becomes the current deck, which is what the editor's deck label and the
        // filtered searches below expect.
        mCol.getDecks().select(mCol.getDecks().id("Animals"));
    }

    @After
    public void closeCollection() {
        CollectionHelper.getInstance().closeCollection();
    }

    /**
     * Builds a note of the current model and fills its fields 0 and 1, so that model must have at
     * least two fields.
     */
    private long addNote(String front, String back) {
        Note note = new Note(mCol, mCol.getModels().current());
        note.values()[0] = front;
        note.values()[1] = back;
        mCol.addNote(note);
        // The id is read after addNote, once the collection has stored the note.
        return note.getId();
    }

    private static void idle() {
        // Runs every message already queued on the main looper, such as a dialog fragment's
        // pending show.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText field(Activity editor, int i) {
        // Assumes each child of note_fields is an EditText and that children are in field order.
        return (EditText) ((LinearLayout) editor.findViewById(R.id.note_fields)).getChildAt(i);
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setClass rewrites the component on the given intent and returns it, so an intent
        // recorded from another screen can be reused unchanged; setup takes the activity through
        // create, start and resume.
        return Robolectric.buildActivity(cls, intent.setClass(mApp, cls)).setup().get();
    }

    /** D4: the deck overview's add note (CALLER 3), with tags and a recorded sound. */
    @Test
    public void noteAddedInEditorIsInTheCurrentDeck() throws Exception {
        NoteEditor editor = start(NoteEditor.class, new Intent().putExtra("CALLER", 3));
        assertEquals("Deck: Animals", ((TextView) editor.findViewById(R.id.note_deck)).getText().toString());
        // With the first field still empty, saving only shows a toast and adds no note, as the
        // next two checks confirm.
        editor.findViewById(R.id.note_save).performClick();
        assertEquals(editor.getString(R.string.note_editor_empty_first_field), ShadowToast.getTextOfLatestToast());
        assertEquals(0, mCol.noteCount());

        field(editor, 0).setText("perro");
        field(editor, 1).setText("dog");
        editor.findViewById(R.id.note_tags).performClick();
        idle();
        // The tags dialog is a DialogFragment tagged "tags", which exists only after idle has run
        // the pending show.
        AlertDialog tags = (AlertDialog) ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("tags")).getDialog();
        ((EditText) tags.findViewById(R.id.tags_input)).setText("animal noun");
        // The text "animal noun" gives two tags, which is why the search below needs both tag:noun
        // and tag:animal.
        tags.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The permission is granted before the record button is clicked; the test expects that
        // click to open a RecordDialog.
        shadowOf(mApp).grantPermissions(Manifest.permission.RECORD_AUDIO);
        editor.findViewById(R.id.note_record).performClick();
        RecordDialog record = (RecordDialog) ShadowDialog.getLatestDialog();
        record.findViewById(R.id.recordview).performClick();
        // The first click on recordview starts a recording and the second stops it.
        record.findViewById(R.id.recordview).performClick();
        // the host's recorder writes no file: put the sound where it was recorded
        Files.write(new File(record.mField.getAudioPath()).toPath(), new byte[] {1, 2, 3});
        record.findViewById(R.id.confirm).performClick();
        // Confirming appends a sound tag such as "[sound:record_17.3gp]" to field 0 after the
        // typed text.
        assertTrue(field(editor, 0).getText().toString().matches("perro\\[sound:record_\\d+\\.3gp]"));
        // closing the dialog while it records stops the recording
        editor.findViewById(R.id.note_record).performClick();
        RecordDialog closed = (RecordDialog) ShadowDialog.getLatestDialog();
        closed.findViewById(R.id.recordview).performClick();
        closed.cancel();
        // Cancelling mid-recording still leaves an audio path set on the field.
        assertNotNull(closed.mField.getAudioPath());

        editor.findViewById(R.id.note_save).performClick();
        // A successful save finishes the editor.
        assertTrue(editor.isFinishing());
        // One query covering the deck and both tags shows that deck and tags were applied to the
        // same card.
        List<Long> cids = mCol.findCards("deck:\"Animals\" tag:noun tag:animal");
        assertEquals(1, cids.size());
        String front = mCol.getCard(cids.get(0)).note().values()[0];
        // For "perro[sound:record_17.3gp]", indexOf(':') finds the colon after "sound", and
        // dropping the last character removes "]", leaving "record_17.3gp"; this relies on the
        // first field holding no earlier colon.
        String sound = front.substring(front.indexOf(':') + 1, front.length() - 1);
        // A 3-byte file under that name in the media directory shows the recording reached the
        // collection's media.
        assertEquals(3, new File(mCol.getMedia().dir(), sound).length());
    }

    /** D15 and N2: the browser finds a card by a word; tapping it edits its note (CALLER 13). */
    @Test
    public void browserFindsCardByWordAndEditsItsNote() {
        addNote("cat", "gato");
        long nid = addNote("dog", "perro");
        CardBrowser browser = start(CardBrowser.class, new Intent());
        ListView list = browser.findViewById(R.id.card_browser_list);
        // Both notes' cards are listed before any search text is entered.
        assertEquals(2, list.getAdapter().getCount());
        ((EditText) browser.findViewById(R.id.card_browser_search)).setText("perro");
        // "perro" appears only in the dog note's back, so a single row remains, and its text1
        // shows that note's front.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("dog", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());

        // The click does not open the editor here; the browser only records the intent it started,
        // which the test reads next.
        list.performItemClick(row, 0, 0);
        Intent edit = shadowOf(browser).getNextStartedActivity();
        assertEquals(13, edit.getIntExtra("CALLER", 0));
        NoteEditor editor = start(NoteEditor.class, edit);
        field(editor, 1).setText("perrito");
        editor.findViewById(R.id.note_save).performClick();
        // Saving from the browser's editor returns RESULT_OK with noteChanged true, and the new
        // back is in the collection.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("noteChanged", false));
        assertEquals("perrito", mCol.getNote(nid).values()[1]);
    }

    /** N5 and N4: study options show the counts; the Reviewer answers until nothing is due; undo brings one back. */
    @Test
    public void reviewerAnswersCardsUntilNoneIsDue() {
        addNote("cat", "gato");
        addNote("dog", "perro");
        StudyOptionsActivity options = start(StudyOptionsActivity.class, new Intent().putExtra("withDeckOptions", false));
        // The two notes added above are both new, so nothing is yet in learning or review.
        assertEquals("New: 2, learning: 0, review: 0",
                ((TextView) options.findViewById(R.id.studyoptions_counts)).getText().toString());
        options.findViewById(R.id.studyoptions_start).performClick();
        // The start button's recorded intent is used to build the Reviewer.
        Reviewer reviewer = start(Reviewer.class, shadowOf(options).getNextStartedActivity());
        WebView web = reviewer.findViewById(R.id.reviewer_web_view);
        // Cards come in the order added: pass 0 expects "cat" then "gato" after the answer is
        // shown, and pass 1 expects "dog" then "perro"; answering easy moves to the next card.
        for (int i = 0; i < 2; i++) {
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(i == 0 ? "cat" : "dog"));
            reviewer.findViewById(R.id.reviewer_show_answer).performClick();
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(i == 0 ? "gato" : "perro"));
            reviewer.findViewById(R.id.reviewer_easy).performClick();
        }
        // Once both cards are answered, the message view is shown and the show-answer button is
        // hidden.
        assertEquals(View.VISIBLE, reviewer.findViewById(R.id.reviewer_message).getVisibility());
        assertEquals(View.GONE, reviewer.findViewById(R.id.reviewer_show_answer).getVisibility());

        // Undo brings back the last card answered, which is "dog", and shows the web view again.
        reviewer.findViewById(R.id.reviewer_undo).performClick();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("dog"));
    }

    /** M8 and N6: a new filtered deck opens its options; built from them it holds the matching cards. */
    @Test
    public void filteredDeckBuiltFromItsOptionsHoldsMatchingCards() {
        addNote("cat", "gato");
        addNote("dog", "perro");
        // Two of the three backs contain "gato": "gato" and "gato negro".
        addNote("black cat", "gato negro");
        long did = mCol.getDecks().newDyn("Cats");
        StudyOptionsActivity options = start(StudyOptionsActivity.class, new Intent().putExtra("withDeckOptions", true));
        Intent optionsIntent = shadowOf(options).getNextStartedActivity();
        // The options intent carries the id of the filtered deck just created by newDyn.
        assertEquals(did, optionsIntent.getLongExtra("did", 0));
        FilteredDeckOptions filtered = start(FilteredDeckOptions.class, optionsIntent);
        ((EditText) filtered.findViewById(R.id.filtered_deck_search)).setText("gato");
        ((EditText) filtered.findViewById(R.id.filtered_deck_limit)).setText("5");
        // Building with a limit of 5, which is more than the 2 matches, means the limit cuts
        // nothing.
        filtered.findViewById(R.id.filtered_deck_build).performClick();
        assertTrue(filtered.isFinishing());
        // Comparing as sets checks that the deck holds exactly the cards a plain "gato" search
        // finds, in any order.
        assertEquals(new HashSet<>(mCol.findCards("gato")), new HashSet<>(mCol.getDecks().cids(did)));
        assertEquals(2, mCol.getDecks().cids(did).size());
    }
}
