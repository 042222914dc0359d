package com.edu.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** The text field of the test screen's typed answers (activity_practice's answer_field). */
public class FixedEditText extends AppCompatEditText {
    public FixedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
