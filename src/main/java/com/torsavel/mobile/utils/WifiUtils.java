package com.torsavel.mobile.utils;

import android.os.Build;

/** Wi-Fi behaviour that depends on the Android version. */
public class WifiUtils {

    /**
     * Enabling a saved network does not make Android 8.0 and later switch to it at once; the
     * Wi-Fi connection has to be reset after it.
     */
    public static boolean isReconnectRequired() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
