/*
 * Collects a feedback message, a required issue/suggestion type, an optional email and an optional
 * gallery image, posts them as one JSON request, and shows a chat-style history of sent and
 * received messages. onCreate reads the launch extras and calls init, which wires the views, fills
 * a shared UserInfo with device and product data and starts a thread that reads CHATDATA.txt and
 * hands the text back through mHandler. Submit serializes the UserInfo on a worker thread and
 * posts SUCCEED or FAIL to the same handler, so every UI change runs on the main thread. Between
 * onStart and onStop the activity stays bound to GetFeedBackService and prepends messages it
 * broadcasts. onStop writes the list back to the file, and unsent text is kept under
 * "content_cache" in the "cache" preferences.
 */
package com.jalrodex.about.feedback;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.jalrodex.about.R;
import com.jalrodex.about.feedback.user.MessageInfo;
import com.jalrodex.about.feedback.user.UserInfo;
import com.jalrodex.about.feedback.utils.AppUtil;
import com.jalrodex.about.feedback.utils.FileUtil;
import com.jalrodex.about.feedback.utils.ToastUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The activity is also the click listener for the add-image area, the submit button and the image
 * delete icon, and onClick tells them apart by view id.
 */
@Deprecated
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * onCreate reads the product_name, product_version, product_version_code and status_bar_color
     * extras only when the launching intent carries this action.
     */
    public static final String FEEDBACK_ACTION = "feedback.intent.openactivity";
    private static final String TAG = "MainActivity";
    /**
     * Request code passed to callPictureStorage and matched in onActivityResult to pick up the
     * chosen image.
     */
    private static final int PICTURE = 1;
    private static final int MAX_TEXT = 1001;
    /**
     * SUCCEED and FAIL come from the submit thread and MESSAGE_PICK from the history loader;
     * mHandler switches on them as Message.what values.
     */
    public static final int SUCCEED = 100;
    public static final int FAIL = 200;
    public static final int MESSAGE_PICK = 300;
    private static final int OVER_MODE = 1;
    /**
     * Static, so its value outlives any one instance; init and a touch on the list both set it to
     * true.
     */
    public static boolean isRead = true;
    /**
     * Static default that a launch extra overwrites. It names the product in the request and also
     * picks the directory that holds CHATDATA.txt.
     */
    public static String product_name = "FeedBack";
    /**
     * Set only from the launch intent; otherwise it stays at the int default of 0 when
     * onCreateOptionsMenu applies it.
     */
    public int status_bar_color;
    /**
     * The version fields from the launch intent go into userInfo in init, but the installed
     * package's values replace them whenever the PackageManager lookup succeeds.
     */
    public String product_version;
    public String product_version_code;

    /**
     * Appended straight to AppUtil.getServerUrl's result with no separator added, so the POST goes
     * to that URL followed by "feedback".
     */
    private final String urlPath = "feedback";
    private EditText et_message, et_address;
    private TextView tv_message_count, feedback_tv_addimage;
    /**
     * Captured in init before any change, so the watcher can restore the normal counter colour
     * after it has turned red.
     */
    private ColorStateList countColors;
    private Button btn_submit;
    private ListView lv_item;
    private ImageView iv_feedback;
    private RelativeLayout rl_addimage;
    private ImageView tv_image_delete;
    /**
     * content and email are read from the fields at submit time; the handler later reuses content
     * for the sent-message entry or the draft cache. lastData is filled on the loader thread and
     * read on the main thread in MESSAGE_PICK.
     */
    private String content, image_name, email, lastData;
    private TelephonyManager mTelephonyManager;
    private RadioGroup feedbackTypeRg;
    private RadioButton feedbackIssueRb, feedbackSuggestionRb;

    /**
     * One editor serves the whole activity for the "time" and "content_cache" keys; commit writes
     * synchronously.
     */
    private SharedPreferences sp;
    private SharedPreferences.Editor ed;
    /**
     * During a send it holds only the single userInfo; getJsonData reads element 0 and the worker
     * thread empties the list in its finally block.
     */
    private java.util.List<UserInfo> userInfos;
    /**
     * Backing list of the adapter. Broadcast messages and newly sent ones go to index 0, while
     * history from the file is appended at the end.
     */
    private java.util.List<MessageInfo> mInfos;
    private Bitmap bitmap;
    /**
     * One object reused across submits; device and product fields are set once in init, and the
     * content, type, email and image fields are overwritten on each submit.
     */
    private UserInfo userInfo;
    private MessageInfo mInfo;
    private MessageAdapter adapter;
    private JSONArray jsonArray;
    private Toolbar mToolbar;
    private ProgressDialog mDialog;
    /**
     * Created in init on the main thread without a Looper argument, so it is tied to the main
     * looper and its handleMessage runs there.
     */
    private Handler mHandler;
    /**
     * Same value as PICTURE, but it travels as a permission request code to
     * onRequestPermissionsResult, not as an activity result.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * The callbacks ignore the binder; binding with BIND_AUTO_CREATE in onStart keeps
     * GetFeedBackService created until onStop unbinds.
     */
    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }
    };

    /**
     * Registered in onStart and unregistered in onStop, so broadcasts are only handled while the
     * activity is started.
     */
    public BroadcastReceiver myReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (GetFeedBackService.FEEDBACK_BROADCAST_ACTION.equals(intent.getAction())) {
                String data = intent.getStringExtra("data");
                if (data != null && !data.equals("")) {
                    // Parsed messages are inserted in front of the whole list. For example, a list
                    // [A, B] plus a broadcast with [X, Y] becomes [X, Y, A, B].
                    mInfos.addAll(0, AppUtil.josnToListByService(data));
                    if (!mInfos.isEmpty()) {
                        // Finds the largest timestamp across the entire list, old entries
                        // included. With times 1000, 3000 and 2000, 3000 is stored under "time".
                        long longtime = 0;
                        for (MessageInfo mi : mInfos) {
                            if (longtime < mi.getTimeLong())
                                longtime = mi.getTimeLong();
                        }
                        ed.putLong("time", longtime).commit();
                    }

                    // Only a non-empty payload changes the list, so the adapter is refreshed only
                    // in that case.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    };

    private TextWatcher watcher = new TextWatcher() {
        private int selectionStart;
        private int selectionEnd;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // 插入新的字符，或者删除字符都会回调这个方法
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The counter reads "<length> / 1000". MAX_TEXT is 1001, so 1000 characters still show
            // "1000 / 1000" with submit enabled. At 1001 or more, the check below disables submit
            // and turns the count red; below that the count takes its own colour again.
            tv_message_count.setText(String.format("%s / 1000", String.valueOf(s.length())));
            // The button is turned on and off through clickability and background only; onClick
            // itself does not check the text length.
            if (s.length() > 0) {
                btn_submit.setClickable(true);
                btn_submit.setBackgroundResource(R.drawable.feedback_btn_bg_shape);
            } else {
                btn_submit.setClickable(false);
                btn_submit.setBackgroundResource(R.drawable.feedback_btn_bg_shape_normal);
            }
            // This runs after the check above and overrides it. At 1001 characters the first
            // branch enables submit and this one disables it again.
            if (s.length() >= MAX_TEXT) {
                btn_submit.setClickable(false);
                btn_submit.setBackgroundResource(R.drawable.feedback_btn_bg_shape_normal);
                tv_message_count.setTextColor(Color.RED);
            } else {
                tv_message_count.setTextColor(countColors);
            }
        }
    };

    /**
     * 相册
     */
    private void callPictureStorage(int resultCode) {
        // If no app handles ACTION_PICK for images, startActivityForResult throws
        // ActivityNotFoundException, which lands in the catch and shows a toast.
        try {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            startActivityForResult(intent, resultCode);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.makeText(this, getResources().getString(R.string.feedback_no_find_image), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Uses reflection to set the framework's hidden sHasPermanentMenuKey to false, so the action
     * bar treats the device as having no hardware menu key. Any reflection failure is printed and
     * ignored, and the menu keeps its default behaviour.
     */
    private void getOverflowMenu() {

        try {

            ViewConfiguration config = ViewConfiguration.get(this);

            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");

            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static boolean hasExternalStoragePermission(Context context) {
        // Below API 23 permissions are granted at install time, so the method returns true there
        // without a runtime check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestExternalStoragePermission(Activity activity, int requestCode) {
        // Asks only when the permission is missing on API 23 or later; the answer arrives in
        // onRequestPermissionsResult with the given request code.
        if (!hasExternalStoragePermission(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
        }
    }

    /**
     * Serializes only the first UserInfo and returns an empty string for a null or empty list.
     * Android's JSONObject.put drops a key whose value is null, so without an image the "image"
     * and "screenshot" keys are left out.
     */
    public String getJsonData(List<UserInfo> userInfos) throws Exception {
        JSONObject jsonObject = new JSONObject();
        if (userInfos == null || userInfos.size() <= 0)
            return "";
        jsonObject.put("uid", userInfos.get(0).getUid());
        jsonObject.put("feedback_type", userInfos.get(0).getFeedback_type());
        jsonObject.put("content", userInfos.get(0).getContent());
        jsonObject.put("email", userInfos.get(0).getEmail());
        jsonObject.put("phone_model", userInfos.get(0).getPhone_model());
        jsonObject.put("android_version", userInfos.get(0).getAndroid_version());
        jsonObject.put("country", userInfos.get(0).getCountry());
        jsonObject.put("operator", userInfos.get(0).getOperator());
        // "image" carries the bitmap as encoded by AppUtil.bitmapToString, and "screenshot"
        // carries the file name taken from the gallery path.
        jsonObject.put("image", userInfos.get(0).getImage());
        jsonObject.put("screenshot", userInfos.get(0).getImage_name());
        jsonObject.put("product_name", userInfos.get(0).getProduct_name());
        jsonObject.put("product_version", userInfos.get(0).getProduct_version());
        jsonObject.put("product_version_code", userInfos.get(0).getProduct_version_code());
        return jsonObject.toString();
    }

    /**
     * Blocking call, so it must run off the main thread; returns true only for a 2xx status and
     * throws on I/O failure, which the caller turns into FAIL. A new OkHttpClient is built for
     * each call.
     */
    public boolean sendData(String json) throws Exception{
        Request request = new Request.Builder().url(AppUtil.getServerUrl(this) + urlPath).post(RequestBody.create(json, MediaType.get("application/json; charset=utf-8"))).build();
        // try-with-resources closes the response and its body once the status is read.
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return response.isSuccessful();
        }
    }

    /**
     * Order matters: the watcher is attached before the cached draft is restored, and the product
     * fields must already hold the launch extras, which is why onCreate calls this after reading
     * them.
     */
    @SuppressLint("HandlerLeak")
    public void init() {
        et_message = findViewById(R.id.feedback_et_message);
        tv_message_count = findViewById(R.id.feedback_et_count);
        countColors = tv_message_count.getTextColors();
        // Placeholder text; the watcher replaces it as soon as setText at the draft restore fires.
        tv_message_count.setText(getResources().getString(R.string.feedback_tv_message_count));
        et_address = findViewById(R.id.feedback_et_address);
        tv_image_delete = findViewById(R.id.feedback_tv_image_delete);
        tv_image_delete.setVisibility(View.GONE);
        tv_image_delete.setOnClickListener(this);
        iv_feedback = findViewById(R.id.feedback_iv);
        btn_submit = findViewById(R.id.feedback_btn_submit);
        rl_addimage = findViewById(R.id.feedback_rl_addimage);
        rl_addimage.setClickable(true);
        feedback_tv_addimage = findViewById(R.id.feedback_tv_addimage);
        lv_item = findViewById(R.id.feedback_lv_message);
        // Shown when submit is pressed and cancelled by the handler, or directly when there is no
        // network.
        mDialog = new ProgressDialog(this);
        mDialog.setTitle("");
        mDialog.setMessage(getResources().getString(R.string.feedback_sending));
        // Attached before the draft is restored, so restoring text also updates the counter and
        // enables submit.
        et_message.addTextChangedListener(watcher);
        rl_addimage.setOnClickListener(this);
        btn_submit.setOnClickListener(this);

        feedbackTypeRg = findViewById(R.id.feedback_type_rg);
        feedbackIssueRb = findViewById(R.id.feedback_issue_rb);
        feedbackSuggestionRb = findViewById(R.id.feedback_suggestion_rb);
        userInfos = new ArrayList<>();
        userInfo = new UserInfo();
        mInfos = new ArrayList<>();
        sp = getSharedPreferences("cache", Context.MODE_PRIVATE);
        ed = sp.edit();

        // Brings back the text kept after a failed or offline submit; the key is cleared only
        // after a successful send.
        et_message.setText(sp.getString("content_cache", ""));
        isRead = true;

        if (jsonArray == null)
            jsonArray = new JSONArray();

        // Country and operator come from the current network registration and can be empty strings
        // when there is none.
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        userInfo.setUid(AppUtil.getUID(this));
        userInfo.setPhone_model(Build.MODEL);
        userInfo.setAndroid_version(Build.VERSION.RELEASE);
        userInfo.setCountry(mTelephonyManager.getNetworkCountryIso());
        userInfo.setOperator(mTelephonyManager.getNetworkOperatorName());
        Log.i(TAG, mTelephonyManager.getNetworkCountryIso() + " " + mTelephonyManager.getNetworkOperatorName());
        userInfo.setProduct_name(product_name);
        userInfo.setProduct_version(product_version);
        userInfo.setProduct_version_code(product_version_code);
        try {
            // Overrides the values set just above when the package lookup succeeds; the launch
            // extras are kept only if it throws.
            userInfo.setProduct_version(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            // versionCode is an int and is turned into a string to match the other product fields.
            userInfo.setProduct_version_code(String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Created only once per instance; the loader thread and the submit threads all post to
        // this handler.
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // On success the dialog closes, the type choice is cleared, the sent text
                        // is added at the top as a read, locally sourced message, and the draft
                        // and image state are reset.
                        case SUCCEED:
                            mDialog.cancel();
                            feedbackTypeRg.clearCheck();
                            ToastUtil.makeText(MainActivity.this, getResources().getString(R.string.feedback_succeed), Toast.LENGTH_SHORT).show();
                            // The time is formatted in the device's default time zone, with
                            // seconds.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date curDate = new Date(System.currentTimeMillis());
                            String str = formatter.format(curDate);
                            mInfo = new MessageInfo();
                            mInfo.setTime(str);
                            mInfo.setMessage(content);
                            mInfo.setSource(0);
                            mInfo.setRead(true);
                            mInfos.add(0, mInfo);

                            ed.putString("content_cache", "");
                            ed.commit();
                            // Clearing the field fires the watcher, which makes submit unclickable
                            // again.
                            et_message.setText("");
                            feedback_tv_addimage.setText(getResources().getString(R.string.feedback_add_image));
                            tv_image_delete.setVisibility(View.GONE);
                            iv_feedback.setImageResource(R.drawable.feedback_ic_addimg);
                            bitmap = null;
                            userInfo.setImage(null);
                            userInfo.setImage_name(null);
                            iv_feedback.setVisibility(View.VISIBLE);
                            rl_addimage.setClickable(true);
                            adapter.notifyDataSetChanged();
                            break;
                        // The text stays in the field and is also cached, so init restores it the
                        // next time the screen opens.
                        case FAIL:
                            mDialog.cancel();
                            ToastUtil.makeText(MainActivity.this, getResources().getString(R.string.feedback_fail), Toast.LENGTH_SHORT).show();
                            ed.putString("content_cache", content);
                            ed.commit();
                            break;
                        case MESSAGE_PICK:
                            // File history is appended after any broadcast messages that arrived
                            // first. It runs on the main thread, so all changes to mInfos happen
                            // there.
                            if (lastData != null && !lastData.equals(""))
                                mInfos.addAll(AppUtil.josnToListByClient(lastData));
                            Log.i(TAG, "加载结束");
                            adapter.notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                    super.handleMessage(msg);
                }
            };
        }

        new Thread() {
            @Override
            public synchronized void run() {
                Log.i(TAG, "加载开始");
                // Creating the file first means the read that follows finds a file even on first
                // use; the path depends on product_name.
                FileUtil.createFile(FileUtil.getPathStringProduct(MainActivity.this, product_name), "CHATDATA.txt");
                lastData = FileUtil.readFile(FileUtil.getPathStringProduct(MainActivity.this, product_name), "CHATDATA.txt");
                Message message = new Message();
                message.what = MESSAGE_PICK;
                mHandler.sendMessage(message);
            }
        }.start();

        // The loader's message cannot be handled before init returns, because the handler runs on
        // the main thread that is still busy here, so the adapter exists by then.
        adapter = new MessageAdapter(MainActivity.this, mInfos);
        lv_item.setAdapter(adapter);
        // Any touch marks every message read; returning false leaves scrolling and clicks to the
        // ListView.
        lv_item.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                for (int i = 0; i < mInfos.size(); i++) {
                    mInfos.get(i).setRead(true);
                }
                adapter.notifyDataSetChanged();
                isRead = true;
                return false;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful pick with result data is handled; a cancelled pick leaves the image
        // state as it was.
        if (requestCode == PICTURE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Uri uri = data.getData();
                    try {
                        // Decodes the full-size image; a decoding failure is swallowed and the
                        // preview keeps its previous content.
                        bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                        if (bitmap != null) {
                            iv_feedback.setImageBitmap(bitmap);
                        }
                    } catch (Exception e) {
                    }
                    // Queries the DATA column for the file path, from which AppUtil.getImageName
                    // derives the displayed name.
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = this.getContentResolver().query(uri, proj, null, null, null);
                    if (cursor != null) {
                        boolean hasRow = cursor.moveToFirst();
                        int index = cursor.getColumnIndex(proj[0]);
                        // moveToFirst is false for an empty cursor and getColumnIndex returns -1
                        // for a missing column; both cases give a null path and leave the name UI
                        // unchanged.
                        String path = hasRow && index >= 0 ? cursor.getString(index) : null;
                        if (!TextUtils.isEmpty(path)) {
                            image_name = AppUtil.getImageName(path);
                            userInfo.setImage_name(image_name);
                            feedback_tv_addimage.setText(image_name);
                            tv_image_delete.setVisibility(View.VISIBLE);
                            // While an image is attached, tapping the area does nothing; the
                            // delete icon makes it clickable again.
                            rl_addimage.setClickable(false);
                        }
                        cursor.close();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.feedback_rl_addimage) {
            callPictureStorage(PICTURE);
        } else if (v.getId() == R.id.feedback_btn_submit) {
            // A type must be chosen first; otherwise only a toast appears and nothing is sent.
            if (feedbackIssueRb.isChecked() || feedbackSuggestionRb.isChecked()) {
                if (feedbackIssueRb.isChecked())
                    userInfo.setFeedback_type("issue");
                else
                    userInfo.setFeedback_type("suggestion");
                // The progress dialog appears before the content check.
                mDialog.show();
                content = et_message.getText().toString();
                email = et_address.getText().toString();
                if (!content.equals("") && content != null) {
                    userInfo.setContent(content);
                    if (email == null || email.equals(""))
                        userInfo.setEmail("");
                    else {
                        userInfo.setEmail(email);
                    }
                    if (bitmap != null) {
                        try {
                            userInfo.setImage(AppUtil.bitmapToString(bitmap));
                        } catch (IOException e) {
                            e.printStackTrace();
                            Log.i(TAG, "" + e);
                        }
                    } else {
                        // With no bitmap, both image fields are nulled, so an image deleted
                        // earlier also loses its stale name here.
                        userInfo.setImage(null);
                        userInfo.setImage_name(null);
                    }
                    // Connectivity is checked before any thread starts; offline, the text is
                    // cached as a draft and the dialog closed at once.
                    if (AppUtil.isNetworkAvailable(this)) {
                        userInfos.add(userInfo);
                        new Thread() {
                            @Override
                            public void run() {
                                Message message = new Message();
                                try {
                                    // A non-2xx response and any exception, including
                                    // serialization errors, both end as FAIL.
                                    if (sendData(getJsonData(userInfos)) == true) {
                                        message.what = SUCCEED;
                                    } else {
                                        message.what = FAIL;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.i(TAG, "" + e);
                                    message.what = FAIL;
                                } finally {
                                    // Emptying the list here, before the message is posted, keeps
                                    // the next submit at a single element for getJsonData.
                                    userInfos.clear();
                                }
                                mHandler.sendMessage(message);
                            }
                        }.start();
                    } else {
                        ToastUtil.makeText(MainActivity.this, getResources().getString(R.string.feedback_fail_by_without_network), Toast.LENGTH_SHORT).show();

                        ed.putString("content_cache", content);
                        ed.commit();
                        mDialog.cancel();
                    }
                }
            } else {
                ToastUtil.makeText(MainActivity.this, "Choose from Issue and Suggestion", Toast.LENGTH_LONG).show();
            }
        } else if (v.getId() == R.id.feedback_tv_image_delete) {
            // Recycles the preview bitmap and restores the placeholder; the stored image name is
            // cleared at the next submit because bitmap is now null.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                bitmap = null;
            }
            feedback_tv_addimage.setText(getResources().getString(R.string.feedback_add_image));
            tv_image_delete.setVisibility(View.GONE);
            iv_feedback.setImageResource(R.drawable.feedback_ic_addimg);
            rl_addimage.setClickable(true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity_main);
        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.feedback_title_name);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.show();
            ColorDrawable colorDrawable = new ColorDrawable(AppUtil.TitleColor);
            actionBar.setBackgroundDrawable(colorDrawable);
        }

        // The storage permission prompt only applies from API 23 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            verifyStoragePermissions();
        Intent intent = getIntent();
        // The extras are read before init, because init copies them into userInfo and uses
        // product_name for the history file path.
        if (FEEDBACK_ACTION.equals(intent.getAction())) {
            product_name = intent.getStringExtra("product_name");
            product_version = intent.getStringExtra("product_version");
            product_version_code = intent.getStringExtra("product_version_code");
            // Falls back to the feedback title colour resource when the extra is absent.
            status_bar_color = intent.getIntExtra("status_bar_color", getResources().getColor(R.color.feedback_title_color));
        }

        init();
        getOverflowMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        ActionBar actionBar = getSupportActionBar();
        // Applies the launch colour to the status bar, passing the action bar height, each time
        // the options menu is created.
        if (actionBar != null)
            AppUtil.setWindowStatusBarColor(getWindow(), status_bar_color, actionBar.getHeight());
        getMenuInflater().inflate(R.menu.feedback_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Frees the bitmap and empties the lists; onStop has already taken its JSON snapshot of
        // mInfos by this point.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
        if (mInfos != null) {
            mInfos.clear();
        }
        if (userInfos != null) {
            userInfos.clear();
        }
        lastData = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 根据菜单项执行不同的操作
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_help) {
            startActivity(new Intent(this, FeedbackFAQActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE:
                // Sends a broadcast whose action is the package name plus a fixed suffix, whether
                // or not the permission was granted.
                sendBroadcast(new Intent(getPackageName() + ".refreshwallpaper1"));
                // Granted but offline closes the screen with a toast, denied closes it with a
                // different toast, and granted with a network keeps it open.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (!AppUtil.isNetworkAvailable(getApplicationContext())) {
                        ToastUtil.makeText(getApplicationContext(), R.string.feedback_fail_by_without_network, Toast.LENGTH_LONG).show();
                        finish();
                    }
                } else {
                    ToastUtil.makeText(MainActivity.this, "Please allow permission for Feedback!", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
            default:
                // Any other request code only shows a toast.
                ToastUtil.makeText(getApplicationContext(), "It's a pity!", Toast.LENGTH_LONG).show();
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, GetFeedBackService.class);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(GetFeedBackService.FEEDBACK_BROADCAST_ACTION);
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, myReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The list is converted to JSON on the main thread before the writer thread starts. The
        // thread therefore writes this snapshot, not the live list, and not a later stop's field.
        jsonArray = AppUtil.listToJson(mInfos);
        final JSONArray snapshot = jsonArray;
        // Writes to the same CHATDATA.txt that init's loader reads, so the next screen shows this
        // history.
        new Thread(new Runnable() {
            @Override
            public synchronized void run() {
                Log.i(TAG, product_name);
                FileUtil.writeFile(snapshot.toString(), FileUtil.getPathStringProduct(MainActivity.this, product_name), "CHATDATA.txt");
                // Clears the shared field after the write; the written data comes only from the
                // local snapshot.
                if (jsonArray != null) {
                    jsonArray = null;
                }

            }
        }).start();
        // Unbinding and unregistering here match the bind and register in onStart, so each start
        // needs exactly one stop.
        unbindService(conn);
        unregisterReceiver(myReceiver);
    }


    @TargetApi(Build.VERSION_CODES.M)
    public void verifyStoragePermissions() {
        try {
            if (!hasExternalStoragePermission(this)) {
                new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Alert)
                        .setMessage(R.string.feedback_request_permission_toast)
                        .setCancelable(false)
                        .setPositiveButton(R.string.feedback_allow, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                requestExternalStoragePermission(MainActivity.this, REQUEST_EXTERNAL_STORAGE);
                            }
                        })
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
