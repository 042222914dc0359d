package com.edu.anki.multimediacard.fields;

/** A field value made in a media dialog: RecordDialog hands one to its caller. */
public interface IField {
    void setAudioPath(String path);

    /** The path of the recorded file; null until a recording finished. */
    String getAudioPath();

    void setHasTemporaryMedia(boolean hasTemporaryMedia);
}
