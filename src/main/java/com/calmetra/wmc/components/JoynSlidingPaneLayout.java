/*
 * Lets a sliding pane give horizontal drags to a visible ViewPager under the finger when that
 * pager has more than one page. On ACTION_DOWN the touch point is recorded. On ACTION_MOVE the
 * child tree is searched from the topmost child down. If a qualifying pager contains the raw
 * screen point, interception is refused so the pager keeps the gesture. In every other case,
 * including when the pane is not slideable, the base SlidingPaneLayout decides.
 */
package com.calmetra.wmc.components;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SlidingPaneLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * SlidingPaneLayout layout that handles the case of children with viewpager.
 *
 */
public class JoynSlidingPaneLayout extends SlidingPaneLayout {

    /**
     * Touch point from the last ACTION_DOWN, kept so the move step can work out dx.
     */
    float mInitialMotionX, mInitialMotionY;

    public JoynSlidingPaneLayout(Context context) {
        super(context);
    }

    public JoynSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JoynSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // If the layout is not in sliding state, return
        if (!isSlideable()) return super.onInterceptTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {

                final float x = event.getX();
                final float y = event.getY();
                mInitialMotionX = x;
                mInitialMotionY = y;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                final float x = event.getRawX();
                final float y = event.getRawY();
                final float dx = x - mInitialMotionX;

                // Returning false leaves the move with the child, so a pager swipe is not taken as
                // a pane slide.
                if (canScrollViewPager(this, false, Math.round(dx), Math.round(x), Math.round(y))) {
                    return false;
                }
                break;
            }
        }

        return super.onInterceptTouchEvent(event);
    }

    /**
     * Recursive depth-first search that passes checkV down unchanged. With false, only a matching
     * pager can return true, and dx is used only by the final horizontal-scroll check.
     */
    protected boolean canScrollViewPager(View view, boolean checkV, int dx, int x, int y) {
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            final int count = group.getChildCount();
            // Count backwards - let topmost views consume scroll distance first.
            for (int i = count - 1; i >= 0; i--) {
                final View child = group.getChildAt(i);
                if (child instanceof ViewPager) {
                    final boolean scrollRight = canViewPagerScrollHorizontally((ViewPager) child, x, y);
                    if (scrollRight)
                        return true;
                }
                else {
                    if (canScrollViewPager(child, checkV, dx, x, y)) {
                        return true;
                    }
                }
            }
        }
        return checkV && ViewCompat.canScrollHorizontally(view, -dx);
    }

    /**
     * Compares the raw screen point with the pager's on-screen rectangle. A hidden pager, or one
     * with a single page, has nothing to swipe, so it does not count.
     */
    boolean canViewPagerScrollHorizontally(ViewPager vp, int x, int y) {
        int[] pos = new int[2];
        vp.getLocationOnScreen(pos);
        Rect rect = new Rect(pos[0], pos[1], pos[0] + vp.getWidth(), pos[1]
                + vp.getHeight());
        final boolean inBounds = rect.contains(x, y);
        return inBounds && vp.isShown() && (vp.getAdapter().getCount() > 1);
    }
}
