/*
 * Drives ImportNotesActivity under Robolectric with files it builds in the app cache: workbooks
 * made with Apache POI, and plain CSV text. A test hands a file to the activity in one of two
 * ways. It can go through the file picker result and the confirm dialog, or straight to importAdd
 * with a path. Either way the test then waits for the result dialog and checks the notes, decks
 * and media in the collection. StoreTest supplies col() and await, so the activity and the
 * assertions share one collection. The template test adds a WebView shadow and a local
 * StoreServer, so a download finishes without any outside network.
 */
package com.edu.anki.activity;

import static com.edu.anki.activity.StoreTest.await;
import static com.edu.anki.activity.StoreTest.col;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.edu.anki.AnkiDroidApp;
import com.edu.anki.R;
import com.edu.libanki.Note;
import com.edu.stub.StoreServer;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** I1, I2, M7: notes from Excel and CSV files and the import template, in ImportNotesActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImportNotesTest {

    /** The host's WebView hands a link it cannot show (the .xlsx template) to its download listener. */
    @Implements(WebView.class)
    public static class DownloadingWebView extends ShadowWebView {
        @Implementation
        protected void loadUrl(String url) {
            // Runs the normal shadow bookkeeping first, so the URL is still recorded as loaded.
            super.loadUrl(url);
            // Passes the URL straight to the download listener the activity registered, with an
            // empty user agent, null disposition and mime type, and a length of 0. The activity
            // must set a listener before it calls loadUrl, since the shadow calls it
            // unconditionally.
            getDownloadListener().onDownloadStart(url, "", null, null, 0);
        }
    }

    /** A sheet per table; a Number is a numeric cell, "=…" a formula (evaluated, as Excel saves it). */
    private static File xlsx(String name, Object[][]... sheets) throws Exception {
        // Each table becomes one sheet named Sheet1, Sheet2 and so on, in argument order. The
        // import tests expect subdecks with these names, such as "Words::Sheet1".
        XSSFWorkbook wb = new XSSFWorkbook();
        for (int s = 0; s < sheets.length; s++) {
            XSSFSheet sheet = wb.createSheet("Sheet" + (s + 1));
            for (int r = 0; r < sheets[s].length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < sheets[s][r].length; c++) {
                    Object v = sheets[s][r][c];
                    // Any Number is stored as a double, so the value 12 becomes the numeric cell
                    // 12.0. The import must still show it as "12".
                    if (v instanceof Number) {
                        row.createCell(c).setCellValue(((Number) v).doubleValue());
                    } else if (((String) v).startsWith("=")) {
                        row.createCell(c).setCellFormula(((String) v).substring(1));
                    } else {
                        row.createCell(c).setCellValue((String) v);
                    }
                }
            }
        }
        // Evaluating after all cells exist stores each formula's result in its cell. A reader of
        // cached values then sees 6 for 2*3 and the #DIV/0! error for 1/0.
        wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
        // The file goes to the cache directory under the given name. Opening the output stream
        // later replaces any file already there.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // A picture is added only when the file name contains "pic". Its anchor runs from column
        // 1, row 1 to column 2, row 2, counted from zero, which covers cell B2. In the first test,
        // B2 holds "laufen", the Back field of the first data row.
        if (name.contains("pic")) {
            // addPicture returns the picture's index in the workbook, and createPicture needs that
            // index to place it on the sheet.
            int picture = wb.addPicture(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Workbook.PICTURE_TYPE_PNG);
            wb.getSheetAt(0).createDrawingPatriarch().createPicture(new XSSFClientAnchor(0, 0, 0, 0, 1, 1, 2, 2), picture);
        }
        // The workbook is written only after the picture is added, so the drawing is part of the
        // saved file. try-with-resources closes the stream even if write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file;
    }

    private static ImportNotesActivity start() {
        // The extra "function" is set to 0. setup() then runs create, start and resume, so the
        // activity's views exist before any click.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportNotesActivity.class).putExtra("function", 0);
        return Robolectric.buildActivity(ImportNotesActivity.class, intent).setup().get();
    }

    /** Waits for the import's result dialog (the one with "go deck") and returns it. */
    private static MaterialDialog importDone() throws InterruptedException {
        // The wait ends only when the newest dialog is a MaterialDialog that is showing and whose
        // positive button has visibility 0 (View.VISIBLE). The confirm AlertDialog never matches
        // this. A failure dialog does match, so callers check the dialog's text themselves.
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getVisibility() == 0);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void twoSheetsWithAPictureLandInTwoSubdecksAndGoDeckOpensTheDeck() throws Exception {
        // id("Words") creates the deck if it is absent. Selecting it makes Words the parent of the
        // sheet subdecks.
        long words = col().getDecks().id("Words");
        col().getDecks().select(words);
        File file = xlsx("pic.xlsx", new String[][]{{"Front", "Back"}, {"run", "laufen"}}, new String[][]{{"Front", "Back"}, {"house", "Haus"}});
        ImportNotesActivity activity = start();

        activity.findViewById(R.id.select_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The MIME types are joined with spaces. The regex needs the old Excel, newer spreadsheet
        // and CSV types to appear in that order.
        assertTrue(String.join(" ", picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).matches(".*ms-excel.*spreadsheetml.*text/csv.*"));
        // Acts as if the user picked the file. The activity answers with a confirm AlertDialog,
        // and its positive button starts the import.
        shadowOf(activity).receiveResult(picker, ImportNotesActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Moving the selection to deck 1 while the import runs shows that "go deck" selects Words
        // again itself. The later assertion on selected() checks this.
        col().getDecks().select(1);
        importDone().getActionButton(DialogAction.POSITIVE).performClick();

        assertEquals(DeckInfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(words, col().getDecks().selected());
        // Each sheet has one data row below its header, so each subdeck must get exactly one card.
        List<Long> verbs = col().findCards("deck:\"Words::Sheet1\"");
        assertEquals(1, verbs.size());
        assertEquals(1, col().findCards("deck:\"Words::Sheet2\"").size());
        String back = col().getCard(verbs.get(0)).note().getItem("Back");
        // Keeps only the src value of the img tag in the Back field. If there is no img tag,
        // replaceAll leaves the whole field unchanged, and the media file check then fails.
        String image = back.replaceAll(".*<img src=\"([^\"]+)\".*", "$1");
        assertTrue(back, back.contains("laufen"));
        // The picture's bytes must have been written into the collection's media folder under that
        // src name.
        assertTrue(image, new File(col().getMedia().dir(), image).isFile());
    }

    @Test
    public void aLastHeaderIdUpdatesThoseCards() throws Exception {
        // Adds a note whose first field is "old" and keeps its first card's id. The workbook then
        // carries that id, as text, in a last column headed "id".
        Note note = new Note(col(), col().getModels().current());
        note.values()[0] = "old";
        col().addNote(note);
        long cid = note.cards().get(0).getId();
        int notes = col().noteCount();

        // importAdd takes a file path directly, so no picker or confirm dialog is involved here.
        start().importAdd(xlsx("update.xlsx", new String[][]{{"Front", "Back", "id"}, {"new front", "new back", String.valueOf(cid)}}).getPath());
        importDone();

        Note updated = col().getCard(cid).note();
        assertEquals("new front", updated.getItem("Front"));
        assertEquals("new back", updated.getItem("Back"));
        // The note count is unchanged, so the row updated the existing note instead of adding a
        // new one.
        assertEquals(notes, col().noteCount());
    }

    /** Cells read as Excel shows them: a whole number, a formula's value, an error; a numeric id finds its card. */
    @Test
    public void numbersFormulasAndNumericIdsReadAsShown() throws Exception {
        Note note = new Note(col(), col().getModels().current());
        note.values()[0] = "old";
        col().addNote(note);
        long cid = note.cards().get(0).getId();
        // The import lands under "Nums", so the first sheet becomes Nums::Sheet1 with two cards.
        col().getDecks().select(col().getDecks().id("Nums"));

        // Sheet1 holds a number and a formula in one row, and the error formula 1/0 in the next.
        // Sheet2 gives the card id as a Long, which xlsx() stores as a numeric double cell. A
        // numeric id must still find its card.
        start().importAdd(xlsx("cells.xlsx", new Object[][]{{"Front", "Back"}, {12, "=2*3"}, {"=1/0", "x"}},
                new Object[][]{{"Front", "Back", "id"}, {"new front", "new back", cid}}).getPath());
        importDone();

        List<Long> cards = col().findCards("deck:\"Nums::Sheet1\"");
        assertEquals(2, cards.size());
        Note numbers = col().getCard(cards.get(0)).note();
        // ">12<" only checks the text between tags, so markup may surround it. The number must
        // show without ".0", and the formula as its value 6.
        assertTrue(numbers.getItem("Front"), numbers.getItem("Front").contains(">12<"));
        assertTrue(numbers.getItem("Back"), numbers.getItem("Back").contains(">6<"));
        // The second card comes from the row with =1/0, so its Front must show the error text.
        assertTrue(col().getCard(cards.get(1)).note().getItem("Front").contains(">#DIV/0!<"));
        assertEquals("new front", col().getCard(cid).note().getItem("Front"));
    }

    /** A file the import can't read (an old .xls workbook, a .csv that is gone) shows the failure, not success. */
    @Test
    public void aFileThatCannotBeReadShowsTheFailure() throws Exception {
        // An .xls file written with HSSF, which is the older binary Excel format.
        File xls = new File(RuntimeEnvironment.getApplication().getCacheDir(), "old.xls");
        try (HSSFWorkbook wb = new HSSFWorkbook(); FileOutputStream out = new FileOutputStream(xls)) {
            wb.createSheet().createRow(0).createCell(0).setCellValue("Front");
            wb.write(out);
        }
        ImportNotesActivity activity = start();

        activity.importAdd(xls.getPath());
        MaterialDialog failed = importDone();
        // The failure dialog's content includes the exception's name, such as
        // "FileNotFoundException" for the missing CSV below.
        assertTrue(failed.getContentView().getText().toString().contains("Exception"));
        // Dismissing this dialog is needed first. Otherwise the next importDone() would return it
        // again at once.
        failed.dismiss();
        // No file named gone.csv is ever written, so opening it fails.
        activity.importAdd(new File(xls.getParent(), "gone.csv").getPath());
        assertTrue(importDone().getContentView().getText().toString().contains("FileNotFoundException"));
    }

    @Test
    public void aTabSeparatedUtf8CsvAddsOneNotePerLine() throws Exception {
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list.csv");
        // The text starts with a UTF-8 byte order mark and uses tabs as separators. The first
        // Front must be exactly "chat", so the mark must be stripped. "Äpfel" must come back with
        // its letters intact.
        Files.write(csv.toPath(), "\uFEFFchat\tKatze\nÄpfel\tapples\n".getBytes(StandardCharsets.UTF_8));
        long did = col().getDecks().id("Csv");
        // A CSV has no sheets, so the cards are expected directly in Csv rather than in a subdeck.
        col().getDecks().select(did);

        start().importAdd(csv.getPath());
        importDone();

        List<Long> cards = col().findCards("deck:\"Csv\"");
        assertEquals(2, cards.size());
        assertEquals("chat", col().getCard(cards.get(0)).note().getItem("Front"));
        assertEquals("Äpfel", col().getCard(cards.get(1)).note().getItem("Front"));
        assertEquals("apples", col().getCard(cards.get(1)).note().getItem("Back"));
    }

    @Test
    @Config(shadows = DownloadingWebView.class)
    public void theTemplateDownloadsFromTheStoreAndIsOfferedForSharing() throws Exception {
        // A temp folder is the store's root, and the template sits in its templates folder under a
        // non-ASCII name. The download must keep that name, since the test looks for it in the
        // Download folder.
        File folder = Files.createTempDirectory("store").toFile();
        new File(folder, "templates").mkdirs();
        // The file is 2048 zero bytes. Only its length is checked after the download, so the
        // content does not matter.
        Files.write(new File(folder, "templates/正反问答.xlsx").toPath(), new byte[2048]);
        // The port the server listens on is read back with getPort() and put into server_url.
        StoreServer server = new StoreServer(folder, 0);
        server.start();
        // commit() writes synchronously, so the activity started next already reads this URL.
        AnkiDroidApp.getSharedPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.share";
        share.activityInfo.name = "Share";
        // as on a device, the public Download folder is inside the external storage
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // External storage becomes the parent of the public Download folder, so the download
        // folder lies inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(downloads.getParentFile().toPath());
        ImportNotesActivity activity = start();
        // Registered after start() but before the click, which is the only moment the share intent
        // is resolved.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("application/*"), share);

        ((ViewGroup) activity.findViewById(R.id.link_layout)).getChildAt(0).performClick();
        // The download runs off the main thread. An activity being started is the sign that it
        // finished and sharing began, so only then is the server stopped.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        server.stop();

        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, and its stream URI must
        // use the app's file provider authority.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.world.knowlet.apkgfileprovider", uri.getAuthority());
        // All 2048 bytes must be saved in the public Download folder under the template's own
        // name.
        assertEquals(2048, new File(downloads, "正反问答.xlsx").length());
    }
}
