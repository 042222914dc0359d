package com.edu.libanki;

import com.edu.utils.JSONObject;

/** A deck: id, name ("::" between levels), conf, dyn (1 = filtered), collapsed and today's counts. */
public class Deck extends JSONObject {
    public Deck() {
        super();
    }

    public Deck(String json) {
        super(json);
    }

    public boolean isDyn() {
        return optInt("dyn", 0) == 1;
    }
}
