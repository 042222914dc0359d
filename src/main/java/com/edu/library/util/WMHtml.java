package com.edu.library.util;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spanned;

import androidx.annotation.Nullable;

/** HTML to styled text, with images sized to the width the text is shown in. */
public class WMHtml {

    /** Gives the drawable of an {@code <img src>}, no wider than the width set. */
    public interface ImageGetter extends Html.ImageGetter {
        void setWidth(int width);
    }

    /**
     * {@link Html#fromHtml(String, int, Html.ImageGetter, Html.TagHandler)}, where each image is
     * also scaled down to at most {@code maxImageHeight} pixels high (0: no limit).
     */
    public static Spanned fromHtml(String source, int flags, @Nullable ImageGetter imageGetter,
                                   @Nullable Html.TagHandler tagHandler, int maxImageHeight) {
        Html.ImageGetter getter = imageGetter;
        if (imageGetter != null && maxImageHeight > 0) {
            getter = src -> {
                Drawable drawable = imageGetter.getDrawable(src);
                int height = drawable.getBounds().height();
                if (height > maxImageHeight) {
                    drawable.setBounds(0, 0, drawable.getBounds().width() * maxImageHeight / height, maxImageHeight);
                }
                return drawable;
            };
        }
        return Html.fromHtml(source, flags, getter, tagHandler);
    }
}
