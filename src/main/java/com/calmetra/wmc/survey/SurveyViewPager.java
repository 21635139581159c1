/*
 * A ViewPager whose swipe paging is off unless setPagingEnable(true) is called. Both touch methods
 * return false while it is off, so swipe gestures are neither intercepted nor handled and pages do
 * not change by touch.
 */
package com.calmetra.wmc.survey;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SurveyViewPager extends ViewPager {

    /**
     * Flag to enable paging by swipe. True to enable, False to disable
     */
    private boolean pagingEnable;

    public SurveyViewPager(Context context) {
        super(context);
        this.pagingEnable = false;
    }

    public SurveyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The field is false in edit mode as well, since that is a boolean's default.
        if (!isInEditMode()) {
            this.pagingEnable = false;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.view.ViewPager#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (pagingEnable) {
            return super.onInterceptTouchEvent(ev);
        } else {
            // Not intercepting leaves the touches to the child views.
            return false;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.support.v4.view.ViewPager#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (pagingEnable) {
            return super.onTouchEvent(ev);
        }
        // Reporting the event unhandled stops a drag from starting.
        return false;
    }

    public boolean isPagingEnable() {
        return pagingEnable;
    }

    public void setPagingEnable(boolean pagingEnable) {
        this.pagingEnable = pagingEnable;
    }
}
