// Stand-in for the vendor security library that COMLib initialises (not served): init only.
package com.vodafone.lib.sec;

import android.content.Context;

public class SecLib {
    private static boolean sInitialised;
    private static boolean sRoamingEnabled;

    public static void init(Context context, Configuration.Env env, boolean debug, boolean enabled) {
        sInitialised = true;
    }

    public static void setRoamingEnabled(boolean enabled) {
        sRoamingEnabled = enabled;
    }
}
