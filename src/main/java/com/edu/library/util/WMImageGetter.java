package com.edu.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.edu.anki.CollectionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

/**
 * Images of card HTML from the collection's media folder. An image wider than the width (set, else
 * the text view's laid-out width, else the screen's) is scaled down to it; a missing one takes no
 * room.
 */
public class WMImageGetter implements WMHtml.ImageGetter {
    private final Context mContext;
    @Nullable
    private final TextView mTextView;
    private int mWidth;

    public WMImageGetter(Context context, @Nullable TextView textView) {
        mContext = context;
        mTextView = textView;
    }

    @Override
    public void setWidth(int width) {
        mWidth = width;
    }

    @Override
    public Drawable getDrawable(String source) {
        File file = new File(CollectionHelper.getInstance().getCol(mContext).getMedia().dir(), source);
        Bitmap bitmap = null;
        try (InputStream in = new FileInputStream(file)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            // a missing or unreadable file: no bitmap
        }
        if (bitmap == null) {
            Timber.w("No image %s", file);
            return new ColorDrawable(Color.TRANSPARENT);
        }
        int maxWidth = mWidth;
        if (maxWidth <= 0) {
            maxWidth = mTextView != null && mTextView.getWidth() > 0
                    ? mTextView.getWidth() : WMUtil.getScreenWidthAndHeight(mContext)[0];
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width > maxWidth) {
            height = height * maxWidth / width;
            width = maxWidth;
        }
        Drawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
        drawable.setBounds(0, 0, width, height);
        return drawable;
    }
}
