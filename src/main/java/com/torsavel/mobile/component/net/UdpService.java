package com.torsavel.mobile.component.net;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.MouseTouchInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.component.play.PlayController;
import com.torsavel.mobile.component.play.VideoRecordThread;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.SpUtils;
import com.torsavel.mobile.utils.TFFLogUtil;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static queues bound each traffic kind. A full ArrayBlockingQueue makes offer() fail and put()
 * block, so these capacities limit how far producers can get ahead of the sockets.
 */
public class UdpService extends Service {
    static final String TAG = "UdpService";

    private static Lock ipLock = new ReentrantLock();
    private static Lock recvLock = new ReentrantLock();

    public static BlockingQueue<CmdInfo> sendQueue = new ArrayBlockingQueue<CmdInfo>(512);
    public static BlockingQueue<CmdInfo> sendCmdQueue = new ArrayBlockingQueue<CmdInfo>(128);
    public static BlockingQueue<CmdInfo> cameraPhotoQueue = new ArrayBlockingQueue<CmdInfo>(32);
    public static BlockingQueue<CmdInfo> connectReplyQueue = new ArrayBlockingQueue<CmdInfo>(32);
    public static BlockingQueue<CmdInfo> ackCmdQueue = new ArrayBlockingQueue<CmdInfo>(32);
    public static BlockingQueue<CmdInfo> fileQueue = new ArrayBlockingQueue<CmdInfo>(128);
    public static BlockingQueue<CmdInfo> appQueue = new ArrayBlockingQueue<CmdInfo>(128);
    public static BlockingQueue<CmdInfo> connectCmdQueue = new ArrayBlockingQueue<CmdInfo>(128);
    public static BlockingQueue<MouseTouchInfo> mouseTouchQueue = new ArrayBlockingQueue<MouseTouchInfo>(32);

    private int channelCount;

    private DatagramSocket broadcastSendSocket;
    private DatagramSocket controlSocket;
    DatagramSocket cmdSendSocket;
    private DatagramSocket appSocket;
    private DatagramSocket audioSocket2;
    private DatagramSocket devConnectReceiveSocket;
    private DatagramSocket broadcastReceiveSocket;

    private boolean running = true;

    private short cmdStartCode = 101;
    short cmdPingCode = 102;
    private short broadcastCmdIndex = 103;
    private short cmdKeyCode = 104;
    private short cmdMovieCode = 105;
    private short cmdFileCode = 106;
    private short cmdAppCode = 105;

    private final IBinder mBinder = new LocalBinder();
    private boolean isConnected = true;
    private String deviceName = "";
    private String deviceModel = "";
    private String deviceVersion = "";
    public String deviceIp;
    public String deviceAddress;
    public int audioVolume;

    public ClientCmdTcpManager callback;

    public int inputMode;
    public int cameraStatus;

    private PlayController playController = new PlayController();
    private VideoRecordThread videoRecordThread = new VideoRecordThread();
    private long lastActivityTime;
    /**
     * These timestamps use uptimeMillis, so they are not affected by wall-clock changes. They are
     * volatile so writes made on the receive thread are visible to other threads.
     */
    private static volatile long lastActivityTime2 = SystemClock.uptimeMillis();

    private DatagramSocket cameraSocket;
    private DatagramSocket heartbeatSocket;

    private DatagramSocket audioSocket;
    private DatagramSocket fileSocket;

    private static volatile long lastConnectTime = SystemClock.uptimeMillis();
    private static volatile long lastConnectTime2 = SystemClock.uptimeMillis();
    private static volatile int connectStatus = 0;

    public byte[] headerBuffer;

    private byte cmdIndexSeed;
    private int cmdTimeout;
    private int mediaVolumeType;
    private int mediaVolumePos;
    private float touchX;
    private float touchY;
    private float touchPressure;
    private byte lastMoveCode;
    private byte lastTouchCode;
    float lastTouchX;
    float lastTouchY;

    private Lock lock;
    private int frameCounter;
    private int recordState;
    private int cursorMode;
    private int cameraId;
    private static long lastMoviePosTime = 0;

    private DatagramSocket clipboardSocket;
    private DatagramSocket heartbeatSocket2;

    public TcpClient clientCmdTcpThreadMgr;

    public String inputContent;
    public String photoName;
    public String documentName;
    public long documentModifiedDate;
    public long documentSize;

    WindowManager transparentWindowManager;
    LinearLayout overlayLayout;
    WindowManager.LayoutParams overlayParams;
    WindowManager floatWindowManager;
    RelativeLayout floatLayout;
    WindowManager.LayoutParams layoutParams;
    private TextView wifiInfoText;
    private String deviceTitle;
    private int pendingCount;
    int screenMode;

    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;

    private Intent intent;

    AppListFetchThread appsThread;

    public class LocalBinder extends Binder {
    }

    public enum EnumMovieType {
        nothing(0),
        video(1),
        music(2),
        photo(3);

        public int value;

        EnumMovieType(int value) {
            this.value = value;
        }
    }

    /**
     * Reuses the window while it is still shown and only updates the text. A new window is built
     * only when none exists or the old one is no longer on screen.
     */
    public void showWifiInfoWindow(String wifiName, String wifiPwd) {
        if (floatWindowManager == null || floatLayout == null || !floatLayout.isShown()) {
            floatWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            floatLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_wifi_info, null);
            wifiInfoText = floatLayout.findViewById(R.id.tv_wifi_info);

            layoutParams = new WindowManager.LayoutParams();
            // Android O and later require TYPE_APPLICATION_OVERLAY for app overlays. Older
            // versions use TYPE_SYSTEM_ALERT.
            layoutParams.type = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            layoutParams.format = PixelFormat.RGBA_8888;
            // NOT_FOCUSABLE passes key input to the window behind. NO_LIMITS lets the view extend
            // past the screen edges.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
            layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            layoutParams.x = 0;
            layoutParams.y = 0;
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            floatWindowManager.addView(floatLayout, layoutParams);

            wifiInfoText.setOnTouchListener(new WifiInfoTouchListener(this));

            wifiInfoText.setText(Html.fromHtml(getString(R.string.input_connect)
                    + "<br>" + String.format(getString(R.string.wifi_name).toString(), "<font color='#66ff66'>" + wifiName + "</font>")
                    + "<br>" + String.format(getString(R.string.wifi_pwd).toString(), "<font color='#66ff66'>" + wifiPwd + "</font>")
            ));
            // Removes the overlay 60000 ms (one minute) after it is shown.
            wifiInfoText.postDelayed(new Runnable() {

                @Override
                public void run() {
                    removeOverlayView();
                }
            }, 60000);
        }
        else {
            wifiInfoText.setText(Html.fromHtml(getString(R.string.input_connect)
                    + "<br>" + String.format(getString(R.string.wifi_name).toString(), "<font color='#66ff66'>" + wifiName + "</font>")
                    + "<br>" + String.format(getString(R.string.wifi_pwd).toString(), "<font color='#66ff66'>" + wifiPwd + "</font>")
            ));
            // Each update schedules another removal 60000 ms later.
            wifiInfoText.postDelayed(new Runnable() {

                @Override
                public void run() {
                    removeOverlayView();
                }
            }, 60000);
        }
    }

    /**
     * A null reply, or result 3 or 4, is treated as failure and only message 4259 is sent. On
     * success, the fetch thread starts only if none is alive, so repeated requests do not run two
     * fetches at once.
     */
    public void dealGetApps2(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealGetApps()  ");
        cmdInfo = blockTakeAfterSendCmd2(cmdInfo, cameraPhotoQueue);
        TFFLogUtil.e(TAG, "dealGetApps()  cmdInfo = null is " + (cmdInfo == null));
        if (cmdInfo == null || cmdInfo.result == 3 || cmdInfo.result == 4) {
            HandlerManager.getInstance().sendEmptyMessage(4259);
        } else {
            if (appsThread == null || !appsThread.isAlive()) {
                appsThread = new AppListFetchThread();
                appsThread.start();
            }
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }

    /**
     * The media type comes from the current app status, and a paused item counts the same as a
     * playing one. Video is checked first, then music, then photo. With no media active, nothing
     * is sent.
     */
    public void sendMovieStop3(int type) {
        TFFLogUtil.e(TAG, "sendMovieStop stop_type = " + type);
        EnumMovieType enumMovieType;
        if (AppStatusManager.isVideoPlaying() || AppStatusManager.isVideoPaused()) {
            enumMovieType = EnumMovieType.video;
        } else if (AppStatusManager.isMusicPlaying() || AppStatusManager.isMusicPaused()) {
            enumMovieType = EnumMovieType.music;
        } else if (AppStatusManager.isPhotoPlaying() || AppStatusManager.isPhotoPaused()) {
            enumMovieType = EnumMovieType.photo;
        } else {
            LogS.d("refuse send cmd=22 because AppStatus=" + AppStatusManager.getAppStatus());
            return;
        }
        queueCmdWithStop((short) 22, enumMovieType.value, type, AppStatusManager.getMediaIndex(), 6889);
    }


    /**
     * Headers shorter than 25 bytes are dropped. Every fixed index up to 24 is read
     * unconditionally.
     */
    public void onHeaderReceived(byte[] head_buff, String recvAddr) {

        if (head_buff == null || head_buff.length < 25) {
            return;
        }

        int header_size = ByteUtils.bytes2Int(new byte[] { head_buff[7], head_buff[8], head_buff[9], head_buff[10] });
        int frame_offset = ByteUtils.bytes2Int(new byte[] { head_buff[13], head_buff[14], head_buff[15], head_buff[16] });

        short width = ByteUtils.bytes2Short(new byte[]{head_buff[18], head_buff[19]});
        short height = ByteUtils.bytes2Short(new byte[]{head_buff[20], head_buff[21]});

        // Compares against the old size before it is overwritten. A size change asks for a new
        // I-frame (1), and an unchanged size clears the request (0).
        GlobalData.receiver_request_iframe = (GlobalData.receiver_windows_width == width &&
                GlobalData.receiver_windows_height == height) ? 0 : 1;
        GlobalData.receiver_windows_width = width;
        GlobalData.receiver_windows_height = height;
        GlobalData.receiver_AppointFrameInterval = head_buff[24];
        if (head_buff.length > 41) {
            byte windowFlag = head_buff[41];
        }
        if (head_buff.length > 42) {
            connectStatus = head_buff[42];
        }

        // This timestamp is refreshed for every valid header, including ones dropped just below.
        // The timestamp and device list after that return are updated only when that filter
        // passes.
        lastConnectTime2 = SystemClock.uptimeMillis();

        // While play status is 2, headers are ignored unless the camera is running.
        if (GlobalData.receiverPlayStatus == 2
                && GlobalData.tag_camera_running != 1) {
            return;
        }

        GlobalData.addDevice(recvAddr, System.currentTimeMillis());

        lastConnectTime = SystemClock.uptimeMillis();

        if (AppStatusManager.isScreenMirroring()) {
            GlobalData.cur_receiverScreenCount = head_buff[17];
            // Byte 35 is trusted only when the header claims at least 23 bytes and the buffer
            // reaches index 35. Otherwise the flag is reset to 0.
            if (header_size >= 23 && head_buff.length > 35) {
                GlobalData.receiver_has_AppointSenderWH = head_buff[35];
            } else {
                GlobalData.receiver_has_AppointSenderWH = 0;
            }
            GlobalData.cur_AppointWidth = width;
            GlobalData.cur_AppointHeight = height;
            // The previous size is seeded only once, from the first nonzero header. After that it
            // keeps its earlier value.
            if (GlobalData.pre_AppointWidth == 0 || GlobalData.pre_AppointHeight == 0) {
                GlobalData.pre_AppointWidth = GlobalData.cur_AppointWidth;
                GlobalData.pre_AppointHeight = GlobalData.cur_AppointHeight;
            }
        }
    }


    /**
     * Shows the overlay only when float permission is stored as 1 and shownType is 1. Any other
     * combination hides it. The "show" and "hide" tags are set before posting, so repeated calls
     * with the same request post no duplicate tasks.
     */
    static void setTransparentWindowShown(UdpService udpService, int shownType) {
        if (SpUtils.getParam("spkey_has_float_permission", 0) == 1
                && shownType == 1) { //有了悬浮窗权限且要求显示
            if (udpService.overlayLayout == null || udpService.transparentWindowManager == null || udpService.overlayParams == null) {
                TFFLogUtil.e(TAG, "show1pxTransparentWindow(), but no init, ready to init!");
                // Window creation may fail. The tag is set and the show task posted only if all
                // three objects exist afterwards.
                udpService.initOverlayWindow();
                if (udpService.overlayLayout != null && udpService.transparentWindowManager != null && udpService.overlayParams != null
                        && !"show".equals(udpService.overlayLayout.getTag())) {
                    udpService.overlayLayout.setTag("show");
                    // Window changes are posted to the view's own thread rather than made on the
                    // caller's thread.
                    udpService.overlayLayout.post(new InitShowWindowTask(udpService));
                }
            } else if (!"show".equals(udpService.overlayLayout.getTag())) {
                udpService.overlayLayout.setTag("show");
                udpService.overlayLayout.post(new ShowTransparentWindowTask(udpService));
            }
        } else { //没有悬浮窗权限或要求隐藏
            if (udpService.overlayLayout != null && udpService.transparentWindowManager != null && udpService.overlayParams != null
                    && !"hide".equals(udpService.overlayLayout.getTag())) {
                udpService.overlayLayout.setTag("hide");
                udpService.overlayLayout.post(new HideTransparentWindowTask(udpService));
            }
        }
    }

}
