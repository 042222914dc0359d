/*
 * Static helpers for a flashcard app: they reduce card HTML to plain text for search, filter card
 * ids by a learning status kept in each note's data JSON, update that status after an answer,
 * fetch a web page over HTTP, and paint rectangles described in an SVG mask onto a bitmap.
 * getFilter, getPracticeFilter and setCardStatus share one convention: a "card_status" of
 * "learning" or "master" plus a correct-answer counter in the note data. upDateSearchItem and
 * updateSearchItemQA both pass their text through formatQA, which calls formatQAInternal.
 */
package com.edu.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Pair;

import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CollectionHelper;
import com.edu.anki.activity.DFileInfoActivity;
import com.edu.anki.bean.NoteDataBean;
import com.edu.libanki.Card;
import com.edu.libanki.Collection;
import com.edu.libanki.StdModels;
import com.edu.libanki.Utils;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormatUtils {
    /**
     * The context argument is not used; the result comes entirely from formatQAInternal.
     */
    private static String formatQA(String text, Context context, boolean stripMedia) {

        return formatQAInternal(text, stripMedia);
    }

    /**
     * HTML comments are removed first, so tags inside a comment are dropped with it rather than
     * being turned into spaces by the replacements that follow.
     */
    private static String formatQAInternal(String text, boolean stripMedia) {
        // remove HTML comments
        text = text.replaceAll("<!--.*?-->", "");
        // replace line breaks and divs with spaces
        text = text.replace("<br>", " ");
        text = text.replace("<br />", " ");
        text = text.replace("<div>", " ");
        text = text.replace("\n", " ");
        // With stripMedia false, the overload that takes " " as an extra argument is used in place
        // of the single-argument form.
        text = (stripMedia) ? Utils.stripSoundMedia(text) : Utils.stripSoundMedia(text, " ");
        // remove [[type:...]] fields
        text = text.replaceAll("\\[\\[type:[^]]+]]", "");
        // strip the html media: pictures, etc
        text = (stripMedia) ? Utils.stripHTMLMedia(text) : Utils.stripHTMLMedia(text, " ");
        // Trimming removes the spaces left where breaks or media sat at either end of the text.
        return text.trim();
    }

    /**
     * Type 1 keeps cards marked learning, 2 keeps mastered cards, 3 keeps cards with neither
     * marker, and any other type returns an empty list; input order is kept. The markers are found
     * by substring search on the raw JSON, so they only match compact output such as setCardStatus
     * writes, with no space around the colon.
     */
    public static List<Long> getFilter(Collection col,int type, List<Long> cardIds) {
        List<Long> filterCardIds = new ArrayList<>();
        switch (type){
            case 1:
                for(long cardId:cardIds){
                    Card card = col.getCard(cardId);
                    try {
                        if(card.note().getData().contains("card_status\":\"learning")){
                            filterCardIds.add(cardId);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 2:
                for(long cardId:cardIds){
                    Card card = col.getCard(cardId);
                    try {
                        if(card.note().getData().contains("card_status\":\"master")){
                            filterCardIds.add(cardId);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 3:
                for(long cardId:cardIds){
                    Card card = col.getCard(cardId);
                    try {
                        if(!card.note().getData().contains("card_status\":\"learning") && !card.note().getData().contains("card_status\":\"master"))
                        {
                            filterCardIds.add(cardId);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
        }

        return filterCardIds;
    }

    /**
     * Returns the body decoded with the given charset only for HTTP 200; any other status,
     * including redirects, throws. Errors are rethrown as plain Exceptions carrying a fixed
     * message, without the original cause.
     */
    public static String getHTML(String urlPath, String charset) throws Exception {
        byte[] data = null;
        HttpURLConnection conn = null;
        try {
            // 通过 openConnection 实例化
            URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            // 设置可以访问的请求方式
            conn.setRequestMethod("GET");
            // 设置网络连接超时时间
            conn.setConnectTimeout(5 * 1000);
            /**
             * 可以设置 URLConnection 的 DoInput、DoOutput 属性
             * URLConnection 的 URL 连接是可以读入或写入的时候。
             * 如果只是输入数据（也就是下载），那么使用 URLConnection.setDoInput 的方法。
             * 如果想要输出数据（也就是上传），那么使用 URLConnection.setDoOutput 的方法
             */
            conn.setDoInput(true);
            conn.setDoOutput(false);
            // 200代表访问服务器成功
            if (conn.getResponseCode() == 200) {
                // 返回输入流对象
                InputStream is = conn.getInputStream();
                // 数据读取至字节数组中
                data = readStream(is);
                // An unknown charset name throws UnsupportedEncodingException, an IOException, so
                // it surfaces as the read-failure message.
                String html = new String(data, charset);
                return html;
            } else {
                throw new Exception("访问网络失败！");
            }
        } catch (MalformedURLException e) {
            throw new Exception("解析网络地址失败！");
        } catch (IOException e) {
            throw new Exception("读取数据失败！");
        } finally {
            // Runs on success and on every failure path, so the connection is released either way.
            if (conn != null) {
                conn.disconnect();
            }
        }

    }

    /**
     * Works like getFilter but also drops cards whose model name equals the image occlusion
     * model's default name. Case 0 keeps every non-occlusion card and has no try block, so an
     * exception there propagates to the caller.
     */
    public static List<Long> getPracticeFilter(Collection col, int type, List<Long> cardIds) {
        List<Long> filterCardIds = new ArrayList<>();
        switch (type) {
            case 0:
                for (long cardId : cardIds) {
                    Card card = col.getCard(cardId);
                    if (!card.model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())) {
                        filterCardIds.add(cardId);
                    }
                }
                break;
            case 1:
                for (long cardId : cardIds) {
                    Card card = col.getCard(cardId);
                    try {
                        if (card.note().getData().contains("card_status\":\"learning") && !card.model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())) {
                            filterCardIds.add(cardId);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 2:
                for (long cardId : cardIds) {
                    Card card = col.getCard(cardId);
                    try {
                        if (card.note().getData().contains("card_status\":\"master") && !card.model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())) {
                            filterCardIds.add(cardId);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
            case 3:
                for (long cardId : cardIds) {
                    Card card = col.getCard(cardId);
                    try {
                        if (!card.note().getData().contains("card_status\":\"learning") && !card.note().getData().contains("card_status\":\"master") && !card.model().getString("name").equals(StdModels.IMAGE_OCCLUSION_MODEL.getDefaultName())) {
                            filterCardIds.add(cardId);
                        }
                    } catch (Exception ignored) {
                    }
                }
                break;
        }

        return filterCardIds;
    }

    /**
     * Checks group indices 0 to groupCount()-1 for the first one that starts with "img" and ends
     * with ".svg". If none matches, the path becomes the media directory itself, isFile is false,
     * and the input bitmap is returned unchanged.
     */
    public static Bitmap getSvgBitmap(Matcher imgMatch, Bitmap newBitmap) {
        String svgPath = "";
        for (int j = 0; j < imgMatch.groupCount(); j++) {
            if (imgMatch.group(j).startsWith("img") && imgMatch.group(j).endsWith(".svg")) {
                svgPath = imgMatch.group(j);
                break;
            }
        }
        File svg = new File(CollectionHelper.getInstance().getCol(AnkiDroidApp.getInstance()).getMedia().dir() + "/" + svgPath);
        if (svg.isFile()) {
            // Lines are appended without separators. A read error is only printed, and parsing
            // goes on with whatever was read.
            StringBuilder Result = new StringBuilder();
            try {
                InputStream ins = new FileInputStream(new File(CollectionHelper.getInstance().getCol(AnkiDroidApp.getInstance()).getMedia().dir() + "/" + svgPath));
                InputStreamReader inputStreamReader = new InputStreamReader(ins);
                BufferedReader reader = new BufferedReader(inputStreamReader);
                String tempString = "";
                while ((tempString = reader.readLine()) != null) {
                    Result.append(tempString);
                }
                ins.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The header is everything up to and including the first '>'.
            String resultHead = Result.toString().substring(0, Result.indexOf(">") + 1);
            // Removing the fixed prefix and then the closing quote and bracket leaves the last two
            // viewBox numbers, for example "0 0 800 600" gives headInfo {"800", "600"}, width then
            // height.
            String p = resultHead.replace("<svg xmlns=\"http://www.w3.org/2000/svg\" version = \"1.1\" x = \"0\" y = \"0\" viewBox = \"" + "0 " + "0 ", "");
            String head = p.replace("\">", "");
            String[] headInfo = head.split(" ");
            String resultBody = Result.toString().replace(Result.substring(0, Result.indexOf(">") + 1), "");
            String result = resultBody.replace("</svg>", "");
            // Splitting on "<rect " leaves an empty or whitespace-only first chunk, which the
            // length check below skips.
            String[] bodyRects = result.split("<rect ");
            int rectWidth,rectHeight,rectLeft,rectTop;
            Pattern pattern = Pattern.compile("\"([^\"]*)\"");
            List<Rect> rectList = new ArrayList<>();
            for (int i = 0; i < bodyRects.length; i++) {
                // After the onclick attribute and the trailing stroke/fill text are removed,
                // tokens 0 to 3 are expected to be height, width, y and x in that order.
                String p1 = bodyRects[i].replace("onclick = \"onhide(this)\" ", "");
                String result2 = p1.replace(" stroke=\"#2D2D2D\" fill=\"#FFEBA2\"/>", "");
                String rect[] = result2.split(" ");
                if (rect.length >= 4) {
                    Matcher myMatcher = pattern.matcher(rect[0]);
                    if (myMatcher.find()) {
                        // Each value is the first quoted string in its token, with the quotes
                        // stripped. A non-integer such as "12.5" throws NumberFormatException,
                        // which is not caught here.
                        rectHeight = Integer.parseInt(myMatcher.group().replaceAll("\"([^\"]*)\"", "$1"));
                    } else {
                        rectHeight = 0;
                    }
                    Matcher myMatcher1 = pattern.matcher(rect[1]);
                    if (myMatcher1.find()) {
                        rectWidth = Integer.parseInt(myMatcher1.group().replaceAll("\"([^\"]*)\"", "$1"));
                    } else {
                        rectWidth = 0;
                    }
                    // A rectangle with zero width or height is skipped. For example, height "50",
                    // width "120", y "30", x "10" give Rect(10, 30, 130, 80).
                    if(rectWidth != 0 && rectHeight != 0){
                        Matcher myMatcher2 = pattern.matcher(rect[2]);
                        if (myMatcher2.find()) {
                            rectTop = Integer.parseInt(myMatcher2.group().replaceAll("\"([^\"]*)\"", "$1"));
                        } else {
                            rectTop = 0;
                        }
                        Matcher myMatcher3 = pattern.matcher(rect[3]);
                        if (myMatcher3.find()) {
                            rectLeft = Integer.parseInt(myMatcher3.group().replaceAll("\"([^\"]*)\"", "$1"));
                        } else {
                            rectLeft = 0;
                        }
                        Rect rectItem = new Rect(rectLeft, rectTop, rectWidth + rectLeft, rectHeight + rectTop);
                        rectList.add(rectItem);
                    }
                }
            }
            // Drawing goes onto a mutable copy, so the caller's bitmap is not changed; RGB_565 has
            // no alpha channel.
            Bitmap copyBitmap = newBitmap.copy(Bitmap.Config.RGB_565, true);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(5);
            paint.setColor(Color.parseColor("#FFEBA2"));
            Canvas canvas = new Canvas(copyBitmap);
            // scale rects from the SVG viewBox to the bitmap size
            for (Rect rectItem : rectList) {
                // Each edge is scaled by bitmap size over viewBox size and truncated to int. A 400
                // px wide bitmap with viewBox width 800 gives 0.5, so left 10 becomes 5 and right
                // 130 becomes 65.
                rectItem.left = (int) ((float) newBitmap.getWidth() / Integer.parseInt(headInfo[0]) * rectItem.left);
                rectItem.top = (int) ((float) newBitmap.getHeight() / Integer.parseInt(headInfo[1]) * rectItem.top);
                rectItem.right = (int) ((float) newBitmap.getWidth() / Integer.parseInt(headInfo[0]) * rectItem.right);
                rectItem.bottom = (int) ((float) newBitmap.getHeight() / Integer.parseInt(headInfo[1]) * rectItem.bottom);
                canvas.drawRect(rectItem, paint);
            }
            return copyBitmap;
        } else return newBitmap;
    }

    /**
     * 从输入流中获取数据
     */
    private static byte[] readStream(InputStream inStream) throws IOException {
        // Copies 1024-byte chunks until read returns -1. The input stream is closed here, so
        // callers must not use it afterwards; closing a ByteArrayOutputStream has no effect.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        inStream.close();
        outStream.close();
        return outStream.toByteArray();
    }

    /**
     * Only the exact lowercase "<script>" tag without attributes is matched. With no opening tag,
     * ii is -1 and the text is returned unchanged.
     */
    public static String removeJavaScript(String sShow) { //清除掉js脚本
        int ii, jj;
        ii = sShow.indexOf("<script>");
        // Adding 9, the length of "</script>", makes jj the end of the first closing tag. In
        // "a<script>x</script>b", ii is 1 and jj is 19, and the result is "ab".
        jj = sShow.indexOf("</script>") + 9;
        if (ii >= 0 && ii < jj) {
            // replace removes every occurrence of that exact block, not only the first; the
            // recursion then handles blocks with different contents.
            sShow = sShow.replace(sShow.substring(ii, jj), "");
            if (sShow.contains("<script>")) {
                sShow = removeJavaScript(sShow);
            }
        }
        return sShow;
    }

    /**
     * Parses the note data into a NoteDataBean. A right answer increments the counter and marks
     * the card master once it reaches 2, otherwise the previous status is kept. A wrong answer
     * resets the counter to 0 and marks the card learning. For example, counter 1 plus a right
     * answer gives 2 and master.
     */
    public static void setCardStatus(Card card, boolean isRight){
        try {
            NoteDataBean nd = com.alibaba.fastjson.JSON.toJavaObject(com.alibaba.fastjson.JSON.parseObject(card.note().getData()), NoteDataBean.class);
            int correct = nd.getCard_correct_time();
            if(isRight) {
                correct++;
                if (correct >= 2) {
                    nd.setCard_status("master");
                }
            } else {
                correct = 0;
                nd.setCard_status("learning");
            }
            nd.setCard_correct_time(correct);
            String newNoteData = com.alibaba.fastjson.JSON.toJSONString(nd);
            card.note().setData(newNoteData);
            card.note().upDate();
        } catch (Exception e) {
            // Any failure above, including an unparseable data string or an error inside upDate,
            // replaces the data with a new bean that sets only status learning and a counter of 1
            // for a right answer or 0 for a wrong one.
            NoteDataBean nd = new NoteDataBean();
            nd.setCard_status("learning");
            nd.setCard_correct_time(isRight?1:0);
            String newNoteData = com.alibaba.fastjson.JSON.toJSONString(nd);
            card.note().setData(newNoteData);
            card.note().upDate();
        }
    }

    /**
     * Null text gives "". Audio names are collected from the raw text before formatting, taking
     * group groupCount()-1 of each match, each followed by "/".
     */
    public static String upDateSearchItem(String text, boolean doAudio) {
        if (text == null) {
            return "";
        }
        StringBuilder audios = new StringBuilder();
        if (doAudio) {
            Matcher fImgMatchU = DFileInfoActivity.fImgRegExpU.matcher(text);
            while (fImgMatchU.find()) {
                audios.append(fImgMatchU.group(fImgMatchU.groupCount() - 1));
                audios.append("/");
            }
        }
        String text_manipulation = FormatUtils.formatQA(text, AnkiDroidApp.getInstance(), false);
        if (doAudio && audios.length() > 0) {
            text_manipulation = text_manipulation.concat("\u001f" + audios);
        }
        return text_manipulation;

    }

    public static Pair<String, String> updateSearchItemQA(Card card) {
        Map<String, String> qaData = card._getQA(true, true);
        // Only sides equal to "" are filled from the second _getQA call. A null side is not
        // replaced and would fail at startsWith below.
        if("".equals(qaData.get("q")) || "".equals(qaData.get("a"))){
            // fill empty sides from the alternate rendering
            HashMap<String, String> fallbackQA = card._getQA(true, false);
            if ("".equals(qaData.get("q"))) {
                qaData.put("q", fallbackQA.get("q"));
            }
            if ("".equals(qaData.get("a"))) {
                qaData.put("a", fallbackQA.get("a"));
            }
        }
        String question = qaData.get("q");
        String answer = qaData.get("a");
        // remove question text from answer if it begins with it
        if (answer.startsWith(question)) {
            answer = answer.replaceFirst(Pattern.quote(question), "");
        }

        // question
        String question_manipulation = formatQA(question, AnkiDroidApp.getInstance(), true);
        // answer
        String answer_manipulation = formatQA(answer, AnkiDroidApp.getInstance(), true);

        return new Pair<String, String>(question_manipulation, answer_manipulation);
    }

}
