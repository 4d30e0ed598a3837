package com.torsavel.mobile.common;

/** The receiver's hotspot (AP) credentials, as the last AP-info reply gave them. */
public class ApInfo {
    public static String ssid = "";
    public static String password = "";
}
