package com.edu.anki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.edu.anki.activity.StoreTest.await;
import static com.edu.anki.activity.StoreTest.col;

import com.edu.libanki.Note;
import com.edu.libanki.importer.CSVImporter;
import com.edu.async.CollectionTask;
import com.edu.async.TaskListener;
import com.edu.async.TaskManager;
import com.edu.utils.Triple;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** I1: Excel and CSV notes imported by the ImportCSV task, as ImportNotesActivity launches it. */
@RunWith(RobolectricTestRunner.class)
public class ImportNotesTest {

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

    /** Runs the ImportCSV task as ImportNotesActivity.importAdd launches it; returns the importer's top deck. */
    private static CSVImporter importAdd(String path, long did) throws InterruptedException {
        CSVImporter[] done = new CSVImporter[1];
        TaskManager.launchCollectionTask(new CollectionTask.ImportCSV(path, did), new TaskListener<String, Triple<CSVImporter, Boolean, String>>() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(Triple<CSVImporter, Boolean, String> result) {
                done[0] = result.first;
            }
        });
        await(() -> done[0] != null);
        return done[0];
    }

    @Test
    public void twoSheetsWithAPictureLandInTwoSubdecksOfTheChosenDeck() throws Exception {
        long words = col().getDecks().id("Words");
        File file = xlsx("pic.xlsx", new String[][]{{"Front", "Back"}, {"run", "laufen"}}, new String[][]{{"Front", "Back"}, {"house", "Haus"}});

        CSVImporter importer = importAdd(file.getPath(), words);

        assertEquals(words, importer.getID());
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
        int notes = col().noteCount();

        importAdd(xlsx("update.xlsx", new String[][]{{"Front", "Back", "id"}, {"new front", "new back", String.valueOf(cid)}}).getPath(), 1);

        Note updated = col().getCard(cid).note();
        assertEquals("new front", updated.getItem("Front"));
        assertEquals("new back", updated.getItem("Back"));
        assertEquals(notes, col().noteCount());
    }

    @Test
    public void aTabSeparatedUtf8CsvAddsOneNotePerLine() throws Exception {
        File csv = new File(RuntimeEnvironment.getApplication().getCacheDir(), "list.csv");
        Files.write(csv.toPath(), "\uFEFFchat\tKatze\nÄpfel\tapples\n".getBytes(StandardCharsets.UTF_8));

        importAdd(csv.getPath(), 1);

        List<Long> cards = col().findCards("deck:\"Default\"");
        assertEquals(2, cards.size());
        assertEquals("chat", col().getCard(cards.get(0)).note().getItem("Front"));
        assertEquals("Äpfel", col().getCard(cards.get(1)).note().getItem("Front"));
        assertEquals("apples", col().getCard(cards.get(1)).note().getItem("Back"));
    }
}
