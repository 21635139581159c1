package com.calmetra.wmc.utils;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * Convert the density independent pixel to pixel
     * 
     * @param context The context
     * @param dips_value The value in dips to be converted
     * @return The value in pixel according to the given value in dips
     */
    public static int GetPixelFromDips(final Context context, final float dips_value) {
        // Get the screen's density scale
        final float scale = context.getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int)(dips_value * scale + 0.5f);
    }

    /**
     * Get the device's screen width
     * 
     * @param activity The activity
     * @return The screen width
     */
    public static int getWidth(final Activity activity) {
        // A null activity gives 0 rather than throwing. The size comes from the window's default
        // display.
        if (activity == null)
            return 0;

        DisplayMetrics dms = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dms);
        return dms.widthPixels;
    }

    /**
     * Get the device's screen height
     * 
     * @param activity The activity
     * @return The screen height
     */
    public static int getHeight(final Activity activity) {
        if (activity == null)
            return 0;

        DisplayMetrics dms = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dms);
        return dms.heightPixels;
    }

}
