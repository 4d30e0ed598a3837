package com.torsavel.mobile.utils;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.SystemProperties;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.LinkedHashMap;
import java.util.Map;

/** Facts about the phone, and small helpers around it. */
public class DeviceUtils {

    /** A system property (e.g. "ro.product.brand"), "" when unset. */
    public static String getSystemProperty(String key) {
        return SystemProperties.get(key, "");
    }

    /** Hides the soft keyboard that focusView (may be null) holds open. */
    public static void hideKeyboard(Context context, View focusView) {
        if (focusView == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        }
    }

    /** The settings app has the "high power apps" screen (Settings$HighPowerApplicationsActivity). */
    public static boolean isHighPowerSupported() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setComponent(
                ComponentName.unflattenFromString("com.android.settings/.Settings$HighPowerApplicationsActivity"));
        return intent.resolveActivity(ActivityThread.currentApplication().getPackageManager()) != null;
    }

    /** The query parameters of a URL ("...?qc=1&n=x&p=y") as name -> value, in their order. */
    public static Map<String, String> parseQueryParams(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        int q = url == null ? -1 : url.indexOf('?');
        if (q < 0) {
            return params;
        }
        for (String pair : url.substring(q + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        return params;
    }
}
