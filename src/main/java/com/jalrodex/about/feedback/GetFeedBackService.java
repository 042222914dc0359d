package com.jalrodex.about.feedback;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.jalrodex.about.feedback.utils.AppUtil;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import timber.log.Timber;

/**
 * Bound by the feedback screen while it is shown: when created it asks the feedback server for this device's
 * replies newer than the last one seen (the "cache" preference "time") and broadcasts them in-app with
 * FEEDBACK_BROADCAST_ACTION and the JSON in "data".
 */
public class GetFeedBackService extends Service {
    public static final String FEEDBACK_BROADCAST_ACTION = "com.jalrodex.about.feedback.REPLIES";

    @Override
    public void onCreate() {
        super.onCreate();
        String url = AppUtil.getServerUrl(this) + "feedback/replies?uid=" + Uri.encode(AppUtil.getUID(this))
                + "&time=" + getSharedPreferences("cache", MODE_PRIVATE).getLong("time", 0);
        new Thread(() -> {
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                if (response.isSuccessful()) {
                    sendBroadcast(new Intent(FEEDBACK_BROADCAST_ACTION).setPackage(getPackageName())
                            .putExtra("data", response.body().string()));
                }
            } catch (IOException e) {
                Timber.w(e, "replies not fetched");
            }
        }).start();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
