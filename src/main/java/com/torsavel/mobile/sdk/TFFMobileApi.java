/*
 * Gives a host app one shared object for driving a screen-casting client. It starts and stops the
 * background UdpService, keeps LAN state (SSID, local IP, scanned devices) in GlobalData, and
 * connects to a receiver by device entry, IP or pincode. It then sends mirror, media, document,
 * camera, touch, volume and remote-control commands to that receiver. Most command methods read
 * GlobalData.CURRENT_SELECTED_IP, which connect sets and updateDataWhenWifiDisconnected clears.
 * Most of them also dereference ClientApplication's udpService without a null check, so it must
 * already be set; only scanDevices and stopMediaProjection check it. The stop methods wake a
 * thread waiting on StopLockObject, and several entry points ignore repeat calls made within 1500
 * ms.
 */
package com.torsavel.mobile.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torsavel.mobile.R;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.AppUtils;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.net.WebServerManager;
import com.torsavel.mobile.component.play.VideoRecordThread;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.PincodeIpUtil;
import com.torsavel.mobile.utils.SpUtils;
import com.torsavel.mobile.utils.TFFLogUtil;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Every method works on static GlobalData, AppStatusManager and ClientApplication state, plus a
 * few per-instance debounce and touch fields that stay valid because callers go through
 * getInstance.
 */
public class TFFMobileApi {
    private static final String TAG = TFFMobileApi.class.getSimpleName();
    /**
     * Monitor that makes lazy creation in getInstance atomic.
     */
    private static Object lock_obj = new Object();
    private static TFFMobileApi instance;

    /**
     * Starts UdpService with ClientApplication's application context, not the argument. From API
     * 26 (O) it uses startForegroundService, which requires the service to call startForeground
     * shortly after starting. Older releases use startService. Always returns 0.
     */
    public int startTffMobileService(Context context) {
        Log.d(TAG, "startTffMobileService() enter.");

        ClientApplication application = ClientApplication.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.getApplicationContext().startForegroundService(new Intent(application.getApplicationContext(), UdpService.class));
        }
        else {
            application.getApplicationContext().startService(new Intent(application.getApplicationContext(), UdpService.class));
        }

        Log.d(TAG, "startTffMobileService() exit.");
        return 0;
    }

    /**
     * Stops UdpService through the application context; always returns 0.
     */
    public int stopTffMobileService(Context context) {
        Log.d(TAG, "startTffMobileService() enter.");

        ClientApplication application = ClientApplication.getInstance();
        application.getApplicationContext().stopService(new Intent(application.getApplicationContext(), UdpService.class));

        Log.d(TAG, "startTffMobileService() exit.");
        return 0;
    }

    private TFFMobileApi() {
    }

    /**
     * The null check and construction run inside the lock, so concurrent first calls still create
     * exactly one instance.
     */
    public static TFFMobileApi getInstance() {
        synchronized (lock_obj) {
            if (instance == null) {
                instance = new TFFMobileApi();
            }
        }

        return instance;
    }

    /**
     * Todo 获取wifi的ssid
     * @param context
     * @return
     */
    private String getWIFISSID(Context context) {
        // Returned unchanged when the SDK branch below finds no SSID.
        String ssid = "unknown id";
        int sdkVersion = Build.VERSION.SDK_INT;
        // This branch covers API 27 (O_MR1) and API 29 onward. Only API 27 tries NetworkInfo; API
        // 29 and later always get "unknown id". API 26 and below, and API 28, fall through to
        // WifiManager.
        if (sdkVersion > Build.VERSION_CODES.O && sdkVersion != Build.VERSION_CODES.P) {
            if (sdkVersion == Build.VERSION_CODES.O_MR1) {
                ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isConnected()) {
                    if (networkInfo.getExtraInfo() != null) {
                        // The active network's extra info is returned with all double quotes
                        // removed, provided the network is connected and the extra info is
                        // non-null.
                        return networkInfo.getExtraInfo().replace("\"", "");
                    }
                }
            }
            return ssid;
        }

        WifiManager mWifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = mWifiManager.getConnectionInfo();
        // From KITKAT on, quotes are stripped, so an SSID reported as "Office" in quotes becomes
        // Office. Before KITKAT the raw value is returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? info.getSSID() : info.getSSID().replace("\"", "");
    }

    /**
     * Reads the lowest byte as the first octet, so 0x0101A8C0 yields 192.168.1.1. Masking with
     * 0xFF discards the sign bits that the arithmetic shift brings in.
     */
    private String intToIp(int ip) {
        StringBuilder b = new StringBuilder();
        b.append(ip & 0xFF).append('.');
        b.append((ip >> 8) & 0xFF).append('.');
        b.append((ip >> 16) & 0xFF).append('.');
        b.append((ip >> 24) & 0xFF);
        return b.toString();
    }

    /**
     * Todo 更新wifi连接时的必要数据, 包括ssid, ip地址等
     *
     * @param context
     */
    public void updateDataWhenWifiConnected(Context context) {
        // Refreshes CURRENT_WIFI_SSID, LOCAL_IP and LOCAL_IP_SUFFIX in GlobalData from the
        // WifiManager connection info and getWIFISSID.
        TFFLogUtil.e(TAG, "updateDataWhenWifiConnected() enter.");
        WifiManager mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        //LOCAL_IP
        String lanIP = intToIp(mWifiManager.getConnectionInfo().getIpAddress());
        String currentSsid = getWIFISSID(context);
        GlobalData.CURRENT_WIFI_SSID = currentSsid;
        if (lanIP == null) {
            lanIP = currentSsid;
        }
        GlobalData.LOCAL_IP = lanIP;
        if (GlobalData.LOCAL_IP != null) {
            int lastDotIndex = GlobalData.LOCAL_IP.lastIndexOf(".");
            String strIpInt = GlobalData.LOCAL_IP.substring(lastDotIndex + 1);
            GlobalData.LOCAL_IP_SUFFIX = Integer.parseInt(strIpInt);
        }
        TFFLogUtil.e(TAG, "updateDataWhenWifiConnected() exit. GlobalData.CURRENT_WIFI_SSID=" + GlobalData.CURRENT_WIFI_SSID
                + ",GlobalData.LOCAL_IP=" + GlobalData.LOCAL_IP
                + ",GlobalData.LOCAL_IP_SUFFIX=" + GlobalData.LOCAL_IP_SUFFIX);
    }

    /**
     * Todo 更新wifi断开连接必要的数据
     */
    public void updateDataWhenWifiDisconnected() {
        // Clears the SSID, the device list and the selected IP. Afterwards, methods that check the
        // selected IP for emptiness send nothing until a new connect.
        TFFLogUtil.e(TAG, "updateDataWhenWifiDisconnected() enter.");
        GlobalData.CURRENT_WIFI_SSID = null;
        GlobalData.clearDevices();
        GlobalData.setCurrentSelectedIp(null);
        TFFLogUtil.e(TAG, "updateDataWhenWifiDisconnected() exit.");
    }

    /**
     * Uptime of the last accepted scan. Starting at 0 lets the first call through.
     */
    private long per_scan_device_time = 0;
    /**
     * Todo 发送广播指令, 去扫描这一局域网下所有的服务端.
     */
    public void scanDevices() {
        // Returns without scanning or updating the timestamp when UdpService is not yet attached
        // to ClientApplication.
        UdpService udpService = ClientApplication.getInstance().udpService;
        if(udpService == null) {
            Log.d(TAG, "scanDevices() failed, ClientApplication.getInstance().udpService == null");
            return;
        }

        // Debounce: only accepted calls move the stamp. A scan at 10000 ms blocks a call at 11200
        // ms, and a call at 11600 ms runs.
        if (SystemClock.uptimeMillis()-per_scan_device_time < 1500) {
            return;
        }
        per_scan_device_time = SystemClock.uptimeMillis();

        // Empties the device list before the background tasks start, so getDevices afterwards
        // holds only entries added since this scan.
        GlobalData.clearDevices();
        Log.e("broadcast_debug", "scanDevices() before call udpService.startBackgroundTasks()");
        ClientApplication.getInstance().udpService.startBackgroundTasks();

        Log.d(TAG, "scanDevices() exit.");
    }

    /**
     * Todo 获取扫描到的所有设备list
     */
    public Collection<DeviceInfo> getDevices() {
        // Returns GlobalData's collection as is; callers see whatever the scan has stored so far.
        return GlobalData.getDevices();
    }

    public String getMobileDevName() {
        return GlobalData.getMobileDevName();
    }

    public void setMobileDevName(String name) {
        // Null or empty names are ignored, and the previous name stays.
        if (TextUtils.isEmpty(name)) {
            return;
        }

        GlobalData.setMobileDevName(name);
    }

    /**
     * Separate from the scan stamp, so a recent scan never blocks a connect.
     */
    private long per_device_connect_time = 0;
    /**
     * Todo 连接到对应的设备
     */
    public void connect(DeviceInfo deviceInfo) {
        // Same 1500 ms debounce as scanDevices; a rejected call changes no state.
        if (SystemClock.uptimeMillis()-per_device_connect_time < 1500) {
            return;
        }
        per_device_connect_time = SystemClock.uptimeMillis();

        String ip = deviceInfo.ip;
        byte compatibleId = deviceInfo.compatibleId;
        TFFLogUtil.d(TAG, "connect() enter. before call manualSendMobileDevConnect() ip=" + deviceInfo.ip + ",compatibleId = " + compatibleId);
        // Gives UdpService both the previously selected IP and the new one before any connect
        // packet goes out.
        ClientApplication.getInstance().udpService.resetConnectToIp(GlobalData.CURRENT_SELECTED_IP, ip);
        // compatibleId is a signed byte, so only 6 through 127 take the connectTcp path with an
        // empty pincode. Everything else, including values stored as negative bytes, uses
        // sendConnectNeedReply with 1.
        if (compatibleId >= 6) {
            ClientApplication.getInstance().udpService.connectTcp(ip, "");
        }
        else {
            ClientApplication.getInstance().udpService.sendConnectNeedReply(ip, 1);
        }
        // The selection changes as soon as the request is sent, not when the receiver answers, so
        // later commands target this IP at once.
        GlobalData.setCurrentSelectedIp(ip);
        TFFLogUtil.d(TAG, "connect() exit. after call manualSendMobileDevConnect() ip=" + deviceInfo.ip);
    }

    /**
     * Todo 断开当前连接
     */
    public void disconnect() {
        // When the app is busy, it sends stop-all to the status IP, queues a disconnect, and waits
        // 100 ms on the calling thread before resetting the connection target to empty.
        // GlobalData's selected IP is left as it was.
        String connected_ip = GlobalData.CURRENT_SELECTED_IP;
        TFFLogUtil.d(TAG, "disconnect() enter to call manualSendMobileDevDisonnect() connected_ip=" + connected_ip);
        if (!AppStatusManager.isIdle()) {
            ClientApplication.getInstance().udpService.sendStopAll(AppStatusManager.getStatusIp());
        }
        ClientApplication.getInstance().udpService.queueDisconnectRequest(connected_ip);
        SystemClock.sleep(100);
        ClientApplication.getInstance().udpService.resetConnectToIp(connected_ip, "");
    }

    /**
     * Todo 根据指定的ip, 获取对应的设备名称
     * @param ip
     * @return
     */
    public String getDevName(String ip) {
        Log.d(TAG, "getDevName() enter.");
        // Returns whatever GlobalData holds for this IP, which may be null for an IP not in the
        // scan.
        String devName = GlobalData.getDeviceName(ip);
        Log.d(TAG, "getDevName() devName=" + devName);
        return devName;
    }

    /**
     * Todo 开始镜像
     */
    public void startMirror() {
        // The debounce uses per_play_time, declared further down. startMirror is the only method
        // that stamps or reads it, so a mirror request within 1500 ms of the previous accepted one
        // is dropped.
        TFFLogUtil.d(TAG, "startTffMirror() enter.ip=" + GlobalData.CURRENT_SELECTED_IP);
        if (SystemClock.uptimeMillis()-per_play_time < 1500) {
            return;
        }
        per_play_time = SystemClock.uptimeMillis();
        ClientApplication.getInstance().udpService.sendMirrorPlay(GlobalData.CURRENT_SELECTED_IP);
        TFFLogUtil.d(TAG, "startTffMirror() exit.");
    }

    /**
     * Order: tell the receiver to stop, then set flag 1 and notify one waiter on StopLockObject,
     * then stop recording locally.
     */
    public void stopMirror() {
        Log.d(TAG, "stopTffMirror() enter.");

        ClientApplication application = ClientApplication.getInstance();
        application.udpService.sendMirrorStop();

        // notify must run while holding StopLockObject's monitor, or it throws
        // IllegalMonitorStateException. Setting the flag first lets the woken thread see the stop.
        synchronized (StopLockObject.getInstance()) {
            StopLockObject.getInstance().setLockFlag(1);
            StopLockObject.getInstance().notify();
        }
        stopMediaProjection();
        Log.d(TAG, "stopTffMirror() exit.");
    }

    public void stopMediaProjection() {
        Log.d(TAG, "stopMediaProjection() enter.");

        // stopRecording runs whenever the service exists. The service's stopMediaProjection is
        // called only on API 33 (TIRAMISU) and below.
        if (ClientApplication.getInstance().udpService != null) {
            ClientApplication.getInstance().udpService.stopRecording();
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.TIRAMISU) {
                ClientApplication.getInstance().udpService.stopMediaProjection();
            }
        }
        Log.d(TAG, "stopMediaProjection() exit.");
    }


    public void checkPincode2ConnectCmd(String pincode_ip, String pincode_str) {
        // Stores the pincode in GlobalData before the check request is sent, so the value is in
        // place when handling resumes elsewhere.
        GlobalData.PINCODE_STR = pincode_str;

        ClientApplication.getInstance().udpService.sendCheckPincode(pincode_ip, pincode_str);
    }

    /**
     * Touch state shared across procTouchPadEvent calls. moveEventTime throttles moves, and the
     * down position and time decide taps. multiTouchBytes is a single reused 72-byte packet
     * guarded by touch_lock, and mRemoteTouchMode starts at 0.
     */
    private long moveEventTime = 0;
    private float downX, downY;
    private long downEventTime = 0;
    private boolean isClickEvent = false;
    public byte[] multiTouchBytes = new byte[72];
    public Lock touch_lock = new ReentrantLock();
    private int mRemoteTouchMode = 0;
    /**
     * Packs a MotionEvent into multiTouchBytes and sends it to the selected IP. Layout: [0] packet
     * kind; [1..60] up to ten 6-byte pointer records (masked action, index, x low, x high, y low,
     * y high); [61] pointer count; [62] mode; [63..66] and [67..70] the full action int; [71]
     * mode.
     */
    public void procTouchPadEvent(MotionEvent event, int width, int height) {
        int action = event.getAction();
        int action_masked = event.getActionMasked();
        int pointer_count = event.getPointerCount();
        // isClickEvent is cleared before the throttle check. A move within 40 ms of the last
        // forwarded move is dropped, which caps moves at about 25 per second.
        if (action == MotionEvent.ACTION_MOVE) {
            isClickEvent = false; //正在移动,不是点击事件
            if (SystemClock.uptimeMillis() - moveEventTime <= 40) {
                return;
            }
            moveEventTime = SystemClock.uptimeMillis();
        }
        else if (action == MotionEvent.ACTION_DOWN) {
            // Records where and when the first pointer went down; the tap test on ACTION_UP
            // measures from here.
            downEventTime = SystemClock.uptimeMillis();
            downX = event.getX(0);
            downY = event.getY(0);
            isClickEvent = false;
        }
        // A tap means the up point lies within 10 px of the down point on both axes, 400 ms or
        // less after down. For example, down at (100,200) and up at (105,198) after 300 ms counts
        // as a tap.
        if (action == MotionEvent.ACTION_UP) {
            long offsetTimeSinceDown = SystemClock.uptimeMillis() - downEventTime;
            if ( (Math.abs(event.getX(0) - downX) < 10) && (Math.abs(event.getY(0) - downY) < 10) && (offsetTimeSinceDown <= 400) ) {
                isClickEvent = true;
            }
        }
        // Held across filling and sending so that concurrent callers, or other code that locks
        // touch_lock, never see a half-written packet.
        touch_lock.lock();
        // Mode 2 marks kind 1 and sends 0 as the pointer count for a tap. Other modes mark kind 2
        // and always send the real count.
        if (mRemoteTouchMode == 2) {
            multiTouchBytes[0] = (byte) 0x01;
            if (isClickEvent) {
                multiTouchBytes[61] = (byte) 0x00;
            }
            else {
                multiTouchBytes[61] = (byte) pointer_count;
            }
        }
        else {
            multiTouchBytes[0] = (byte) 0x02;
            multiTouchBytes[61] = (byte) pointer_count;
        }
        multiTouchBytes[62] = (byte) mRemoteTouchMode;
        // The 4-byte form of the raw action, in whatever order ByteUtils.int2Bytes produces, is
        // written twice at offsets 63 and 67.
        byte[] data_int = ByteUtils.int2Bytes(action);
        System.arraycopy(data_int, 0, multiTouchBytes, 63, 4);
        System.arraycopy(data_int, 0, multiTouchBytes, 67, 4);
        multiTouchBytes[71] = (byte)mRemoteTouchMode;
        // Stops after index 9 because the array has room for only ten 6-byte pointer records.
        for (int i = 0; i <= pointer_count-1; i++) {
            if (i >= 10) {
                break;
            }
            multiTouchBytes[1+6*i] = (byte) action_masked;
            multiTouchBytes[2+6*i] = (byte) i;

            int xDimen = (int) event.getX(i);
            int yDimen = (int) event.getY(i);

            // Outside mode 2, x is scaled to a 1920-wide space and stored low byte first. For
            // example, x=540 on width 1080 gives 960 (0x03C0), stored as 0xC0 then 0x03. A width
            // of 0 throws ArithmeticException.
            int xDimen1 = xDimen*1920/width;
            if (mRemoteTouchMode == 2) {
                multiTouchBytes[3+6*i] = (byte) (xDimen & 0xFF);
                multiTouchBytes[4+6*i] = (byte) ((xDimen >> 8) & 0xFF);
            }
            else {
                multiTouchBytes[3 + 6 * i] = (byte) (xDimen1 & 0xFF);
                multiTouchBytes[4 + 6 * i] = (byte) ((xDimen1 >> 8) & 0xFF);
            }

            // y is scaled to a 1080-high space the same way. For example, y=1200 on height 2400
            // gives 540. Mode 2 sends the raw pixel values instead.
            int yDimen1 = yDimen*1080/height;
            if (mRemoteTouchMode == 2) {
                multiTouchBytes[5 + 6 * i] = (byte) (yDimen & 0xFF);
                multiTouchBytes[6 + 6 * i] = (byte) ((yDimen >> 8) & 0xFF);
            }
            else {
                multiTouchBytes[5 + 6 * i] = (byte) (yDimen1 & 0xFF);
                multiTouchBytes[6 + 6 * i] = (byte) ((yDimen1 >> 8) & 0xFF);
            }
        }

        ClientApplication.getInstance().udpService.sendReserveData(GlobalData.CURRENT_SELECTED_IP, multiTouchBytes);
        touch_lock.unlock();
    }

    /**
     * Todo 获取当前wifi的ssid.
     * @return
     */
    public String getWifiSsid() {
        // Returns the SSID cached by updateDataWhenWifiConnected, or null after a disconnect.
        TFFLogUtil.e(TAG, "getWifiSsid() enter. wifiSsid=" + GlobalData.CURRENT_WIFI_SSID);
        return GlobalData.CURRENT_WIFI_SSID;
    }

    public boolean isDeviceExisted(String ip) {
        // True exactly when GlobalData has a scanned entry for this IP.
        boolean rstCode = true;
        DeviceInfo deviceInfo = GlobalData.getDevice(ip);
        TFFLogUtil.e(TAG, "isDeviceExisted() enter. ip=" + ip);
        if (deviceInfo == null) {
            rstCode = false;
            TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. deviceInfo == null, rstCode=" + 1);
        }

        return rstCode;
    }

    /**
     * Todo 当前某服务端设备是否存在? 同扫描的结果作对比.
     *
     * @param wifiSsid
     * @param devName
     * @return 返回码. 例如,
     * 0): 正常, 表示当前某服务端设备存在,
     * 1、2、3、4、5) 异常, 表示当前某服务端设备不存在,
     * 1): 扫描结果中没有该Ip的服务端设备, 2): wifiSsid或当前wifi的ssid为空,
     * 3): 服务端没有跟当前wifi处于同一网段, 4）获取不到该服务端设备名称, 5）设备名称不一致.
     */
    public int isDeviceExisted(String ip, String wifiSsid, String devName) {
        // Checks run in a fixed order and the first failure decides the code: device missing 1, an
        // SSID null 2, SSID differs 3, a name null 4, name differs 5, else 0. For example, a found
        // device on the same SSID named "A" when "B" is asked for gives 5.
        String curWifSsid = GlobalData.CURRENT_WIFI_SSID; //wifi连接的ssid
        DeviceInfo deviceInfo = GlobalData.getDevice(ip);
        String curDevName;
        int rstCode = 5;
        TFFLogUtil.e(TAG, "isDeviceExisted() enter. ip=" + ip + "; wifiSsid=" + wifiSsid + "; devName=" + devName + "; curWifSsid=" + curWifSsid);
        if (deviceInfo == null) {
            rstCode = 1;
            TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. deviceInfo == null, rstCode=" + rstCode);
        }
        else if (wifiSsid == null || curWifSsid == null) {
            rstCode = 2;
            TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. wifiSsid == null ||curWifSsid == null, rstCode=" + rstCode);
        }
        else if (!wifiSsid.equals(curWifSsid)) {
            rstCode = 3;
            TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. !wifiSsid.equals(curWifSsid), rstCode=" + rstCode);
        }
        else {
            curDevName = deviceInfo.devname;
            TFFLogUtil.e(TAG, "isDeviceExisted() curDevName=" + curDevName);
            if (curDevName == null || devName == null) {
                rstCode = 4;
                TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. curDevName == null || devName == null, rstCode=" + rstCode);
            }
            else if (!curDevName.equals(devName)) {
                rstCode = 5;
                TFFLogUtil.e(TAG, "isDeviceExisted(), device is not exist. !curDevName.equals(devName), rstCode=" + rstCode);
            }
            else {
                rstCode = 0;
                TFFLogUtil.e(TAG, "isDeviceExisted() exit.");
            }
        }

        return rstCode;
    }


    public void sendInputContent(String mInputContent) {
        // Dropped silently when no receiver is selected.
        String CURRENT_SELECTED_IP = GlobalData.CURRENT_SELECTED_IP;
        if (!TextUtils.isEmpty(CURRENT_SELECTED_IP)) {
            ClientApplication.getInstance().udpService.sendInputCmd(CURRENT_SELECTED_IP, mInputContent);
        }
    }

    public int sendClientExtendCmd(byte[] cmd_data, int offset, int length) {
        // Returns 1 when no receiver is selected and 0 otherwise.
        int rst_code = 0;
        String CURRENT_SELECTED_IP = GlobalData.CURRENT_SELECTED_IP;
        if (TextUtils.isEmpty(CURRENT_SELECTED_IP)) {
            rst_code = 1;
            TFFLogUtil.e(TAG, "sendClientExtendCmd() failed, rstCode=" + rst_code + ",cause by:ip=" + CURRENT_SELECTED_IP);
            return rst_code;
        }
        return rst_code;
    }

    public void sendRemoteCmd(int key_code) {
        // Sends the key code with two trailing zero arguments, and only when a receiver is
        // selected.
        String CURRENT_SELECTED_IP = GlobalData.CURRENT_SELECTED_IP;
        if (!TextUtils.isEmpty(CURRENT_SELECTED_IP)) {
            ClientApplication.getInstance().udpService.sendServerScreenRemoteCmd(CURRENT_SELECTED_IP, key_code, 0, 0);
        }
    }

    public void seek(int offset) {
        // Passes the offset straight to UdpService without a range or selection check.
        TFFLogUtil.e(TAG, "seekMediaProgress() enter. progress=" + offset);
        ClientApplication.getInstance().udpService.sendMoviePos(offset);
        TFFLogUtil.e(TAG, "seekMediaProgress() exit.");
    }

    public void pause() {
        TFFLogUtil.e(TAG, "pausePlay() enter.");
        ClientApplication.getInstance().udpService.sendMoviePause();
        TFFLogUtil.e(TAG, "pausePlay() exit.");
    }

    public void pauseMirror(boolean isMirror) {
        // Sets the static VideoRecordThread.pauseFlag to 1 for true and 0 for false; no packet is
        // sent here.
        VideoRecordThread.pauseFlag = isMirror ? 1 : 0;
    }

    public void resume() {
        TFFLogUtil.e(TAG, "resumePlay() enter.");
        ClientApplication.getInstance().udpService.sendMovieResume();
        TFFLogUtil.e(TAG, "resumePlay() exit.");
    }

    public void seekMediaVol(int mediaVol) {
        // Values from 0 to 100 inclusive are sent with mode 1, and anything outside is ignored.
        // getMediaVol sends mode 0 with value 0 and returns nothing itself.
        if (mediaVol >= 0 && mediaVol <=100 ) {
            ClientApplication.getInstance().udpService.sendMediaVolume(1, mediaVol);
        }
    }

    public void getMediaVol() {
        ClientApplication.getInstance().udpService.sendMediaVolume(0, 0);
    }

    //获取当前播放状态,无播放/播放图片/播放视音频/镜像/手动录屏
    public int getMirrorStatus() {
        // The five enum checks come first, so manual recording (10) or the extended function (11)
        // is reported only when the status matches none of them. If nothing matches, the result
        // stays 0.
        AppStatusManager.EnumAppStatus appStatus = AppStatusManager.getAppStatus();
        TFFLogUtil.e(TAG, "getMirrorStatus() enter. appStatus=" + appStatus);
        int status = 0;
        if (AppStatusManager.EnumAppStatus.free == appStatus) {
            status = 0;
        }
        else if (AppStatusManager.EnumAppStatus.played_mirror == appStatus) {
            status = 1;
        }
        else if (AppStatusManager.EnumAppStatus.played_video == appStatus) {
            status = 2;
        }
        else if (AppStatusManager.EnumAppStatus.played_music == appStatus) {
            status = 3;
        }
        else if (AppStatusManager.EnumAppStatus.played_photo == appStatus) {
            status = 4;
        }
        else if (AppStatusManager.isManualRecording()) {
            status = 10;
        }
        else if (AppStatusManager.isExtendFuncRunning()) {
            status = 11;
        }

        TFFLogUtil.e(TAG, "getMirrorStatus() exit.");
        return status;
    }

    /**
     * Todo 获取服务端屏幕的宽、高尺寸数据
     *
     * @param receiver_screen_wh  数组内容： [0]:宽,[1]:高 .
     *                            由SDK的使用端传入, 本接口完成填充, 如果为null则返回码错误
     * @return 返回码. 例如,
     * 0): 正常,
     * 1、2) 异常, 表示获取服务端屏幕的宽、高尺寸数据失败,
     * 1): 当前获取不到该服务端设备的Ip, 2): receiver_screen_wh == null 或长度小于2,
     */
    public int getReceiverScreenWH(int[] receiver_screen_wh) {
        // Returns 1 with no selected receiver and 2 for a null or too-short array. Otherwise it
        // copies GlobalData's stored receiver width and height into slots 0 and 1 and returns 0.
        int rst_code = 0;
        String CURRENT_SELECTED_IP = GlobalData.CURRENT_SELECTED_IP;
        if (TextUtils.isEmpty(CURRENT_SELECTED_IP)) {
            rst_code = 1;
            TFFLogUtil.e(TAG, "procClickEvent() failed, rstCode=" + rst_code + ",cause by:ip=" + CURRENT_SELECTED_IP);
            return rst_code;
        }
        if (receiver_screen_wh == null || receiver_screen_wh.length < 2) {
            rst_code = 2;
            TFFLogUtil.e(TAG, "procClickEvent() failed, rstCode=" + rst_code + ",cause by:(receiver_screen_wh == null || receiver_screen_wh.length < 2)");
            return rst_code;
        }
        receiver_screen_wh[0] = GlobalData.g_server_screen_width;
        receiver_screen_wh[1] = GlobalData.g_server_screen_height;

        return rst_code;
    }

    /**
     * Todo 根据指定实际图像在当前服务端屏幕中的位置点X,Y，
     * 发送对应的click事件给服务端
     * @param realImgPlayCenterX 实际图像在当前服务端屏幕中的位置点X
     * @param realImgPlayCenterY 实际图像在当前服务端屏幕中的位置点Y
     *
     * @return 返回码. 例如,
     * 0): 正常, 表示发送指令成功,
     * 1): 异常, 当前获取不到该服务端设备的Ip
     */
    public int procClickEvent(float realImgPlayCenterX,
                                     float realImgPlayCenterY) {
        // Returns 1 with no selected receiver; otherwise it hands the point to UdpService's play
        // controller and returns 0.
        int rst_code = 0;
        String CURRENT_SELECTED_IP = GlobalData.CURRENT_SELECTED_IP;
        if(TextUtils.isEmpty(CURRENT_SELECTED_IP)){
            rst_code=1;
            TFFLogUtil.e(TAG, "procClickEvent() failed, rstCode=" + rst_code + ",cause by:ip="+CURRENT_SELECTED_IP);
            return rst_code;
        }

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.getPlayController().procClickEvent(realImgPlayCenterX, realImgPlayCenterY);

        return rst_code;
    }

    /**
     * Same selected-receiver check (1 when missing), then the flag goes unchanged to the play
     * controller.
     */
    public int setServerScreenPlayMode(int LIVEWALLPAPER_SCALE_FLAG) {
        int rst_code = 0;
        String ip = GlobalData.CURRENT_SELECTED_IP;
        if (TextUtils.isEmpty(ip)) {
            rst_code = 1;
            TFFLogUtil.e(TAG, "setServerScreenPlayMode() failed, rstCode=" + rst_code + ",cause by:ip=" + ip);
            return rst_code;
        }

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.getPlayController().setPlayMode(LIVEWALLPAPER_SCALE_FLAG);

        return rst_code;
    }

    /**
     * Returns 1 with no selected receiver; otherwise it forwards pen size and colour unchanged and
     * returns 0.
     */
    public int setServerScreenPlayMarkingPen(int MARKING_PEN_SIZE, int MARKING_PEN_COLOR) {
        int rst_code = 0;
        String ip = GlobalData.CURRENT_SELECTED_IP;
        if (TextUtils.isEmpty(ip)) {
            rst_code = 1;
            TFFLogUtil.e(TAG, "setServerScreenPlayMarkingPan() failed, rstCode=" + rst_code + ",cause by:ip=" + ip);
            return rst_code;
        }

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.getPlayController().setMarkingPen(MARKING_PEN_SIZE, MARKING_PEN_COLOR);

        return rst_code;
    }

    public void setServerScreenSurfaceType(int surfaceType) {
        // Normalises to two values: 0 stays 0 and any other input, such as 5, becomes 1.
        if (0 == surfaceType) {
            GlobalData.screencontrol_surface_type = 0;
        }
        else {
            GlobalData.screencontrol_surface_type = 1;
        }
    }
    public void scalePhoto(float scaleVal, float currentScaleX, float currentScaleY) {
        // UdpService takes the arguments in a different order: x, y, then scale.
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendTouchEvent(currentScaleX, currentScaleY, scaleVal);
    }

    /**
     * Uptime of the last accepted startMirror call, used for its 1500 ms debounce.
     */
    private long per_play_time = 0;
    /**
     * Todo 播放指定媒体文件，播放多个媒体文件时，发送多次本指令即可。
     *
     * @param mediaPath 要播放的媒体文件本地地址，例如/sdcard/1.mp4
     * @param type      媒体类型
     * @return 返回码. 例如,
     * 0): 正常, 表示发送指令成功,
     * 2、3) 异常, 表示发送指令失败
     * 2): 启动文件服务失败, 3): 路径无效,
     */
    public int startMedia(int type, String mediaPath) {
        // The path must be non-empty and contain '/'; otherwise the result is 3. The receiver gets
        // only the text after the last '/', so "/sdcard/1.mp4" becomes "1.mp4". The local file
        // server is started on the full path first, and a failed start returns 2. The selected IP
        // is not checked and may be null.
        int s_code = 0;
        String connected_ip = GlobalData.CURRENT_SELECTED_IP;
        TFFLogUtil.d(TAG, "startMedia() enter.ip=" + connected_ip + "; path=" + mediaPath);
        String file_name = null;
        if (TextUtils.isEmpty(mediaPath) || mediaPath.lastIndexOf('/') == -1) {
            TFFLogUtil.d(TAG, "startMedia() failed. path == null || path.lastIndexOf('/') == -1");
            return 3;
        }
        file_name = mediaPath.substring(mediaPath.lastIndexOf('/') + 1);
        if (file_name != null) {
            boolean flag_start_movie = WebServerManager.getInstance().startServer(mediaPath);
            TFFLogUtil.e(TAG, "startMedia() call startServer(path) serverStartedSuccess=" + flag_start_movie);
            if (!flag_start_movie) {
                s_code = 2;
                TFFLogUtil.d(TAG, "startMedia() call startServer(path) failed. rstCode=" + s_code);
                return s_code;
            }
        }
        else {
            TFFLogUtil.d(TAG, "startMedia() failed. file_name == null, rstCode=" + 3);
            return 3;
        }

        ClientApplication.getInstance().udpService.sendMoviePlay(type, connected_ip, file_name);
        TFFLogUtil.d(TAG, "startMedia() exit.");

        return s_code;
    }

    /**
     * Order: stop command, stop the file server, reset the shared playAVEntity, then wake one
     * StopLockObject waiter with flag 1.
     */
    public void stopMedia() {
        TFFLogUtil.d(TAG, "stopMedia() enter.");

        ClientApplication application = ClientApplication.getInstance();
        application.udpService.sendMovieStop();

        WebServerManager.getInstance().stopServer(TAG+" case What.STOP_MOVIE");

        GlobalData.playAVEntity.init();
        synchronized (StopLockObject.getInstance()) {
            StopLockObject.getInstance().setLockFlag(1);
            StopLockObject.getInstance().notify();
        }
        Log.d(TAG, "stopMedia() exit.");
    }

    public void setProjectionResultData(Intent data) {
        TFFLogUtil.e(TAG, "setProjectionResultData() enter. data=" + data);
        // Passes the Intent unchanged to UdpService.setProjectionResult.
        ClientApplication.getInstance().udpService.setProjectionResult(data);
        TFFLogUtil.e(TAG, "setProjectionResultData() exit. data=" + data);
    }

    public void sendImageRotate(int angle) {
        // Sends the angle to the selected IP without validation.
        ClientApplication.getInstance().udpService.sendImageRotate(GlobalData.CURRENT_SELECTED_IP, angle);
    }

    public void sendSmallBallUiEvent(byte hostactivity_state,int smallball_px, int smallball_py,
                                      int smallball_tz, int smallball_source, int package_length, int system_ver) {
        // Forwards every argument unchanged to UdpService.
        ClientApplication.getInstance().udpService.sendSmallBallUiEvent(hostactivity_state, smallball_px, smallball_py, smallball_tz, smallball_source, package_length, system_ver);
    }

    public void sendCameraStatusChange(int onoff) {
        // Code 13 first sends a camera switch with 1. Code 1 first prepares camera play, sets
        // tag_camera_running and records the selected IP as the function-play IP. In every case
        // the code itself is then sent, so onoff=1 prepares and then sends 1.
        if (onoff == 13) {
            ClientApplication.getInstance().udpService.sendCameraSwitch(GlobalData.CURRENT_SELECTED_IP, 1);
        }
        else if (onoff == 1) {
            ClientApplication.getInstance().udpService.prepareCameraPlay();
            GlobalData.tag_camera_running = 1;
            GlobalData.setFuncPlayIp(GlobalData.CURRENT_SELECTED_IP);
        }
        ClientApplication.getInstance().udpService.sendCameraStatusChange(GlobalData.CURRENT_SELECTED_IP, onoff);
    }

    public void setMediaVol(int mediaVol) {
        TFFLogUtil.e(TAG, "setMediaVol() enter. type=" + mediaVol);
        // Type 0 restores the default volume, type 1 sends volume type 0, and any other value
        // sends nothing.
        if (0 == mediaVol) {
            ClientApplication.getInstance().udpService.sendMediaVolDefault();
        }
        else if (1 == mediaVol) {
            ClientApplication.getInstance().udpService.sendMediaVolType(0);
        }
        TFFLogUtil.e(TAG, "setMediaVol() exit.");
    }

    public void sendMirrorAuthCmd(int handle_authority) {
        // The command is sent only when a receiver is selected, although the IP itself is not
        // passed.
        if (!TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP)) {
            ClientApplication.getInstance().udpService.sendMirrorAuthCmd(handle_authority);
        }
    }

    public void clearDevices() {
        GlobalData.clearDevices();
    }

    public void searchAndConnect(String ipOrPincode) {
        // Before any new connection, stop-all goes out if the app is busy, and a disconnect is
        // queued for the current selection. GlobalData's selected IP is not updated by this
        // method.
        if (!AppStatusManager.isIdle()) {
            ClientApplication.getInstance().udpService.sendStopAll(AppStatusManager.getStatusIp());
        }
        ClientApplication.getInstance().udpService.queueDisconnectRequest(GlobalData.CURRENT_SELECTED_IP);
        // A valid IPv4 string connects directly with an empty pincode. Anything else is treated as
        // a pincode.
        if (AppUtils.isValidIpv4(ipOrPincode)) {
            ClientApplication.getInstance().udpService.resetConnectToIp(GlobalData.CURRENT_SELECTED_IP, ipOrPincode);
            ClientApplication.getInstance().udpService.connectTcp(ipOrPincode, "");
        }
        else {
            // The pincode's bytes are copied into 8 zeroed bytes, truncated beyond 8. For example,
            // "1234" gives its four character bytes followed by four zeros.
            byte[] rich_pincode_bytes = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            byte[] bytes = ipOrPincode.getBytes();
            System.arraycopy(bytes, 0, rich_pincode_bytes, 0, bytes.length > rich_pincode_bytes.length ? rich_pincode_bytes.length : bytes.length);
            Collection<DeviceInfo> deviceInfos = GlobalData.getDevices();
            // The IP is first derived from the pincode text. A scanned device that uses a pincode
            // with identical 8 bytes replaces it, and the first such match wins.
            String ip = PincodeIpUtil.parsePincodeStr(ipOrPincode);
            for (DeviceInfo device : deviceInfos) {
                if (device.isUsePinCode == (byte) 1 && ByteUtils.isTheSame(device.pincodeBytes, rich_pincode_bytes)) {
                    ip = device.ip;
                    TFFLogUtil.e("Pincode", "pincodeBytes = " + Arrays.toString(rich_pincode_bytes) + ", ip already exist, ip = " + ip);
                    break;
                }
            }
            ClientApplication.getInstance().udpService.resetConnectToIp(GlobalData.CURRENT_SELECTED_IP, ip);
            ClientApplication.getInstance().udpService.connectTcp(ip, ipOrPincode);
        }
    }

    /**
     * 指定分辨率
     * @param resolution
     */
    public void setResolution(int resolution) {
        // Persists the value under "spkey_resolution" before publishing it on the
        // "resolution_change" channel, so listeners that read preferences see the new value.
        SpUtils.setParam("spkey_resolution", resolution);
        TFFLiveDataBus.getInstance().with("resolution_change", Integer.class).setValue(resolution);
    }

    public int getResolution() {
        // Defaults to 1 when no value has been stored.
        return SpUtils.getParam("spkey_resolution", 1);
    }

    public boolean hasPaintLine() {
        // Returns false with no selected receiver; otherwise the play controller's answer.
        boolean rstCode = false;
        String CURRENT_SELECTED_IP = GlobalData.CURRENT_SELECTED_IP;
        if (TextUtils.isEmpty(CURRENT_SELECTED_IP)) {
            rstCode = false;
            TFFLogUtil.e(TAG, "hasPaintLine() failed, rstCode=" + rstCode + ",cause by:ip=" + CURRENT_SELECTED_IP);
            return rstCode;
        }

        UdpService udpService = ClientApplication.getInstance().udpService;
        return udpService.getPlayController().hasPaintLine();
    }

    /**
     * Todo 录屏提权问题
     * @return 返回true,表示不再需要去提权了, 否则表示仍然需要去提权
     */
    public boolean isMediaprojectionUsable() {
        // Calls initMediaProjection on every check. Any non-zero result means projection cannot be
        // used yet, so the method returns false.
        boolean rst_code = true;
        int permission_auth_rule = ClientApplication.getInstance().udpService.initMediaProjection();
        if (permission_auth_rule != 0) { //表示无权限去完成当前录屏操作
            rst_code = false;
        }
        return rst_code;
    }

    public int init(Context context) {
        // Initialises ClientApplication with the caller's context, then logging at INFO level.
        // Always returns 0.
        Log.d(TAG, "init() enter.");

        ClientApplication.getInstance().init(context);
        TFFLogUtil.init(context);
        TFFLogUtil.setLogLevel(Log.INFO);

        Log.d(TAG, "init() exit.");
        return 0;
    }

    public int registerServerExtendCmd(ServerExtendCmdListener listener) {
        // Returns 1 with no selected receiver, 2 for a null listener and 0 otherwise.
        String ip = GlobalData.CURRENT_SELECTED_IP;
        if (TextUtils.isEmpty(ip)) {
            TFFLogUtil.e(TAG, "registerServerExtendCmd() failed, rstCode=" + 1 + ",cause by:ip=" + ip);
            return 1;
        }
        if (listener == null) {
            TFFLogUtil.e(TAG, "registerServerExtendCmd() failed, rstCode=" + 2 + ",cause by:(listener == null)");
            return 2;
        }
        return 0;
    }

    public void requestServerAppList(List<String> appFilterList) {
        // The filter list is stored even when no receiver is selected; only the request is
        // skipped.
        GlobalData.appFilterList = appFilterList;
        String CURRENT_SELECTED_IP = GlobalData.CURRENT_SELECTED_IP;
        if (!TextUtils.isEmpty(CURRENT_SELECTED_IP)) {
            ClientApplication.getInstance().udpService.sendGetApps(CURRENT_SELECTED_IP);
        }
    }

    public void sendSinglePhoto(String photoPath, int action) {
        // Action 0 plays the photo on the selected IP; any other value stops photo playback.
        if (action == 0) {
            ClientApplication.getInstance().udpService.sendCameraPhotoPlay(GlobalData.CURRENT_SELECTED_IP, photoPath);
        }
        else {
            ClientApplication.getInstance().udpService.sendCameraPhotoStop(GlobalData.CURRENT_SELECTED_IP);
        }
    }

    /**
     * Todo 播放指定文档
     * @return 返回码. 0): 正常, 1): 路径或ip无效, 2): 启动文件服务失败, 3): 文件名为空
     */
    public int startDocument(String docPath, long fileSize, long fileTime) {
        // Returns 1 for an empty path or no selection. The file name is the text after the last
        // '/': "report.pdf" stays whole, and a path ending in '/' gives an empty name and code 3.
        // A failed file server start gives 2.
        String connected_ip = GlobalData.CURRENT_SELECTED_IP;
        if (docPath == null || docPath.length() < 1 || connected_ip == null || connected_ip.length() < 1) {
            TFFLogUtil.e(TAG, "startTffDocument() failed. path == null || path.length() < 1 || ip == null || ip.length() < 1. rstCode=" + 1);
            return 1;
        }
        String file_name = docPath.substring(docPath.lastIndexOf('/') + 1);
        if (TextUtils.isEmpty(file_name)) {
            TFFLogUtil.e(TAG, "startTffDocument() failed. file_name == null, rstCode=" + 3);
            return 3;
        }
        if (!WebServerManager.getInstance().startServer(docPath)) {
            TFFLogUtil.e(TAG, "startTffDocument() call startServer(path) failed. rstCode=" + 2);
            return 2;
        }
        ClientApplication.getInstance().udpService.sendDocumentPlay(connected_ip, file_name, fileSize, fileTime);
        TFFLogUtil.e(TAG, "startTffDocument() exit.");
        return 0;
    }

    public void startRemoteControl() {
        // Sends the start with argument 0, only when a receiver is selected.
        String CURRENT_SELECTED_IP = GlobalData.CURRENT_SELECTED_IP;
        if (!TextUtils.isEmpty(CURRENT_SELECTED_IP)) {
            ClientApplication.getInstance().udpService.sendRemoteControlStart(CURRENT_SELECTED_IP, 0);
        }
    }

    public void startServerApp(String appPackage) {
        // Package name is forwarded unchanged, only when a receiver is selected.
        String CURRENT_SELECTED_IP = GlobalData.CURRENT_SELECTED_IP;
        if (!TextUtils.isEmpty(CURRENT_SELECTED_IP)) {
            ClientApplication.getInstance().udpService.sendStartApp(CURRENT_SELECTED_IP, appPackage);
        }
    }

    public int startServerScreenPlay(LinearLayout linearLayout) {
        // Returns 1 with no selection and 2 for a null container. Otherwise it inflates a new
        // server-screen view, adds it to the container, sets both screen-play flags, gives the
        // view to the play controller and then sends the play request. Each successful call adds
        // another view.
        String ip = GlobalData.CURRENT_SELECTED_IP;
        TFFLogUtil.e(TAG, "startServerScreenPlay() enter :ip=" + ip);
        if (TextUtils.isEmpty(ip)) {
            TFFLogUtil.e(TAG, "startServerScreenPlay() failed, rstCode=1,cause by:ip=" + ip);
            return 1;
        }
        if (linearLayout == null) {
            TFFLogUtil.e(TAG, "startServerScreenPlay() failed, rstCode=" + 2 + ",cause by:(linearLayout == null)");
            return 2;
        }
        LayoutInflater inflater = (LayoutInflater) ClientApplication.getInstance().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout serverScreenView = (RelativeLayout) inflater.inflate(R.layout.subview_server_screen, null);
        linearLayout.addView(serverScreenView);
        GlobalData.g_server_screen_play_by_sdk = 1;
        GlobalData.tag_screencontrol_running = 1;

        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.getPlayController().setPlayView(serverScreenView);
        udpService.sendServerScreenPlay(ip);
        return 0;
    }

    public int startSnapshot(int snapshotMode, SnapshotListener snapshotListener) {
        // The snapshot server must start with the listener before the request is sent. Otherwise
        // the result is 2, and 1 means no receiver is selected.
        String ip = GlobalData.CURRENT_SELECTED_IP;
        if (TextUtils.isEmpty(ip)) {
            TFFLogUtil.e(TAG, "startTffSnapshot() failed, rstCode=1,cause by:ip=" + ip);
            return 1;
        }
        boolean serverStartedSuccess = WebServerManager.getInstance().startSnapServer(snapshotListener);
        if (!serverStartedSuccess) {
            TFFLogUtil.e(TAG, "startTffSnapshot() call startSnapServer(snapshotListener) failed. serverStartedSuccess=" + serverStartedSuccess
                    + ",snapshotListener=" + snapshotListener);
            return 2;
        }
        ClientApplication.getInstance().udpService.sendSnapshot(ip, snapshotMode);
        return 0;
    }

    public int stopServerScreenPlay() {
        // The receiver is told to stop before local playback stops and both screen-play flags are
        // cleared. Returns 1 with no selection.
        String ip = GlobalData.CURRENT_SELECTED_IP;
        if (TextUtils.isEmpty(ip)) {
            TFFLogUtil.e(TAG, "stopServerScreenPlay() failed, rstCode=1,cause by:ip=" + ip);
            return 1;
        }
        UdpService udpService = ClientApplication.getInstance().udpService;
        udpService.sendServerScreenStop(ip);
        udpService.getPlayController().stopPlay();
        GlobalData.g_server_screen_play_by_sdk = 0;
        GlobalData.tag_screencontrol_running = 0;
        return 0;
    }

    public int stopSnapshot() {
        // Stops the snapshot server and always returns 0.
        WebServerManager.getInstance().stopSnapServer();
        return 0;
    }
}
