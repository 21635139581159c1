package com.calmetra.wmc.main.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.calmetra.wmc.components.JoynSlidingPaneLayout;

/**
 * The sliding dialer pane of the main tab: the app's SlidingPaneLayout that leaves gestures over a
 * ViewPager to the pager (JoynSlidingPaneLayout), under the name the main tab uses.
 */
public class WmcSlidingPaneLayout extends JoynSlidingPaneLayout {

    public WmcSlidingPaneLayout(Context context) {
        super(context);
    }

    public WmcSlidingPaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WmcSlidingPaneLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
