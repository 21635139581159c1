package com.calmetra.wmc.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * View that ActionBar shows in place of its title and actions (search, delete, tabs).
 */
public abstract class ActionBarCustomView extends RelativeLayout {

    public ActionBarCustomView(Context context) {
        super(context);
    }

    public ActionBarCustomView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActionBarCustomView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Makes the view appear
     */
    public abstract void show();

    /**
     * Makes the view disappear
     */
    public abstract void hide();
}
