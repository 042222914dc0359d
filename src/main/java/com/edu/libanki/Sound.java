/*
 * Plays one sound or video at a time through a single MediaPlayer. playSound releases any player
 * it holds, resolves the name to a file in the collection's media folder or to an absolute path,
 * and starts playback once asynchronous preparation ends. mFinished is true while nothing is
 * playing and is set by completion, by errors and by stopping. mCurrentAudioUri keeps the name as
 * given until resetSounds clears it.
 */
package com.edu.libanki;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.SurfaceHolder;

import com.edu.anki.AnkiDroidApp;
import com.edu.anki.CollectionHelper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.regex.Pattern;

import timber.log.Timber;

/** Plays a card's [sound:…] files from the collection's media folder, one at a time. */
public class Sound {
    /** A {@code [sound:name]} tag; group 1 is the file name. */
    public static final Pattern SOUND_PATTERN = Pattern.compile("\\[sound:([^\\[\\]]*)\\]");

    public interface OnErrorListener {
        boolean onError(MediaPlayer mp, int what, int extra, String path);
    }

    /**
     * When the weak reference is unset or cleared, the application instance serves as the context.
     */
    private WeakReference<Activity> mContext;
    private MediaPlayer mMediaPlayer;
    private String mCurrentAudioUri;
    private boolean mFinished = true;

    public void setContext(WeakReference<Activity> context) {
        mContext = context;
    }

    public String getCurrentAudioUri() {
        return mCurrentAudioUri;
    }

    public boolean isCurrentAudioFinished() {
        return mFinished;
    }

    /**
     * Plays soundPath (a media file name, URL-encoded or not, or an absolute path), stopping what
     * was playing. A video is shown on display when one is given.
     */
    public void playSound(String soundPath, MediaPlayer.OnCompletionListener completionListener, SurfaceHolder display,
                          OnErrorListener errorListener) {
        // The previous player is released first, so at most one exists.
        stopSounds();
        mCurrentAudioUri = soundPath;
        mFinished = false;
        // "a%20b.mp3" becomes "a b.mp3", while mCurrentAudioUri keeps the encoded form.
        String name = Uri.decode(soundPath);
        Context context = mContext != null && mContext.get() != null ? mContext.get() : AnkiDroidApp.getInstance();
        File file = name.startsWith("/") ? new File(name)
                : new File(CollectionHelper.getInstance().getCol(context).getMedia().dir(), name);
        MediaPlayer player = new MediaPlayer();
        mMediaPlayer = player;
        player.setOnCompletionListener(mp -> {
            mFinished = true;
            if (completionListener != null) {
                completionListener.onCompletion(mp);
            }
        });
        player.setOnErrorListener((mp, what, extra) -> {
            mFinished = true;
            // Returning false, including when there is no listener, makes MediaPlayer call the
            // completion listener too.
            return errorListener != null && errorListener.onError(mp, what, extra, file.getPath());
        });
        try {
            player.setDataSource(file.getPath());
            if (display != null) {
                player.setDisplay(display);
            }
            // Preparation runs in the background, and playback starts only when the prepared
            // callback fires.
            player.setOnPreparedListener(MediaPlayer::start);
            player.prepareAsync();
        } catch (Exception e) {
            // A data source that cannot be set is logged and reported to the listener as an
            // unknown error.
            Timber.w(e, "Could not play %s", file);
            mFinished = true;
            if (errorListener != null) {
                errorListener.onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0, file.getPath());
            }
        }
    }

    public void playOrPauseSound() {
        // Nothing happens when no player exists, and mFinished is left as it is.
        if (mMediaPlayer == null) {
            return;
        }
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        } else {
            mMediaPlayer.start();
        }
    }

    public void stopSounds() {
        if (mMediaPlayer != null) {
            // The player is set to null after release, so playOrPauseSound does nothing until the
            // next playSound.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mFinished = true;
    }

    /** Stops and forgets the current sound (a new card is shown). */
    public void resetSounds() {
        stopSounds();
        mCurrentAudioUri = null;
    }
}
