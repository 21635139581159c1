package com.calmetra.wmc.components;

/**
 * Listener used to get the category icon associated with a page
 */
public interface ICategoryIconPagerAdapter {

    /**
     * Returns the icon item associated with the given position
     * 
     * @return The resource icon id associated with a given position
     */
    public int getIconResId(int index);

    /**
     * Returns the total number of pages
     * 
     * @return The number of pages
     */
    public int getCount();
}
