package com.calmetra.wmc.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dortatra.wcl.ReportManagerAPI;

public class KeyboardUtils {

    private static final String TAG = "KeyboardUtils";

    /**
     * Hides keyboard, this method must be called on the main thread
     *
     * @param activity Activity context that has a visible keyboard
     */
    public static void hideSoftKeyboard(Activity activity) {
        // The activity's content view is always present and attached to the window, so its
        // token is used to hide the keyboard.
        hideSoftKeyboard(activity, android.R.id.content);
    }

    /**
     * Hides keyboard, this method must be called on the main thread
     *
     * @param activity            Activity context that has a visible keyboard
     * @param keyboardViewReferId Id of view which is a keyboard controller
     */
    public static void hideSoftKeyboard(Activity activity, int keyboardViewReferId) {
        View view = activity.findViewById(keyboardViewReferId);
        // Both a zero id and an id not found in the activity only log. Nothing is thrown.
        if (keyboardViewReferId == 0 || view == null) {
            ReportManagerAPI.log(ReportManagerAPI.LogLevel.LL_ERROR, TAG, "hideSoftKeyboard: Closing keyboard with a non existing view.");
        } else {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Any view attached to the window supplies a valid token. Flags 0 hides the keyboard
            // regardless of how it was shown.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
