package com.jalrodex.about.feedback.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.view.Window;

import com.edu.anki.AnkiDroidApp;
import com.jalrodex.about.feedback.user.MessageInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import timber.log.Timber;

/** Helpers of the feedback screen: the device's id, the server's address, message JSON, images, network. */
public class AppUtil {
    /** The toolbar colour of the feedback screen (the same as the colour feedback_title_color). */
    public static int TitleColor = 0xFF2F6FDE;
    /** The setting (AnkiDroidApp.getSharedPrefs) with the base address of the store and feedback server. */
    public static final String SERVER_URL = "server_url";
    public static final String DEFAULT_SERVER_URL = "http://127.0.0.1:8080/";

    public static String getServerUrl(Context context) {
        return AnkiDroidApp.getSharedPrefs(context).getString(SERVER_URL, DEFAULT_SERVER_URL);
    }

    /** This installation's id: made once, kept with the feedback screen's "cache" preferences. */
    public static String getUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            sp.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    /** The server's replies, [{"time", "message"}, …], as unread replies (source 1). */
    public static List<MessageInfo> josnToListByService(String json) {
        List<MessageInfo> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(message(o.optString("time"), o.optString("message"), 1, false));
            }
        } catch (JSONException e) {
            Timber.w(e, "replies not read");
        }
        return list;
    }

    /** The history that listToJson wrote. */
    public static List<MessageInfo> josnToListByClient(String json) {
        List<MessageInfo> list = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                list.add(message(o.optString("time"), o.optString("message"), o.optInt("source"), o.optBoolean("read")));
            }
        } catch (JSONException e) {
            Timber.w(e, "history not read");
        }
        return list;
    }

    public static JSONArray listToJson(List<MessageInfo> list) {
        JSONArray array = new JSONArray();
        try {
            for (MessageInfo mi : list) {
                array.put(new JSONObject().put("time", mi.getTime()).put("message", mi.getMessage())
                        .put("source", mi.getSource()).put("read", mi.isRead()));
            }
        } catch (JSONException e) {
            Timber.w(e, "history not written");
        }
        return array;
    }

    private static MessageInfo message(String time, String text, int source, boolean read) {
        MessageInfo mi = new MessageInfo();
        mi.setTime(time);
        mi.setMessage(text);
        mi.setSource(source);
        mi.setRead(read);
        return mi;
    }

    /** The file name of a path. */
    public static String getImageName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The image as base64 JPEG. */
    public static String bitmapToString(Bitmap bitmap) throws IOException {
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
            return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Colours the status bar; from API 21 (the app's minimum) the window draws it, so actionBarHeight is not needed. */
    public static void setWindowStatusBarColor(Window window, int color, int actionBarHeight) {
        window.setStatusBarColor(color);
    }
}
