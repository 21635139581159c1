/*
 * ToolBox subclass that only forwards each constructor to its superclass; the two constructors
 * that take attributes also log a debug "init" message through ReportManagerAPI.
 */
package com.calmetra.wmc.sketch.components;

import android.content.Context;
import android.util.AttributeSet;

import com.dortatra.wcl.ReportManagerAPI;

public class PencilToolBox extends ToolBox {
    private static final String TAG = "PencilToolBox";

    public PencilToolBox(Context context) {
        super(context);
    }

    public PencilToolBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        ReportManagerAPI.debug(TAG, "init");
    }

    public PencilToolBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        ReportManagerAPI.debug(TAG, "init");
    }

}
