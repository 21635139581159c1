/*
 * Robolectric shadow of android.widget.TabHost that leaves the platform's own TabHost code in charge. Robolectric's
 * default ShadowTabHost keeps the tab specs in a list of its own and adds each indicator view to the TabHost itself,
 * over the content, instead of to the TabWidget: the home screen then draws as one full-screen tab indicator.
 */
package com.calmetra.wmc.standin;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    /** The tab spec likewise: the platform's indicator and content strategies. */
    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }
}
