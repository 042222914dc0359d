package com.edu.anki.cardviewer;

import android.net.Uri;
import android.webkit.WebResourceRequest;

import java.io.File;
import java.util.function.Consumer;

/** Tells which media file a card's page asked for and didn't find. */
public class MissingImageHandler {
    /** Calls onMissing with the file name when request was for a local file that is not there. */
    public void processFailure(WebResourceRequest request, Consumer<String> onMissing) {
        Uri url = request == null ? null : request.getUrl();
        if (url == null || !"file".equals(url.getScheme()) || url.getPath() == null || new File(url.getPath()).exists()) {
            return;
        }
        onMissing.accept(url.getLastPathSegment());
    }
}
