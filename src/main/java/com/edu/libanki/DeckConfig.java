package com.edu.libanki;

import com.edu.utils.JSONObject;

/**
 * Deck options: "new" {perDay, order (0 random, 1 order added), delays (minutes), ints [graduating,
 * easy] (days), initialFactor}, "rev" {perDay, ease4, hardFactor, maxIvl}, "lapse" {delays, mult,
 * minInt}.
 */
public class DeckConfig extends JSONObject {
    public DeckConfig(String json) {
        super(json);
    }
}
