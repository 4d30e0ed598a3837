package com.torsavel.mobile.utils;

import android.util.Log;

/** Logging that tags each line with the calling class and method. */
public class LogS {
    private static final String TAG = "LogS";

    /** The frame of the method depth steps up from the one calling into LogS. */
    private static String frame(int depth) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // 0 getStackTrace, 1 frame, 2 the LogS method, 3 its caller
        int i = depth + 3;
        if (i >= st.length) {
            return "unknown";
        }
        StackTraceElement e = st[i];
        String cls = e.getClassName();
        return cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName() + ":" + e.getLineNumber();
    }

    /** Logs the calling method. */
    public static void d() {
        Log.d(TAG, frame(0));
    }

    public static void d(String msg) {
        Log.d(TAG, frame(0) + " " + msg);
    }

    public static void e(String msg) {
        Log.e(TAG, frame(0) + " " + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Names the method depth frames up from the caller: 1 is the caller itself, 2 the one that
     * called it.
     */
    public static String whoCalledMe(int depth) {
        return frame(depth - 1);
    }
}
