package com.edu.libanki;

import com.edu.utils.JSONArray;
import com.edu.utils.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A note type: id, name, flds [{name, ord}], tmpls [{name, ord, qfmt, afmt}], css, did (the deck
 * new notes go to), tags.
 */
public class Model extends JSONObject {
    public Model(String json) {
        super(json);
    }

    public List<String> getFieldsNames() {
        JSONArray flds = getJSONArray("flds");
        List<String> names = new ArrayList<>(flds.length());
        for (int i = 0; i < flds.length(); i++) {
            names.add(flds.getJSONObject(i).getString("name"));
        }
        return names;
    }

    public JSONArray getTemplates() {
        return getJSONArray("tmpls");
    }
}
