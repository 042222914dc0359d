/*
 * Bottom-anchored dialog that records a clip into a temporary audio file, shows a live level meter
 * while recording, plays the clip back, and hands the result to a listener as an IField. A hidden
 * AudioView does the recording and playback, and the dialog's record, play and confirm views
 * forward taps to it. AudioView's start event supplies the recorder and starts a meter loop on
 * mHandler. Its finish event writes the temp path into mField and clears the recorder, which ends
 * that loop. A non-null mediaRecorder is the shared signal, read by confirm and onStop, that a
 * recording is still running.
 */
package com.edu.anki.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.edu.anki.R;
import com.edu.anki.multimediacard.AudioRecorder;
import com.edu.anki.multimediacard.AudioView;
import com.edu.anki.multimediacard.fields.AudioRecordingField;
import com.edu.anki.multimediacard.fields.IField;
import com.edu.anki.view.RecordView;
import com.edu.themes.Themes;

public class RecordDialog extends AlertDialog {

    private AudioVisualView audioVisualView;
    private RecordView recordView;
    private AudioView mAudioView;
    /**
     * Created fresh in onCreate as an AudioRecordingField and given a path only when a recording
     * finishes, so confirming before any recording passes it on with no path set here.
     */
    public IField mField;
    public boolean isRecording = false;
    private LinearLayout confirmView;
    private String mTempAudioPath;
    private ImageView playView;
    /**
     * Set by the recording-start listener and cleared by the finish listener, so it is non-null
     * from a start event until the matching finish event.
     */
    private AudioRecorder mediaRecorder;
    /**
     * A no-argument Handler binds to the Looper of the thread that constructs the dialog, so the
     * meter updates run on that thread.
     */
    private final Handler mHandler = new Handler();

    private onFinishRecording finishRecording;

    private Runnable mUpdateMicStatusTimer = new Runnable() {
        public void run() {
            updateMicStatus();
        }
    };
    /**
     * The recorder's value is divided by BASE before the decibel conversion, so with 1 the raw
     * value is used.
     */
    private int BASE = 1;
    private int SPACE = 100;// 间隔取样时间

    public RecordDialog(@NonNull Context context) {
        super(context, R.style.RecordDialog);
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap, so the drawable must
     * report a positive intrinsic width and height because Bitmap.createBitmap rejects sizes of
     * zero or less.
     */
    private Bitmap getBitmap(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Computes 20·log10(ratio), using 0 when the ratio is 1 or less, then reposts itself every
     * SPACE ms. For example, a value of 1000 with BASE 1 gives 20 × 3 = 60. The loop ends when a
     * run finds mediaRecorder null, so after a finish event at most one already-posted run
     * executes and does nothing.
     */
    private void updateMicStatus() {
        if (mediaRecorder != null) {
            double ratio = (double) mediaRecorder.getMaxMult() / BASE;
            double db = 0;// 分贝
            if (ratio > 1)
                db = 20 * Math.log10(ratio);
            audioVisualView.updateVolume((int) db);//设置分贝数
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View inflate = View.inflate(getContext(), R.layout.dialog_record, null);
        setContentView(inflate);
        Window dialogWindow = getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.x = 0;
        lp.y = 0;
        lp.width = getContext().getResources().getDisplayMetrics().widthPixels;
        // measure(0, 0) passes UNSPECIFIED specs, so the layout reports its natural height, which
        // then becomes the window height.
        inflate.measure(0, 0);
        lp.height = inflate.getMeasuredHeight();
        dialogWindow.setAttributes(lp);
        audioVisualView = findViewById(R.id.visualview);
        ConstraintLayout root = findViewById(R.id.parentView);
        mField = new AudioRecordingField();
        // Every recording made in this dialog uses this one path handed to AudioView, and it is
        // also the path later stored in mField.
        mTempAudioPath = AudioView.generateTempAudioFile(getContext());
        mAudioView = AudioView.createRecorderInstance(getContext(), R.drawable.ic_play_arrow_white_24dp,
                R.drawable.ic_pause_white_24dp, R.drawable.ic_stop_white_24dp,R.drawable.ic_rec,R.drawable.ic_rec_stop,
                mTempAudioPath);
        // Kept hidden because it only does the recording and playback, while the dialog's own
        // views act as its controls.
        mAudioView.setVisibility(View.GONE);
        mAudioView.setOnRecordingStartEventListener((e) -> {
            if (audioVisualView != null) {
                audioVisualView.start();
                mediaRecorder = e;
                // Starts the polling loop, which keeps rescheduling itself through mHandler until
                // the finish event clears mediaRecorder.
                updateMicStatus();
            }
        });

        mAudioView.setOnRecordingFinishEventListener((e) -> {
            mField.setAudioPath(mTempAudioPath);
            mField.setHasTemporaryMedia(true);
            audioVisualView.stop();
            mediaRecorder = null;
        });

        recordView = findViewById(R.id.recordview);
        recordView.setDrawContent(0);

        recordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches call record(); isRecording only picks the icon and flips on each tap,
                // starting from false.
                if (isRecording) {
                    recordView.changeToStop();
                    mAudioView.record();
                    isRecording = false;
                }else {
                    recordView.changeToStart();
                    mAudioView.record();
                    isRecording = true;
                }
            }
        });
        confirmView = findViewById(R.id.confirm);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback is optional and the dialog closes either way. A running recording
                // is stopped first, so mField gets its path.
                if (mediaRecorder != null) mAudioView.record();
                if (finishRecording!=null){
                    finishRecording.onInsert(mField);
                }
                RecordDialog.this.dismiss();
            }
        });

        playView = findViewById(R.id.play_record);
        playView.setImageResource(Themes.getResFromAttr(getContext(),R.attr.playDrawable));
        playView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAudioView.playPause();
            }
        });

        // Keeps the play button icon in step with AudioView's playback state, resolving the icons
        // from theme attributes so they follow the current theme.
        mAudioView.setOnPlayStopListener(new AudioView.OnPlayStopListener() {
            @Override
            public void OnPlay() {
                playView.setImageResource(Themes.getResFromAttr(getContext(),R.attr.pauseDrawable));
                playView.postInvalidate();
            }

            @Override
            public void OnStop() {
                playView.setImageResource(Themes.getResFromAttr(getContext(),R.attr.playDrawable));
            }
        });

        ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        root.setLayoutParams(layoutParams);
        // root is stretched to fill the dialog, and the hidden AudioView is added with those same
        // size parameters.
        root.addView(mAudioView,layoutParams);

    }

    /** Closing the dialog in any way stops a running recording, so the microphone and the meter loop are released. */
    @Override
    protected void onStop() {
        super.onStop();
        if (mediaRecorder != null) mAudioView.record();
    }

    /**
     * Only one listener is kept, so a later call replaces the earlier one.
     */
    public void setOnFinishRecording(onFinishRecording finishRecording) {
        this.finishRecording = finishRecording;
    }

    public interface onFinishRecording{
        void onInsert(IField field);
    }
}
