package com.calmetra.wmc.sketch.components;

import android.content.Context;
import android.widget.EditText;

/**
 * The text field of a sketch balloon.
 */
public class LimitedEditText extends EditText {

    public LimitedEditText(Context context) {
        super(context);
    }
}
