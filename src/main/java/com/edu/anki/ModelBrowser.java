/*
 * Builds one text row per note type from the model_browser_row string, filled with the type's name
 * and its use count, and shows the rows in a plain ListView that fills the screen.
 */
package com.edu.anki;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.edu.libanki.Collection;
import com.edu.libanki.Model;

import java.util.ArrayList;
import java.util.List;

/** Lists the note types with the number of notes of each. */
public class ModelBrowser extends AnkiActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Collection col = getCol();
        List<String> rows = new ArrayList<>();
        for (Model model : col.getModels().all()) {
            // The row string takes the note type's name as its first argument and the count of
            // notes using it as its second.
            rows.add(getString(R.string.model_browser_row, model.getString("name"), col.getModels().useCount(model)));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        setContentView(list);
    }
}
