package com.calmetra.wmc.survey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

/**
 * A radio button whose button drawable is drawn centred in the view, as used under each score of
 * the NPS row.
 */
public class RadioButtonCenter extends RadioButton {

    private Drawable mButton;

    public RadioButtonCenter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setButtonDrawable(Drawable d) {
        // The framework draws the button at the left edge; it is kept here and drawn centred.
        mButton = d;
        super.setButtonDrawable(d);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mButton == null) {
            super.onDraw(canvas);
            return;
        }
        mButton.setState(getDrawableState());
        int width = mButton.getIntrinsicWidth();
        int height = mButton.getIntrinsicHeight();
        int left = (getWidth() - width) / 2;
        int top = (getHeight() - height) / 2;
        mButton.setBounds(left, top, left + width, top + height);
        mButton.draw(canvas);
    }
}
