/*
 * Records microphone audio into one fixed file through AudioRecorder and plays that file back with
 * MediaPlayer, never both at once. The recording state is a non-null mRecorder and the playing
 * state a non-null mPlayer; record() and playPause() each toggle one of them. Listeners hear when
 * recording starts and finishes and when playback starts and stops. Starting a recording first
 * stops playback, and playback is refused while recording or before the file exists.
 */
package com.edu.anki.multimediacard;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;

import java.io.File;
import java.io.IOException;

import timber.log.Timber;

/**
 * Records into one file and plays it back. Its only user (RecordDialog) keeps it hidden and draws its
 * own buttons, so the view shows nothing itself and the icon ids it is built with go unused.
 */
public class AudioView extends View {
    /**
     * The one file that every recording overwrites and every playback reads.
     */
    private final String mPath;
    private AudioRecorder mRecorder;
    private MediaPlayer mPlayer;
    private OnRecordingEventListener mOnRecordingStart;
    private OnRecordingEventListener mOnRecordingFinish;
    private OnPlayStopListener mOnPlayStop;

    private AudioView(Context context, String path) {
        super(context);
        mPath = path;
    }

    /** A new file name in the cache folder for one recording. */
    public static String generateTempAudioFile(Context context) {
        // The millisecond timestamp makes each call's name differ, unless two calls fall in the
        // same millisecond.
        return new File(context.getCacheDir(), "record_" + System.currentTimeMillis() + ".3gp").getPath();
    }

    public static AudioView createRecorderInstance(Context context, int resPlay, int resPause, int resStop,
                                                   int resRecord, int resRecordStop, String audioPath) {
        return new AudioView(context, audioPath);
    }

    /** Starts recording, or stops the running recording. */
    public void record() {
        if (mRecorder == null) {
            // The player is released before the recorder writes to the same file it was reading.
            stopPlaying();
            AudioRecorder recorder = new AudioRecorder();
            // mRecorder is set only when the start succeeded, so a failed start leaves the view
            // idle and the start listener is not called.
            if (recorder.startRecording(mPath)) {
                mRecorder = recorder;
                if (mOnRecordingStart != null) {
                    mOnRecordingStart.onRecordingEvent(recorder);
                }
            }
        } else {
            AudioRecorder recorder = mRecorder;
            // The field is cleared before stopping, so the view already counts as idle while the
            // finish listener runs; that listener gets a stopped recorder, whose getMaxMult is 0.
            mRecorder = null;
            recorder.stopRecording();
            if (mOnRecordingFinish != null) {
                mOnRecordingFinish.onRecordingEvent(recorder);
            }
        }
    }

    /** Plays the recording, or stops it when it is playing. */
    public void playPause() {
        if (mPlayer != null) {
            stopPlaying();
            return;
        }
        // While recording, the file is still being written; with no file, nothing has been
        // recorded yet.
        if (mRecorder != null || !new File(mPath).exists()) {
            return;
        }
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mPath);
            // When the sound ends, the player is released and OnStop fires, so the next playPause
            // starts playback again rather than stopping it.
            mPlayer.setOnCompletionListener(mp -> stopPlaying());
            mPlayer.prepare();
            mPlayer.start();
            if (mOnPlayStop != null) {
                mOnPlayStop.OnPlay();
            }
        } catch (IOException | RuntimeException e) {
            Timber.w(e, "Recording could not be played");
            // mPlayer is already set here, so OnStop fires even though OnPlay never did.
            stopPlaying();
        }
    }

    private void stopPlaying() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            if (mOnPlayStop != null) {
                mOnPlayStop.OnStop();
            }
        }
    }

    public void setOnRecordingStartEventListener(OnRecordingEventListener listener) {
        mOnRecordingStart = listener;
    }

    public void setOnRecordingFinishEventListener(OnRecordingEventListener listener) {
        mOnRecordingFinish = listener;
    }

    public void setOnPlayStopListener(OnPlayStopListener listener) {
        mOnPlayStop = listener;
    }

    public interface OnRecordingEventListener {
        void onRecordingEvent(AudioRecorder recorder);
    }

    public interface OnPlayStopListener {
        void OnPlay();

        void OnStop();
    }
}
