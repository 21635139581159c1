/*
 * An always-focusable, clickable text field whose cursor cannot be placed before the end of the
 * last "; " or ", " recipient separator, so earlier recipients cannot be edited by moving the
 * selection.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;

public class ComposerEditText extends FontEditText {

    public ComposerEditText(Context context) {
        this(context, null, 0);
    }

    public ComposerEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ComposerEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // Both separators are searched, and the later one wins.
        final String data = getText().toString();

        if (data != null && data.length() > 0) {
            // Keep the cursor after the last recipient separator
            int index = data.lastIndexOf("; ");
            final int alternativeIndex = data.lastIndexOf(", ");
            if (alternativeIndex > index) {
                index = alternativeIndex;
            }
            // After this increment the index points at the separator's trailing space; with no
            // separator it becomes 0, so no clamping happens.
            index++;
            // For "a; b", the separator is at 1 and index is 2, so a selection at or before 2
            // jumps to 3. That new selection at 3 passes this check, so the setSelection call does
            // not loop.
            if (index > 0 && (selStart <= index || selEnd <= index)) {
                setSelection(index + 1, index + 1);
                return;
            }
        }

        super.onSelectionChanged(selStart, selEnd);
    }

}
