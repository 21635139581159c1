package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * EditText drawn with the application's font, its text scaled by the font size chosen in the
 * settings.
 */
public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
        init(context);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        if (isInEditMode()) {
            return;
        }
        FontUtils.setCustomFont(this, context, FontUtils.FONT_NAME_ROBOTO_REGULAR);
        FontUtils.setFontSizeRatio(context, this);
    }
}
