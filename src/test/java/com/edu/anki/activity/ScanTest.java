/*
 * Tests that a QR code seen by the camera opens the matching store deck. frame builds a fake NV21
 * camera image that carries a QR code. start grants the camera permission and brings up
 * P2Activity. Each test then pushes one frame through the preview callback that the activity set
 * on its camera. A code with a deck_id should start DFileInfoActivity for that id. A code without
 * one should start nothing and show the scan_no_deck toast.
 */
package com.edu.anki.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.edu.anki.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** M14: a QR code in the camera's preview opens that store deck. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /** An NV21 preview frame of the camera's preview size showing the QR code of the text. */
    private static byte[] frame(Camera camera, String text) throws Exception {
        // The frame must match the preview size the activity's camera reports, or the decoder
        // would read the bytes with the wrong stride.
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is square and as tall as the preview, so it fills the frame's height from the
        // left edge.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height);
        // NV21 holds a full-size luma plane followed by half as many bytes of interleaved chroma.
        // For example, a 640×480 preview needs 640*480*3/2 = 460800 bytes.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        // A value of 128 in the chroma bytes means no colour. Only the luma bytes are overwritten
        // below, so the image stays greyscale.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Dark modules become luma 0 and everything else 255. The x bound keeps code.get
                // inside the matrix for columns to the right of the square, which stay white.
                nv21[y * size.width + x] = x < code.getWidth() && code.get(x, y) ? 0 : (byte) 255;
            }
        }
        return nv21;
    }

    private static P2Activity start() {
        // The permission is granted before the activity is set up, so the activity already holds
        // camera access when it starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), P2Activity.class).putExtra("tag", "DeckFragment");
        return Robolectric.buildActivity(P2Activity.class, intent).setup().get();
    }

    @Test
    public void aFrameWithADecksCodeOpensThatDeck() throws Exception {
        P2Activity activity = start();
        // The camera is a private field of the activity, so it is read by reflection. The shadow's
        // preview callback is the one the activity registered on it.
        Camera camera = ReflectionHelpers.getField(activity, "camera");

        // The URL carries deck_id=42, which the assertion below expects to see as the long extra
        // deckId.
        shadowOf(camera).invokePreviewCallback(frame(camera, "http://127.0.0.1:8080/index.php?r=deck/file&deck_id=42"));

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DFileInfoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(42L, next.getLongExtra("deckId", 0));
    }

    @Test
    public void aCodeWithoutADeckIdIsSaidSo() throws Exception {
        P2Activity activity = start();
        Camera camera = ReflectionHelpers.getField(activity, "camera");

        shadowOf(camera).invokePreviewCallback(frame(camera, "hello"));
        // Runs the queued main-thread work so the toast has been shown before it is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.scan_no_deck), ShadowToast.getTextOfLatestToast());
    }
}
