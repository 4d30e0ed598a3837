/*
 * Collects facts about the device's display and network into GlobalData at startup, and
 * recalculates the capture resolution the app sends with. onCreate stores the instance and then
 * calls init, which sets appContext before anything else. The overridden getApplicationContext
 * returns that field, so the getInstance().getApplicationContext() calls inside init depend on
 * this order. updateResolution later rewrites RECORD_WIDTH, RECORD_HEIGHT and DEVICE_DPI_v2 from a
 * stored mode, the screen size and any size a receiver has appointed. The static check methods
 * copy cur values over pre values in GlobalData, so each change is reported once.
 */
package com.torsavel.mobile.ui;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.wifi.WifiManager;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.multidex.MultiDex;

import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.ui.activity.MainActivityNew;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.SpUtils;
import com.torsavel.mobile.utils.TFFLogUtil;

import java.util.Arrays;

public class ClientApplication extends Application {

    private static ClientApplication instance;
    public MainActivityNew mainActivity;
    public UdpService udpService;
    public Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install belongs in attachBaseContext so that secondary dex files are loaded
        // before other app classes are used.
        MultiDex.install(base);
        TFFLogUtil.e("ClientApplication", "attachBaseContext()");
    }

    /**
     * Returns the field set in init, so it is null until init has run.
     */
    @Override
    public Context getApplicationContext() {
        return appContext;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // getRealSize reports the full display including system bars, unlike getMetrics;
        // refreshing it here keeps the REALSIZE values current after a configuration change such
        // as a rotation.
        WindowManager windowManager =
                (WindowManager) ClientApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display screenWindow = windowManager.getDefaultDisplay();
        Point realSize = new Point();
        screenWindow.getRealSize(realSize);

        GlobalData.REALSIZE_WIDTH = realSize.x;
        GlobalData.REALSIZE_HEIGHT = realSize.y;

        TFFLogUtil.e("ClientApplication", "onConfigurationChanged()  REALSIZE_WIDTH=" + realSize.x + ", REALSIZE_HEIGHT=" + realSize.y);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        init(this);
    }

    public void init(Context context) {
        TFFLogUtil.e("ClientApplication", "init() context=" + context);
        // This must come before the lookups below, which reach this field through
        // getApplicationContext.
        appContext = context;

        //获取设备的分辨率等信息
        int[] whd = new int[3];
        WindowManager windowManager =
                (WindowManager) ClientApplication.getInstance().getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display screenWindow = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        screenWindow.getMetrics(displayMetrics);
        Point realSize = new Point();
        screenWindow.getRealSize(realSize);
        // The long side comes first whatever the orientation. A 1080 x 2400 portrait screen gives
        // whd = {2400, 1080, densityDpi}, so RECORD_WIDTH is 2400 and RECORD_HEIGHT is 1080 until
        // updateResolution runs.
        whd[0] = Math.max(realSize.x, realSize.y);
        whd[1] = Math.min(realSize.x, realSize.y);
        whd[2] = displayMetrics.densityDpi;

        GlobalData.REALSIZE_WIDTH = realSize.x;
        GlobalData.REALSIZE_HEIGHT = realSize.y;

        GlobalData.DEVICE_NAME = android.os.Build.BRAND + " " + android.os.Build.MODEL;
        GlobalData.DEVICE_OS_VERSION = android.os.Build.VERSION.RELEASE;
        GlobalData.RECORD_WIDTH = whd[0];
        GlobalData.RECORD_HEIGHT = whd[1];
        GlobalData.DEVICE_DPI_v2 = whd[2];

        LogS.e("ClientApplication", "getDeviceInfo() info" + ":DEVICE_DPI_v2=" + GlobalData.DEVICE_DPI_v2 + "DEVICE_NAME=" + GlobalData.DEVICE_NAME +
                ",DEVICE_OS_VERSION=" + GlobalData.DEVICE_OS_VERSION + "\nRECORD_WIDTH=" +
                GlobalData.RECORD_WIDTH + ",RECORD_HEIGHT=" + GlobalData.RECORD_HEIGHT + "\n");

        // SIZE_LARGE and SIZE_XLARGE both pass the >= test and mark the device as a pad.
        int screenLayoutSize = ClientApplication.getInstance().getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        GlobalData.is_PadDevice = screenLayoutSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;

        // 初始化 硬件解码开关 参数值
        int curHardDecodeStatus = SpUtils.getIntParam("spkey_hd_switch");
        int screenOnStatus = SpUtils.getIntParam("spkey_screenon_switch");
        // A stored 0 is treated as unset and replaced with the defaults 1 and 2, so any nonzero
        // value saved earlier is kept.
        if (curHardDecodeStatus == 0) {
            SpUtils.setParam("spkey_hd_switch", 1);
        }
        if (screenOnStatus == 0) {
            SpUtils.setParam("spkey_screenon_switch", 2);
        }

        //重置VmPolicy，分享file Uri时不再检测FileUriExposedException
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

        int ipInt = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getIpAddress();
        int ip1 = ipInt & 0xFF;
        int ip2 = (ipInt >> 8) & 0xFF;
        int ip3 = (ipInt >> 16) & 0xFF;
        int ip4 = (ipInt >> 24) & 0xFF;
        String localWifiIp = "" + ip1 + "." + ip2 + "." + ip3 + "." + ip4;

        GlobalData.CURRENT_WIFI_SSID = "UNKNOWN";
        if (localWifiIp == null) localWifiIp = "UNKNOWN";
        GlobalData.LOCAL_IP = localWifiIp;

        // LOCAL_IP_SUFFIX is the last octet, 10 for 192.168.1.10.
        if (null != GlobalData.LOCAL_IP) {
            int last_dot_index = GlobalData.LOCAL_IP.lastIndexOf(".");
            GlobalData.LOCAL_IP_SUFFIX = Integer.parseInt(GlobalData.LOCAL_IP.substring(last_dot_index + 1));
        }
    }

    /**
     * Examples: a count going from 2 to 4 returns 1, and 3 to 5 returns 2. When pre is 0 the
     * result is 0, but pre still takes the new count, so the first count seen is recorded without
     * being reported.
     */
    public static int checkScreenCountChange() {
        int changedType = 0; //0未改变, 1屏数量跨越3的改变, 2其他屏数量改变
        if (GlobalData.cur_receiverScreenCount != GlobalData.pre_receiverScreenCount) {
            if (GlobalData.pre_receiverScreenCount != 0) {
                if ((GlobalData.pre_receiverScreenCount >= 3 && GlobalData.cur_receiverScreenCount < 3) ||
                        (GlobalData.pre_receiverScreenCount < 3 && GlobalData.cur_receiverScreenCount >= 3)) {
                    changedType = 1;
                } else {
                    changedType = 2;
                }
            }

            Log.i("screen_count", "isScreenCountChaged() isChaged=" + (changedType) +
                    ", pre_receiverScreenCount=" + GlobalData.pre_receiverScreenCount +
                    ", cur_receiverScreenCount=" + GlobalData.cur_receiverScreenCount);
            GlobalData.pre_receiverScreenCount = GlobalData.cur_receiverScreenCount;
        }
        return changedType;
    }

    /**
     * Chooses a capture size from the stored mode, the real screen size and the receiver's
     * appointed size. It then writes that size to RECORD_WIDTH and RECORD_HEIGHT, with the long
     * side on whichever axis the current orientation makes long.
     */
    public void updateResolution() {
        int[] whd = new int[3];
        int resolution_mode;
        int x, y;
        int w, h;
        int x2, y2;
        boolean isReceiverAppointWH;

        // The mode defaults to 1 when nothing is stored. Modes other than 0, 1 and 2 give h = 0,
        // so w is 15 masked to 0 and the result is 0 x 0.
        resolution_mode = (int) SpUtils.getParam("spkey_resolution", 1);

        WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        Display screenWindow = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        screenWindow.getMetrics(displayMetrics);
        Point realSize = new Point();
        screenWindow.getRealSize(realSize);
        x = realSize.x; //屏幕宽
        y = realSize.y; //屏幕高

        x2 = GlobalData.cur_AppointWidth;
        y2 = GlobalData.cur_AppointHeight;

        //收端指定了发送端宽高(1或2)
        isReceiverAppointWH = (GlobalData.receiver_has_AppointSenderWH == 1 || GlobalData.receiver_has_AppointSenderWH == 2);
        // When a receiver appoints a size, or either GlobalData flag is 1, h comes straight from
        // the appointed size: its short side on a landscape screen and its long side on a portrait
        // one.
        if (isReceiverAppointWH || GlobalData.receiver_atv == 1 || GlobalData.adjust_bitrate == 1) {
            if (x > y) {  // 屏幕width > height, 【横屏】
                h = Math.min(x2, y2);
            } else {
                h = Math.max(x2, y2);
            }
        } else {
            if (resolution_mode == 1) {
                if (x > y) {  // 屏幕width > height, 【横屏】
                    if (x > 1600) {
                        x2 = 1920;
                        y2 = 1080;
                        // Mode 1 example, a 2400 x 1080 landscape screen: h = 1080 * 1600 / 2400 =
                        // 720, then w = 720 * 2400 / 1080 + 15 = 1615, which the mask turns into
                        // 1600.
                        h = y * 1600 / x;
                    } else {
                        x2 = 1920;
                        y2 = 1080;
                        h = y;
                    }
                } else { //竖屏,  x <= y
                    // Portrait screens get a fixed h, which is the long side here: 1080 x 2400
                    // gives h = 1280 and w = 1280 * 1080 / 2400 + 15 = 591, which the mask turns
                    // into 576.
                    if (y <= 1280) {
                        x2 = 1920;
                        y2 = 1080;
                        h = 1080;
                    } else {
                        x2 = 1920;
                        y2 = 1080;
                        h = 1280;
                    }
                }
            } else if (resolution_mode == 0) {
                y2 = 540;
                if (x > y) {
                    if (x > 960) {
                        x2 = 960;
                        h = y * 960 / x;
                    } else {
                        x2 = 960;
                        h = y;
                    }
                } else {
                    x2 = 960;
                    h = 960;
                }
            } else if (resolution_mode == 2) {
                if (x > y) {
                    if (x > 1920) {
                        x2 = 1920;
                        y2 = 1080;
                        h = y * 1920 / x;
                    } else {
                        x2 = 1920;
                        y2 = 1080;
                        h = y;
                    }
                } else {
                    // A width above 1080 overrides the 1920 limit: 1440 x 3200 gives h = 3200 *
                    // 1080 / 1440 = 2400, and the 1920 cap below brings that down later.
                    if (y > 1920) {
                        h = 1920;
                    } else {
                        h = y;
                    }
                    if (x > 1080) {
                        h = y * 1080 / x;
                    }
                    x2 = 1920;
                    y2 = 1080;
                }
            } else {
                h = 0;
            }
        }
        // Java applies + before &, so this rounds w up to a multiple of 16; for example, 591
        // becomes 576 + 16 - 16, that is 576, because 591 & 0xfffffff0 drops the low four bits.
        w = h * x / y + 15 & 0xfffffff0;  //加15后按16对齐

        whd[0] = Math.max(w, h);
        whd[1] = Math.min(w, h);
        // DPI is set to 1 here, whereas init stores the real densityDpi.
        whd[2] = 1;


        if (isReceiverAppointWH) {
            //和对端(窗口大小)协商, 宽高如果大于对端最大, 整体缩小到对端最大
            if (Math.max(w, h) > Math.max(x2, y2)) {
                whd[0] = Math.max(x2, y2);
                whd[1] = Math.max(x2, y2) * Math.min(w, h) / Math.max(w, h);
            } else if (Math.min(w, h) > Math.min(x2, y2)) {
                whd[0] = Math.min(x2, y2) * Math.max(w, h) / Math.min(w, h);
                whd[1] = Math.min(x2, y2);
            }
        }

        //协商后的分辨率不能超过1920
        if (whd[0] > 1920) {
            whd[0] = 1920;
            whd[1] = whd[0] * Math.min(w, h) / Math.max(w, h);
        }
        //宽保证为16的倍数，高保证为2的倍数
        whd[0] = whd[0] - (whd[0] % 16);
        // Both steps round down after the cap, so 870 stays as it is and an odd 577 would become
        // 576.
        whd[1] = whd[1] - (whd[1] % 2);

        Log.i("print_wh", "resolution_mode=" + resolution_mode + "isReceiverAppointWH=" + isReceiverAppointWH +
                ", x=" + x + ", y=" + y + ", x2=" + x2 + ", y2=" + y2 + ", w=" + w + ", h=" + h + ", m_whd=" + Arrays.toString(whd));

        TFFLogUtil.e("tag_portrait", "setResolutionSet_v2() before call isScreenOriatationPortrait()");

        // In portrait the short side goes into RECORD_WIDTH, so {1280, 576} becomes 576 x 1280,
        // while landscape gives 1280 x 576.
        boolean is_portrait = getInstance().getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        TFFLogUtil.e("tag_portrait", "setResolutionSet_v2() after call isScreenOriatationPortrait() is_portrait=" + is_portrait);

        if (is_portrait) {//竖屏
            GlobalData.RECORD_WIDTH = whd[1];
            GlobalData.RECORD_HEIGHT = whd[0];

        } else {
            GlobalData.RECORD_WIDTH = whd[0];
            GlobalData.RECORD_HEIGHT = whd[1];
        }
        GlobalData.DEVICE_DPI_v2 = whd[2];

        TFFLogUtil.e("tag_portrait", "setResolutionSet_v2() RECORD_WIDTH=" + GlobalData.RECORD_WIDTH + ",RECORD_HEIGHT=" +
                GlobalData.RECORD_HEIGHT + ",isShuPing=" + is_portrait + ",DEVICE_DPI_v2=" + GlobalData.DEVICE_DPI_v2);

    }
    /**
     * Before onCreate has set instance, this constructs a bare object whose appContext is null, so
     * getApplicationContext on it returns null.
     */
    public static ClientApplication getInstance() {
        if (instance == null) {
            instance = new ClientApplication();
        }
        return instance;
    }

    /**
     * Both calls only ask the runtime for collection and finalization; neither guarantees that
     * memory is freed.
     */
    public static void collectMemory() {
        System.gc();
        System.runFinalization();
    }

    /**
     * Returns true once per change to either appointed dimension and records the new pair, so a
     * second call with no further change returns false.
     */
    public static boolean checkAppointSizeChanged() {
        boolean ret = false;
        if (GlobalData.cur_AppointWidth != GlobalData.pre_AppointWidth ||
                GlobalData.cur_AppointHeight != GlobalData.pre_AppointHeight) {
            GlobalData.pre_AppointWidth = GlobalData.cur_AppointWidth;
            GlobalData.pre_AppointHeight = GlobalData.cur_AppointHeight;
            ret = true;
        }

        return ret;
    }

}
