package com.calmetra.wmc.sketch.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a brush colour: a hue bar to touch, with the saturation and brightness set from outside.
 * The lower strip shows the colour picked.
 */
public class ColorPicker extends View {

    private final float[] mHsv = new float[]{0f, 1f, 1f};
    private final Paint mPaint = new Paint();

    public ColorPicker(Context context) {
        super(context);
        setMinimumHeight(96);
    }

    public int getSelectedColor() {
        return Color.HSVToColor(mHsv);
    }

    public void setColor(int color) {
        Color.colorToHSV(color, mHsv);
        invalidate();
    }

    /**
     * @param saturation from 0 to 1
     */
    public void setSaturation(float saturation) {
        mHsv[1] = saturation;
        invalidate();
    }

    /**
     * @param brightness from 0 to 1
     */
    public void setBrightness(float brightness) {
        mHsv[2] = brightness;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), getSuggestedMinimumHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int barHeight = getHeight() * 2 / 3;
        float[] hsv = new float[]{0f, mHsv[1], mHsv[2]};
        for (int x = 0; x < width; x++) {
            hsv[0] = 360f * x / Math.max(1, width);
            mPaint.setColor(Color.HSVToColor(hsv));
            canvas.drawLine(x, 0, x, barHeight, mPaint);
        }
        mPaint.setColor(getSelectedColor());
        canvas.drawRect(0, barHeight, width, getHeight(), mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = Math.max(0, Math.min(event.getX(), getWidth() - 1));
            mHsv[0] = 360f * x / Math.max(1, getWidth());
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
