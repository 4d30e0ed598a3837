package com.torsavel.mobile.utils;

import com.torsavel.mobile.common.GlobalData;

/**
 * A receiver's pin code names its address on the phone's own subnet: the last three digits are
 * the host part, digits before them the third part. With LOCAL_IP 192.168.1.23, "105" gives
 * 192.168.1.105 and "3105" gives 192.168.3.105.
 */
public class PincodeIpUtil {

    /** The receiver IP the pin code names, null when it names none. */
    public static String parsePincodeStr(String pincode) {
        String local = GlobalData.LOCAL_IP;
        if (pincode == null || local == null || !pincode.trim().matches("\\d{1,6}")) {
            return null;
        }
        String[] parts = local.split("\\.");
        if (parts.length != 4) {
            return null;
        }
        int code = Integer.parseInt(pincode.trim());
        int host = code % 1000;
        int net = code / 1000;
        if (host > 255 || net > 255) {
            return null;
        }
        return parts[0] + "." + parts[1] + "." + (pincode.trim().length() > 3 ? net : Integer.parseInt(parts[2])) + "." + host;
    }
}
