package com.torsavel.mobile.utils;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/** Joins Wi-Fi networks through WifiManager (a QR code or NFC tag names the network). */
public class WifiAdmin {
    private final WifiManager wifiManager;

    public WifiAdmin(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /** WifiManager.WIFI_STATE_* of the radio. */
    public int checkState() {
        return wifiManager.getWifiState();
    }

    public void openWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /** Adds the network (WPA with a password, open without) and switches to it. */
    public boolean connectWithPassword(String ssid, String password) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        if (password == null || password.isEmpty()) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.preSharedKey = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        int id = wifiManager.addNetwork(config);
        return id != -1 && wifiManager.enableNetwork(id, true);
    }

    /** The saved configuration of ssid, null when there is none. */
    public WifiConfiguration getConfiguration(String ssid) {
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration c : configs) {
                if (("\"" + ssid + "\"").equals(c.SSID) || ssid.equals(c.SSID)) {
                    return c;
                }
            }
        }
        return null;
    }

    public boolean enableConfiguration(WifiConfiguration config) {
        return wifiManager.enableNetwork(config.networkId, true);
    }

    /** Drops the current connection and connects again. */
    public void resetWifi() {
        wifiManager.disconnect();
        wifiManager.reconnect();
    }
}
