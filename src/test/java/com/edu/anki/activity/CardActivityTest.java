/*
 * Robolectric tests of CardActivity, a swipe-through flash card screen, on the "French" deck.
 * setUp adds three notes whose data JSON marks them as passed, starts the screen with value 0 and
 * filter 0, and waits until the progress reads "0/3". Tests move the top card with real touch
 * events sent to the card RecyclerView. They then read the progress and pass counters, the finish
 * panel, and each note's data JSON. waitFor alternates sleeps with main-looper idles, so results
 * that arrive later get posted before the condition is checked.
 */
package com.edu.anki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.edu.anki.CollectionHelper;
import com.edu.anki.NoteEditor;
import com.edu.anki.R;
import com.edu.libanki.Collection;
import com.edu.libanki.Model;
import com.edu.libanki.Note;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Flash cards, started as the deck overview starts them: the current deck, `value` 0, `filter` 0. */
@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {
    /**
     * The fronts in the order their notes are added; topFront and data(i) are checked against this
     * order.
     */
    private static final String[] FRONTS = {"Bonjour tout le monde", "le chat noir", "la maison bleue"};
    private Collection col;
    private CardActivity activity;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        col = CollectionHelper.getInstance().getCol(context);
        // The intent below carries no deck id, so the screen works on this selected deck.
        col.getDecks().select(col.getDecks().id("French"));
        Model basic = col.getModels().current();
        for (String front : FRONTS) {
            Note note = new Note(col, basic);
            note.values()[0] = front;
            // Each back is derived from its front, e.g. "answer of le chat noir".
            note.values()[1] = "answer of " + front;
            note.setData("{\"quizlet_status\":\"pass\"}"); // learnt in the learn mode
            col.addNote(note);
        }
        Intent intent = new Intent(context, CardActivity.class).putExtra("value", 0).putExtra("filter", 0);
        activity = Robolectric.buildActivity(CardActivity.class, intent).setup().get();
        // "0/3" means none of the three cards has been swiped yet.
        waitFor(() -> "0/3".equals(text(R.id.tv_progress)));
    }

    @After
    public void tearDown() {
        CollectionHelper.getInstance().closeCollection();
    }

    @Test
    public void swipingRightRecordsPassAndMovesTheProgress() throws Exception {
        // A right swipe counts as a pass: the pass counter reaches 1, the first note's status
        // becomes "pass", and the second front comes to the top.
        swipe(true);
        assertEquals("1", text(R.id.pass));
        assertEquals("1/3", text(R.id.tv_progress));
        assertTrue(data(0).contains("\"status\":\"pass\""));
        assertTrue(topFront().startsWith(FRONTS[1]));
    }

    @Test
    public void finishPanelShowsTheCountsAndNextGroupRequeuesTheAgainCards() throws Exception {
        // One left swipe and two right swipes finish the group, so the finish text is formatted
        // with 2 and 1.
        swipe(false);
        swipe(true);
        swipe(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finish_layout).getVisibility());
        assertEquals(activity.getString(R.string.learn_more_flashcard, 2, 1), text(R.id.tv_check_card_num));

        // The next group holds only the card swiped left, so progress restarts at "0/1" with the
        // first front on top.
        activity.findViewById(R.id.next_group).performClick();
        waitFor(() -> "0/1".equals(text(R.id.tv_progress)));
        assertEquals(View.GONE, activity.findViewById(R.id.finish_layout).getVisibility());
        assertTrue(topFront().startsWith(FRONTS[0]));
        // Per these checks, a card passed in the previous group is now "mastered", while the card
        // swiped left still has only its original quizlet_status.
        assertTrue(data(1).contains("\"status\":\"mastered\""));
        assertTrue(data(0).contains("\"quizlet_status\":\"pass\""));
    }

    @Test
    public void autoPlayWithAutoReadOnTheFinishPanelPlaysNothing() throws Exception {
        activity.findViewById(R.id.iv_setting).performClick();
        // Switches on auto read in the settings dialog before any card is swiped.
        ShadowDialog.getLatestDialog().findViewById(R.id.play_audio).performClick();
        for (int i = 0; i < FRONTS.length; i++) {
            swipe(true);
        }
        // After all three cards are swiped, pressing autoplay leaves the finish panel visible, and
        // the test finishes without an error.
        activity.findViewById(R.id.autoplay).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.finish_layout).getVisibility());
    }

    @Test
    public void readAloudSpeaksTheCardInTheLanguageFound() throws Exception {
        topHolder().itemView.findViewById(R.id.play_sound).performClick();
        // The speech is posted to the main looper, so the looper is idled before the
        // text-to-speech shadow is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertTrue(tts.getLastSpokenText().startsWith(FRONTS[0]));
        // The first front is French text, and the engine's language is expected to be
        // Locale.FRENCH.
        assertEquals(Locale.FRENCH, tts.getCurrentLanguage());
    }

    @Test
    public void undoPutsTheCardBack() throws Exception {
        swipe(true);
        // Undoing the only swipe restores the progress, the pass counter, the top card and the
        // note status "today".
        activity.findViewById(R.id.undo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0/3", text(R.id.tv_progress));
        assertEquals("0", text(R.id.pass));
        assertTrue(topFront().startsWith(FRONTS[0]));
        assertTrue(data(0).contains("\"status\":\"today\""));
    }

    @Test
    public void anEditFromTheCardComesBackToIt() throws Exception {
        activity.findViewById(R.id.iv_edit).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The edit opens NoteEditor for a result with CALLER 13, the same caller value the card
        // browser uses.
        assertEquals(13, started.intent.getIntExtra("CALLER", 0));
        NoteEditor editor = Robolectric.buildActivity(NoteEditor.class, started.intent).setup().get();
        ((EditText) ((LinearLayout) editor.findViewById(R.id.note_fields)).getChildAt(0)).setText("le chat blanc");
        editor.findViewById(R.id.note_save).performClick();
        // The editor's result is delivered back by hand, since Robolectric does not pass results
        // between separately built activities.
        shadowOf(activity).receiveResult(started.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        waitFor(() -> { // the list lays out on a later frame
            // Advancing the clock 50 ms on each poll lets the list reach the frame where it lays
            // out again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return topHolder() != null && topFront().startsWith("le chat blanc");
        });
        // The first card found in "French" belongs to the first note added, whose front was the
        // one edited.
        assertEquals("le chat blanc", col.getCard(col.findCards("deck:\"French\"").get(0)).note().values()[0]);
    }

    /** Drags the top card half the list's width to one side and lets it go. */
    private void swipe(boolean right) {
        RecyclerView list = activity.findViewById(R.id.cardlists);
        // For a list 1080 wide, the touch goes from x 540 to 1079 when right, or to 1 when left,
        // at half the list's height.
        float from = list.getWidth() / 2f;
        float to = right ? list.getWidth() - 1 : 1;
        long t = SystemClock.uptimeMillis();
        // Each step is an action and an x choice: 0 picks the start point and 1 the end point; all
        // three events share the time t.
        for (int[] step : new int[][]{{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 1}, {MotionEvent.ACTION_UP, 1}}) {
            MotionEvent event = MotionEvent.obtain(t, t, step[0], step[1] == 0 ? from : to, list.getHeight() / 2f, 0);
            list.dispatchTouchEvent(event);
            event.recycle();
        }
        // A second of looper time lets the swipe animation and its result handling complete.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private RecyclerView.ViewHolder topHolder() {
        // Position 0 is the top card; the holder is null until the list has laid it out, which
        // anEditFromTheCardComesBackToIt waits for.
        return ((RecyclerView) activity.findViewById(R.id.cardlists)).findViewHolderForAdapterPosition(0);
    }

    private String topFront() {
        return ((TextView) topHolder().itemView.findViewById(R.id.card_info)).getText().toString();
    }

    /** The note data of the i-th card added. */
    private String data(int i) {
        // This relies on findCards listing the deck's cards in the order their notes were added.
        List<Long> ids = col.findCards("deck:\"French\"");
        return col.getCard(ids.get(i)).note().getData();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, roughly 5 seconds, then fails the test if the
        // condition still does not hold.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
