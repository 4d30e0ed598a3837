package com.torsavel.mobile.common;

import android.app.Activity;
import android.app.ActivityThread;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;

import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.utils.SpUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The casting library's shared state: this phone, the receivers found on the network (the device
 * list, kept by their discovery broadcasts and aged out when they fall silent), the selected
 * receiver and what it reported, and the compatibility rules read from its version id.
 */
public class GlobalData {
    /** A receiver not heard for this long is dropped from the list. */
    public static final long DEVICE_TIMEOUT_MS = 10000;
    /** Compatible version ids above this are newer than this client speaks. */
    public static final int MAX_COMPATIBLE_ID = 7;

    public static volatile String CURRENT_SELECTED_IP;
    public static String CURRENT_WIFI_SSID;
    public static String LOCAL_IP;
    public static int LOCAL_IP_SUFFIX;
    /** The address the library's sockets bind to. */
    public static final String ANY_IP = "0.0.0.0";
    public static String DEVICE_NAME = Build.BRAND + " " + Build.MODEL;
    public static String DEVICE_OS_VERSION = Build.VERSION.RELEASE;
    public static int PINCODE;
    public static String PINCODE_STR;
    public static volatile boolean isDeviceConnected;
    public static boolean isWiFiConnected;
    public static int last_action_type;
    public static List<String> appFilterList;
    public static Activity AliveActivity;

    public static int REALSIZE_WIDTH;
    public static int REALSIZE_HEIGHT;
    public static int RECORD_WIDTH;
    public static int RECORD_HEIGHT;
    public static int DEVICE_DPI_v2;
    public static int SERVER_REMOTE_WIDTH;
    public static int SERVER_REMOTE_HEIGHT;
    public static int g_server_screen_width;
    public static int g_server_screen_height;
    public static int g_server_screen_listen_port;
    public static int g_server_screen_play_by_sdk;
    public static int cur_AppointWidth;
    public static int cur_AppointHeight;
    public static int pre_AppointWidth;
    public static int pre_AppointHeight;
    public static int cur_receiverScreenCount;
    public static int pre_receiverScreenCount;

    public static int receiver_AppointFrameInterval;
    public static int receiver_atv;
    public static int receiver_has_AppointSenderWH;
    public static int receiver_request_iframe;
    public static int receiver_windows_width;
    public static int receiver_windows_height;
    public static byte receiverOrientation;
    public static int receiverPlayStatus;
    public static int adjust_bitrate;
    public static int g_compatibleId;

    /** Poor-network timing (ms), as the receiver's command 68 sets it. */
    public static int poornet_reconnbegin = 1000;
    public static int poornet_reconninterval = 1000;
    public static int poornet_reconntimeout = 3000;
    public static int poornet_playtimeout = 10000;

    public static int tag_camera_running;
    public static int tag_screencontrol_running;
    public static int screencontrol_surface_type;
    public static int sceenSegId;
    public static boolean is_PadDevice;
    public static boolean isTipedIncompatible;
    public static boolean isClickedCheckUpdate;
    public static boolean isGetDeviceTimeoutByThread;

    /** Progress of the media playing on the receiver. */
    public static class PlayAVEntity {
        public int pos;
        public int posend;

        public void init() {
            pos = 0;
            posend = 0;
        }
    }

    public static final PlayAVEntity playAVEntity = new PlayAVEntity();

    /** Main-thread handler: what is sent to it goes on to every screen through HandlerManager. */
    public static final Handler gHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            HandlerManager.getInstance().sendMessage(msg);
        }
    };

    private static final Map<String, DeviceInfo> devices = new LinkedHashMap<>();

    /** A receiver was heard from ip: refreshes it, or lists it under its ip until it broadcasts. */
    public static synchronized void addDevice(String ip, long time) {
        DeviceInfo info = devices.get(ip);
        if (info == null) {
            info = new DeviceInfo();
            info.ip = ip;
            info.devname = ip;
            devices.put(ip, info);
        }
        info.lastTime = time;
    }

    /**
     * Adds or updates the receiver of a discovery broadcast. The pin code is used when not 0;
     * osVersion is its 8-byte protocol configuration and device_status its function bits.
     */
    public static synchronized void addDevice(String name, String ip, long time, byte stopType, byte deviceType,
                                              byte receiverType, byte compatibleId, byte tcpTimeOut, int pinCode,
                                              byte[] osVersion, byte device_status) {
        addDevice(ip, time);
        DeviceInfo info = devices.get(ip);
        info.devname = name;
        info.receiverType = receiverType;
        info.compatibleId = compatibleId;
        info.tcpTimeOut = tcpTimeOut;
        info.protocolConfig = osVersion;
        info.receiverConfig = device_status;
        info.isUsePinCode = (byte) (pinCode != 0 ? 1 : 0);
        info.INI_PINCODE = pinCode;
        info.PINCODE = pinCode;
        byte[] code = new byte[8];
        if (pinCode != 0) {
            byte[] text = String.valueOf(pinCode).getBytes();
            System.arraycopy(text, 0, code, 0, Math.min(8, text.length));
        }
        info.pincodeBytes = code;
    }

    public static synchronized DeviceInfo getDevice(String ip) {
        return ip == null ? null : devices.get(ip);
    }

    public static synchronized Collection<DeviceInfo> getDevices() {
        return new ArrayList<>(devices.values());
    }

    public static synchronized int getDeviceSize() {
        return devices.size();
    }

    public static synchronized void clearDevices() {
        devices.clear();
    }

    /**
     * Drops the receivers not heard for DEVICE_TIMEOUT_MS. Returns 1 when the selected receiver was
     * among them (the connection is lost), else 0.
     */
    public static synchronized int removeOldDevice() {
        long now = System.currentTimeMillis();
        int selectedGone = 0;
        for (Iterator<DeviceInfo> it = devices.values().iterator(); it.hasNext(); ) {
            DeviceInfo info = it.next();
            if (now - info.lastTime > DEVICE_TIMEOUT_MS) {
                it.remove();
                if (info.ip.equals(CURRENT_SELECTED_IP)) {
                    selectedGone = 1;
                }
            }
        }
        return selectedGone;
    }

    /** Counts the receiver at ip as just heard, so it stays listed while the connection moves to it. */
    public static synchronized void updateByNewIp(String ip) {
        DeviceInfo info = getDevice(ip);
        if (info != null) {
            info.lastTime = System.currentTimeMillis();
        }
    }

    public static String getDeviceName(String ip) {
        DeviceInfo info = getDevice(ip);
        return info == null ? null : info.devname;
    }

    public static String getDeviceNameOrIp(String ip) {
        String name = getDeviceName(ip);
        return name == null || name.isEmpty() ? ip : name;
    }

    /** Selects a receiver (null: none); a selected ip is kept as the last selected one. */
    public static void setCurrentSelectedIp(String ip) {
        CURRENT_SELECTED_IP = ip;
        if (ip != null && !ip.isEmpty()) {
            SpUtils.setParam("spkey_last_selected_ip", ip);
        }
    }

    /** Where the running function plays: the status IP. */
    public static void setFuncPlayIp(String ip) {
        AppStatusManager.setAppStatusIP(AppStatusManager.getAppStatus(), ip);
    }

    /** The compatible version id of the selected receiver, 0 when none is selected. */
    public static byte getCompatibleId() {
        DeviceInfo info = getDevice(CURRENT_SELECTED_IP);
        return info == null ? 0 : info.compatibleId;
    }

    /** The receiver type of the selected receiver, 0 when none is selected. */
    public static byte getReceiverType() {
        DeviceInfo info = getDevice(CURRENT_SELECTED_IP);
        return info == null ? 0 : info.receiverType;
    }

    /** A broadcast's byte 1: receiver type in the high nibble. */
    public static byte getReceiverType(byte b) {
        return (byte) ((b >> 4) & 0x0F);
    }

    /** A broadcast's byte 1: compatible version id in the low nibble. */
    public static byte getCompatibleVersionId(byte b) {
        return (byte) (b & 0x0F);
    }

    /** The selected receiver speaks a newer protocol than this client. */
    public static boolean getIsIncompatible() {
        return getCompatibleId() > MAX_COMPATIBLE_ID;
    }

    /** The receiver asks no pin code (any more): its pin was never set or was accepted. */
    public static boolean isIgnorePincode(DeviceInfo info) {
        return info.isUsePinCode != 1;
    }

    /** The byte at pos of a receiver's protocol configuration, 0 past its end. */
    public static byte getProtocolConfigOfPos(byte[] config, int pos) {
        return config != null && pos >= 0 && pos < config.length ? config[pos] : 0;
    }

    /** 1 when the selected receiver takes commands over TCP (version id 6 and up), else 0. */
    public static byte get_tag_support_tcp() {
        return (byte) (getCompatibleId() >= 6 ? 1 : 0);
    }

    /** TCP connect timeout (ms): the selected receiver's own (seconds) or poornet_reconntimeout. */
    public static int getPoornetConntimeout() {
        DeviceInfo info = getDevice(CURRENT_SELECTED_IP);
        return info != null && info.tcpTimeOut > 0 ? info.tcpTimeOut * 1000 : poornet_reconntimeout;
    }

    public static int getSceenSegId() {
        return sceenSegId;
    }

    /** The name this phone shows on receivers. */
    public static String getMobileDevName() {
        return SpUtils.getParam("spkey_mobile_dev_name", DEVICE_NAME);
    }

    public static void setMobileDevName(String name) {
        SpUtils.setParam("spkey_mobile_dev_name", name);
    }

    /** 0 when the app may draw overlays, 1 when that permission is missing. Never prompts. */
    public static int checkHasCanDrawOverlaysPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.canDrawOverlays(ActivityThread.currentApplication()) ? 1 : 0;
    }

    /** Whether the user lets receivers pull this phone's screen. */
    public static boolean isUserAcceptPullPlay() {
        return SpUtils.getParam("spkey_accept_pull_play", true);
    }

    /** Asks the screens to show (or with 0, settle) the pull-play dialog. */
    public static void pullPlayMirrorDialogActivity(int state) {
        HandlerManager.getInstance().sendMessage(What.DIALOG_PULLPLAY_ACCEPT, state);
    }
}
