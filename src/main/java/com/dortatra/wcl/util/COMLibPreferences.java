package com.dortatra.wcl.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the library keeps across runs, in its own private shared preferences file.
 */
public class COMLibPreferences {

    public static final String PREFERENCES_LAST_USER_DATABASE = "last_user_database";
    public static final String PREFERENCES_LAST_IMSI = "last_imsi";

    private static final String PREFERENCES_NAME = "comlib_preferences";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).commit();
    }

    public static long getLong(Context context, String key, long defValue) {
        return get(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        get(context).edit().putLong(key, value).commit();
    }
}
