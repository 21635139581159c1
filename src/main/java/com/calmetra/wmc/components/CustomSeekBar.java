package com.calmetra.wmc.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.SeekBar;

import pt.vodafone.ephoneonenet.R;

/**
 * Extends Android's SeekBar to provide support setting a minimum value
 *
 */
public class CustomSeekBar extends SeekBar {

    //Android does not allow to change the SeekBar's minimum value, so a secondary one will be used.
    private int mUiMin = 0;
    /**
     * The underlying SeekBar runs from 0 to max - min, and progress is shifted by mUiMin. With min
     * 10 and max 60, the super max is 50, and setProgress(25) stores 15 while getProgress returns
     * 25.
     */
    private int mUiMax = 0;

    public CustomSeekBar(Context context) {
        super(context);
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.CustomSeekBar));
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.CustomSeekBar));
    }

    private void parseAttributes(TypedArray a) {
        // Index 0 is the first attribute of the CustomSeekBar styleable. When it is absent, the
        // minimum stays 0.
        mUiMin = a.getInteger(0, mUiMin);
        a.recycle();
    }

    @Override
    public void setMin(int min) {
        // Only the minimum is recorded, and the super range is not recomputed. Call this before
        // setMax.
        mUiMin = min;
    }

    @Override
    public synchronized void setMax(int max) {
        // Max equal to the minimum is rejected too, so the range is never empty.
        if (max <= mUiMin)
            throw new IllegalArgumentException("Maximum value must be greater than minimum value");
        mUiMax = max;

        // Subtract the minimum even if it will be 0, because to get the progress we add
        // it regardless
        super.setMax(mUiMax - mUiMin);
    }

    @Override
    public synchronized void setProgress(final int progress) {
        super.setProgress(progress - mUiMin);
    }

    public int getUiMin() {
        return mUiMin;
    }

    public int getUiMax() {
        return mUiMax;
    }

    @Override
    public synchronized int getProgress() {
        return super.getProgress() + mUiMin;
    }
}
