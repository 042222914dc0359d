package com.edu.anki.servicelayer;

import com.edu.libanki.Note;

/** Changes to one note. */
public class NoteService {

    /** Adds the "marked" tag, or removes it if the note has it, and saves the note. */
    public static void toggleMark(Note note) {
        if (note.hasTag("marked")) {
            note.delTag("marked");
        } else {
            note.addTag("marked");
        }
        note.flush();
    }
}
