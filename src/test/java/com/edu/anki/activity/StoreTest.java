/*
 * Drives the store screens end to end against a StoreServer that serves files from a temporary
 * folder. Before each test the server starts on a free port and the server_url preference is
 * pointed at it. After each test the server stops and every download-history row is deleted,
 * because that database outlives a test. The tests check that a page is read in a given charset
 * and that a packaged deck is previewed, downloaded, imported and recorded. They also check that
 * the history screen survives recreation and a comma-decimal locale, and that an unknown deck id
 * is reported by a toast. Background work is awaited with await, which also runs main-looper
 * tasks.
 */
package com.edu.anki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CollectionHelper;
import com.edu.anki.DBManager;
import com.edu.anki.R;
import com.edu.anki.bean.LocalFileBean;
import com.edu.libanki.Collection;
import com.edu.libanki.Note;
import com.edu.libanki.Package;
import com.edu.stub.StoreServer;
import com.edu.utils.FormatUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** I4, I3: a store deck from the stand-in server is previewed, downloaded, imported and kept in the history. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * Created in startServer and stopped in stopServer, so each test gets its own server.
     */
    private StoreServer server;
    /**
     * The server's document root. Tests write templates/ and decks/ files into it before the app
     * requests them.
     */
    private File folder;

    /**
     * Polls at most 500 times with a 10 ms sleep, about five seconds in all. The main looper is
     * idled on every round, so results that background work posts to the UI thread are delivered.
     * The final assert fails the test if the condition never became true.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns the collection that CollectionHelper holds for the application.
     */
    static Collection col() {
        return CollectionHelper.getInstance().getCol(RuntimeEnvironment.getApplication());
    }

    @Before
    public void startServer() throws Exception {
        folder = Files.createTempDirectory("store").toFile();
        // Port 0 lets the server pick a free port. The real port is read back with getPort when
        // the URL is built.
        server = new StoreServer(folder, 0);
        server.start();
        // commit writes synchronously, so the URL is stored before any activity reads it. The
        // trailing slash lets callers append paths such as templates/gbk.txt.
        AnkiDroidApp.getSharedPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
    }

    @After
    public void stopServer() {
        server.stop();
        // the history's database outlives a test
        DBManager history = DBManager.getInstance(RuntimeEnvironment.getApplication());
        // Deletes each history row by its deck id, so tests that count rows start from an empty
        // history.
        history.selectFile().forEach(row -> history.delete(row.getDeckid()));
    }

    /** A page in a charset other than the default reads right when that charset is given. */
    @Test
    public void aPageReadsInTheCharsetGiven() throws Exception {
        new File(folder, "templates").mkdirs();
        // The file holds GBK bytes, so decoding it in any other charset would not give back the
        // same text.
        Files.write(new File(folder, "templates/gbk.txt").toPath(), "正反问答".getBytes("GBK"));
        assertEquals("正反问答", FormatUtils.getHTML(DFileInfoActivity.serverUrl(RuntimeEnvironment.getApplication()) + "templates/gbk.txt", "GBK"));
    }

    /** Store deck 7: a package of the deck "Capitals" (one note), which is then taken out of the collection. */
    private void storeDeck() {
        // The id call creates the deck Capitals if it does not exist.
        long did = col().getDecks().id("Capitals");
        Note note = new Note(col(), col().getModels().current());
        // The img_map.svg reference is later replaced in the preview by that file's contents, once
        // it is in the media folder.
        note.values()[0] = "France <svg src=\"img_map.svg\">";
        note.values()[1] = "Paris";
        // Setting the model's did is what places the new note in Capitals.
        note.model().put("did", did);
        col().addNote(note);
        new File(folder, "decks").mkdirs();
        // Written as decks/7.apkg, which the server then hands out for store deck 7.
        Package.export(col(), did, new File(folder, "decks/7.apkg"));
        // Removing the deck together with its cards means the card found after the download must
        // come from the import.
        col().getDecks().rem(did, true);
    }

    /**
     * Returns the HTML last loaded into the preview's WebView with a base URL, which is how the
     * card side is shown.
     */
    private static String shown(PreviewActivity preview) {
        return shadowOf((WebView) preview.findViewById(R.id.web_view)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void aStoreDeckIsPreviewedThenDownloadedImportedAndRecorded() throws Exception {
        storeDeck();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DFileInfoActivity.class).putExtra("deckId", 7L);
        DFileInfoActivity activity = Robolectric.buildActivity(DFileInfoActivity.class, intent).setup().get();
        TextView download = activity.findViewById(R.id.dfile_download);
        // The title is filled in from the server's response, so waiting for Capitals waits for the
        // deck info to load.
        await(() -> ((TextView) activity.findViewById(R.id.dfile_title)).getText().toString().equals("Capitals"));

        activity.findViewById(R.id.dfile_preview).performClick();
        // The preview is started for a result, and that result is fed back below.
        Intent previewIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The svg goes into the media folder before the preview is built, so the preview can
        // inline it when it renders the question.
        Files.write(new File(col().getMedia().dir(), "img_map.svg").toPath(), "<svg\nwidth=\"9\"></svg>".getBytes());
        PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, previewIntent).setup().get();
        // Passes only if the svg tag was replaced by the file's text, newline included.
        assertTrue(shown(preview).contains("France <svg\nwidth=\"9\"></svg>"));
        // A touch on the WebView turns the card to its answer side, which holds Paris.
        preview.findViewById(R.id.web_view).dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(shown(preview).contains("Paris"));
        preview.findViewById(R.id.afterrotate).performClick();
        preview.findViewById(R.id.preview_done_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        // "done" in the preview downloads the deck
        shadowOf(activity).receiveResult(previewIntent, Activity.RESULT_OK, new Intent());
        // The button changes to go_deck only after the download and the import have finished.
        await(() -> download.getText().toString().equals(activity.getString(R.string.go_deck)));

        List<Long> cards = col().findCards("deck:\"Capitals\"");
        assertEquals(1, cards.size());
        // The imported card's Back field keeps Paris, so the note survived the export, the
        // download and the import.
        assertEquals("Paris", col().getCard(cards.get(0)).note().getItem("Back"));
        LocalFileBean row = DBManager.getInstance(activity).selectFile().get(0);
        assertEquals("Capitals", row.getDeckname());
        // Type 0 marks a downloaded deck. The recreation test uses 0 for Downloaded and 1 for
        // Collected.
        assertEquals(0, row.getType());
        long capitals = col().getDecks().byName("Capitals").getLong("id");
        // Selecting Default (id 1) first means the next assertion shows that the tap itself
        // selected Capitals.
        col().getDecks().select(1);
        download.performClick();
        assertEquals(DeckInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(capitals, col().getDecks().selected());

        // I3: the download history lists it; a tap opens the local deck, a long-press deletes it
        col().getDecks().select(1);
        FileHistoryActivity history = Robolectric.buildActivity(FileHistoryActivity.class).setup().get();
        RecyclerView files = history.findViewById(R.id.files);
        // Waits until the list has bound its single row from the history database.
        await(() -> files.getChildCount() == 1);
        files.getChildAt(0).performClick();
        assertEquals(DeckInfoActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        assertEquals(capitals, col().getDecks().selected());
        files.getChildAt(0).performLongClick();
        // The long-press opens a popup window, and its delete view removes the row from the
        // history.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tv_delete_chat).performClick();
        assertTrue(DBManager.getInstance(history).selectFile().isEmpty());
    }

    /** I3: recreated (rotation), the history's two tabs come back with their own decks. */
    @Test
    public void theHistoryKeepsBothTabsWhenRecreated() throws Exception {
        // The last argument is the type: 0 here for the Downloaded tab, and 1 on the next line for
        // the Collected tab.
        DBManager.getInstance(RuntimeEnvironment.getApplication()).insert(new LocalFileBean(1, "Downloaded", "", 0, 10, 0));
        DBManager.getInstance(RuntimeEnvironment.getApplication()).insert(new LocalFileBean(2, "Collected", "", 0, 10, 1));
        // recreate tears the activity down and builds it again, as a rotation would, so the tabs
        // are restored from saved state.
        FileHistoryActivity history = Robolectric.buildActivity(FileHistoryActivity.class).setup().recreate().get();
        Set<String> shown = new HashSet<>();
        // Every restored fragment must be a NewFragment. The set of names shows that each tab
        // lists a different deck.
        for (Fragment tab : history.getSupportFragmentManager().getFragments()) {
            assertTrue(tab instanceof FileHistoryActivity.NewFragment);
            RecyclerView files = tab.requireView().findViewById(R.id.files);
            await(() -> files.getChildCount() == 1);
            shown.add(((TextView) files.getChildAt(0).findViewById(R.id.deck_name)).getText().toString());
        }
        assertEquals(Set.of("Downloaded", "Collected"), shown);
    }

    /** I3: with a comma-decimal locale a row shows its size; a long-press by touch opens the popup and no deck. */
    @Test
    public void aHistoryRowUnderACommaLocaleAndItsLongPress() throws Exception {
        Locale locale = Locale.getDefault();
        // Under the German locale a plain formatted number would use a comma. The row must still
        // show 2048 bytes as 2.0KB with a dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            DBManager.getInstance(RuntimeEnvironment.getApplication()).insert(new LocalFileBean(1, "Downloaded", "", 0, 2048, 0));
            FileHistoryActivity history = Robolectric.buildActivity(FileHistoryActivity.class).setup().get();
            RecyclerView files = history.findViewById(R.id.files);
            await(() -> files.getChildCount() == 1);
            View row = files.getChildAt(0);
            assertEquals("2.0KB", ((TextView) row.findViewById(R.id.size)).getText().toString());
            long down = SystemClock.uptimeMillis();
            // The press is held for one second of looper time, longer than the long-press timeout,
            // and then released. The result is a long-press by touch, not a click.
            row.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            row.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
            // The long-press must only open the popup and must not also open the deck.
            assertNull(shadowOf(history).getNextStartedActivity());
        } finally {
            // The default locale is restored in finally, so a failed assert does not leave later
            // tests running in German.
            Locale.setDefault(locale);
        }
    }

    @Test
    public void anUnknownDeckIsSaidSo() throws Exception {
        // storeDeck is not called in this test, so the server has no file for deck 8.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DFileInfoActivity.class).putExtra("deckId", 8L);
        Robolectric.buildActivity(DFileInfoActivity.class, intent).setup();

        // The toast comes from asynchronous work, so it is awaited rather than checked at once.
        await(() -> RuntimeEnvironment.getApplication().getString(R.string.store_no_deck).equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
    }
}
