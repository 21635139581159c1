package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout that tells a listener each time it is measured and each time it is drawn.
 */
public class CustomRelativeLayout extends RelativeLayout {

    /**
     * Told after each measure pass
     */
    public interface OnMeasureListener {
        void onLayoutMeasure(int widthMeasureSpec, int heightMeasureSpec);
    }

    /**
     * Told after each draw
     */
    public interface OnDrawListener {
        void onLayoutDraw();
    }

    private OnMeasureListener mOnMeasureListener;

    private OnDrawListener mOnDrawListener;

    public CustomRelativeLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public CustomRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    public void setOnMeausreListener(OnMeasureListener listener) {
        mOnMeasureListener = listener;
    }

    public void setOnDrawListener(OnDrawListener listener) {
        mOnDrawListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mOnMeasureListener != null) {
            mOnMeasureListener.onLayoutMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mOnDrawListener != null) {
            mOnDrawListener.onLayoutDraw();
        }
    }
}
