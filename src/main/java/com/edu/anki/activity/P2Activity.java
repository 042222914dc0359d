/*
 * Reads QR codes from the back camera's preview and opens a deck's details for the id found. The
 * camera is opened in onResume once permission is held, and released in onPause. The preview
 * starts either from surfaceCreated or directly in onResume when the surface already exists,
 * whichever comes last. Each preview frame is decoded in onPreviewFrame. The first numeric id
 * stops the frame callback and replaces this screen with DFileInfoActivity.
 */
package com.edu.anki.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.edu.anki.AnkiActivity;
import com.edu.anki.R;
import com.edu.anki.UIUtils;
import com.edu.anki.view.ResizeAbleSurfaceView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

import timber.log.Timber;

/**
 * Scans a store deck's QR code with the camera (extra "tag": who started the scan) and opens
 * DFileInfoActivity for the deck id it holds: the bare id or a link with a deck_id parameter.
 */
public class P2Activity extends AnkiActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
    private ResizeAbleSurfaceView mSurfaceView;
    private Camera camera;
    private final QRCodeReader mReader = new QRCodeReader();
    /**
     * The last decoded text, whether it held an id or not; it keeps the "no deck" toast from
     * repeating while the same code stays in view.
     */
    private String mLastText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_p2);
        Timber.i("scan started by %s", getIntent().getStringExtra("tag"));
        mSurfaceView = findViewById(R.id.surface_view);
        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without permission the request is made and nothing else happens. A grant does nothing in
        // onRequestPermissionsResult, so opening the camera waits for this method to run again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            return;
        }
        try {
            // Camera.open() returns null when there is no back-facing camera, and throws when the
            // camera cannot be opened; both cases end the screen with a toast.
            camera = Camera.open();
        } catch (RuntimeException e) {
            Timber.w(e, "no camera");
        }
        if (camera == null) {
            UIUtils.showThemedToast(this, getString(R.string.scan_no_camera), false);
            finish();
            return;
        }
        camera.setDisplayOrientation(90);
        camera.setPreviewCallback(this);
        Camera.Size size = camera.getParameters().getPreviewSize();
        int width = getResources().getDisplayMetrics().widthPixels;
        // The display is turned 90 degrees, so the preview's width and height swap. With a
        // 1280×720 preview on a 1080 px wide screen, the view becomes 1080 × 1080·1280/720 = 1920
        // px.
        mSurfaceView.resize(width, width * size.width / size.height);
        // On a resume where the surface survived, surfaceCreated is not called again, so the
        // preview is started here.
        if (mSurfaceView.getHolder().getSurface() != null && mSurfaceView.getHolder().getSurface().isValid()) {
            surfaceCreated(mSurfaceView.getHolder());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result, which happens when the request is interrupted, counts as a refusal and
        // closes the screen.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (camera != null) {
            // The frame callback is cleared before the preview stops and the camera is released,
            // so no frame arrives for a released camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // The surface can be ready before the camera is opened, for example while permission is
        // pending; onResume then starts the preview itself.
        if (camera == null) {
            return;
        }
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Timber.w(e, "no preview");
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
    }

    /** Decodes a QR code from the NV21 preview frame (its first width × height bytes are the luminance). */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text;
        try {
            // The whole frame is read, not a cropped window. A frame without a readable code
            // throws ReaderException and is skipped silently; the reader is reset in every case.
            text = mReader.decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
        } catch (ReaderException e) {
            return;
        } finally {
            mReader.reset();
        }
        // A text of only digits is the id itself. Otherwise a hierarchical Uri supplies its
        // deck_id query parameter, so a link whose query holds deck_id=42 gives "42". Other text
        // gives null.
        String id = text.matches("\\d+") ? text : Uri.parse(text).isHierarchical() ? Uri.parse(text).getQueryParameter("deck_id") : null;
        if (id != null && id.matches("\\d+")) {
            // Clearing the callback keeps the next frames from starting DFileInfoActivity a second
            // time before finish takes effect.
            camera.setPreviewCallback(null);
            startActivity(new Intent(this, DFileInfoActivity.class).putExtra("deckId", Long.parseLong(id)));
            finish();
        } else if (!text.equals(mLastText)) {
            UIUtils.showThemedToast(this, getString(R.string.scan_no_deck), false);
        }
        mLastText = text;
    }
}
