package com.calmetra.wmc.components;

import android.view.View;

/**
 * Action shown as an icon in an action bar
 */
public interface IAction {

    /**
     * Runs the action
     *
     * @param view The view that was clicked, or null
     */
    public void performAction(View view);

    /**
     * Gets the icon of the action
     *
     * @return The drawable resource id, or -1 for none
     */
    public int getDrawable();
}
