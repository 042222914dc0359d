/*
 * Covers the study screens: match, test, learn, write and the marked card list. Each one is
 * started with the extras the deck overview passes, over a deck "Animals" of three cards. The
 * @Before method adds the cards and fills two maps. One maps each front to its expected back,
 * which the tests use to give right or wrong answers on purpose. The other maps each front to its
 * note id, used to read back the data a mode stored on the note. The tests click views, lay out
 * RecyclerViews by hand and move the main looper's clock forward. They then check preferences,
 * note data and the next started intent.
 */
package com.edu.anki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CollectionHelper;
import com.edu.anki.R;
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
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The study modes and card lists, each started as the deck overview starts it. */
@RunWith(RobolectricTestRunner.class)
public class ModesTest {
    /**
     * Each pair is a front and a back. The fronts and backs are all different, because the tests
     * use them as map keys and as tile labels.
     */
    private static final String[][] CARDS = {{"cat", "chat"}, {"dog", "chien"}, {"bird", "oiseau"}};
    private Application mApp;
    private Collection mCol;
    /**
     * Maps each front to its back, so tests can pick the right answer or deliberately avoid it.
     */
    private final Map<String, String> mAnswers = new HashMap<>();
    /**
     * Maps each front to its note id, so data() can read back what a mode stored on that note.
     */
    private final Map<String, Long> mNotes = new HashMap<>();

    @Before
    public void deckWithCards() {
        mApp = RuntimeEnvironment.getApplication();
        mCol = CollectionHelper.getInstance().getCol(mApp);
        // id("Animals") creates the deck. Selecting it puts the three notes into it.
        mCol.getDecks().select(mCol.getDecks().id("Animals"));
        for (String[] card : CARDS) {
            Note note = new Note(mCol, mCol.getModels().current());
            note.values()[0] = card[0];
            note.values()[1] = card[1];
            mCol.addNote(note);
            mAnswers.put(card[0], card[1]);
            mNotes.put(card[0], note.getId());
        }
    }

    @After
    public void closeCollection() {
        CollectionHelper.getInstance().closeCollection();
    }

    /** Runs the UI thread until the condition holds (background threads and tasks finish). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Makes up to 200 rounds of idling and sleeping 20 ms, so the wait gives up after about
        // four seconds of sleep.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last idle runs whatever was posted after the final check. Then the assert fails if the
        // condition still does not hold.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }

    private <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setClass points the bare intent at the class being built, so the same extras can start
        // any screen.
        return Robolectric.buildActivity(cls, intent.setClass(mApp, cls)).setup().get();
    }

    /** The overview's startAction: the whole deck under no filter. */
    private static Intent action() {
        // The intent carries no component. start() adds one.
        return new Intent().putExtra("value", 0).putExtra("filter", 0);
    }

    private static String text(View parent, int id) {
        // The text is trimmed, so padding or line breaks in the views do not affect comparisons.
        return ((TextView) parent.findViewById(id)).getText().toString().trim();
    }

    private String data(String front) {
        // Returns the note's data string. Modes store their state there as JSON fields such as
        // card_status.
        return mCol.getNote(mNotes.get(front)).getData();
    }

    private static void layout(RecyclerView list) {
        // An exact size of 1080 by 4000 gives every row in these short lists a view holder.
        // findViewHolderForAdapterPosition returns null for rows that are not laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
    }

    /** F2: a wrong pair flashes and resets; pairing every tile ends the round and keeps its time as the best. */
    @Test
    public void matchRoundKeepsBestTime() throws InterruptedException {
        MatchExActivity match = start(MatchExActivity.class, action());
        RecyclerView tiles = match.findViewById(R.id.matchlist);
        waitFor(() -> tiles.getAdapter() != null);
        match.findViewById(R.id.id_start_match).performClick();
        // The short real sleep gives background work a chance to finish before the looper's clock
        // moves forward.
        Thread.sleep(100);
        // Moving the clock 1.5 s into the round means the finished time is at least 1.5, which the
        // best-time check relies on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        layout(tiles);
        Map<String, Integer> position = new HashMap<>();
        // Maps each tile's text to its position. There are six tiles, three fronts and three
        // backs, all with different texts.
        for (int i = 0; i < tiles.getAdapter().getItemCount(); i++) {
            position.put(text(tiles.findViewHolderForAdapterPosition(i).itemView, R.id.option), i);
        }
        // Pairing "cat" with "chien" is wrong on purpose. After 400 ms the list must still be
        // visible.
        tiles.findViewHolderForAdapterPosition(position.get("cat")).itemView.performClick();
        tiles.findViewHolderForAdapterPosition(position.get("chien")).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, tiles.getVisibility());
        // Each front is paired with its own back. The 400 ms idle after each pair lets the match's
        // delayed work run.
        for (String[] card : CARDS) {
            layout(tiles);
            tiles.findViewHolderForAdapterPosition(position.get(card[0])).itemView.performClick();
            tiles.findViewHolderForAdapterPosition(position.get(card[1])).itemView.performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        }
        // The list hides once every pair is matched, which ends the round.
        assertEquals(View.GONE, tiles.getVisibility());
        // The default of 0 means a missing best time fails the check of at least 1.5.
        float best = AnkiDroidApp.getSharedPrefs(mApp).getFloat("FAST_TIME_MATCH", 0);
        assertTrue(best >= 1.5f);
        assertEquals(match.getString(R.string.best_record), text(match.getWindow().getDecorView(), R.id.id_textview_two));
        assertEquals(match.getString(R.string.dialog_continue), text(match.getWindow().getDecorView(), R.id.id_start_match));
    }

    /** F2: leaving in the middle of a round stops its timer. */
    @Test
    public void leavingARoundStopsItsTimer() throws InterruptedException {
        // The controller is kept so the test can destroy the activity in the middle of a round.
        ActivityController<MatchExActivity> controller = Robolectric.buildActivity(MatchExActivity.class, action().setClass(mApp, MatchExActivity.class)).setup();
        waitFor(() -> ((RecyclerView) controller.get().findViewById(R.id.matchlist)).getAdapter() != null);
        controller.get().findViewById(R.id.id_start_match).performClick();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The title is read after 500 ms of round time.
        String shown = controller.get().getTitle().toString();
        // After the activity is destroyed, another 500 ms of clock must leave the title as it was.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(shown, controller.get().getTitle().toString());
    }

    /** Opens the test screen as the overview does and starts a test once the pool (3 cards) is counted. */
    private PracticeActivity startTest() throws InterruptedException {
        PracticeActivity test = start(PracticeActivity.class, action());
        View root = test.getWindow().getDecorView();
        // "/3" is the pool count label. It means all three cards were counted before the test
        // starts.
        waitFor(() -> text(root, R.id.id_number_value).equals("/3"));
        test.findViewById(R.id.start_practice).performClick();
        return test;
    }

    /** The result page gives the score and one wrong card; retrying asks that card alone. */
    private void assertScoreThenRetry(PracticeActivity test, int percent, int correct, String wrongFront) {
        // The default of -1 means a missing score fails the check.
        assertEquals(percent, AnkiDroidApp.getSharedPrefs(mApp).getInt("LAST_TEST_CORRECT_VALUE", -1));
        RecyclerView results = test.findViewById(R.id.check_list);
        layout(results);
        // Row 0 is the header that holds the correct and wrong counts.
        View header = results.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(test.getString(R.string.correct) + ":" + correct, text(header, R.id.check_correct));
        assertEquals(test.getString(R.string.wrong) + ":1", text(header, R.id.check_wrong));
        // R.id.test_failure starts a retry of the wrong cards, which here is the one card answered
        // wrong.
        header.findViewById(R.id.test_failure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView pages = test.findViewById(R.id.card_list);
        layout(pages);
        // "1/1" means the retry asks one question out of one.
        assertEquals("1/1", test.getTitle().toString());
        assertEquals(wrongFront, text(pages.findViewHolderForAdapterPosition(0).itemView, R.id.front));
    }

    /** F3: three judge questions, one answered wrong, give 67%; retrying asks the wrong card again. */
    @Test
    public void testScoresAndRetriesWrongCard() throws InterruptedException {
        // Turning off select and write questions leaves only judge questions. PRACTICE_NUMBER 3
        // makes the test ask all three cards.
        AnkiDroidApp.getSharedPrefs(mApp).edit().putBoolean("TYPE_SELECT", false).putBoolean("TYPE_WRITE", false)
                .putInt("PRACTICE_NUMBER", 3).apply();
        PracticeActivity test = startTest();
        RecyclerView pages = test.findViewById(R.id.card_list);
        String wrongFront = null;
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            layout(pages);
            View page = pages.findViewHolderForAdapterPosition(i).itemView;
            String front = text(page, R.id.front);
            // A judge page shows a front and a back. The statement is true when the shown back is
            // that front's answer.
            boolean statementTrue = text(page, R.id.back).equals(mAnswers.get(front));
            // Only the first page has its truth flipped, so exactly one card is answered wrong.
            if (wrongFront == null) {
                wrongFront = front;
                statementTrue = !statementTrue;
            }
            test.findViewById(statementTrue ? R.id.correct : R.id.wrong).performClick();
        }
        // each status went to the card answered (PA-1)
        assertTrue(data(wrongFront).contains("\"card_status\":\"learning\""));
        for (String[] card : CARDS) {
            assertTrue(card[0].equals(wrongFront) || data(card[0]).contains("\"card_correct_time\":1"));
        }
        // 2 correct out of 3 is about 66.7, which shows as 67.
        assertScoreThenRetry(test, 67, 2, wrongFront);
    }

    /** F3: of two typed answers, the wrong one counts: 50%, Wrong:1, and retrying asks that card. */
    @Test
    public void typedWrongAnswerCountsAsWrong() throws InterruptedException {
        // Turning off judge and select questions leaves only typed answers. Two cards are asked.
        AnkiDroidApp.getSharedPrefs(mApp).edit().putBoolean("TYPE_JUDGE", false).putBoolean("TYPE_SELECT", false)
                .putInt("PRACTICE_NUMBER", 2).apply();
        PracticeActivity test = startTest();
        RecyclerView pages = test.findViewById(R.id.card_list);
        String wrongFront = null;
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            layout(pages);
            String front = text(pages.findViewHolderForAdapterPosition(i).itemView, R.id.front);
            ((EditText) test.findViewById(R.id.answer_field)).setText(i == 0 ? mAnswers.get(front) : "wrong");
            test.findViewById(R.id.action_subscribe).performClick();
            if (i == 1) {
                wrongFront = front;
                // A wrong typed answer opens a dialog, and R.id.dialog_next moves on to the next
                // question.
                ShadowDialog.getLatestDialog().findViewById(R.id.dialog_next).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // 1 correct out of 2 gives 50.
        assertScoreThenRetry(test, 50, 1, wrongFront);
    }

    /** D17: the learn type is asked once (LearnTypeActivity); answers store pass/again; the overview counts them. */
    @Test
    public void learnModeStoresStatusCountedByOverview() throws InterruptedException {
        QuizletActivity learn = start(QuizletActivity.class, action());
        // The learn screen asks for a learn type by starting an activity for a result. The test
        // waits until that request appears.
        waitFor(() -> shadowOf(learn).peekNextStartedActivityForResult() != null);
        Intent askType = shadowOf(learn).getNextStartedActivityForResult().intent;
        LearnTypeActivity type = start(LearnTypeActivity.class, askType);
        // Two choices are clicked in order. The type screen then finishes, and its result is
        // handed back by hand with receiveResult.
        type.findViewById(R.id.rl_quick_learn).performClick();
        type.findViewById(R.id.rl_total_new).performClick();
        assertTrue(type.isFinishing());
        shadowOf(learn).receiveResult(askType, shadowOf(type).getResultCode(), shadowOf(type).getResultIntent());
        View root = learn.getWindow().getDecorView();
        // "110": recall for each card, then multiple choice for each card
        for (int i = 0; i < 6; i++) {
            String front = text(root, R.id.quizlet_question);
            boolean pass = !front.equals("dog");
            if (i < 3) {
                // In the recall rounds, a known button and an unknown button stand in for the
                // answer.
                learn.findViewById(pass ? R.id.quizlet_known : R.id.quizlet_unknown).performClick();
                continue;
            }
            LinearLayout options = learn.findViewById(R.id.quizlet_options);
            assertEquals(3, options.getChildCount());
            for (int o = 0; o < options.getChildCount(); o++) {
                TextView option = (TextView) options.getChildAt(o);
                // Clicks the right option when the card should pass, and otherwise the first wrong
                // option.
                if (option.getText().toString().equals(mAnswers.get(front)) == pass) {
                    option.performClick();
                    break;
                }
            }
        }
        // The summary must equal the learn_more_flashcard string filled with 4 and 2.
        assertEquals(learn.getString(R.string.learn_more_flashcard, 4, 2), text(root, R.id.quizlet_summary));
        assertTrue(data("cat").contains("\"quizlet_status\":\"pass\""));
        assertTrue(data("dog").contains("\"quizlet_status\":\"again\""));
        // a second start asks no learn type
        QuizletActivity again = start(QuizletActivity.class, action());
        waitFor(() -> text(again.getWindow().getDecorView(), R.id.quizlet_question).length() > 0);
        // A null result means the second start asked for no learn type.
        assertEquals(null, shadowOf(again).peekNextStartedActivityForResult());
        DeckInfoActivity overview = start(DeckInfoActivity.class, new Intent());
        // The overview's progress must end with ":3/3" once it has counted the stored statuses.
        waitFor(() -> text(overview.getWindow().getDecorView(), R.id.deck_progress_value).endsWith(":3/3"));
    }

    /** F4/F5: "start all over" → write each card → the results group the missed card. */
    @Test
    public void writeThenResultsShowMisses() throws InterruptedException {
        // The status screen is started with "function" set to 0, and its card list must load
        // before "start all over".
        WriteStatusActivity status = start(WriteStatusActivity.class, new Intent().putExtra("function", 0));
        waitFor(() -> ((RecyclerView) status.findViewById(R.id.card_list)).getAdapter() != null);
        status.findViewById(R.id.start_all_over).performClick();
        Intent writeIntent = shadowOf(status).getNextStartedActivity();
        WriteActivity write = start(WriteActivity.class, writeIntent);
        View root = write.getWindow().getDecorView();
        waitFor(() -> text(root, R.id.quizlet_question).length() > 0);
        for (int i = 0; i < 3; i++) {
            String front = text(root, R.id.quizlet_question);
            ((EditText) write.findViewById(R.id.quizlet_answer)).setText(front.equals("dog") ? "chat" : mAnswers.get(front));
            write.findViewById(R.id.quizlet_check).performClick();
        }
        // The miss count is stored as the string "1", not as a number.
        assertTrue(data("dog").contains("\"write_wrong\":\"1\""));
        Intent resultsIntent = shadowOf(write).getNextStartedActivity();
        // The results screen is the same activity, started with "function" set to 1.
        assertEquals(1, resultsIntent.getIntExtra("function", 0));
        WriteStatusActivity results = start(WriteStatusActivity.class, resultsIntent);
        RecyclerView list = results.findViewById(R.id.card_list);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(View.VISIBLE, results.findViewById(R.id.check_layout).getVisibility());
        layout(list);
        // [missed 1 time, dog, never missed, cat, bird]
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(String.format(results.getString(R.string.missed_time), 1), text(list.findViewHolderForAdapterPosition(0).itemView, R.id.title));
        assertEquals("dog", text(list.findViewHolderForAdapterPosition(1).itemView, R.id.deck_question));
        assertEquals(results.getString(R.string.never_missed), text(list.findViewHolderForAdapterPosition(2).itemView, R.id.title));
    }

    /** F6: the overview's "marked" list lists the marked cards only; study sends value 1 to learn mode. */
    @Test
    public void markedListListsMarkedCardsOnly() throws InterruptedException {
        Note dog = mCol.getNote(mNotes.get("dog"));
        // flush() saves the tag, so the list's query can find the note.
        dog.addTag("marked");
        dog.flush();
        ActivityController<CardsListActivity> controller = Robolectric.buildActivity(CardsListActivity.class, new Intent(mApp, CardsListActivity.class).putExtra("tags", "marked")).setup();
        CardsListActivity marked = controller.get();
        RecyclerView cards = marked.findViewById(R.id.cards);
        // The adapter holds two items, and dog is at position 1.
        waitFor(() -> cards.getAdapter().getItemCount() == 2);
        layout(cards);
        assertEquals("dog", text(cards.findViewHolderForAdapterPosition(1).itemView, R.id.deck_question));
        marked.findViewById(R.id.id_study).performClick();
        Intent study = shadowOf(marked).getNextStartedActivityForResult().intent;
        assertEquals(QuizletActivity.class.getName(), study.getComponent().getClassName());
        // Study must start the learn screen with "value" set to 1.
        assertEquals(1, study.getIntExtra("value", 0));
        // closing the list releases its speech engine
        controller.destroy();
        // Destroying the list must shut down its TextToSpeech instance.
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
    }
}
