package com.calmetra.wmc.contacts.list.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Letter index bar of the contacts list (a plain view: the list declares it but does not use it).
 */
public class SideBar extends View {

    public SideBar(Context context) {
        super(context);
    }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
