package com.edu.anki.multimediacard;

import android.media.MediaRecorder;

import java.io.IOException;

import timber.log.Timber;

/** Records the microphone into a file with the platform's MediaRecorder. */
public class AudioRecorder {
    private MediaRecorder mRecorder;

    /** Starts recording into path; false when the recorder could not start. */
    public boolean startRecording(String path) {
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setOutputFile(path);
        try {
            mRecorder.prepare();
            mRecorder.start();
            return true;
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "Recording could not start");
            mRecorder.release();
            mRecorder = null;
            return false;
        }
    }

    public void stopRecording() {
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                Timber.w(e, "Recording stopped before any sound was taken");
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /** The loudest amplitude since the last call (0 when not recording). */
    public int getMaxMult() {
        return mRecorder == null ? 0 : mRecorder.getMaxAmplitude();
    }
}
