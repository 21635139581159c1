/*
 * A logging facade: each level method forwards to the native three-argument log with a fixed
 * LogLevel. Levels can be set globally or per module through native setLevel, and all native
 * methods run outside Java.
 */
package com.dortatra.wcl;

public class ReportManagerAPI {

    public static void trace(String module, String message) {
        // The wrappers never pass a Throwable; call the four-argument log directly to attach one.
        log(LogLevel.LL_TRACE, module, message);
    }

    public static void debug(String module, String message) {
        log(LogLevel.LL_DEBUG, module, message);
    }

    public static void info(String module, String message) {
        log(LogLevel.LL_INFO, module, message);
    }

    public static void warn(String module, String message) {
        log(LogLevel.LL_WARN, module, message);
    }

    public static void error(String module, String message) {
        log(LogLevel.LL_ERROR, module, message);
    }

    public static void fatal(String module, String message) {
        log(LogLevel.LL_FATAL, module, message);
    }

    public static void analytic(String module, String message) {
        log(LogLevel.LL_ANALYTIC, module, message);
    }

    public static native void setLevel(LogLevel level);

    public static native void setLevel(String module, LogLevel level);

    public static native void log(LogLevel level, String module, String message);

    public static native void log(LogLevel level, String module, String message, Throwable throwable);

    public enum LogLevel {
        LL_TRACE,
        LL_DEBUG,
        LL_INFO,
        LL_WARN,
        LL_ERROR,
        LL_FATAL,
        LL_ANALYTIC
    }
}
