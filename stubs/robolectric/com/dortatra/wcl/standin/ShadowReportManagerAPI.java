package com.dortatra.wcl.standin;

import com.dortatra.wcl.ReportManagerAPI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for libcomlib's log (can't be had): every line goes to standard output.
 */
@Implements(value = ReportManagerAPI.class, isInAndroidSdk = false)
public class ShadowReportManagerAPI {

    @Implementation
    public static void log(ReportManagerAPI.LogLevel level, String module, String message) {
        System.out.println(level + " " + module + ": " + message);
    }

    @Implementation
    public static void log(ReportManagerAPI.LogLevel level, String module, String message, Throwable throwable) {
        log(level, module, message);
        if (throwable != null) throwable.printStackTrace(System.out);
    }
}
