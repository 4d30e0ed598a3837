/*
 * Typed settings kept in one private preferences file of the current application. Each call opens
 * that file again, and writes use apply(), which stores them asynchronously.
 */
package com.torsavel.mobile.utils;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

/** The library's settings, kept in the app's SharedPreferences. */
public class SpUtils {
    private static final String FILE_NAME = "tff_sp";

    private static SharedPreferences sp() {
        // The application comes from ActivityThread, so callers never pass a Context.
        Context context = ActivityThread.currentApplication();
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reading a key that was stored with another type makes SharedPreferences throw
     * ClassCastException.
     */
    public static boolean getParam(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public static int getParam(String key, int def) {
        return sp().getInt(key, def);
    }

    public static String getParam(String key, String def) {
        return sp().getString(key, def);
    }

    /** A string setting, "" when absent. */
    public static String getParam(String key) {
        return getParam(key, "");
    }

    /** An int setting, 0 when absent. */
    public static int getIntParam(String key) {
        return getParam(key, 0);
    }


    public static void setParam(String key, boolean value) {
        sp().edit().putBoolean(key, value).apply();
    }

    public static void setParam(String key, int value) {
        sp().edit().putInt(key, value).apply();
    }

    public static void setParam(String key, String value) {
        sp().edit().putString(key, value).apply();
    }
}
