/*
 * A RelativeLayout with no behaviour of its own; its three constructors pass straight through so
 * it can be built in code or inflated from XML.
 */
package com.calmetra.wmc.sketch.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ToolBox extends RelativeLayout {

    public ToolBox(Context context) {
        super(context);
    }

    public ToolBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
