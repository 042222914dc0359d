package com.jalrodex.about.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.edu.anki.AnkiDroidApp;
import com.edu.stub.StoreServer;
import com.jalrodex.about.R;
import com.jalrodex.about.feedback.utils.AppUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The feedback screen as the main screen's "Feedback" entry starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private StoreServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new StoreServer(folder.getRoot(), 0);
        server.start();
        app = RuntimeEnvironment.getApplication();
        AnkiDroidApp.getSharedPrefs(app).edit().putString("server_url", "http://127.0.0.1:" + server.getPort() + "/").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private MainActivity start() {
        Intent intent = new Intent(MainActivity.FEEDBACK_ACTION).setClass(app, MainActivity.class)
                .putExtra("product_name", "Knowlet").putExtra("product_version", "1.0").putExtra("product_version_code", "1");
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Background threads post to the main looper: idle it until done. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void suggestionWithAddressReachesTheServer() throws Exception {
        MainActivity activity = start();
        activity.findViewById(R.id.feedback_suggestion_rb).performClick();
        ((EditText) activity.findViewById(R.id.feedback_et_message)).setText("Please add a dark mode");
        ((EditText) activity.findViewById(R.id.feedback_et_address)).setText("me@example.org");
        activity.findViewById(R.id.feedback_btn_submit).performClick();

        await(() -> activity.getString(R.string.feedback_succeed).equals(ShadowToast.getTextOfLatestToast()));
        File[] sent = new File(folder.getRoot(), "feedback").listFiles();
        assertEquals(1, sent.length);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(sent[0].toPath()), "UTF-8"));
        assertEquals("suggestion", json.getString("feedback_type"));
        assertEquals("Please add a dark mode", json.getString("content"));
        assertEquals("me@example.org", json.getString("email"));
        assertEquals(AppUtil.getUID(app), json.getString("uid"));
        assertEquals("Knowlet", json.getString("product_name"));
        // the message joins the history and the draft is cleared
        assertEquals(1, ((ListView) activity.findViewById(R.id.feedback_lv_message)).getAdapter().getCount());
        assertEquals("", ((EditText) activity.findViewById(R.id.feedback_et_message)).getText().toString());
    }

    @Test
    public void serverDownKeepsTheDraft() throws Exception {
        server.stop();
        MainActivity activity = start();
        activity.findViewById(R.id.feedback_issue_rb).performClick();
        ((EditText) activity.findViewById(R.id.feedback_et_message)).setText("Crash on start");
        activity.findViewById(R.id.feedback_btn_submit).performClick();

        await(() -> activity.getString(R.string.feedback_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Crash on start", ((EditText) start().findViewById(R.id.feedback_et_message)).getText().toString());
    }

    /** An image sent with a failed submission, then deleted, is not sent with the next one. */
    @Test
    public void aDeletedImageIsNotSentAgain() throws Exception {
        server.stop();
        MainActivity activity = start();
        File png = folder.newFile("shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Uri uri = Uri.fromFile(png);
        shadowOf(app.getContentResolver()).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return png.getPath(); }
            @Override public void close() { }
        });
        activity.findViewById(R.id.feedback_rl_addimage).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        activity.findViewById(R.id.feedback_issue_rb).performClick();
        ((EditText) activity.findViewById(R.id.feedback_et_message)).setText("Crash on start");
        activity.findViewById(R.id.feedback_btn_submit).performClick();
        await(() -> activity.getString(R.string.feedback_fail).equals(ShadowToast.getTextOfLatestToast()));

        activity.findViewById(R.id.feedback_tv_image_delete).performClick();
        setUp();
        activity.findViewById(R.id.feedback_btn_submit).performClick();
        await(() -> activity.getString(R.string.feedback_succeed).equals(ShadowToast.getTextOfLatestToast()));
        File[] sent = new File(folder.getRoot(), "feedback").listFiles();
        JSONObject json = new JSONObject(new String(Files.readAllBytes(sent[0].toPath()), "UTF-8"));
        assertFalse(json.has("image"));
        assertFalse(json.has("screenshot"));
    }

    @Test
    public void emptyTextIsRefused() {
        MainActivity activity = start();
        activity.findViewById(R.id.feedback_issue_rb).performClick();
        EditText message = activity.findViewById(R.id.feedback_et_message);
        View submit = activity.findViewById(R.id.feedback_btn_submit);
        message.setText("x");
        assertTrue(submit.isClickable());
        message.setText("");
        assertFalse(submit.isClickable());
        // even a click that gets through sends nothing: the text is checked again
        submit.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(new File(folder.getRoot(), "feedback").listFiles());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void replyOnTheServerAppearsAfterTheServiceRuns() throws Exception {
        MainActivity activity = start();
        File replies = new File(folder.getRoot(), "replies/" + AppUtil.getUID(app));
        replies.mkdirs();
        Files.write(new File(replies, "1.txt").toPath(), "Dark mode comes in 1.1".getBytes("UTF-8"));

        Robolectric.buildService(GetFeedBackService.class).create();
        ListView list = activity.findViewById(R.id.feedback_lv_message);
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dark mode comes in 1.1", ((TextView) row.findViewById(R.id.feedback_item_message)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.feedback_item_time)).getText().toString()
                .startsWith(activity.getString(R.string.feedback_reply)));
    }

    @Test
    public void faqOpensFromTheMenu() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedbackFAQActivity.class.getName(), next.getComponent().getClassName());
        FeedbackFAQActivity faq = Robolectric.buildActivity(FeedbackFAQActivity.class, next).setup().get();
        TextView first = (TextView) ((android.view.ViewGroup) faq.findViewById(R.id.feedback_faq_list)).getChildAt(0);
        assertEquals(faq.getString(R.string.feedback_faq_q1), first.getText().toString());
    }
}
