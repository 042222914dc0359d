package com.edu.anki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.edu.anki.CollectionHelper;
import com.edu.anki.R;
import com.edu.libanki.Collection;
import com.edu.libanki.Note;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** I1 / M7: Excel and CSV notes imported through ImportNotesActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImportNotesTest {

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static Collection col() {
        return CollectionHelper.getInstance().getCol(RuntimeEnvironment.getApplication());
    }

    private static File xlsx(String name, String[][]... sheets) throws Exception {
        XSSFWorkbook wb = new XSSFWorkbook();
        for (int s = 0; s < sheets.length; s++) {
            XSSFSheet sheet = wb.createSheet("Sheet" + (s + 1));
            for (int r = 0; r < sheets[s].length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < sheets[s][r].length; c++) {
                    row.createCell(c).setCellValue(sheets[s][r][c]);
                }
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        if (name.contains("pic")) {
            int picture = wb.addPicture(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, Workbook.PICTURE_TYPE_PNG);
            wb.getSheetAt(0).createDrawingPatriarch().createPicture(new XSSFClientAnchor(0, 0, 0, 0, 1, 1, 2, 2), picture);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            wb.write(out);
        }
        return file;
    }

    private static ImportNotesActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImportNotesActivity.class).putExtra("function", 0);
        return Robolectric.buildActivity(ImportNotesActivity.class, intent).setup().get();
    }

    /** Waits for the import's result dialog and returns it. */
    private static MaterialDialog importDone() throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).getVisibility() == 0);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void twoSheetsWithAPictureLandInTwoSubdecksAndGoDeckOpensTheDeck() throws Exception {
        long words = col().getDecks().id("Words");
        col().getDecks().select(words);
        File file = xlsx("pic.xlsx", new String[][]{{"Front", "Back"}, {"run", "laufen"}}, new String[][]{{"Front", "Back"}, {"house", "Haus"}});
        ImportNotesActivity activity = start();

        activity.findViewById(R.id.select_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(String.join(" ", picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).matches(".*ms-excel.*spreadsheetml.*text/csv.*"));
        shadowOf(activity).receiveResult(picker, ImportNotesActivity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        importDone().getActionButton(DialogAction.POSITIVE).performClick();

        Intent deck = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeckInfoActivity.class.getName(), deck.getComponent().getClassName());
        assertEquals(words, col().getDecks().selected());
        List<Long> verbs = col().findCards("deck:\"Words::Sheet1\"");
        assertEquals(1, verbs.size());
        assertEquals(1, col().findCards("deck:\"Words::Sheet2\"").size());
        String back = col().getCard(verbs.get(0)).note().getItem("Back");
        String image = back.replaceAll(".*<img src=\"([^\"]+)\".*", "$1");
        assertTrue(back, back.contains("laufen"));
        assertTrue(image, new File(col().getMedia().dir(), image).isFile());
    }

    @Test
    public void aLastHeaderIdUpdatesThoseCards() throws Exception {
        Note note = new Note(col(), col().getModels().current());
        note.values()[0] = "old";
        col().addNote(note);
        long cid = note.cards().get(0).getId();
        ImportNotesActivity activity = start();

        activity.importAdd(xlsx("update.xlsx", new String[][]{{"Front", "Back", "id"}, {"new front", "new back", String.valueOf(cid)}}).getPath());
        importDone();

        Note updated = col().getCard(cid).note();
        assertEquals("new front", updated.getItem("Front"));
        assertEquals("new back", updated.getItem("Back"));
        assertEquals(1, col().noteCount());
    }

    @Test
    public void aTabSeparatedCsvInUtf8AddsOneNotePerLine() throws Exception {
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list.csv");
        Files.write(csv.toPath(), "\uFEFFchat\tKatze\nÄpfel\tapples\n".getBytes(StandardCharsets.UTF_8));
        ImportNotesActivity activity = start();

        activity.importAdd(csv.getPath());
        importDone();

        List<Long> cards = col().findCards("deck:\"Default\"");
        assertEquals(2, cards.size());
        assertEquals("chat", col().getCard(cards.get(0)).note().getItem("Front"));
        assertEquals("Äpfel", col().getCard(cards.get(1)).note().getItem("Front"));
        assertEquals("apples", col().getCard(cards.get(1)).note().getItem("Back"));
    }
}
