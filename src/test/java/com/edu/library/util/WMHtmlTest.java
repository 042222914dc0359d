/*
 * Checks the path from card HTML to a shown image: an img whose file lies in the collection's
 * media folder becomes an ImageSpan, with its drawable scaled down to the width set on the getter.
 */
package com.edu.library.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.edu.anki.CollectionHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WMHtmlTest {
    @After
    public void close() {
        CollectionHelper.getInstance().closeCollection();
    }

    @Test
    public void imgFromTheMediaFolderBecomesAnImageSpanScaledToTheWidth() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String media = CollectionHelper.getInstance().getCol(context).getMedia().dir();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(media, "cat.png").toPath(), png.toByteArray());
        WMHtml.ImageGetter getter = new WMImageGetter(context, null);
        // With a null text view the width set here is the limit: 400 exceeds 100, so the height
        // becomes 200 × 100 / 400 = 50.
        getter.setWidth(100);

        // A maxImageHeight of 0 sets no height limit, so the bounds come from the getter
        // unchanged.
        Spanned text = WMHtml.fromHtml("a cat <img src=\"cat.png\">", 1, getter, null, 0);

        ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, images.length);
        assertEquals("cat.png", images[0].getSource());
        assertEquals(100, images[0].getDrawable().getBounds().width());
        assertEquals(50, images[0].getDrawable().getBounds().height());
    }
}
