package com.edu.anki.cardviewer;

import android.content.SharedPreferences;

/** What the user typed into a card's answer box (sent by the page through typeblurtext:/typeentertext: URLs). */
public class TypeAnswer {
    private String mInput = "";

    public static TypeAnswer createInstance(SharedPreferences preferences) {
        return new TypeAnswer();
    }

    public void setInput(String input) {
        mInput = input;
    }
}
