/*
 * Builds and shows a Material dialog with an indeterminate spinner, adds a title or message only
 * when given, and returns the dialog so the caller can dismiss it.
 */
package com.edu.themes;

import android.content.Context;

import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;

/** A shown dialog with a spinning progress indicator. */
public class StyledProgressDialog {

    public static MaterialDialog show(Context context, @Nullable CharSequence title,
                                      @Nullable CharSequence message, boolean cancelable) {
        // progress(true, 0) makes the spinner indeterminate, so the maximum 0 is ignored.
        MaterialDialog.Builder builder = new MaterialDialog.Builder(context)
                .progress(true, 0)
                .cancelable(cancelable);
        if (title != null) {
            builder.title(title);
        }
        if (message != null) {
            builder.content(message);
        }
        return builder.show();
    }
}
