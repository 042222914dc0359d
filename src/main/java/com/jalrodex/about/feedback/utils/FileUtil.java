package com.jalrodex.about.feedback.utils;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import timber.log.Timber;

/** Files of the feedback screen (its message history), one folder per product in the app's files folder. */
public class FileUtil {
    public static String getPathStringProduct(Context context, String product) {
        return new File(context.getFilesDir(), product).getPath();
    }

    /** Creates the folder and an empty file unless they exist. */
    public static void createFile(String dir, String name) {
        try {
            new File(dir).mkdirs();
            new File(dir, name).createNewFile();
        } catch (IOException e) {
            Timber.w(e, "createFile %s", name);
        }
    }

    /** The file's text, "" when it can't be read. */
    public static String readFile(String dir, String name) {
        try (FileInputStream in = new FileInputStream(new File(dir, name))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Timber.w(e, "readFile %s", name);
            return "";
        }
    }

    public static void writeFile(String content, String dir, String name) {
        new File(dir).mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Timber.w(e, "writeFile %s", name);
        }
    }
}
