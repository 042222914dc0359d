/*
 * Imports notes from a spreadsheet or from a tab-separated text file into the collection. For a
 * workbook, run first builds sheetIndexPicMap from every sheet's anchored pictures. redExcel then
 * turns each sheet into rows of HTML field strings, saving anchored images to the media folder
 * through savePic. A sheet whose last header is "id" updates the notes of existing cards, and any
 * other sheet adds Basic notes. For text, run guesses the encoding and reads one note per line;
 * new notes go to the chosen or file-named deck, are queued as AddNote tasks, and progress goes
 * through publishProgress.
 */
package com.edu.libanki.importer;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.edu.anki.CollectionHelper;
import com.edu.anki.R;
import com.edu.anki.exception.ImportExportException;
import com.edu.async.CollectionTask;
import com.edu.async.TaskManager;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.Deck;
import com.edu.libanki.Model;
import com.edu.libanki.ModelManager;
import com.edu.libanki.Note;
import com.edu.libanki.StdModels;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.PictureData;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFClientAnchor;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFPicture;
import org.apache.poi.xssf.usermodel.XSSFShape;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.json.JSONArray;

import timber.log.Timber;

public class CSVImporter extends Importer {
    /**
     * Deck id of the import target, set by run before notes are added; getID starts from it, and
     * it stays -1 until then.
     */
    private long mTopID = -1L;
    /**
     * Anchor row of the last picture kept by getSheetPictrues07; it carries over from one sheet to
     * the next and is never reset.
     */
    private int lastRow = -1;
    /**
     * Every picture location seen so far, duplicates included, so that repeated anchors in one
     * cell can be counted.
     */
    private List<String> locationCopy = new ArrayList<String>();
    /**
     * Locations of kept pictures, index-aligned with the picture list in getSheetPictrues07. A
     * dropped entry is overwritten with "0" rather than removed, so the alignment holds.
     */
    private List<String> locations = new ArrayList<String>();
    /**
     * Lines to import, one note each, with fields separated by tabs.
     */
    private List<String> resList = new ArrayList<>();
    /**
     * Every picture in the workbook, used by savePic to step past GIF images.
     */
    public List<? extends PictureData> allPictures;
    private Model currentModel;
    private long deckid;
    private long newDeckId;
    private Note mEditorNote;
    private int pictureIndex = 0;
    /**
     * Maps "sheet_row_col", such as "0_3_1", to the picture anchored at that cell. redExcel looks
     * cells up here, so this map must be filled first.
     */
    private Map<String, PictureData> sheetIndexPicMap;

    /**
     * Only the collection's current model is captured here; run replaces it with the Basic model
     * before adding notes.
     */
    public CSVImporter(Collection col, String p, long did) {
        super(col, p);
        this.mNeedMapper = false;
        deckid = did;
        currentModel = CollectionHelper.getInstance().getCol(mContext).getModels().current();
    }

    // 先检查是否存在这个目录（目录就是一个文件），如果不存在，则新建
    private File createNewCacheImageFile(@NonNull String fileExtension) throws Exception {
        File externalCacheDir = mContext.getExternalCacheDir();
        if (externalCacheDir == null) {
            Timber.e("createUI() unable to get external cache directory");
        }
        File root = new File(externalCacheDir.getAbsolutePath() + "/temp-photos");
        // Try to create the cache directory if it's missing.
        if (!root.exists()) {
            if (!root.mkdir()) {
                Timber.e("createUI() externalCacheDir did not exist and could not be created");
            }
        }
        // createTempFile puts a unique part between "img" and the extension, so repeated calls do
        // not overwrite each other.
        return File.createTempFile("img", "." + fileExtension, root);
    }

    /**
     * Returns the media file name to use in an img tag, or "" when nothing was stored. Only jpeg
     * and png data are written, and any other extension returns "".
     */
    private String savePic(int i, PictureData pictureBase) throws Exception {
        String fileType = pictureBase.suggestFileExtension();

        // A picture reporting "GIF" is replaced by the next entry of allPictures, advancing the
        // shared pictureIndex; once the index passes the end, "" is returned. Each skip moves
        // pictureIndex for all later calls.
        if (fileType.equals("GIF")) {
            pictureIndex += 1;
            if (pictureIndex<allPictures.size()) {
                return savePic(pictureIndex, allPictures.get(pictureIndex));
            } else  {
                return "";
            }
        }
        File fileSave = null;
        String filename = "";
        byte[] data;
        data = pictureBase.getData();
        if (fileType.equals("jpeg")) {
            fileSave = createNewCacheImageFile("jpg");
            FileOutputStream fos = new FileOutputStream(fileSave);
            fos.write(data);
            fos.close();
            // addFile returns the name under which the media folder holds the data. When that file
            // is not the temp file itself, the temp copy is deleted, so only the media copy
            // remains.
            filename = CollectionHelper.getInstance().getCol(mContext).getMedia().addFile(fileSave);
            if (!new File(CollectionHelper.getInstance().getCol(mContext).getMedia().dir(), filename).getAbsolutePath().equals(fileSave.getAbsolutePath())) {
                fileSave.delete();
            }
        }
        if (fileType.equals("png")) {
            fileSave = createNewCacheImageFile("png");
            FileOutputStream fos = new FileOutputStream(fileSave);
            fos.write(data);
            fos.close();
            filename  = CollectionHelper.getInstance().getCol(mContext).getMedia().addFile(fileSave);
            if (!new File(CollectionHelper.getInstance().getCol(mContext).getMedia().dir(), filename).getAbsolutePath().equals(fileSave.getAbsolutePath())) {
                fileSave.delete();
            }
        }
        return filename;
    }

    private String tagsAsString(List<String> tags) {
        return TextUtils.join(" ", tags);
    }

    /**
     * Returns the id of the last deck in the list from parents(mTopID) whose name has no "::", or
     * mTopID itself when there is none.
     */
    public long getID() {
        long top = mTopID;
        for (Deck cursor : mCol.getDecks().parents(mTopID)) {
            if (!cursor.optString("name").contains("::")) {
                top = cursor.optLong("id");
            }
        }
        return top;
    }

    /**
     * Collects the pictures of the first sheetNum sheets keyed by anchor cell, keeping at most one
     * picture per cell for redExcel to look up.
     */
    public Map<String,PictureData> getSheetPictrues07(int sheetNum, XSSFWorkbook wb) {
        Map<String,PictureData> map = new HashMap<>();
        List<PictureData> l = new ArrayList<>();
        for(int i=0; i<sheetNum; i++) {
            XSSFSheet wbSheet = wb.getSheetAt(i);
            XSSFDrawing patriarch = wbSheet.getDrawingPatriarch();
            if (patriarch == null) continue;
            List<XSSFShape> list = patriarch.getShapes();
            for(int j=0; j<list.size(); j++) {
                if (list.get(j) instanceof XSSFPicture) {
                    XSSFPicture picture = (XSSFPicture)list.get(j);
                    XSSFClientAnchor cAnchor = picture.getClientAnchor();
                    String location = i + "_" +cAnchor.getRow1() + "_" + cAnchor.getCol1();
                    // Anchors are normally met in rising row order. A picture above lastRow drops
                    // every earlier kept picture whose location starts with this sheet and row,
                    // such as "0_4_", and is then kept itself.
                    if (cAnchor.getRow1()<lastRow) {
                        for (int k = 0; k < locations.size(); k++) {
                            if (locations.get(k).startsWith(i + "_" + cAnchor.getRow1() + "_")) {
                                locations.set(k, "0");
                            }
                        }
                        locations.add(location);
                        l.add(picture.getPictureData());
                        lastRow = cAnchor.getRow1();
                    } else {
                        // A cell already seen: a second picture there is ignored, and a third or
                        // later one (at least 2 earlier sightings) drops the kept one as well. For
                        // three pictures at "0_2_1", the first is kept, the second is skipped, and
                        // the third turns the first's entry into "0".
                        if (locationCopy.contains(location)) {
                            int count = 0;
                            for (int k = 0; k < locationCopy.size(); k++) {
                                if (locationCopy.get(k).equals(i + "_" + cAnchor.getRow1() + "_" + cAnchor.getCol1())) {
                                    count += 1;
                                }
                            }
                            if (count>=2) {
                                for (int k = 0; k < locations.size(); k++) {
                                    if (locations.get(k).equals(i + "_" + cAnchor.getRow1() + "_" + cAnchor.getCol1())) {
                                        locations.set(k, "0");
                                    }
                                }
                            }
                        } else {
                            locations.add(location);
                            l.add(picture.getPictureData());
                            lastRow = cAnchor.getRow1();
                        }
                    }
                    // Recorded for every picture, kept or not, so that later duplicates count it.
                    locationCopy.add(location);
                }
            }
        }
        // All entries marked "0" collapse onto the single key "0". redExcel never looks that key
        // up, because its keys always contain underscores.
        for (int i=0; i<locations.size(); i++) {
            map.put(locations.get(i),l.get(i));
        }
        return map;
    }


    /**
     * Renders a cell as the text the sheet shows. A null cell gives "", a formula uses its cached
     * result type, and numbers lose trailing zeros in plain notation, so 3.0 gives "3" and 1.50
     * gives "1.5". A date cell is numeric, so it yields its day number.
     */
    public String getString(Cell cell) {
        if (cell == null) {
            return "";
        }
        // 对于日期格式需要另外处理
        // a formula reads as the value it shows
        int type = cell.getCellType() == Cell.CELL_TYPE_FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
        if (type == Cell.CELL_TYPE_NUMERIC) {
            return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        } else if (type == Cell.CELL_TYPE_BOOLEAN) {
            return String.valueOf(cell.getBooleanCellValue());
        } else if (type == Cell.CELL_TYPE_ERROR) {
            return FormulaError.forInt(cell.getErrorCellValue()).getString();
        } else {
            return cell.getStringCellValue();
        }
    }

    /**
     * Sends progress text built from the import_progress resource, and does nothing when no
     * progress listener is set.
     */
    public void publishProgress(int max, int prog, int counter) {
        if (mProgress != null) {
            mProgress.publishProgress(getRes().getString(R.string.import_progress, max, prog, counter));
        }
    }

    /**
     * Returns the header row followed by one list of HTML field strings per kept data row, each
     * list as long as the header. Row 0 of the sheet must exist.
     */
    public List<List<String>> redExcel(Workbook wb,int index) throws Exception {
        List<List<String>> cardList = new ArrayList<List<String>>();
        Sheet sheet = wb.getSheetAt(index);
        List<String> template = new ArrayList<> ();
        // getLastCellNum is one past the last header column, so it equals the header's column
        // count.
        int txtLength = sheet.getRow(0).getLastCellNum();
        for (int i=0; i<txtLength; i++) {
            template.add(getString(sheet.getRow(0).getCell(i)));
        }
        cardList.add(template);
        for (int i = 1; i <= sheet.getLastRowNum(); i++) { // 首行是模板数据，所以从1开始
            Row row = sheet.getRow(i);
            // 如果不是新增、修改标记或者空行忽略掉,以下判断，若是传入为真，则执行第三条，若传入为假，则直接执行if
            // 第一个判断是判断列名最后一个，是否是id,第二个判断写在括号里头，先判断这一行是否为空，若空，打断，若不为空，判断这一行，最后一个是否是空，即是否传入id值
            if (row != null && (!(getString(sheet.getRow(0).getCell(txtLength-1)).equals("id")) || (getString(sheet.getRow(i).getCell(txtLength-1)) != null && !getString(sheet.getRow(i).getCell(txtLength-1)).equals("")))) {
                List<String> contList = new ArrayList <> ();  // 用来存放单
                boolean flag = true;
                for (int j=0; j<txtLength; j++) {
                    Cell cell = row.getCell(j);
                    String mapLocation = index+"_"+i+"_"+j;
                    String imgEle = "";
                    // A picture anchored at this cell is saved to media before the text is read,
                    // and its img tag plus two line breaks start the field.
                    if (sheetIndexPicMap.get(mapLocation)!=null) {
                        String imgName = savePic(pictureIndex,sheetIndexPicMap.get(mapLocation));
                        if (!imgName.equals("")) {
                            imgEle = "<img src=\"" + imgName + "\">" + "<br>"+"<br>";
                        }
                    }
                    if (cell != null) {
                        String cont = getString(cell);
                        XSSFCellStyle style = (XSSFCellStyle) cell.getCellStyle();
                        XSSFFont font = style.getFont();
                        // A formula cell whose value contains "IMG" adds no text, so the field
                        // holds only its picture, if there is one.
                        if (cell.getCellType() == Cell.CELL_TYPE_FORMULA && cont.contains("IMG")) {

                        } else {
                            String colors = "";
                            if (font.getXSSFColor() != null) {
                                colors = font.getXSSFColor().getARGBHex();
                            } else {
                                colors = "#000000";
                            }
                            if (!cont.equals("")) {
                                // flag stays true while every text cell of the row is empty. Such
                                // a row is dropped even if it had pictures, which have already
                                // been saved.
                                flag = false;
                            }
                            String color;
                            // Id sheets keep plain text without color spans.
                            if (getString(sheet.getRow(0).getCell(txtLength-1)).equals("id")) {
                                imgEle += cont.replace("\n","<br>");
                            } else if (colors.length()>=6) {
                                // The last six hex digits are the RGB part, so ARGB "FFFF0000"
                                // gives "FF0000". A font with no color falls back to "#000000",
                                // which gives "000000".
                                color = colors.substring(colors.length()-6,colors.length());
                                imgEle += "<span style=\"color:#"+color+";\">"+cont.replace("\n","<br>")+"</span>";
                            } else {
                                imgEle += cont.replace("\n","<br>");
                            }
                        }
                    }
                    contList.add(imgEle);
                }
                if (!flag) {
                    cardList.add(contList);
                }
            }
        }
        return cardList;
    }


    /**
     * Branches on the file name: names ending in ".xlsx" or "xls" are read as an XSSF workbook,
     * and anything else as text. Any failure, including a non-numeric id, ends the import as an
     * ImportExportException. The exception is a failure while adding one sheet's notes, which is
     * printed and skipped.
     */
    @Override
	public void run() throws ImportExportException {
        publishProgress(0, 0, 0);
        if (mFile.endsWith(".xlsx") || mFile.endsWith("xls")) {
	        try (FileInputStream inp = new FileInputStream(mFile); XSSFWorkbook wb = new XSSFWorkbook(inp)) {
                int sheetNum = wb.getNumberOfSheets();
                // Built once for all sheets before any sheet is read, since redExcel relies on it.
                sheetIndexPicMap = getSheetPictrues07(sheetNum,wb);
                int rows = 0;   // 记录总行数
                // The total counts header rows too, so per-row progress stays below 100 until the
                // final call.
                for (int i=0; i<sheetNum; i++) {
                    // 循环获取所有行数
                    rows += wb.getSheetAt(i).getPhysicalNumberOfRows();
                }
                publishProgress(100, 0, 0);
                // Set before redExcel runs, since savePic reads it when skipping GIFs.
                allPictures = wb.getAllPictures();
                int count = 0;
                for (int i=0; i<sheetNum;i++) {     // 根据表或者总表
                    if (wb.getSheetAt(i).getRow(0) == null) continue;   // an empty sheet holds no notes
                    List<List<String>> array = redExcel(wb,i);
                    // Header ends in "id": each data row updates the note of the card whose id is
                    // in its last column.
                    if (array.size()>0 && array.get(0).size()>0 && array.get(0).get(array.get(0).size()-1).equals("id")) {    // 判断量表第一张表是否存在id，若存在则进行修改替换操作

                        Map<String,Map<String,String>> mapI = new HashMap<String, Map<String, String>>();
                        // mapI maps the id text to header-to-value pairs for every column but the
                        // last. For example, header [Front, Back, id] and row [a, b, 42] give "42"
                        // mapped to {Front=a, Back=b}.
                        for (int j=1; j<array.size(); j++) {    // 获得字段的每一行的值数组
                            Map<String,String> mapT = new HashMap<String, String>();
                            String idStr = "";
                            for (int k=0; k<array.get(j).size(); k++) {
                                if (k == array.get(j).size()-1) {
                                    idStr = array.get(j).get(array.get(0).size()-1);
                                } else {
                                    mapT.put(array.get(0).get(k),array.get(j).get(k));
                                }
                            }
                            mapI.put(idStr,mapT);
                        }
                        for (int j=1; j<array.size(); j++) {
                            // Long.parseLong throws on a non-numeric id, which aborts the whole
                            // import through the outer catch. A null card is skipped but still
                            // counted.
                            Card card = CollectionHelper.getInstance().getCol(mContext).getCard(Long.parseLong(array.get(j)
                                    .get(array.get(j).size()-1)));    // 这个位置取出id
                             if (card != null) {
                                 Map<String, String> tempMap = mapI.get(array.get(j).get(array.get(j).size()-1));
                                 List<String> keys = card.note().model().getFieldsNames();
                                 // Each model field takes the value of the header column with the
                                 // same name; a field with no such column gets tempMap's null.
                                 for (int k=0; k<keys.size(); k++) {
                                     card.note().setItem(keys.get(k),tempMap.get(keys.get(k)));
                                 }
                                 card.note().upDate();
                             }
                            count += 1;
                            // 修改
                            publishProgress(100, count*100 / rows, 0);
                        }
                    } else {
                        // 新增
                        currentModel = CollectionHelper.getInstance().getCol(mContext).getModels().byName(StdModels.BASIC_MODEL.getDefaultName());
                        // Each data row is joined with tabs into one line, leaving out the header
                        // row at index 0.
                        resList.clear();
                        for (int j = 1; j < array.size(); j++) {
                            StringBuilder cont = new StringBuilder();
                            for (int k = 0; k < array.get(j).size(); k++) {
                                if (k == 0) {
                                    cont.append(array.get(j).get(k));
                                } else {
                                    cont.append("\t");
                                    cont.append(array.get(j).get(k));
                                }
                            }
                            resList.add(cont.toString());
                        }
                        // 某张表导入失败时，继续处理下一张表
                        try {
                        // 如果传值的deckid 不是-2，则导入到传递进来的deckid卡组
                        newDeckId = deckid;
                        // -2 说明按文件名新建卡组
                        if (deckid == -2) {
                            // 如果uri 路径中，没有decode 中文乱码
                            String deckname = new File(Uri.decode(mFile)).getName();
                            // 截取学科名称
                            deckname = deckname.substring(0, deckname.lastIndexOf("."));
                            // 创建学科，获取学科id
                            newDeckId = CollectionHelper.getInstance().getCol(mContext).getDecks().id(deckname);
                        }
                        // getID later starts from this file-level deck, not from the per-sheet
                        // subdeck.
                        mTopID = newDeckId;
                        // With several sheets, each sheet gets a subdeck named after it under the
                        // target deck, and its id comes from id().
                        if (sheetNum > 1) {
                            String sheetname = wb.getSheetName(i);
                            sheetname = CollectionHelper.getInstance().getCol(mContext).getDecks().getSubdeckName(newDeckId, sheetname);
                            newDeckId = CollectionHelper.getInstance().getCol(mContext).getDecks().id(sheetname);
                        }
                        for (int j = 0; j < resList.size(); j++) {
                            if (currentModel != null) {
                                mEditorNote = new Note(CollectionHelper.getInstance().getCol(mContext), currentModel);
                            } else {
                                mEditorNote = new Note(CollectionHelper.getInstance().getCol(mContext), StdModels.BASIC_MODEL.add(CollectionHelper.getInstance().getCol(mContext)));
                            }
                        String line = resList.get(j);   // 获取每条卡片数据
                        if (line.contains("\t")) {
                            // 以制表符分隔的多个字段
                            String[] words = line.split("\\t");    // 通用分隔格式字段
                            // "首先判断创建的字段是否比这条数据的字段多" 或者 "这条数据的字段是否比创建的字段多" 进行赋值
                            for (int k = 0; k < words.length; k++) {
                                // split drops trailing empty fields, and words beyond the model's
                                // field count are ignored. So "a\tb\t" with a two-field model sets
                                // only a and b.
                                if (mEditorNote.values().length > k) {
                                    mEditorNote.values()[k] = words[k];
                                }
                            }
                        } else {
                            // An empty line is skipped without adding or counting a note.
                            if (line.equals("")) {
                                continue;
                            }
                                // 正常创建的about为basic，只有一个字段，所以直接赋值
                                mEditorNote.values()[0] = line;
                            }
                        // The target deck is written into the model's "did" before the note is
                        // queued.
                        mEditorNote.model().put("did", newDeckId);
                        // The tag list is always empty here, so the note gets no tags and the
                        // current model's "tags" becomes an empty array.
                        ArrayList<String> tagList = new ArrayList<>(0);
                        mEditorNote.setTagsFromStr(tagsAsString(tagList));
                        JSONArray tagArray = new com.edu.utils.JSONArray();
                        for (String tag : tagList) {
                            tagArray.put(tag);
                        }
                        count += 1;
                        CollectionHelper.getInstance().getCol(mContext).getModels().current().put("tags",tagArray);
                        CollectionHelper.getInstance().getCol(mContext).getModels().setChanged();
                        // Adding is handed to launchCollectionTask with a null listener, so no
                        // result of the add is checked here.
                        TaskManager.launchCollectionTask(new CollectionTask.AddNote(mEditorNote),null);
                        publishProgress(100, count * 100 / rows, 0);
                    }
                        } catch (Exception e) {
                            // A failure while adding one sheet's notes is only printed, and the
                            // loop moves on to the next sheet.
                            e.printStackTrace();
                        }
                }
                }
                // 完成
                publishProgress(100, 100, 0);
                // count includes every update row and every queued note.
                mLog.add(getRes().getString(R.string.import_complete_count, count));
            } catch (Exception e) {
                throw new ImportExportException(e);
            }
        } else {
            try {
                FileInputStream inputStream = new FileInputStream(new File(mFile));
                BufferedInputStream bin = new BufferedInputStream(inputStream);
                String encoding = "UTF-8";
                try {
                    // The first two bytes are read as one big-endian number to spot a byte order
                    // mark. An empty file gives -257 and falls to the default case.
                    int p = (bin.read() << 8) + bin.read();

                    switch (p) {
                        case 0xefbb:
                            encoding = "UTF-8";
                            break;
                        case 0xfffe:
                            encoding = "Unicode";
                            break;
                        case 0xfeff:
                            encoding = "UTF-16";
                            break;
                        default:
                            // GBK unless the whole file reads as UTF-8
                            encoding = "GBK";
                            // A strict decoder throws CharacterCodingException, an IOException, on
                            // malformed input. The catch below then leaves encoding at GBK, and on
                            // success it becomes UTF-8, so plain ASCII reads as UTF-8.
                            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(Files.readAllBytes(new File(mFile).toPath())));
                            encoding = "UTF-8";
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bin.close();
                FileInputStream inputStream1 = new FileInputStream(new File(mFile));
                BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream1, encoding));
                // Skips a leading U+FEFF if the decoder left one in the text, so the first field
                // carries no mark.
                reader.mark(1);
                if (reader.read() != '\uFEFF') reader.reset();
                String line;  // 初始化每行数据
                // 如果 line 为 null 则认为没有数据了
                while ((line = reader.readLine()) != null) resList.add(line);
                reader.close();
                publishProgress(100, 0, 0);
                newDeckId = deckid;
                // -2 说明按文件名新建卡组
                if (deckid == -2) {
                    // 如果uri 路径中，没有decode 中文乱码
                    String deckname = new File(Uri.decode(mFile)).getName();
                    // 截取学科名称
                    deckname = deckname.substring(0, deckname.lastIndexOf("."));
                    // 创建学科，获取学科id
                    newDeckId = CollectionHelper.getInstance().getCol(mContext).getDecks().id(deckname);
                }
                mTopID = newDeckId;
                int count = 0;
                for (int j = 0; j < resList.size(); j++) {
                    ModelManager models = CollectionHelper.getInstance().getCol(mContext).getModels();
                    // The Basic model is looked up for every line. When it is missing it is added
                    // once, and later lines find it.
                    if ((currentModel = models.byName(StdModels.BASIC_MODEL.getDefaultName())) == null) {
                        // Create the basic model if it does not exist yet
                        mEditorNote = new Note(CollectionHelper.getInstance().getCol(mContext), StdModels.BASIC_MODEL.add(CollectionHelper.getInstance().getCol(mContext)));
                    } else {
                        mEditorNote = new Note(CollectionHelper.getInstance().getCol(mContext), currentModel);
                    }
                    line = resList.get(j);   // 获取每条卡片数据
                    if (line.contains("\t")) {
                        // 以制表符分隔的多个字段
                        String[] words = line.split("\\t");    // 通用分隔格式字段
                        // "首先判断创建的字段是否比这条数据的字段多" 或者 "这条数据的字段是否比创建的字段多" 进行赋值
                        for (int o = 0; o < words.length; o++) {
                            if (mEditorNote.values().length > o) {
                                mEditorNote.values()[o] = words[o];
                            }
                        }
                    } else {
                        if (line.equals("")) {
                            continue;
                        }
                            // 正常创建的model为basic，只有一个字段，所以直接赋值
                        mEditorNote.values()[0] = line;
                    }
                    mEditorNote.model().put("did", newDeckId);
                    ArrayList<String> tagList = new ArrayList<>(0);
                    mEditorNote.setTagsFromStr(tagsAsString(tagList));
                    JSONArray tagArray = new com.edu.utils.JSONArray();
                    for (String tag : tagList) {
                        tagArray.put(tag);
                    }
                    count += 1;

                    CollectionHelper.getInstance().getCol(mContext).getModels().current().put("tags",tagArray);
                    CollectionHelper.getInstance().getCol(mContext).getModels().setChanged();
                    TaskManager.launchCollectionTask(new CollectionTask.AddNote(mEditorNote),null);
                    // Progress is the line index over the line count, which is non-zero inside the
                    // loop.
                    publishProgress(100, j * 100 / resList.size(), 0);
                }
                publishProgress(100, 100, 0);
                mLog.add(getRes().getString(R.string.import_complete_count, count));
            } catch (Exception e) {
                throw new ImportExportException(e);
            }
        }
    }
}
