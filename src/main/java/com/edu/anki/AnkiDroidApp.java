package com.edu.anki;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/** The application: holds the instance and the app's shared preferences. */
public class AnkiDroidApp extends Application {
    private static AnkiDroidApp sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }

    public static AnkiDroidApp getInstance() {
        return sInstance;
    }

    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    /** The collection lives in the app's own files dir (CollectionHelper), which is always there. */
    public static boolean isSdCardMounted() {
        return true;
    }
}
