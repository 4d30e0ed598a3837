/*
 * Wraps android.util.Log and passes a line on only when its priority is at or above the static
 * level, so setLogLevel(Log.WARN) keeps only warnings and errors.
 */
package com.torsavel.mobile.utils;

import android.content.Context;
import android.util.Log;

/**
 * The SDK's log: lines below the level set by setLogLevel (android.util.Log's VERBOSE..ERROR
 * values) are dropped.
 */
public class TFFLogUtil {
    /**
     * Starts at VERBOSE, so every line passes until setLogLevel raises the level.
     */
    private static int level = Log.VERBOSE;

    public static void init(Context ctx) {
        // Logs the package name at INFO and changes no state.
        i("TFFLogUtil", "init() for " + ctx.getPackageName());
    }

    public static void setLogLevel(int logLevel) {
        level = logLevel;
    }

    public static void v(String tag, String msg) {
        if (level <= Log.VERBOSE) Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        if (level <= Log.DEBUG) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (level <= Log.INFO) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (level <= Log.WARN) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (level <= Log.ERROR) Log.e(tag, msg);
    }
}
