package com.edu.anki.multimediacard.fields;

/** A recorded sound: the path of its file, which is temporary until the caller copies it into media. */
public class AudioRecordingField implements IField {
    private String mAudioPath;
    private boolean mHasTemporaryMedia;

    @Override
    public void setAudioPath(String path) {
        mAudioPath = path;
    }

    @Override
    public String getAudioPath() {
        return mAudioPath;
    }

    @Override
    public void setHasTemporaryMedia(boolean hasTemporaryMedia) {
        mHasTemporaryMedia = hasTemporaryMedia;
    }
}
