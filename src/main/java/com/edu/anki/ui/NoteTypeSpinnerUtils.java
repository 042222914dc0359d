/*
 * Fills a spinner with every note type, sorted by name, and returns their ids in that same order.
 */
package com.edu.anki.ui;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.edu.libanki.Collection;
import com.edu.libanki.Model;

import java.util.ArrayList;
import java.util.List;

public class NoteTypeSpinnerUtils {

    /** Fills the spinner with the note types sorted by name; returns their ids in spinner order. */
    public static ArrayList<Long> setupImportNoteTypeSpinner(Context context, Spinner noteTypeSpinner, Collection col) {
        // The models are copied into a new list, so sorting leaves the collection's list
        // untouched.
        List<Model> models = new ArrayList<>(col.getModels().all());
        // Case is ignored, so "basic" comes before "Cloze".
        models.sort((a, b) -> a.getString("name").compareToIgnoreCase(b.getString("name")));
        ArrayList<Long> ids = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (Model model : models) {
            ids.add(model.getLong("id"));
            names.add(model.getString("name"));
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        noteTypeSpinner.setAdapter(adapter);
        // Index i of ids belongs to spinner position i.
        return ids;
    }
}
