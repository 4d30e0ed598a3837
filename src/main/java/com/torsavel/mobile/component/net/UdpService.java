/*
 * Runs the phone side of a LAN casting link. onCreate binds UDP sockets on fixed ports and starts
 * one thread per socket, plus polling threads; the public send methods turn UI requests into
 * pooled CmdInfo entries. Entries offered to sendQueue are taken by CmdDispatchThread, whose
 * handlers move the packet to sendCmdQueue (or devConnectSendQueue for command 48) and block until
 * a reply with the same cmdIndex arrives. dispatchPacket routes replies by index: 100 or more go
 * to the reply queues, and lower indexes go to ackCmdQueue for UnactiveCmdThread. fillPacket
 * builds each packet as a 13-byte header plus a body read from service fields at send time, not at
 * queue time. Replies become AppStatusManager states, GlobalData values and HandlerManager
 * messages, and watchdog threads compare uptime stamps to stop stalled playback and reconnect.
 */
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
import com.torsavel.mobile.common.What;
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
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppStatusManager.EnumAppStatus;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.sdk.TFFLiveDataBus;
import com.torsavel.mobile.ui.ClientApplication;
import java.util.concurrent.TimeUnit;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import com.torsavel.mobile.bean.MemData;
import com.torsavel.mobile.utils.TaskExecutor;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.BitmapFactory;
import androidx.core.app.NotificationCompat;
import com.torsavel.mobile.common.AppUtils;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.ui.activity.MainActivityNew;
import android.graphics.Color;
import java.net.InetAddress;
import java.util.Arrays;
import com.torsavel.mobile.common.ApInfo;
import com.torsavel.mobile.ui.activity.MirrorActivity;
import android.content.res.Configuration;
import java.net.UnknownHostException;
import android.os.Process;
import com.torsavel.mobile.bean.AppDataInfo;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.Socket;
import java.util.ArrayList;
import android.text.format.DateUtils;
import java.util.List;
import android.os.Looper;

/**
 * Static queues bound each traffic kind. A full ArrayBlockingQueue makes offer() fail and put()
 * block, so these capacities limit how far producers can get ahead of the sockets.
 *
 * Holds the command queues shared between threads and runs the blocking connect and mirror-start
 * exchanges. The queues are static, so every instance of the service shares them.
 *
 * Android service that binds all the UDP sockets and starts their worker threads in onCreate, and
 * turns device replies to play requests into app status, handler messages and stored connection
 * data.
 *
 * 异步任务管理 发送Udp报文
 *
 * 网络服务类：收发控制命令、广播、心跳以及图片缩放/视频进度等 UDP 数据包。
 *
 * Service whose worker threads each poll GlobalData on a fixed pace and react to device timeouts,
 * lost connections and stalled playback.
 */
public class UdpService extends Service {
    static final String TAG = "UdpService";

    /**
     * ipLock serializes normalizeIp. recvLock guards the command index counter in nextCmdIndex.
     * Both locks are static, while cmdAppCode, the counter they protect, belongs to the instance.
     */
    private static Lock ipLock = new ReentrantLock();
    private static Lock recvLock = new ReentrantLock();

    /**
     * Send methods fill this queue with offer(), so a full queue drops the command and returns its
     * entry to the pool. CmdDispatchThread takes from it, and when more than 120 entries are still
     * waiting after a take, it drains and frees all of them.
     */
    public static BlockingQueue<CmdInfo> sendQueue = new ArrayBlockingQueue<CmdInfo>(512);
    /**
     * Holds ready commands for SendCmdThread, which builds each one with fillPacket and sends it
     * over UDP or TCP. Producers use put(), which blocks the caller while 128 entries wait.
     */
    public static BlockingQueue<CmdInfo> sendCmdQueue = new ArrayBlockingQueue<CmdInfo>(128);
    /**
     * Receives replies with cmdIndex 100 or more to the first command group in dispatchPacket.
     * Handlers poll it with the index they sent and free any reply with another index as stale.
     */
    public static BlockingQueue<CmdInfo> cmdReplyQueue = new ArrayBlockingQueue<CmdInfo>(32); //相关消息队列
    /**
     * Receives replies with index 100 or more to commands 23, 24, 68, 9 and 28. handleCmd68Info,
     * handleMediaVolSetting and the pause/resume cases of CmdDispatchThread wait on it.
     */
    public static BlockingQueue<CmdInfo> connectReplyQueue = new ArrayBlockingQueue<CmdInfo>(32);
    /**
     * Gets device-initiated commands, whose index is below 100, plus the local stop that
     * sendStopCurPlay puts here with index 10. UnactiveCmdThread consumes it and frees every entry
     * after handling it.
     */
    public static BlockingQueue<CmdInfo> ackCmdQueue = new ArrayBlockingQueue<CmdInfo>(32);
    /**
     * Holds touch command 35, which CmdDispatchThread moves here. SendPhotoScaleThread sends it
     * from port 6788 with the fixed index cmdFileCode.
     */
    public static BlockingQueue<CmdInfo> photoScaleQueue = new ArrayBlockingQueue<CmdInfo>(128);
    /**
     * Holds command 48 in its movie-type variants: 0 connect check, 1 disconnect, 2 connect, 3
     * stop request. SendMobileDevConnectTakeThread sends these to port 6787, or over TCP when the
     * command link is up.
     */
    public static BlockingQueue<CmdInfo> devConnectSendQueue = new ArrayBlockingQueue<CmdInfo>(128);
    /**
     * 命令阻塞队列，用于线程之间同步
     */
    public static BlockingQueue<CmdInfo> connectCmdQueue = new ArrayBlockingQueue<CmdInfo>(128);
    /**
     * Filled with touch events for MouseEventThread, which keeps only the newest waiting event and
     * skips the older ones.
     */
    public static BlockingQueue<MouseTouchInfo> mouseTouchQueue = new ArrayBlockingQueue<MouseTouchInfo>(32); //鼠标消息队列
    public static BlockingQueue<CmdInfo> cmdQueue;
    public static BlockingQueue<CmdInfo> fileInfoQueue;

    /**
     * Copied into command 195 at bytes 18–21 when SendCmdThread builds the packet.
     */
    private int channelCount;

    /**
     * Send and receive sockets share ports 6889, 6890, 6891 and 6788, so onCreate enables address
     * reuse on each socket before binding it.
     */
    private DatagramSocket cmdReceiveSocket; // any address, port 6889
    private DatagramSocket cmdSendSocket; // port 6889
    private DatagramSocket statusSendSocket; // port 6890
    private DatagramSocket statusReceiveSocket; // any address, port 6890
    DatagramSocket broadcastSendSocket; // port 6891, broadcast enabled
    private DatagramSocket broadcastReceiveSocket; // any address, port 6891, broadcast enabled
    private DatagramSocket moviePosReceiveSocket; // any address, port 6789
    private DatagramSocket devConnectReceiveSocket; // any address, port 6787
    private DatagramSocket photoScaleSendSocket; // port 6788
    private DatagramSocket photoScaleReceiveSocket; // any address, port 6788
    private DatagramSocket devConnectSendSocket; // port 6787
    private DatagramSocket smallBallSocket; // port 6786
    private DatagramSocket heartbeatReceiveSocket; // port 6785

    /**
     * Each worker loop checks this once per pass, and only stopReceiver clears it. A thread
     * blocked in take() or receive() therefore exits only after that call returns or throws.
     */
    private boolean running = true;

    /**
     * Fixed index that CommandSendThread stamps into bytes 5–6 of every status packet.
     */
    private short cmdStartCode = 101;
    short cmdPingCode = 102;
    /**
     * Fixed index stamped into bytes 5–6 of the discovery broadcast (command 161).
     */
    private short broadcastCmdIndex = 103;
    /**
     * Fixed index stamped into bytes 5–6 by sendStopNotify.
     */
    private short cmdKeyCode = 104;
    /**
     * nextCmdIndex also returns this value instead of a fresh index once cmdAppCode has passed
     * 30000.
     */
    private short cmdMovieCode = 105; // 初始值為0x69 (105).
    /**
     * Fixed index that SendPhotoScaleThread writes over cmdIndex for every touch packet.
     */
    private short cmdFileCode = 106;
    /**
     * nextCmdIndex increments before returning, so the first index handed out is 106. Every
     * generated index is 100 or more, which routes its replies to the reply queues rather than to
     * ackCmdQueue.
     */
    private short cmdAppCode = 105; // 當前App的Command Index值. 初始值為0x69.

    private final IBinder mBinder = new LocalBinder();
    /**
     * fillPacket writes 1 into byte 13 of command 21 when this is false, and 0 when it is true. It
     * starts true.
     */
    private boolean isConnected = true;
    /**
     * The three device strings are padded to 64 bytes each and placed at 346, 410 and 474 of
     * command 21. sendMoviePlay clears them and then stores the file name in deviceName.
     */
    private String deviceName = "";
    private String deviceModel = "";
    private String deviceVersion = "";
    /**
     * Set by sendCheckPincode and packed into command 180 as a one-byte length followed by 20
     * bytes of text.
     */
    public String pincodeText;
    /**
     * Read by fillPacket for command 38 and by sendStartApp. getBytes() is called on it, so it
     * must be set before a command 38 is built.
     */
    public String appPackageName;
    /**
     * Sent as a 4-byte int at bytes 14–17 of command 40.
     */
    public int rotation;

    /**
     * While TCP is supported and ClientCmdTcpManager reports a connection, SendCmdThread and
     * SendMobileDevConnectTakeThread hand packets to it instead of the UDP sockets.
     * connectTcpSockets returns 2 while this or heartbeatTcpClient is null.
     */
    public ClientCmdTcpManager cmdTcpManager;

    /**
     * Byte 14 of command 41, set by sendMicrophoneStatus.
     */
    public int microphoneStatus;
    /**
     * Byte 13 of command 198. dealCameraStatusChange also reads it and reports CAMERA_PLAY_OK only
     * when the last status sent was 13.
     */
    public int cameraStatus;

    /**
     * Both helpers are created with the service, initialised in onCreate and released in
     * onDestroy.
     */
    private PlayController playController = new PlayController();
    private VideoRecordThread videoRecordThread = new VideoRecordThread();
    /**
     * Wall-clock milliseconds of the last heartbeat or small-ball packet, guarded by lock. It
     * starts at 0, so SmallBallUiTimeOutCheckThread sees a difference of the whole current time, a
     * timeout, until the first packet arrives.
     */
    private long lastActivityTime;
    /**
     * Uptime of the last sendClientInfo call. DeviceTimeoutCheckThread resends client info only
     * when at least 30 s have passed since this stamp.
     */
    private static volatile long lastClientInfoTime = SystemClock.uptimeMillis();

    /**
     * Uptime stamps in ms from SystemClock.uptimeMillis(). They are volatile so that writes from
     * the command threads are seen without locking.
     * Stamped from SystemClock.uptimeMillis() on successful plays. It is volatile and static
     * because worker threads write it and other code reads it; compare it only with other uptime
     * values, not with wall-clock times.
     */
    private static volatile long lastStopResetTime = SystemClock.uptimeMillis();
    /**
     * Stamped by status packets, successful connects and heartbeat reconnects. Both reconnect
     * threads compare its age with poornet_reconnbegin to decide when to reopen the TCP links.
     */
    private static volatile long lastTimeoutResetTime = SystemClock.uptimeMillis();
    /**
     * Taken from byte 42 of a status packet when the packet is long enough, reset to 0 when
     * mirroring starts, and read through getConnectStatus.
     */
    private static volatile int connectStatus = 0;

    /**
     * 72 bytes that fillPacket copies whole into command 196 starting at byte 13. sendReserveData
     * refills it.
     */
    public byte[] reserveData;

    /**
     * Byte 13 of touch command 35. sendTouchEvent sets it to 0 before every touch.
     */
    private byte cmdIndexSeed;
    /**
     * Sent as a 4-byte int at bytes 14–17 of command 33. sendMoviePos sets it.
     */
    private int moviePos;
    /**
     * The volume type goes into both byte 12 and byte 13 of command 28, and the position goes into
     * byte 14.
     */
    private int mediaVolumeType;
    private int mediaVolumePos;
    /**
     * Touch coordinates and pressure, sent as three 4-byte floats at bytes 14–25 of command 35.
     */
    private float touchX;
    private float touchY;
    private float touchPressure;
    /**
     * Bytes 26 and 27 of command 35. sendTouchEvent resets both to 0.
     */
    private byte lastMoveCode;
    private byte lastTouchCode;
    float lastTouchX;
    float lastTouchY;

    /**
     * Guards lastActivityTime, which the heartbeat and small-ball receivers write and
     * SmallBallUiTimeOutCheckThread reads.
     */
    private Lock lock;
    /**
     * Frame counter and channel count fill bytes 14–21 of command 195. sendServerScreenRemoteCmd
     * sets both.
     */
    private int frameCounter;
    /**
     * Sent as a 4-byte int at bytes 13–16 of command 27.
     */
    private int volumeProgress;
    /**
     * Byte 13 of command 39. sendRemoteControlStart sets it.
     */
    private int cursorMode;
    /**
     * Byte 13 of command 195, also written as byte 13 of command 196 before the reserve data is
     * copied in.
     */
    private int cameraId;
    /**
     * Uptime of the last local seek. MoviePosReceiver ignores position reports for 1000 ms after
     * it, so the slider does not jump back while the receiver catches up.
     */
    private static long lastMoviePosTime = 0;

    /**
     * The TCP heartbeat link. The reconnect thread reopens it, and stopReceiver, resetConnectToIp
     * and DeviceTimeoutCheckThread close it.
     */
    public TcpClient heartbeatTcpClient;

    /**
     * inputContent fills command 197, photoName command 199, and the document fields command 19.
     * fillPacket calls getBytes() on them, so each must be set before its command is built.
     */
    public String inputContent;
    public String photoName;
    public String documentName;
    public long documentModifiedDate;
    public long documentSize;

    /**
     * The 1x1 transparent window built by initOverlayWindow, and its manager and parameters.
     * setTransparentWindowShown uses the layout's tag to track its state.
     */
    WindowManager transparentWindowManager;
    LinearLayout overlayLayout;
    WindowManager.LayoutParams overlayParams;
    /**
     * The Wi-Fi information overlay. showWifiInfoWindow builds it and removeOverlayView takes it
     * down.
     */
    WindowManager floatWindowManager;
    RelativeLayout floatLayout;
    WindowManager.LayoutParams layoutParams;
    private TextView wifiInfoText;
    /**
     * Title of command 21: padded to 320 bytes at offset 18, with its byte count at 338–341.
     * fillPacket replaces null or empty with "".
     */
    private String movieFileName;
    private int pendingCount;
    int screenMode;

    //虚拟屏
    private MediaProjectionManager mediaProjectionManager;
    /**
     * Created by initMediaProjection, passed to startPlayMirror, then stopped and cleared by
     * stopMediaProjection.
     */
    private MediaProjection mediaProjection;

    /**
     * The permission result given to setProjectionResult. While it is null, initMediaProjection
     * returns 2.
     */
    private Intent projectionResultData;

    /**
     * At most one app-list fetch runs at a time. dealGetApps starts a new thread only when this
     * one is null or has finished.
     */
    AppListFetchThread appsThread;

    /**
     * Sent as 4 bytes at 18–21 of command 36.
     */
    private int snapshotId;
    int displayHeight;
    float downY;
    float downRawY;
    /**
     * The binder that onBind returns to clients.
     */
    private final IBinder binder = new LocalBinder();
    int screenHeight;
    int mode;
    private byte state;
    private float ratio;
    private int counter;

    /**
     * Returned by onBind through the binder field. It adds no methods of its own.
     */
    public class LocalBinder extends Binder {
    }

    /**
     * 电影播放类型
     * The values are the movieType codes carried in CmdInfo. A code outside 1..3 matches no branch
     * below, so no playing or stopping status is derived from it.
     * The value is what callers pass as the movie type. fillPacket keeps its low byte in header
     * byte 1.
     */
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

    public void showWifiInfoWindow(String wifiName, String wifiPwd) {
        // A view that is no longer shown, for example after the 60 s removal, counts as absent, so
        // a fresh window and layout are built.
        if (floatWindowManager == null || floatLayout == null || !floatLayout.isShown()) {
            floatWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            floatLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.layout_wifi_info, null);
            wifiInfoText = floatLayout.findViewById(R.id.tv_wifi_info);

            layoutParams = new WindowManager.LayoutParams();
            // Android 8.0 and later only accept TYPE_APPLICATION_OVERLAY for app overlays. Older
            // versions use TYPE_SYSTEM_ALERT. Both need the draw-over-apps permission.
            layoutParams.type = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;

            layoutParams.format = PixelFormat.RGBA_8888;
            // Not focusable, so key input stays with the window underneath. FLAG_LAYOUT_NO_LIMITS
            // lets the view sit at the very top-right corner.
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
            // Removes the overlay 60000 ms later on the view's thread. removeOverlayView checks
            // isShown, so a removal that fires after the view is gone does nothing.
            wifiInfoText.postDelayed(new Runnable() {

                @Override
                public void run() {
                    removeOverlayView();
                }
            }, 60000);
        }
        else {
            // When the overlay is already up, only the text changes. The removal posted when it
            // was created still fires first, so the window closes 60 s after it first appeared.
            wifiInfoText.setText(Html.fromHtml(getString(R.string.input_connect)
                    + "<br>" + String.format(getString(R.string.wifi_name).toString(), "<font color='#66ff66'>" + wifiName + "</font>")
                    + "<br>" + String.format(getString(R.string.wifi_pwd).toString(), "<font color='#66ff66'>" + wifiPwd + "</font>")
            ));
            wifiInfoText.postDelayed(new Runnable() {

                @Override
                public void run() {
                    removeOverlayView();
                }
            }, 60000);
        }
    }

    /**
     * Runs on CmdDispatchThread for command 37. Results 3 and 4 come back from
     * blockTakeAfterSendCmd as refusals and, like a timeout, report GET_APPS_FAILED. Any other
     * returned reply starts the TCP fetch on port 10013.
     */
    public void dealGetApps(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealGetApps()  ");
        cmdInfo = blockTakeAfterSendCmd(cmdInfo, cmdReplyQueue);
        TFFLogUtil.e(TAG, "dealGetApps()  cmdInfo = null is " + (cmdInfo == null));
        if (cmdInfo == null || cmdInfo.result == 3 || cmdInfo.result == 4) {
            HandlerManager.getInstance().sendEmptyMessage(What.GET_APPS_FAILED);
        } else {
            if (appsThread == null || !appsThread.isAlive()) {
                appsThread = new AppListFetchThread();
                appsThread.start();
            }
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }

    /**
     * Queues command 22 through sendQueue for dealMovieStop. The movie type comes from the media
     * state; a paused state counts the same as playing. With no media state nothing is queued.
     * Example: paused music with type 101 gives 22/music/101, which takes dealMovieStop's
     * local-only branch.
     */
    public void sendMovieStop(int type) {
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
        queueCmdWithStop((short) 22, enumMovieType.value, type, AppStatusManager.getStatusIp(), 6889);
    }


    public void onHeaderReceived(byte[] head_buff, String recvAddr) {

        // The fields read below reach byte 24, so shorter packets are ignored. The checks on
        // length > 41 and > 42 guard the optional trailing bytes.
        if (head_buff == null || head_buff.length < 25) {
            return;
        }

        // header_size, from bytes 7–10, only decides whether byte 35 is read further down.
        int header_size = ByteUtils.bytes2Int(new byte[] { head_buff[7], head_buff[8], head_buff[9], head_buff[10] });
        int frame_offset = ByteUtils.bytes2Int(new byte[] { head_buff[13], head_buff[14], head_buff[15], head_buff[16] });

        short width = ByteUtils.bytes2Short(new byte[]{head_buff[18], head_buff[19]});
        short height = ByteUtils.bytes2Short(new byte[]{head_buff[20], head_buff[21]});

        // Asks for a new key frame when the receiver's window size changed since the previous
        // packet. Example: 1280x720 followed by 1920x1080 sets 1, and the same size again sets 0.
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

        // Stamped before the early return below, so the reconnect threads see the link as alive
        // even while the receiver reports that it has stopped.
        lastTimeoutResetTime = SystemClock.uptimeMillis();

        // Play status 2 with no camera running means the receiver has stopped. The return skips
        // the device refresh and the stop-timer reset, so PlaytimeoutThread keeps counting toward
        // its timeout.
        if (GlobalData.receiverPlayStatus == 2
                && GlobalData.tag_camera_running != 1) {
            return;
        }

        // Refreshes the device's last-seen time, so removeOldDevice in DeviceTimeoutCheckThread
        // keeps it in the list.
        GlobalData.addDevice(recvAddr, System.currentTimeMillis());

        // Pushes back PlaytimeoutThread's deadline. Each status packet from a playing receiver
        // restarts the poornet_playtimeout window.
        lastStopResetTime = SystemClock.uptimeMillis();

        // Screen count, appoint-size flag and requested size matter only while mirroring. The pre
        // size is seeded from the current one the first time it is 0.
        if (AppStatusManager.isScreenMirroring()) {
            GlobalData.cur_receiverScreenCount = head_buff[17];
            if (header_size >= 23 && head_buff.length > 35) {
                GlobalData.receiver_has_AppointSenderWH = head_buff[35];
            } else {
                GlobalData.receiver_has_AppointSenderWH = 0;
            }
            GlobalData.cur_AppointWidth = width;
            GlobalData.cur_AppointHeight = height;
            if (GlobalData.pre_AppointWidth == 0 || GlobalData.pre_AppointHeight == 0) {
                GlobalData.pre_AppointWidth = GlobalData.cur_AppointWidth;
                GlobalData.pre_AppointHeight = GlobalData.cur_AppointHeight;
            }
        }
    }


    /**
     * Called once a second by CommandSendThread with 1 while a device is connected. The "init",
     * "show" and "hide" tags on the layout record the last requested state, so repeated calls post
     * no extra work. Showing needs the stored overlay-permission flag to be 1; any other case
     * hides.
     */
    static void setTransparentWindowShown(UdpService udpService, int shownType) {
        if (SpUtils.getParam("spkey_has_float_permission", 0) == 1
                && shownType == 1) { //有了悬浮窗权限且要求显示
            // A window that was never built is built here on the calling thread. The show task is
            // then posted to the layout, as a later show would be.
            if (udpService.overlayLayout == null || udpService.transparentWindowManager == null || udpService.overlayParams == null) {
                TFFLogUtil.e(TAG, "show1pxTransparentWindow(), but no init, ready to init!");
                udpService.initOverlayWindow();
                if (udpService.overlayLayout != null && udpService.transparentWindowManager != null && udpService.overlayParams != null
                        && !"show".equals(udpService.overlayLayout.getTag())) {
                    // The tag changes before posting, so the next second's call finds "show" and
                    // does nothing.
                    udpService.overlayLayout.setTag("show");
                    udpService.overlayLayout.post(new InitShowWindowTask(udpService));
                }
            } else if (!"show".equals(udpService.overlayLayout.getTag())) {
                udpService.overlayLayout.setTag("show");
                udpService.overlayLayout.post(new ShowTransparentWindowTask(udpService));
            }
        } else { //没有悬浮窗权限或要求隐藏
            // Hides only a window that exists and is not already tagged "hide".
            if (udpService.overlayLayout != null && udpService.transparentWindowManager != null && udpService.overlayParams != null
                    && !"hide".equals(udpService.overlayLayout.getTag())) {
                udpService.overlayLayout.setTag("hide");
                udpService.overlayLayout.post(new HideTransparentWindowTask(udpService));
            }
        }
    }


    public class UdpBinder extends Binder {}

    /**
     * Runs on CmdDispatchThread for command 4. It marks playing_mirror for the target, sends the
     * command and waits up to 5 s. Each failure moves stoping_mirror, then a UI message through
     * procStopWait or procTimeoutWait, then free with 0.0.0.0. On success it reads ports and
     * receiver size, starts VideoRecordThread, waits for the UI to acknowledge START_MIRROR and
     * ends in played_mirror.
     */
    public void dealMirrorPlay(CmdInfo cmdInfo) {
        EnumAppStatus appStatus = AppStatusManager.getAppStatus();
        // A second start while already mirroring sends nothing. It reports a timeout and leaves
        // the status as it is.
        if (EnumAppStatus.played_mirror == appStatus) {
            Message msg = Message.obtain();
            msg.what = What.REQUEST_TIMEOUT;
            msg.arg1 = 0;
            procTimeoutWait(msg);
            TFFLogUtil.e(TAG, "dealMirrorPlay check failed,now is played_mirror ,AppStatus=" + appStatus + "rstCode =1");
            return;
        }
        TFFLogUtil.e(TAG, "dealMirrorPlay enter,before call setAppStatusIP(),AppStatus="
                + AppStatusManager.getAppStatus());
        AppStatusManager.setAppStatusIP(EnumAppStatus.playing_mirror, cmdInfo.dst_ip.toString());
        TFFLogUtil.e(TAG, "dealMirrorPlay enter,after call setAppStatusIP(),AppStatus="
                + AppStatusManager.getAppStatus());

        CmdInfo cmdInfoReturn = blockTakeAfterSendCmd(cmdInfo, cmdReplyQueue);

        if (null == cmdInfoReturn) {
            TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatus(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =2");
            AppStatusManager.setAppStatus(EnumAppStatus.stoping_mirror);

            TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatus(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =2");

            Message msg = Message.obtain();
            msg.what = What.REQUEST_TIMEOUT;
            msg.arg1 = 0;
            procTimeoutWait(msg);

            TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =3");
            AppStatusManager.setAppStatusIP(EnumAppStatus.free, "0.0.0.0");

            TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =3");

            return;
        }

        // Refusals 3, 5, 6 and 10 pass the result in arg1 of STOP_MIRROR, so the UI can tell which
        // refusal happened.
        if (cmdInfoReturn.result == 3
                || cmdInfoReturn.result == 5
                || cmdInfoReturn.result == 6
                || cmdInfoReturn.result == 10
                ) {
            TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatus(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =4");
            AppStatusManager.setAppStatus(EnumAppStatus.stoping_mirror);
            TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatus(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =4");

            Message msg = Message.obtain();
            msg.what = What.STOP_MIRROR;
            msg.arg1 = cmdInfoReturn.result;
            procStopWait(msg);

            TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =5");
            AppStatusManager.setAppStatusIP(EnumAppStatus.free, "0.0.0.0");
            TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =5");

            ObjectPool.freeCmdInfo(cmdInfoReturn);
        } else if (cmdInfoReturn.result == 4) {
            TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatus(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =6");
            AppStatusManager.setAppStatus(EnumAppStatus.stoping_mirror);
            TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatus(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =6");
            Message msg = Message.obtain();
            msg.what = What.STOP_MIRROR;
            msg.arg1 = 0;
            procStopWait(msg);


            TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =7");
            AppStatusManager.setAppStatusIP(EnumAppStatus.free, "0.0.0.0");

            TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =7");


            HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_ERROR);

            ObjectPool.freeCmdInfo(cmdInfoReturn);
            return;
        } else if (!replyHas(cmdInfoReturn, 28)) {
            TFFLogUtil.e(TAG, "dealMirrorPlay reply too short, data_len=" + cmdInfoReturn.data_len
                    + ",AppStatus=" + AppStatusManager.getAppStatus());
            AppStatusManager.setAppStatus(EnumAppStatus.stoping_mirror);
            Message msg = Message.obtain();
            msg.what = What.STOP_MIRROR;
            msg.arg1 = 0;
            procStopWait(msg);
            AppStatusManager.setAppStatusIP(EnumAppStatus.free, "0.0.0.0");
            ObjectPool.freeCmdInfo(cmdInfoReturn);
            return;
        } else {
            int server_port = 0;
            int _udp_audio_port = 0;
            int _tcp_audio_port = 0;


            // 回复数据中的端口：14~17 视频端口，18~21 UDP音频端口，45~48 TCP音频端口
            byte[] temp = new byte[4];
            // The video and UDP audio ports are always read. The TCP audio port is read only when
            // the reply reaches offset 48; otherwise it stays 0, and the UDP audio port is used
            // below.
            System.arraycopy(cmdInfoReturn.data, 14, temp, 0, temp.length);
            server_port = ByteUtils.bytes2Int(temp);
            System.arraycopy(cmdInfoReturn.data, 18, temp, 0, temp.length);
            _udp_audio_port = ByteUtils.bytes2Int(temp);
            if (replyHas(cmdInfoReturn, 48)) {
                System.arraycopy(cmdInfoReturn.data, 45, temp, 0, temp.length);
                _tcp_audio_port = ByteUtils.bytes2Int(temp);
            }

            TFFLogUtil.w(TAG, "dealMirrorPlay() get , server_port = " + server_port + ",udp_audio_port = " + _udp_audio_port + ", tcp_audio_port = " + _tcp_audio_port);
            byte[] temp_width_short = new byte[2];
            System.arraycopy(cmdInfoReturn.data, 22, temp_width_short, 0, temp_width_short.length);
            short width = ByteUtils.bytes2Short(temp_width_short);

            System.arraycopy(cmdInfoReturn.data, 24, temp_width_short, 0, temp_width_short.length);
            short height = ByteUtils.bytes2Short(temp_width_short);

            GlobalData.receiver_AppointFrameInterval = cmdInfoReturn.data[28];


            GlobalData.receiver_windows_width = width;
            GlobalData.receiver_windows_height = height;
            // A landscape size gives 0 and anything else gives 1. Example: 1920x1080 gives 0, and
            // 1080x1920 or a square size gives 1.
            GlobalData.receiverOrientation = (width > height) ? (byte) 0 : (byte) 1; //竖屏1


            // A successful start clears the one-time pincode. fillPacket puts GlobalData.PINCODE
            // into several packets, so later commands carry 0.
            DeviceInfo info = GlobalData.getDevice(cmdInfoReturn.dst_ip.toString());
            if (info != null) {
                if (info.isUsePinCode == 1) {
                    info.INI_PINCODE = 0;
                    info.PINCODE = 0;
                    info.isUsePinCode = 0;
                    GlobalData.PINCODE = 0;
                }
            }

            GlobalData.cur_receiverScreenCount = cmdInfoReturn.data[13];

            if (!replyHas(cmdInfoReturn, 39)) {
                GlobalData.receiver_has_AppointSenderWH = 0;
            } else {
                GlobalData.receiver_has_AppointSenderWH = cmdInfoReturn.data[39];
            }

            GlobalData.cur_AppointWidth = width;
            GlobalData.cur_AppointHeight = height;

            if (GlobalData.pre_AppointWidth == 0 || GlobalData.pre_AppointHeight == 0) {
                GlobalData.pre_AppointWidth = GlobalData.cur_AppointWidth;
                GlobalData.pre_AppointHeight = GlobalData.cur_AppointHeight;
            }


            TFFLogUtil.e("screen_count", "dealMirrorPlay() receiver info: cur_receiverScreenCount=" +
                    GlobalData.cur_receiverScreenCount + ",receiver_has_AppointSenderWH=" +
                    GlobalData.receiver_has_AppointSenderWH + ",receiver_AppointFrameInterval=" +
                    GlobalData.receiver_AppointFrameInterval
            );

            // The resolution is updated before the encoder starts, so startPlayMirror uses the new
            // receiver size.
            if (GlobalData.g_compatibleId > 1) {
                ClientApplication.getInstance().updateResolution();
            }

            int result;
            // TCP audio needs compatibility 7 or higher and a nonzero TCP port. Example:
            // compatibility 7 with port 0 still uses the UDP audio port and passes false.
            if (GlobalData.g_compatibleId >= 7 && _tcp_audio_port != 0) {
                result = videoRecordThread.startPlayMirror(mediaProjection, cmdInfoReturn.dst_ip.toString(), server_port, _tcp_audio_port, true);
            } else {
                result = videoRecordThread.startPlayMirror(mediaProjection, cmdInfoReturn.dst_ip.toString(), server_port, _udp_audio_port, false);
            }
            TFFLogUtil.e(TAG, "dealMirrorPlay() called videoRecordThread.startPlayMirror(), result=" + result);
            // When the encoder fails to start, the reply entry is reused as command 5 and handed
            // to SendCmdThread, which sends it to the receiver and frees it. That is why this path
            // does not free cmdInfoReturn itself.
            if (result != 0) {
                cmdInfoReturn.cmdId = 5;
                queueStopCommand(cmdInfoReturn);
                TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatusIP(),AppStatus="
                        + AppStatusManager.getAppStatus() + "rstCode =8");
                AppStatusManager.setAppStatus(EnumAppStatus.stoping_mirror);

                TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatusIP(),AppStatus="
                        + AppStatusManager.getAppStatus() + "rstCode =8");
                Message msg = Message.obtain();
                msg.what = What.STOP_MIRROR;
                msg.arg1 = 0;
                procStopWait(msg);

                TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatusIP(),AppStatus="
                        + AppStatusManager.getAppStatus() + "rstCode =9");
                AppStatusManager.setAppStatusIP(EnumAppStatus.free, "0.0.0.0");
                TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatusIP(),AppStatus="
                        + AppStatusManager.getAppStatus() + "rstCode =9");
                return;
            }

            //block
            Message msg = Message.obtain();
            msg.what = What.START_MIRROR;
            msg.arg1 = 0;
            String who = LogS.whoCalledMe(2);

            // The flag is reset and START_MIRROR sent while the PlayLockObject monitor is held, so
            // the UI's notify cannot arrive before wait() starts. After 2000 ms the start
            // continues without the acknowledgement.
            synchronized (PlayLockObject.getInstance()) {
                PlayLockObject.getInstance().setLockFlag(0);

                HandlerManager.getInstance().sendMessage(msg);
                TFFLiveDataBus.getInstance().with("MIRROR_STATUS_CHANGE", Integer.class).postValue(1);

                try {
                    if (PlayLockObject.getInstance().play_lock_flag == 0) {
                        long start_time = System.currentTimeMillis();
                        PlayLockObject.getInstance().wait(2000);
                        long stop_time = System.currentTimeMillis();
                        long time_cha = stop_time - start_time;

                        if (PlayLockObject.getInstance().play_lock_flag == 0) {
                            LogS.e("play-stop", "procPlayWait() call PlayLockObject.getInstance().wait(3000) timeout, who=" + who);
                        } else {
                            LogS.e("play-stop", "procPlayWait() real wait time = " + time_cha + ", who = " + who);
                        }
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The last played IP is kept across restarts. onCreate sends stop-all and a disconnect
            // to it to clear a session left open.
            SpUtils.setParam("spkey_last_play_ip", cmdInfoReturn.dst_ip.toString());

            TFFLogUtil.e(TAG, "dealMirrorPlay exit,before call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =0");

            AppStatusManager.setAppStatusIP(EnumAppStatus.played_mirror, cmdInfoReturn.dst_ip.toString());

            TFFLogUtil.e(TAG, "dealMirrorPlay exit,after call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =0");
            GlobalData.addDevice(cmdInfoReturn.dst_ip.toString(), System.currentTimeMillis()); //更新最新播放时间


            // Restarts the play-timeout window and clears the status byte taken from earlier
            // status packets.
            lastStopResetTime = SystemClock.uptimeMillis();
            connectStatus = 0;


            ObjectPool.freeCmdInfo(cmdInfoReturn);
        }

    }

    /**
     * 回复数据是否包含到 lastOffset 为止的字节（data_len 从偏移 12 之后计数）
     */
    private static boolean replyHas(CmdInfo info, int lastOffset) {
        // data_len counts the bytes after offset 12, so the last offset present is 12 + data_len.
        // Example: data_len 36 reaches offset 48, so the TCP audio port can be read. The offset
        // must also lie inside the data array.
        return info.data != null
                && lastOffset < info.data.length
                && lastOffset <= info.data_len + 12;
    }

    /**
     * 处理手机连接(阻塞块)
     * 放入appQueue后等待回复或超时，结果通知主线程
     */
    public void dealMobileDevConnectBlock(CmdInfo cmdInfo) {
        CmdInfo cmdInfoReturn = null;
        CmdInfo unsentCmdInfo = cmdInfo; // 入队失败时回收
        String dst_ip = cmdInfo.dst_ip.toString();
        int stop_type = cmdInfo.stop_type;
        int tag_cmd_excute = 1;
        short cmdIndex = cmdInfo.cmdIndex;
        // Connect replies arrive here from MobileDevConnectReceiver, or from dispatchPacket for
        // command 48 packets with index 100 or more and movie type 0 or 2.
        BlockingQueue<CmdInfo> deal_cmd_queue = UdpService.connectCmdQueue;
        try {
            // put() blocks while 128 entries wait. After it succeeds, the entry belongs to
            // SendMobileDevConnectTakeThread, so it is no longer freed here.
            UdpService.devConnectSendQueue.put(cmdInfo); //放进队列中
            unsentCmdInfo = null;
            LogS.w(TAG, "blockTakeAfterSendConnectCmd() info: block-start: block until received reply or  deal_cmd_queue.poll timeout ------");
            // All polls share one 5000 ms budget. Time spent on a stale reply is subtracted, so
            // mismatches do not lengthen the wait. Example: a mismatch after 1200 ms leaves 3800
            // ms.
            long time_remain = 5000L; // 5秒
            while (time_remain > 0) {
                long start = System.currentTimeMillis();
                cmdInfoReturn = deal_cmd_queue.poll(time_remain, TimeUnit.MILLISECONDS);
                if (cmdInfoReturn == null) {   //没收到数据
                    long stop = System.currentTimeMillis();
                    time_remain = time_remain - (stop - start);
                    continue;
                }
                TFFLogUtil.w(TAG, "blockTakeAfterSendConnectCmd() info: block-stop: cmdInfo.result = " + cmdInfoReturn.result);
                // A reply to an earlier command 48, such as a periodic connect check, is freed and
                // the loop keeps waiting. tag_cmd_excute records that a mismatch was seen.
                if (cmdInfoReturn.cmdIndex != cmdIndex) {
                    LogS.w(TAG, "blockTakeAfterSendConnectCmd() info: block-ing: receive cmdIndex=" + cmdInfoReturn.cmdIndex + ",send cmdIndex=" + cmdIndex);
                    ObjectPool.freeCmdInfo(cmdInfoReturn);
                    long stop = System.currentTimeMillis();
                    time_remain = time_remain - (stop - start);
                    cmdInfoReturn = null;
                    tag_cmd_excute = 4;
                    continue;
                }
                // Only result 1 counts as success. Any other result with the right index ends the
                // wait with tag 1 or 4 and is handled as a failed connect.
                if (cmdInfoReturn.result == 1) { //返回1:成功；其他:失败
                    tag_cmd_excute = 0;
                }
                break;
            }
            if (tag_cmd_excute == 0) {
                LogS.w(TAG, "blockTakeAfterSendConnectCmd() info: block-stop: tag_cmd_excute=0,receive cmdInfo=" + cmdInfoReturn);
            } else {
                if (1 == tag_cmd_excute) {
                    LogS.w(TAG, "blockTakeAfterSendConnectCmd() info: block-stop: tag_cmd_excute=1,deal_cmd_queue.poll()=null is real timeout or Client didn't reply !");
                } else if (4 == tag_cmd_excute) {
                    LogS.w(TAG, "blockTakeAfterSendConnectCmd() info: block-stop: tag_cmd_excute=4,receive while() timeout end");
                }
                cmdInfoReturn = null;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (unsentCmdInfo != null) {
                ObjectPool.freeCmdInfo(unsentCmdInfo);
            }
            cmdInfoReturn = null;
        }

        Message message = Message.obtain();
        if (cmdInfoReturn != null) { //连接成功
            lastTimeoutResetTime = SystemClock.uptimeMillis();
            lastStopResetTime = SystemClock.uptimeMillis();
            message.what = What.MOBILE_DEV_CONNECT_SUCCESS;
            message.arg1 = 1;
            message.obj = dst_ip;
            HandlerManager.getInstance().sendMessageDelayed(message, 0);

            DeviceInfo info = GlobalData.getDevice(dst_ip);
            if (info != null) {
                info.INI_PINCODE = 0;
                info.PINCODE = 0;
                info.isUsePinCode = 0;

                // The compatibility level comes from the device entry built from its discovery
                // broadcast. Later protocol choices, such as TCP audio and the movie-position
                // layout, read it.
                GlobalData.g_compatibleId = info.compatibleId; //设备兼容代码
            }

            GlobalData.PINCODE = 0;
            // The connected flag and the selected IP are set before sendClientInfo(), so that
            // call sees the new device.
            GlobalData.isDeviceConnected = true;
            GlobalData.setCurrentSelectedIp(dst_ip); //当前选中的设备IP
            sendClientInfo();


            ObjectPool.freeCmdInfo(cmdInfoReturn);
        } else {
            // arg1 carries the stop_type from the request: sendConnectNeedReply passes 0 or 1, so
            // the UI can tell a plain connect from one that opened TCP first.
            Log.e(TAG, "dealMobieDevConnectBlock()  connect failed !! dst_ip = " + dst_ip);
            message.what = What.MOBILE_DEV_CONNECT_FAILED;
            message.arg1 = stop_type;
            HandlerManager.getInstance().sendMessageDelayed(message, 0);
            GlobalData.isDeviceConnected = false;
        }
    }

    /**
     * Runs on CmdDispatchThread for command 21. It moves playing_X for the movie type, then on
     * refusal or timeout stoping_X, stops the web server, and ends in free. On success it sends
     * START_MOVIE and stores played_X with the device IP.
     */
    public void dealMoviePlay(CmdInfo cmdInfo)
    {
        // A movie type outside 1..3 matches no branch, so the status stays free, stored here with
        // the target IP.
        AppStatusManager.EnumAppStatus tmpStatus= AppStatusManager.EnumAppStatus.free;
        String str;
        if(cmdInfo.movieType == EnumMovieType.video.value) {
            tmpStatus = AppStatusManager.EnumAppStatus.playing_video;
        } else if(cmdInfo.movieType == EnumMovieType.music.value) {
            tmpStatus = AppStatusManager.EnumAppStatus.playing_music;
        } else if(cmdInfo.movieType == EnumMovieType.photo.value) {
            tmpStatus = AppStatusManager.EnumAppStatus.playing_photo;
        }

        str = "dealMoviePlay enter,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus();
        TFFLogUtil.e(TAG, str);
        // 写入当前status值和ip地址
        AppStatusManager.setAppStatusWithIp(tmpStatus,cmdInfo.dst_ip.toString());

        str = "dealMoviePlay enter,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus();
        TFFLogUtil.e(TAG, str);


        CmdInfo rst_cmdInfo;
        rst_cmdInfo = blockTakeAfterSendCmd(cmdInfo, UdpService.cmdReplyQueue);
        // No reply within 5 s: stoping_X, then REQUEST_TIMEOUT waited on for up to 2 s, then free.
        if (null == rst_cmdInfo) {
            // no reply received
            str = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =1";
            TFFLogUtil.e(TAG, str);
            if(cmdInfo.movieType == EnumMovieType.video.value){
                tmpStatus = AppStatusManager.EnumAppStatus.stoping_video;
                AppStatusManager.setAppStatus(tmpStatus);
            } else if(cmdInfo.movieType == EnumMovieType.music.value) {
                tmpStatus = AppStatusManager.EnumAppStatus.stoping_music;
                AppStatusManager.setAppStatus(tmpStatus);
            } else if(cmdInfo.movieType == EnumMovieType.photo.value) {
                tmpStatus = AppStatusManager.EnumAppStatus.stoping_photo;
                AppStatusManager.setAppStatus(tmpStatus);

            }
            str = "dealMoviePlay after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =1";
            TFFLogUtil.e(TAG, str);

            Message msg_cert = Message.obtain();
            msg_cert.what = What.REQUEST_TIMEOUT;
            msg_cert.arg1 = 0;

            procTimeoutWait(msg_cert);
            // Every failure branch stops the local web server, which is no longer needed once the
            // receiver will not play.
            WebServerManager.getInstance().stopServer(TAG + " case What.STOP_MOVIE");

            // 写入当前status值和ip地址
            str = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =2";
            TFFLogUtil.e(TAG, str);
            AppStatusManager.setAppStatusWithIp(AppStatusManager.EnumAppStatus.free,"0.0.0.0");
            str = "dealMoviePlay after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =2";
            TFFLogUtil.e(TAG, str);

            return;
        }

        // These refusal codes also pass their result in arg1 of STOP_MOVIE and then show a
        // receiver-specific dialog through gHandler.
        if (rst_cmdInfo.result == 3
                || rst_cmdInfo.result == 5
                || rst_cmdInfo.result == 6
                || rst_cmdInfo.result == 10) {



            str = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =3";
            TFFLogUtil.e(TAG, str);

            if(cmdInfo.movieType == EnumMovieType.video.value){
                tmpStatus = AppStatusManager.EnumAppStatus.stoping_video;
                AppStatusManager.setAppStatus(tmpStatus);
            } else if(cmdInfo.movieType == EnumMovieType.music.value) {
                tmpStatus = AppStatusManager.EnumAppStatus.stoping_music;
                AppStatusManager.setAppStatus(tmpStatus);
            } else if(cmdInfo.movieType == EnumMovieType.photo.value) {
                tmpStatus = AppStatusManager.EnumAppStatus.stoping_photo;
                AppStatusManager.setAppStatus(tmpStatus);

            }
            str = "dealMoviePlay after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =3";
            TFFLogUtil.e(TAG, str);


            Message msg_cert = Message.obtain();
            msg_cert.what = What.STOP_MOVIE;
            msg_cert.arg1 = rst_cmdInfo.result;

            procStopWait(msg_cert);
            WebServerManager.getInstance().stopServer(TAG + " case What.STOP_MOVIE");

            // 写入当前status值和ip地址
            str = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =4";
            TFFLogUtil.e(TAG, str);
            AppStatusManager.setAppStatusWithIp(AppStatusManager.EnumAppStatus.free,"0.0.0.0");
            str = "dealMoviePlay after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =4";
            TFFLogUtil.e(TAG, str);

            Message msg_tips = Message.obtain();
            msg_tips.what = What.DIALOG_BY_RECEIVER;

            if (rst_cmdInfo.result == 3 ){
                msg_tips.obj = getText(R.string.airplay_playing);

            } else  if (rst_cmdInfo.result == 5 ){
                msg_tips.obj = getText(R.string.lockmode_playing);

            } else  if (rst_cmdInfo.result == 6 ){
                msg_tips.obj = getText(R.string.masterpapa_playing);

            } else  if (rst_cmdInfo.result == 10 ){
                msg_tips.obj = getText(R.string.is_one_cast_multi_mode);

            }


            GlobalData.gHandler.sendMessage(msg_tips);
            ObjectPool.freeCmdInfo(rst_cmdInfo);

        } else if (rst_cmdInfo.result == 4) {

            String logText;
            logText = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =5";
            TFFLogUtil.e(TAG, logText);

            if(cmdInfo.movieType == EnumMovieType.video.value){
                tmpStatus = AppStatusManager.EnumAppStatus.stoping_video;
                AppStatusManager.setAppStatus(tmpStatus);
            } else if(cmdInfo.movieType == EnumMovieType.music.value) {
                tmpStatus = AppStatusManager.EnumAppStatus.stoping_music;
                AppStatusManager.setAppStatus(tmpStatus);
            } else if(cmdInfo.movieType == EnumMovieType.photo.value) {
                tmpStatus = AppStatusManager.EnumAppStatus.stoping_photo;
                AppStatusManager.setAppStatus(tmpStatus);

            }
            logText = "dealMoviePlay after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =5";
            TFFLogUtil.e(TAG, logText);

            Message msg_cert = Message.obtain();
            msg_cert.what = What.STOP_MOVIE;
            msg_cert.arg1 = 0;

            procStopWait(msg_cert);
            WebServerManager.getInstance().stopServer(TAG + " case What.STOP_MOVIE");

            // 写入当前status值和ip地址
            logText = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =6";
            TFFLogUtil.e(TAG, logText);
            AppStatusManager.setAppStatusWithIp(AppStatusManager.EnumAppStatus.free,"0.0.0.0");
            logText = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =6";
            TFFLogUtil.e(TAG, logText);

            HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_ERROR);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
        } else {
//            收到服务器在线消息，播放成功
            DeviceInfo device = GlobalData.getDevice(rst_cmdInfo.dst_ip.toString());
            if (null != device) {
                if (1 == device.isUsePinCode) {
                    device.INI_PINCODE = 0;
                    device.PINCODE = 0;
                    device.isUsePinCode = 0;
                    GlobalData.PINCODE = 0;
                }
            }

            Message msg = Message.obtain();
            msg.what = What.START_MOVIE;
            msg.arg1 = 0;
            HandlerManager.getInstance().sendMessage(msg);

            //记录上次连接信息
            SpUtils.setParam("spkey_last_play_ip", rst_cmdInfo.dst_ip.toString());

            // The first stamp restarts PlaytimeoutThread's window before the status changes to
            // played_X, so the new state is not timed out at once.
            lastStopResetTime = SystemClock.uptimeMillis();


            // 写入播放成功
            if(rst_cmdInfo.movieType == EnumMovieType.video.value){
                tmpStatus = AppStatusManager.EnumAppStatus.played_video;

            } else if(rst_cmdInfo.movieType == EnumMovieType.music.value) {
                tmpStatus = AppStatusManager.EnumAppStatus.played_music;

            } else if(rst_cmdInfo.movieType == EnumMovieType.photo.value) {
                tmpStatus = AppStatusManager.EnumAppStatus.played_photo;

            }

            str = "dealMoviePlay exit,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus();
            TFFLogUtil.e(TAG, str);

            // 写入当前status值和ip地址
            AppStatusManager.setAppStatusWithIp(tmpStatus,rst_cmdInfo.dst_ip.toString());

            str = "dealMoviePlay exit,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus();
            TFFLogUtil.e(TAG, str);


            GlobalData.addDevice(rst_cmdInfo.dst_ip.toString(), System.currentTimeMillis());
            lastStopResetTime = SystemClock.uptimeMillis();
            ObjectPool.freeCmdInfo(rst_cmdInfo);
        }
    }

    @Override
    public void onCreate() {
        LogS.d();
        super.onCreate();

        TFFLogUtil.w(TAG, "\n\n\n\n----onCreate----SDK_BUILD_TIME = 20240606-16:01:00");
        // Only heightPixels is kept, in displayHeight. The real size read into outSize is not
        // stored.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        Point outSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(outSize);
        displayHeight = displayMetrics.heightPixels;

        // One try covers every bind. A SocketException on any of them skips all later sockets and
        // their threads; the dispatch and check threads below start either way.
        try {
            // Each socket is created unbound so that setReuseAddress can be applied before bind,
            // as the option requires. Without it, the receive socket binding the same port 6889
            // next would fail.
            cmdSendSocket = new DatagramSocket(null);
            cmdSendSocket.setReuseAddress(true);
            cmdSendSocket.bind(new InetSocketAddress(6889));

            // Each thread starts right after its socket field is set, because the thread reads
            // that field from its first pass.
            new SendCmdThread().start();

            cmdReceiveSocket = new DatagramSocket(null);
            cmdReceiveSocket.setReuseAddress(true);
            cmdReceiveSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6889));

            new UdpCmdReceiver().start();

            statusSendSocket = new DatagramSocket(null);
            statusSendSocket.setReuseAddress(true);
            statusSendSocket.bind(new InetSocketAddress(6890));

            new CommandSendThread().start();

            statusReceiveSocket = new DatagramSocket(null);
            statusReceiveSocket.setReuseAddress(true);
            statusReceiveSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6890));
            new UdpStatusReceiver().start();


            broadcastSendSocket = new DatagramSocket(null);
            broadcastSendSocket.setReuseAddress(true);
            broadcastSendSocket.bind(new InetSocketAddress(6891));
            // SO_BROADCAST must be on before a datagram can be sent to a broadcast address.
            broadcastSendSocket.setBroadcast(true);
            new SendBroadcastThread().start();

            broadcastReceiveSocket = new DatagramSocket(null);
            broadcastReceiveSocket.setReuseAddress(true);
            broadcastReceiveSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6891));
            broadcastReceiveSocket.setBroadcast(true);

            new UdpBroadcastReceiver().start();


            moviePosReceiveSocket = new DatagramSocket(null);
            moviePosReceiveSocket.setReuseAddress(true);
            moviePosReceiveSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6789));

            new MoviePosReceiver().start();


            photoScaleSendSocket = new DatagramSocket(null);
            photoScaleSendSocket.setReuseAddress(true);
            photoScaleSendSocket.bind(new InetSocketAddress(6788));

            new SendPhotoScaleThread().start();

            photoScaleReceiveSocket = new DatagramSocket(null);
            photoScaleReceiveSocket.setReuseAddress(true);
            photoScaleReceiveSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6788));

            new PhotoScaleReceiver().start();

            devConnectSendSocket = new DatagramSocket(null);
            devConnectSendSocket.setReuseAddress(true);
            devConnectSendSocket.bind(new InetSocketAddress(6787));

            new SendMobileDevConnectTakeThread().start();

            smallBallSocket = new DatagramSocket(null);
            smallBallSocket.setReuseAddress(true);
            smallBallSocket.bind(new InetSocketAddress(6786));

            new SmallBallUiReceiver().start();

            heartbeatReceiveSocket = new DatagramSocket(null);
            heartbeatReceiveSocket.setReuseAddress(true);
            heartbeatReceiveSocket.bind(new InetSocketAddress(6785));

            new UdpHeartbeatReceiver().start();

            devConnectReceiveSocket = new DatagramSocket(null);
            devConnectReceiveSocket.setReuseAddress(true);
            devConnectReceiveSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6787));

            new MobileDevConnectReceiver().start();
        } catch (SocketException e) {
            e.printStackTrace();
        }

        // Encoder and player setup run after the sockets, whether or not every bind succeeded.
        videoRecordThread.init();

        playController.init();


        // These threads use queues or the TCP managers rather than the sockets bound above, so
        // they start even after a bind failure.
        new CmdDispatchThread().start();
        new UnactiveCmdThread().start();
        new PlaytimeoutThread().start();
        new HeartbeatReconnectThread().start();
        new CommandReconnectThread().start();
        new DeviceTimeoutCheckThread().start();
        new SmallBallUiTimeOutCheckThread().start();
        new ConnectCheckThread().start();
        new MouseEventThread().start();

        String str = SpUtils.getParam("spkey_last_play_ip");
        if (!str.isEmpty()) {
            if (!str.equals("0.0.0.0")) {
                TFFLogUtil.e(TAG, "UdpService.oncreate() call sendStopAllNotify()");
                sendStopAll(str);
                queueDisconnectRequest(str);
            }
        }

        mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        int isPermission = GlobalData.checkHasCanDrawOverlaysPermission();
        TFFLogUtil.e(TAG, "initIsNeedKeepScreenOn() hasPermission=" + isPermission);
        if (isPermission == 0) {
            initOverlayWindow();
        }
        // The TCP managers are created last. Until then connectTcpSockets returns 2 and the
        // reconnect threads skip their reconnects.
        cmdTcpManager = new ClientCmdTcpManager();
        LogS.e("ClientCmdTcpThreadMgr", "init() enter.");
        heartbeatTcpClient = new TcpClient();
        TFFLogUtil.e("heartbeat_tcp", "init() enter.");
    }

    /**
     * Runs on CmdDispatchThread for command 8. Each refusal result gets its own message: 3 a
     * dialog, 4 the pincode prompt, 5 and 6 the mode refusals, 8 not allowed, 10 and 21
     * REFUSE_PLAY_BY_SOME_REASON with the result in arg1. Other replies are parsed into the
     * server's port and sizes.
     */
    public void dealServerScreenPlay(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealServerScreenPlay() ");
        CmdInfo rst_cmdInfo = blockTakeAfterSendCmd(cmdInfo, UdpService.cmdReplyQueue);
        byte uiFormat = 0;
        TFFLogUtil.e(TAG, "dealServerScreenPlay()  cmdInfo = null is " + (rst_cmdInfo == null));
        if (null == rst_cmdInfo) {
            Message msg_cert = Message.obtain();
            msg_cert.what = What.REQUEST_TIMEOUT;
            msg_cert.arg1 = 0;
            procTimeoutWait(msg_cert);
            return;
        }

        TFFLogUtil.e(TAG, "dealServerScreenPlay() cmdInfo.result=" + rst_cmdInfo.result);
        if (rst_cmdInfo.result == 3) {
            Message msg_tips = Message.obtain();
            msg_tips.what = What.DIALOG_BY_RECEIVER;
            msg_tips.obj = getText(R.string.airplay_playing);
            GlobalData.gHandler.sendMessage(msg_tips);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 4) {
            HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_ERROR);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 5) {
            HandlerManager.getInstance().sendEmptyMessage(What.REFUSE_PLAY_BY_LOCK_MODE);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 6) {
            HandlerManager.getInstance().sendEmptyMessage(What.REFUSE_PLAY_BY_MASTER_PAPA_MODE);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 8) {
            HandlerManager.getInstance().sendEmptyMessage(What.SERVER_NOT_ALLOW);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 10) {
            Message msg_tips = Message.obtain();
            msg_tips.what = What.REFUSE_PLAY_BY_SOME_REASON;
            msg_tips.obj = getText(R.string.is_one_cast_multi_mode);
            msg_tips.arg1 = rst_cmdInfo.result;
            HandlerManager.getInstance().sendMessage(msg_tips);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 21) {
            Message msg_tips = Message.obtain();
            msg_tips.what = What.REFUSE_PLAY_BY_SOME_REASON;
            msg_tips.obj = getText(R.string.is_one_cast_multi_mode);
            msg_tips.arg1 = rst_cmdInfo.result;
            HandlerManager.getInstance().sendMessage(msg_tips);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }

        DeviceInfo device = GlobalData.getDevice(rst_cmdInfo.dst_ip.toString());
        if (null != device) {
            if (1 == device.isUsePinCode) {
                device.INI_PINCODE = 0;
                device.PINCODE = 0;
                device.isUsePinCode = 0;
                GlobalData.PINCODE = 0;
            }
        }

        // reply layout: port (13..16), screen size (17..20), remote size (21..24), formats (25..28)
        if (rst_cmdInfo.data == null || rst_cmdInfo.data.length < 26) {
            TFFLogUtil.e(TAG, "dealServerScreenPlay() reply too short");
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        byte[] portBytes = new byte[4];
        portBytes[0] = rst_cmdInfo.data[13];
        portBytes[1] = rst_cmdInfo.data[14];
        portBytes[2] = rst_cmdInfo.data[15];
        portBytes[3] = rst_cmdInfo.data[16];
        int serverPort = ByteUtils.bytes2Int(portBytes);

        byte[] screenWidthBytes = new byte[2];
        screenWidthBytes[0] = rst_cmdInfo.data[17];
        screenWidthBytes[1] = rst_cmdInfo.data[18];
        short screenWidth = ByteUtils.bytes2Short(screenWidthBytes);

        byte[] screenHeightBytes = new byte[2];
        screenHeightBytes[0] = rst_cmdInfo.data[19];
        screenHeightBytes[1] = rst_cmdInfo.data[20];
        short screenHeight = ByteUtils.bytes2Short(screenHeightBytes);

        byte[] remoteWidthBytes = new byte[2];
        remoteWidthBytes[0] = rst_cmdInfo.data[21];
        remoteWidthBytes[1] = rst_cmdInfo.data[22];
        short remoteWidth = ByteUtils.bytes2Short(remoteWidthBytes);

        byte[] remoteHeightBytes = new byte[2];
        remoteHeightBytes[0] = rst_cmdInfo.data[23];
        remoteHeightBytes[1] = rst_cmdInfo.data[24];
        short remoteHeight = ByteUtils.bytes2Short(remoteHeightBytes);

        byte[] data = rst_cmdInfo.data;
        byte dataFormat = data[25];
        byte modeFormat;
        byte statusFormat;
        // Replies without the optional bytes report 0 for mode and status. uiFormat keeps its
        // initial 0.
        if (rst_cmdInfo.data_len > 13 && data.length > 28) {
            uiFormat = data[26];
            modeFormat = data[27];
            statusFormat = data[28];
        } else {
            modeFormat = 0;
            statusFormat = 0;
        }

        // Stored globally so that other code can reach the server screen after this message.
        GlobalData.g_server_screen_listen_port = serverPort;
        GlobalData.g_server_screen_width = screenWidth;
        GlobalData.g_server_screen_height = screenHeight;
        TFFLogUtil.e(TAG, "dealServerScreenPlay() server_port = " + serverPort
                + " , screen_width = " + screenWidth
                + " , screen_height = " + screenHeight
                + " , remote_width = " + remoteWidth
                + ", remote_height = " + remoteHeight
                + ", data_format = " + dataFormat);

        Message msg = Message.obtain();
        msg.what = What.SERVER_SCREEN_READY;
        Bundle bundle = new Bundle();
        bundle.putInt("server_port", serverPort);
        bundle.putInt("screen_width", screenWidth);
        bundle.putInt("screen_height", screenHeight);
        bundle.putInt("remote_width", remoteWidth);
        bundle.putInt("remote_height", remoteHeight);
        bundle.putInt("data_format", dataFormat);
        bundle.putInt("ui_format", uiFormat);
        bundle.putInt("mode_format", modeFormat);
        bundle.putInt("status_format", statusFormat);
        msg.setData(bundle);

        // In SDK play mode the PlayController starts pulling the screen itself. If it is missing,
        // the same message goes out as MSG_OPEN_SOCKET_FAILED with the segment id in arg1.
        if (GlobalData.g_server_screen_play_by_sdk == 1) {
            PlayController controller = this.playController;
            if (controller != null) {
                controller.setDataFormat(dataFormat);
                this.playController.startPlay(GlobalData.CURRENT_SELECTED_IP, serverPort, GlobalData.getSceenSegId());
            } else {
                msg.what = What.MSG_OPEN_SOCKET_FAILED;
                msg.arg1 = GlobalData.sceenSegId;
            }
        }
        HandlerManager.getInstance().sendMessage(msg);
        // Restarts the play-timeout window, as a successful start does for the other play paths.
        lastStopResetTime = SystemClock.uptimeMillis();
        ObjectPool.freeCmdInfo(rst_cmdInfo);
    }

    /**
     * 连接检测线程
     * Every 3 s, after sleeping first, so the first check runs about 3 s after start.
     */
    class ConnectCheckThread extends Thread {
        @Override
        public void run() {
            while (running) {

                SystemClock.sleep(3000);

                // Requests are queued when no IP is selected or when the device already counts as
                // connected. A selected but unconnected device is left alone, and the request may
                // carry an empty IP.
                // queueConnectRequest drops an empty IP, so in practice a request goes out only
                // every 3 s while a device is connected.
                if (!TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP) && !GlobalData.isDeviceConnected) {
                    continue;
                }

                queueConnectRequest(GlobalData.CURRENT_SELECTED_IP);
            }
        }
    }

    /**
     * Any datagram on heartbeatReceiveSocket counts as a heartbeat; its content is not inspected.
     */
    class UdpHeartbeatReceiver extends Thread {
        @Override
        public void run() {
            super.run();

            // The buffer holds only 4 bytes, and longer datagrams are cut short, which does not
            // matter because their content is ignored.
            byte[] buf = new byte[4];
            DatagramPacket socketReceivePacket = new DatagramPacket(buf, 4);

            while (running) {
                try {
                    heartbeatReceiveSocket.receive(socketReceivePacket);
                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "UdpHeartbeatReceiver() call socketReceiveHeartbeat.receive() cause Exception" + ",e=" + e.getMessage());
                    e.printStackTrace();
                    continue;
                }

                socketReceivePacket.getData();

                // Any datagram counts as activity. The stamp is wall-clock time, compared with
                // System.currentTimeMillis by SmallBallUiTimeOutCheckThread.
                refreshActivityTime();
            }
        }
    }

    /**
     * Reads the activity stamp under the same lock that refreshActivityTime holds while writing
     * it.
     */
    static long getLastActivityTime(final UdpService service) {
        service.lock.lock();
        long time = service.lastActivityTime;
        service.lock.unlock();
        return time;
    }

    // Opens the TCP socket to dstIp, then asks for the pincode status or checks the given pincode
    public int connectTcp(String dstIp, String pincode){
        // Returns 1 for a missing IP or 0.0.0.0. Otherwise it returns connectTcpSockets' code: 0
        // when connected, 2–4 for failures. On 0 it asks for the pincode state (179, answered in
        // handlePincodeStatus), or, when a pincode is given, checks it with command 180.
        int result;
        if(dstIp == null || dstIp.equals("") || dstIp.equals("0.0.0.0")){
            result = 1;
        }else{
            TFFLogUtil.e(TAG, "openTcpSocketAndTryConnect() ip=" + dstIp + ", pincode = " + (TextUtils.isEmpty(pincode) ? "" : "****") +", supportTcp = " + GlobalData.get_tag_support_tcp());
            result = connectTcpSockets(dstIp);
            // A TCP failure reports MOBILE_DEV_CONNECT_FAILED with arg1 1 and the IP, and marks
            // the device as not connected.
            if (result != 0) {
                Message msg = Message.obtain();
                msg.what = What.MOBILE_DEV_CONNECT_FAILED;
                msg.arg1 = 1;
                msg.obj = dstIp;
                HandlerManager.getInstance().sendMessageDelayed(msg, 0L);
                GlobalData.isDeviceConnected = false;
            } else {
                // Both watchdog stamps start counting from the moment of connection, so neither
                // reconnects nor times out right away.
                lastTimeoutResetTime = SystemClock.uptimeMillis();
                lastStopResetTime = SystemClock.uptimeMillis();
                if(TextUtils.isEmpty(pincode)){
                    TFFLogUtil.e(TAG, (new StringBuilder("sendGetPincodeStatusCmd() info:  dst_ip=")).append(dstIp).toString());
                    sendCmdNoMovie((short) 179, dstIp, 6889);
                }else{
                    sendCheckPincode(dstIp, pincode);
                }
                result = 0;
            }
        }
        return result;
    }
    /**
     * Sets defaults. inputContent, appPackageName and photoName stay null, so they must be assigned
     * before a command 197, 38 or 199 packet is built, since fillPacket calls getBytes on them.
     */
    public UdpService() {
        lastActivityTime = 0L;
        lock = new ReentrantLock();
        projectionResultData = null;
        cameraStatus = 0;
        volumeProgress = 0;
        mediaVolumeType = 0;
        mediaVolumePos = 0;
        reserveData = new byte[72];
        rotation = 0;
        microphoneStatus = 0;
        documentName = "";
        documentSize = 0L;
        documentModifiedDate = 0L;
        pincodeText = "";
        cursorMode = 0;
        cmdTcpManager = null;
        heartbeatTcpClient = null;
        downRawY = 0.0F;
        downY = 0.0F;
    }


    /**
     * Queues command 5 with movie type nothing (0), the current status IP and the given stop
     * type, for port 6889.
     */
    public void sendMirrorStop(int stopType) {
        // Used by UnactiveCmdThread when the receiver itself stops mirroring. The stop type
        // chooses the branch in dealMirrorStop.
        TFFLogUtil.e(TAG, "sendMirrorStop(stop_type) stop_type = " + stopType);
        String statusIp = AppStatusManager.getStatusIp();
        queueCmdWithStop((short) 5, EnumMovieType.nothing.value, stopType, statusIp, 6889);
    }

    /**
     * Hands out increasing indexes under recvLock, starting at 106. Once cmdAppCode passes 30000
     * it is no longer advanced, and cmdMovieCode (105) is returned instead.
     */
    private short nextCmdIndex() {
        recvLock.lock();
        int next = cmdAppCode;
        short index;
        if (next > 30000) {
            index = cmdMovieCode;
        } else {
            next++;
            index = (short) next;
            cmdAppCode = index;
        }
        recvLock.unlock();
        return index;
    }
    static String normalizeIp(final UdpService service, final String dst_ip) {
        ipLock.lock();
        String s = null;
        if (dst_ip != null) {
            s = dst_ip.replace("/", "");
            if ((s.equals("::1")) || (s.equals("0.0.0.0")))
                s = null;
        }

        ipLock.unlock();

        return s;

    }

    /**
     * Prunes stale devices, runs a broadcast task on the executor, and posts
     * GET_DEVICE_LIST_TIMEOUT after 2000 ms, so the UI can end its search even when no device
     * answers.
     */
    public void startBackgroundTasks() {
        GlobalData.removeOldDevice();
        TaskExecutor.getInstance().execute(new UdpBroadcastTask(this));
        HandlerManager.getInstance().sendEmptyMessageDelayed(What.GET_DEVICE_LIST_TIMEOUT, 2000L);
    }

    static void fillPacket(final UdpService service, final CmdInfo cmdInfo, final MemData memData) {
        int cmd_header_len = 0;
        // cmd_header_len is the body length after the 13-byte header. It is written into bytes
        // 7–10 and added to data_len. Commands not listed, such as 5, 22 or 179, get 0 and go out
        // as the bare 13-byte header.
        switch (cmdInfo.cmdId) {
            default:
                break;
            case 28:
                cmd_header_len = 2;
                break;
            case 27:
                cmd_header_len = 4;
                break;
            case 8:
            case 33:
            case 39:
            case 40:
                cmd_header_len = 5;
                break;
            case 41:
            case 198:
                cmd_header_len = 6;
                break;
            case 195:
                cmd_header_len = 9;
                break;
            case 36:
                cmd_header_len = 13;
                break;
            case 35:
                cmd_header_len = 15;
                break;
            case 49:
                cmd_header_len = 17;
                break;
            case 180:
                cmd_header_len = 21;
                break;
            case 196:
                cmd_header_len = 72;
                break;
            case 4:
            case 68:
                cmd_header_len = 86;
                break;
            case 38:
                cmd_header_len = 261;
                break;
            case 199:
                cmd_header_len = 341;
                break;
            case 19:
            case 21:
            case 197:
                cmd_header_len = 525;
        }
        // The buffer must hold 13 + cmd_header_len bytes. SendCmdThread uses 1024;
        // SendPhotoScaleThread uses 28, which exactly fits command 35 (13 + 15).
        byte[] bytes = memData.data;
        bytes[0] = -1;
        // Only the low byte of the movie type is sent, and byte 2 is always 0, while receivers
        // here read bytes 1–2 as a short. Multi-byte values go low byte first.
        bytes[1] = (byte) (0xFF & cmdInfo.movieType >> 0);
        bytes[2] = 0;
        bytes[3] = (byte) (0xFF & cmdInfo.cmdId >> 0);
        bytes[4] = (byte) (0xFF & cmdInfo.cmdId >> 8);
        bytes[5] = (byte) (0xFF & cmdInfo.cmdIndex >> 0);
        bytes[6] = (byte) (0xFF & cmdInfo.cmdIndex >> 8);
        bytes[7] = (byte) (0xFF & cmd_header_len >> 0);
        bytes[8] = (byte) (0xFF & cmd_header_len >> 8);
        bytes[9] = (byte) (0xFF & cmd_header_len >> 16);
        bytes[10] = (byte) (0xFF & cmd_header_len >> 24);
        // Byte 11 carries cmdInfo.result as the entry holds it. When a reply entry is reused for
        // command 5, its result is sent back.
        bytes[11] = cmdInfo.result;
        bytes[12] = 0;
        int data_len = 13;
        memData.data_len = data_len;
        // Command 4 is 99 bytes: name at 13–76, record width at 77–78, height at 79–80, pincode at
        // 86–89, and byte 98 set to 1.
        if (cmdInfo.cmdId == 4) {
            byte[] temName = null;
            temName = ByteUtils.stringToBytes(GlobalData.DEVICE_NAME, 64);
            short screenWidth = (short) GlobalData.RECORD_WIDTH;
            short screenHeight = (short) GlobalData.RECORD_HEIGHT;
            int pincode = GlobalData.PINCODE;
            System.arraycopy(temName, 0, memData.data, 13, 64);
            memData.data[77] = (byte) (0xFF & screenWidth >> 0);
            memData.data[78] = (byte) (0xFF & screenWidth >> 8);
            memData.data[79] = (byte) (0xFF & screenHeight >> 0);
            memData.data[80] = (byte) (0xFF & screenHeight >> 8);
            memData.data[81] = 0;
            memData.data[82] = 0;
            memData.data[83] = 0;
            memData.data[84] = 0;
            memData.data[85] = 0;
            memData.data[86] = (byte) (0xFF & pincode >> 0);
            memData.data[87] = (byte) (0xFF & pincode >> 8);
            memData.data[88] = (byte) (0xFF & pincode >> 16);
            memData.data[89] = (byte) (0xFF & pincode >> 24);
            memData.data[90] = 0;
            memData.data[91] = 0;
            memData.data[92] = 0;
            memData.data[93] = 0;
            memData.data[94] = 0;
            memData.data[95] = 0;
            memData.data[96] = 0;
            memData.data[97] = 0;
            memData.data[98] = 1;
        } else if (cmdInfo.cmdId == 21) {
            byte[] byte_title = null;
            byte[] byte_name = null;
            byte[] byte_model = null;
            byte[] byte_version = null;
            if (TextUtils.isEmpty(service.movieFileName)) {
                service.movieFileName = "";
            }
            byte_title = ByteUtils.stringToBytes(service.movieFileName, 320);
            // The length is the byte count in the default charset, not the character count.
            // Example: "clip.mp4" stores 8 at bytes 338–341.
            int title_len = service.movieFileName.getBytes().length;
            int pincode = GlobalData.PINCODE;
            byte_name = ByteUtils.stringToBytes(service.deviceName, 64);
            byte_model = ByteUtils.stringToBytes(service.deviceModel, 64);
            byte_version = ByteUtils.stringToBytes(service.deviceVersion, 64);
            // Written inverted: 1 when isConnected is false.
            memData.data[13] = (byte) (!service.isConnected ? 1 : 0);
            memData.data[14] = -14;
            memData.data[15] = 26;
            memData.data[16] = 0;
            memData.data[17] = 0;
            System.arraycopy(byte_title, 0, memData.data, 18, 320);
            memData.data[338] = (byte) (0xFF & title_len >> 0);
            memData.data[339] = (byte) (0xFF & title_len >> 8);
            memData.data[340] = (byte) (0xFF & title_len >> 16);
            memData.data[341] = (byte) (0xFF & title_len >> 24);
            memData.data[342] = (byte) (0xFF & pincode >> 0);
            memData.data[343] = (byte) (0xFF & pincode >> 8);
            memData.data[344] = (byte) (0xFF & pincode >> 16);
            memData.data[345] = (byte) (0xFF & pincode >> 24);
            System.arraycopy(byte_name, 0, memData.data, 346, 64);
            System.arraycopy(byte_model, 0, memData.data, 410, 64);
            System.arraycopy(byte_version, 0, memData.data, 474, 64);
        } else if (cmdInfo.cmdId == 33) {
            // Example: moviePos 90000 (0x15F90) gives bytes 14–17 = 0x90, 0x5F, 0x01, 0x00, in an
            // 18-byte packet.
            memData.data[13] = 0;
            int temp_pos = service.moviePos;
            memData.data[14] = (byte) (0xFF & temp_pos >> 0);
            memData.data[15] = (byte) (0xFF & temp_pos >> 8);
            memData.data[16] = (byte) (0xFF & temp_pos >> 16);
            memData.data[17] = (byte) (0xFF & temp_pos >> 24);
        } else if (cmdInfo.cmdId == 35) {
            byte[] temp_x = ByteUtils.float2Bytes(service.touchX);
            byte[] temp_y = ByteUtils.float2Bytes(service.touchY);
            byte[] temp_pressure = ByteUtils.float2Bytes(service.touchPressure);
            memData.data[13] = service.cmdIndexSeed;
            memData.data[14] = temp_x[0];
            memData.data[15] = temp_x[1];
            memData.data[16] = temp_x[2];
            memData.data[17] = temp_x[3];
            memData.data[18] = temp_y[0];
            memData.data[19] = temp_y[1];
            memData.data[20] = temp_y[2];
            memData.data[21] = temp_y[3];
            memData.data[22] = temp_pressure[0];
            memData.data[23] = temp_pressure[1];
            memData.data[24] = temp_pressure[2];
            memData.data[25] = temp_pressure[3];
            memData.data[26] = service.lastMoveCode;
            memData.data[27] = service.lastTouchCode;
        } else if (cmdInfo.cmdId == 195) {
            // Command 195 is 22 bytes: cameraId at 13, frame counter at 14–17, channel count at
            // 18–21.
            byte[] temp_frame_seq = ByteUtils.int2Bytes(service.frameCounter);
            byte[] temp_channel_num = ByteUtils.int2Bytes(service.channelCount);
            memData.data[13] = (byte) service.cameraId;
            System.arraycopy(temp_frame_seq, 0, memData.data, 14, temp_channel_num.length);
            System.arraycopy(temp_channel_num, 0, memData.data, 18, temp_channel_num.length);
        } else if (cmdInfo.cmdId == 197) {
            // Command 197 is 538 bytes: byte count at 14–17, then the text padded to 480 bytes at
            // 18–497.
            byte[] byte_content = ByteUtils.stringToBytes(service.inputContent, 480);
            int content_len = service.inputContent.getBytes().length;
            memData.data[13] = 0;
            memData.data[14] = (byte) (0xFF & content_len >> 0);
            memData.data[15] = (byte) (0xFF & content_len >> 8);
            memData.data[16] = (byte) (0xFF & content_len >> 16);
            memData.data[17] = (byte) (0xFF & content_len >> 24);
            System.arraycopy(byte_content, 0, memData.data, 18, 480);
        } else if (cmdInfo.cmdId == 196) {
            // Command 196 is 85 bytes. The 72 reserve bytes cover 13–84, including byte 13.
            memData.data[13] = (byte) service.cameraId;
            System.arraycopy(service.reserveData, 0, memData.data, 13, 72);
        } else if (cmdInfo.cmdId == 8) {
            // Command 8 is 18 bytes: 1 at byte 13 and the pincode at 14–17.
            int pincode = GlobalData.PINCODE;
            memData.data[13] = 1;
            memData.data[14] = (byte) (0xFF & pincode >> 0);
            memData.data[15] = (byte) (0xFF & pincode >> 8);
            memData.data[16] = (byte) (0xFF & pincode >> 16);
            memData.data[17] = (byte) (0xFF & pincode >> 24);
        } else if (cmdInfo.cmdId == 19) {
            // Command 19 layout: name padded to 320 bytes at 18, its byte count at 338–341,
            // pincode at 342–345, size at 346–353, modified date at 354–361.
            byte[] byte_document_name = null;
            if (TextUtils.isEmpty(service.documentName)) {
                service.documentName = "";
            }
            byte_document_name = ByteUtils.stringToBytes(service.documentName, 320);
            int document_name_len = service.documentName.getBytes().length;
            int pincode = GlobalData.PINCODE;
            byte[] temp_document_size = ByteUtils.long2Byte(service.documentSize);
            byte[] temp_modified_date = ByteUtils.long2Byte(service.documentModifiedDate);
            memData.data[342] = (byte) (0xFF & pincode >> 0);
            memData.data[343] = (byte) (0xFF & pincode >> 8);
            memData.data[344] = (byte) (0xFF & pincode >> 16);
            memData.data[345] = (byte) (0xFF & pincode >> 24);
            memData.data[13] = 0;
            memData.data[14] = -14;
            memData.data[15] = 26;
            memData.data[16] = 0;
            memData.data[17] = 0;
            System.arraycopy(byte_document_name, 0, memData.data, 18, 320);
            memData.data[338] = (byte) (0xFF & document_name_len >> 0);
            memData.data[339] = (byte) (0xFF & document_name_len >> 8);
            memData.data[340] = (byte) (0xFF & document_name_len >> 16);
            memData.data[341] = (byte) (0xFF & document_name_len >> 24);
            memData.data[342] = (byte) (0xFF & pincode >> 0);
            memData.data[343] = (byte) (0xFF & pincode >> 8);
            memData.data[344] = (byte) (0xFF & pincode >> 16);
            memData.data[345] = (byte) (0xFF & pincode >> 24);
            System.arraycopy(temp_document_size, 0, memData.data, 346, 8);
            System.arraycopy(temp_modified_date, 0, memData.data, 354, 8);
        } else if (cmdInfo.cmdId == 180) {
            byte[] temp_pincode = ByteUtils.stringToBytes(service.pincodeText, 20);
            int pincode_length = service.pincodeText.getBytes().length;
            // The pincode's byte length takes one byte, ahead of the 20-byte padded text at 14-33.
            memData.data[13] = (byte) pincode_length;
            System.arraycopy(temp_pincode, 0, memData.data, 14, 20);
        } else if (cmdInfo.cmdId == 199) {
            // Command 199 is 354 bytes: the photo name padded to 320 bytes at 18, its byte count
            // at 338–341.
            byte[] temp = ByteUtils.stringToBytes(service.photoName, 320);
            int tempLen = service.photoName.getBytes().length;
            TFFLogUtil.e(TAG, (new StringBuilder("getPacketData() photoLength=")).append(tempLen).toString());
            memData.data[13] = 0;
            memData.data[14] = -14;
            memData.data[15] = 26;
            memData.data[16] = 0;
            memData.data[17] = 0;
            System.arraycopy(temp, 0, memData.data, 18, 320);
            memData.data[338] = (byte) (0xFF & tempLen >> 0);
            memData.data[339] = (byte) (0xFF & tempLen >> 8);
            memData.data[340] = (byte) (0xFF & tempLen >> 16);
            memData.data[341] = (byte) (0xFF & tempLen >> 24);
        } else if (cmdInfo.cmdId == 36) {
            // Command 36: five fixed bytes at 13-17, then snapshotId as 4 bytes at 18-21 and the
            // pincode at 22-25.
            byte[] temp_snapshot_id = ByteUtils.int2Bytes(service.snapshotId);
            int pincode = GlobalData.PINCODE;
            memData.data[13] = 0;
            memData.data[14] = -16;
            memData.data[15] = 26;
            memData.data[16] = 0;
            memData.data[17] = 0;
            System.arraycopy(temp_snapshot_id, 0, memData.data, 18, 4);
            memData.data[22] = (byte) (0xFF & pincode >> 0);
            memData.data[23] = (byte) (0xFF & pincode >> 8);
            memData.data[24] = (byte) (0xFF & pincode >> 16);
            memData.data[25] = (byte) (0xFF & pincode >> 24);
        } else if (cmdInfo.cmdId == 39) {
            // Command 39 is 18 bytes: cursor mode at 13 and the pincode at 14–17.
            memData.data[13] = (byte) service.cursorMode;
            int pincode = GlobalData.PINCODE;
            memData.data[14] = (byte) (0xFF & pincode >> 0);
            memData.data[15] = (byte) (0xFF & pincode >> 8);
            memData.data[16] = (byte) (0xFF & pincode >> 16);
            memData.data[17] = (byte) (0xFF & pincode >> 24);
        } else if (cmdInfo.cmdId == 38) {
            // Command 38: the length goes at 14-17, followed by the package name padded to 256
            // bytes at 18-273, which is 13 + 261 - 1.
            byte[] temp_content = ByteUtils.stringToBytes(service.appPackageName, 256);
            byte[] temp_length = ByteUtils.int2Bytes(service.appPackageName.getBytes().length);
            memData.data[13] = 0;
            System.arraycopy(temp_length, 0, memData.data, 14, 4);
            System.arraycopy(temp_content, 0, memData.data, 18, 256);
        } else if (cmdInfo.cmdId == 40) {
            // Command 40 is 18 bytes, with the rotation at 14–17.
            byte[] temp_rotation = ByteUtils.int2Bytes(service.rotation);
            memData.data[13] = 0;
            System.arraycopy(temp_rotation, 0, memData.data, 14, 4);
        } else if (cmdInfo.cmdId == 41) {
            // Command 41 is 19 bytes, with the microphone status at 14.
            memData.data[13] = 0;
            memData.data[14] = (byte) service.microphoneStatus;
        } else if (cmdInfo.cmdId == 198) {
            // Command 198 is 18 bytes: camera status at 13 and the pincode at 14–17.
            memData.data[13] = (byte) service.cameraStatus;
            int pincode = GlobalData.PINCODE;
            memData.data[14] = (byte) (0xFF & pincode >> 0);
            memData.data[15] = (byte) (0xFF & pincode >> 8);
            memData.data[16] = (byte) (0xFF & pincode >> 16);
            memData.data[17] = (byte) (0xFF & pincode >> 24);
        } else if (cmdInfo.cmdId == 27) {
            // Command 27 is 17 bytes, with the progress at 13–16.
            int temp_progress = service.volumeProgress;
            memData.data[13] = (byte) (0xFF & temp_progress >> 0);
            memData.data[14] = (byte) (0xFF & temp_progress >> 8);
            memData.data[15] = (byte) (0xFF & temp_progress >> 16);
            memData.data[16] = (byte) (0xFF & temp_progress >> 24);
        } else if (cmdInfo.cmdId == 49) {
            // Command 49 takes bytes 13–26 from the entry's own data, where sendSmallBallUiEvent
            // wrote them, rather than from service fields.
            memData.data[13] = cmdInfo.data[13];
            memData.data[14] = cmdInfo.data[14];
            memData.data[15] = cmdInfo.data[15];
            memData.data[16] = cmdInfo.data[16];
            memData.data[17] = cmdInfo.data[17];
            memData.data[18] = cmdInfo.data[18];
            memData.data[19] = cmdInfo.data[19];
            memData.data[20] = cmdInfo.data[20];
            memData.data[21] = cmdInfo.data[21];
            memData.data[22] = cmdInfo.data[22];
            memData.data[23] = cmdInfo.data[23];
            memData.data[24] = cmdInfo.data[24];
            memData.data[25] = cmdInfo.data[25];
            memData.data[26] = cmdInfo.data[26];
        } else if (cmdInfo.cmdId == 12) {
            // Command 12 has no body. Its value travels in header byte 12, and the packet is 13
            // bytes.
            memData.data[12] = cmdInfo.reserve;
        } else if (cmdInfo.cmdId == 28) {
            // Command 28 is 15 bytes: the volume type in both byte 12 and byte 13, the position in
            // byte 14.
            memData.data[13] = (memData.data[12] = (byte) service.mediaVolumeType);
            memData.data[14] = (byte) service.mediaVolumePos;
        } else if (cmdInfo.cmdId == 68) {
            // Same 99-byte layout as command 4, except that byte 98 comes from the configuration
            // default.
            byte[] byte_name = null;
            byte_name = ByteUtils.stringToBytes(GlobalData.DEVICE_NAME, 64);
            short screenWidth = (short) GlobalData.RECORD_WIDTH;
            short screenHeight = (short) GlobalData.RECORD_HEIGHT;
            int pincode = GlobalData.PINCODE;
            System.arraycopy(byte_name, 0, memData.data, 13, 64);
            memData.data[77] = (byte) (0xFF & screenWidth >> 0);
            memData.data[78] = (byte) (0xFF & screenWidth >> 8);
            memData.data[79] = (byte) (0xFF & screenHeight >> 0);
            memData.data[80] = (byte) (0xFF & screenHeight >> 8);
            memData.data[81] = 0;
            memData.data[82] = 0;
            memData.data[83] = 0;
            memData.data[84] = 0;
            memData.data[85] = 0;
            memData.data[86] = (byte) (0xFF & pincode >> 0);
            memData.data[87] = (byte) (0xFF & pincode >> 8);
            memData.data[88] = (byte) (0xFF & pincode >> 16);
            memData.data[89] = (byte) (0xFF & pincode >> 24);
            memData.data[90] = 0;
            memData.data[91] = 0;
            memData.data[92] = 0;
            memData.data[93] = 0;
            memData.data[94] = 0;
            memData.data[95] = 0;
            memData.data[96] = 0;
            memData.data[97] = 0;
            memData.data[98] = (byte) ByteUtils.getConfigByteDefault();
        }
        memData.data_len += cmd_header_len;
    }

    /**
     * Writes only the 13 header bytes, with movie type 0 and index 100. Callers overwrite bytes
     * 5–6 with their own index.
     */
    static void fillBaseHeader(final UdpService service, final short cmdId, final byte[] packet) {
        service.fillCmdHeader(cmdId, 0, packet);
    }

    public static void sendHandlerMessage(final Message msg) {
        HandlerManager.getInstance().sendMessage(msg);
    }

    /**
     * Shared by pause 23, resume 24, stop 22, volume 26/27 and position 33. The movie type comes
     * from the current media state, a paused state counting as playing. With no media state the
     * command is not queued. Example: a paused photo show sends type 3.
     */
    private void sendPlayCmd(short cmd_id) {
        EnumMovieType cmd_action_type = EnumMovieType.nothing;

        if (AppStatusManager.isVideoPlaying() || AppStatusManager.isVideoPaused()) {
            cmd_action_type = EnumMovieType.video;
        } else if (AppStatusManager.isMusicPlaying() || AppStatusManager.isMusicPaused()) {
            cmd_action_type = EnumMovieType.music;
        } else if (AppStatusManager.isPhotoPlaying() || AppStatusManager.isPhotoPaused()) {
            cmd_action_type = EnumMovieType.photo;
        } else {
            LogS.d("refuse send cmd=" + cmd_id + " because AppStatus=" + AppStatusManager.getAppStatus());
            return;
        }
        queueCmd(cmd_id, cmd_action_type.value, AppStatusManager.getCurrentIp(), 6889);
    }

    /**
     * offer() never blocks. When sendQueue is full, the entry goes back to the pool and the
     * command is dropped with only a log line.
     */
    private void queueCmdWithStop(short cmd_id, int last_action_type, int stopType, String current_selected_ip,
            int dst_port) {
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = cmd_id;
        cmdInfo.movieType = last_action_type;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(current_selected_ip);
        cmdInfo.dst_port = dst_port;
        cmdInfo.stop_type = stopType;
        boolean bool = sendQueue.offer(cmdInfo);
        if (!bool) {
            Log.e(TAG, "uiDepatchCmd() failure1, because: bool==false");
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }

    /**
     * Same as queueCmdWithStop, except that stop_type is not set and keeps whatever the pooled
     * entry holds.
     */
    private void queueCmd(short cmd_id, int last_action_type, String current_selected_ip, int dst_port) {
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = cmd_id;
        cmdInfo.movieType = last_action_type;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(current_selected_ip);
        cmdInfo.dst_port = dst_port;
        boolean bool = sendQueue.offer(cmdInfo);
        if (!bool) {
            Log.e(TAG, "uiDepatchCmd() failure2, because: bool==false");
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }

    // Header: start marker, movie type, command id (low byte first), reply placeholder, zeroed rest.
    private void fillCmdHeader(short cmdId, int last_action_type, byte[] data) {
        // Bytes 5–6 default to index 100, and callers that need another index overwrite them
        // afterwards.
        data[0] = (byte) 0XFF;
        data[1] = (byte) ((last_action_type >> 0) & 0xff);
        data[2] = 0;
        data[3] = (byte) ((cmdId >> 0) & 0xff);
        data[4] = (byte) ((cmdId >> 8) & 0xff);
        data[5] = 100;
        data[6] = 0;
        data[7] = 0;
        data[8] = 0;
        data[9] = 0;
        data[10] = 0;
        data[11] = 0;
        data[12] = 0;
    }

    /**
     * Goes through sendQueue, so CmdDispatchThread's handler sends it and waits for the reply.
     * Every id passed here by the send methods has a case there.
     */
    private void sendCmdNoMovie(short cmdId, String dst_ip, int port) {
        queueCmd(cmdId, EnumMovieType.nothing.value, dst_ip, port);
    }

    public static int getConnectStatus() {
        return connectStatus;
    }

    /**
     * Sends a stop message, posts MIRROR_STATUS_CHANGE 0, and blocks the calling worker for up to
     * 1 s on StopLockObject. The message goes out while the monitor is held, so the UI's notify
     * cannot come before the wait starts.
     */
    public static void procStopWait(Message message_stop_status_changed) {
        String who = LogS.whoCalledMe(2);

        synchronized (StopLockObject.getInstance()) {
            StopLockObject.getInstance().setLockFlag(0);
            HandlerManager.getInstance().sendMessage(message_stop_status_changed);
            TFFLiveDataBus.getInstance().with("MIRROR_STATUS_CHANGE", Integer.class).postValue(0);

            try {
                if (0 == StopLockObject.getInstance().stop_lock_flag) {
                    long before = System.currentTimeMillis();
                    StopLockObject.getInstance().wait(1 * 1000);
                    long after = System.currentTimeMillis();
                    long wait2_waste_time = after - before;
                    if (0 == PlayLockObject.getInstance().play_lock_flag) {
                        LogS.e("play-stop",
                                "procStopWait() call StopLockObject.getInstance().wait(3000) " + "timeout, who=" + who);
                    } else {
                        LogS.e("play-stop",
                                "procStopWait() real wait time = " + wait2_waste_time + ", who = " + who);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads lastTimeoutResetTime, the stamp set by markTimeoutReset; getLastStopResetTime reads the
     * one set by markStopReset.
     */
    public static long getLastTimeoutResetTime() {
        return lastTimeoutResetTime;
    }

    /**
     * Blocks the calling worker for up to 2 s, so the UI can show the timeout before the caller
     * resets the status.
     */
    public static void procTimeoutWait(Message message_stop_status_changed) {
        String who = LogS.whoCalledMe(2);

        // Same ordering as procStopWait: the message goes out under the lock, so a notify from
        // the handler cannot slip in before the wait.
        synchronized (TimeoutLockObject.getInstance()) {
            TimeoutLockObject.getInstance().setLockFlag(0);
            HandlerManager.getInstance().sendMessage(message_stop_status_changed);

            try {
                if (0 == TimeoutLockObject.getInstance().timeout_lock_flag) {
                    long before = System.currentTimeMillis();
                    TimeoutLockObject.getInstance().wait(2 * 1000);
                    long after = System.currentTimeMillis();
                    long wait2_waste_time = after - before;
                    if (0 == PlayLockObject.getInstance().play_lock_flag) {
                        LogS.e("play-stop",
                                "procTimeoutWait() call TimeoutLockObject.getInstance().wait(3000) "
                                        + "timeout, who=" + who);
                    } else {
                        LogS.e("play-stop",
                                "procTimeoutWait() real wait time = " + wait2_waste_time + ", who = " + who);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public static long getLastStopResetTime() {
        return lastStopResetTime;
    }

    /**
     * Puts a local command 5 with index 10 into ackCmdQueue. UnactiveCmdThread handles it as if
     * the receiver had sent it: while mirroring, it sets stop type 100 (unless it is 10) and calls
     * sendMirrorStop, which ends in dealMirrorStop's local branch.
     */
    public static void sendStopCurPlay(int stopType) {
        CmdInfo info = ObjectPool.allocateCmdInfo();

        info.cmdId = 5;
        info.cmdIndex = 10;
        info.stop_type = stopType;

        // Still set when the command could not be queued and has to be returned to the pool.
        CmdInfo retInfo = info;
        try {
            ackCmdQueue.put(info);
            retInfo = null;
            TFFLogUtil.e(TAG, "sendStopCurPlay() " + info.toString());
        } catch (InterruptedException e) {
            TFFLogUtil.e(TAG, "sendStopCurPlay() failed,e=" + e.toString());
            e.printStackTrace();
        }
        if (null != retInfo) {
            ObjectPool.freeCmdInfo(retInfo);
        }
    }

    /**
     * Called after a successful heartbeat reconnect, so the reconnect threads stop retrying.
     */
    public static void markTimeoutReset() {
        lastTimeoutResetTime = SystemClock.uptimeMillis();
    }

    /**
     * Called after a heartbeat reconnect while the receiver is not reporting stopped, keeping
     * PlaytimeoutThread from ending playback.
     */
    public static void markStopReset() {
        lastStopResetTime = SystemClock.uptimeMillis();
    }

    /**
     * Foreground notification for Android versions below 8.0. Both foreground paths use id 99999,
     * so each call replaces the same notification.
     */
    private void startForegroundLegacy() {
        Intent nfIntent = new Intent(getApplicationContext(), MainActivityNew.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.getActivity(getApplicationContext(), 0, nfIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            PendingIntent.getActivity(getApplicationContext(), 0, nfIntent, PendingIntent.FLAG_ONE_SHOT);
        }
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentText(
                        "" + getText(getApplicationInfo().labelRes) + getText(R.string.app_notification_service_running))
                .setContentIntent(null).build();
        int notificationId = 99999;
        startForeground(notificationId, notification);
    }

    /**
     * Android 8.0 and later need a notification channel before a foreground notification can be
     * shown. Creating a channel with an existing id leaves that channel in place.
     */
    private void startForegroundChannel() {
        TFFLogUtil.e(TAG, "startForegroundForAndroid8() enter");
        final String channel_id = "channel_id";
        final String channel_name = "channel_name";
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel nc = new NotificationChannel(channel_id, channel_name,
                NotificationManager.IMPORTANCE_DEFAULT);
        nm.createNotificationChannel(nc);
        Notification.Builder builder = new Notification.Builder(UdpService.this, channel_id);
        builder.setContentTitle(
                "" + getText(getApplicationInfo().labelRes) + getText(R.string.app_notification_service_running));
        builder.setContentText(null);
        builder.setContentIntent(null);
        builder.setSmallIcon(getApplicationInfo().icon);
        builder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), getApplicationInfo().icon));
        builder.setOngoing(false);
        builder.setAutoCancel(false);
        int notificationId = 99999;
        startForeground(notificationId, builder.build());
        TFFLogUtil.e(TAG, "startForegroundForAndroid8() exit");
    }

    /**
     * Returns 0 when the projection was created, 1 below API 21, 2 when no permission result is
     * stored, and 3 when getMediaProjection throws.
     */
    public int initMediaProjection() {
        int rstCode = 0;
        if (Build.VERSION.SDK_INT < 21) {
            LogS.e(TAG, "getMediaProjection failed, Build.VERSION.SDK_INT < 21");
            rstCode = 1;
        } else {
            if (projectionResultData == null) {
                LogS.e(TAG, "getMediaProjection failed, mProjectionResultData == null");
                rstCode = 2;
            } else {
                try {
                    mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, projectionResultData);
                } catch (Exception e) {
                    LogS.e(TAG, "getMediaProjection failed, rstCode=3,e=" + e.toString());
                    e.printStackTrace();
                    rstCode = 3;
                }
            }
        }
        return rstCode;
    }

    /**
     * Returns 1 for a missing IP, 2 when a TCP manager is missing, 3 when the command socket
     * fails, 4 when the heartbeat link fails, and otherwise 0. When TCP is not supported, nothing
     * is opened and 0 is returned.
     */
    public int connectTcpSockets(String curIp) {
        int rst;
        if ((curIp == null) || curIp.equals("") || curIp.equals("0.0.0.0")) {
            rst = 1;
        } else {
            rst = 0;
            if (1 == GlobalData.get_tag_support_tcp()) {
                if ((null == cmdTcpManager) || (null == heartbeatTcpClient)) {
                    rst = 2;
                } else {
                    Log.i(TAG, "mClientCmdTcpThreadMgr.createTcpConnect() ip=" + curIp);

                    int tcp_client_cmd_connect_result_controller =
                            cmdTcpManager.openClientSocket(curIp, GlobalData.getPoornetConntimeout());
                    if (0 != tcp_client_cmd_connect_result_controller) {
                        return 3;
                    }

                    Log.i(TAG, "mClientCmdTcpThreadMgr.createTcpConnect() ip=" + curIp);

                    int tcp_client_cmd_connect_result =
                            heartbeatTcpClient.connect(curIp,
                                    GlobalData.getPoornetConntimeout());
                    if (0 != tcp_client_cmd_connect_result) {
                        return 4;
                    }
                    LogS.e(TAG, "openTcpSocketBeforeConnect() ip=" + curIp);
                }
            }
        }
        return rst;
    }

    /**
     * Like blockTakeAfterSendCmd, but the wait lasts 3000 ms and any reply with the sent index is
     * returned whatever its result. The caller must free the returned entry.
     */
    public CmdInfo blockAfterSendCmd(CmdInfo cmdInfo, BlockingQueue<CmdInfo> cmdQueue) {
        CmdInfo retInfo = null;
        // Set while the command has not reached the send queue; only then is it returned to the pool.
        CmdInfo unsentInfo = cmdInfo;
        short cmd_index = cmdInfo.cmdIndex;
        try {
            // After put() succeeds, the sent entry belongs to SendCmdThread; unsentInfo is cleared
            // so an interrupt cannot free it twice.
            sendCmdQueue.put(cmdInfo);
            unsentInfo = null;
            TFFLogUtil.w(TAG,
                    "block3SecondsAfterSendCmd() info: block-start: block until received "
                            + "reply or  deal_cmd_queue.poll timeout ------");
            long diffMsec = 3000 * 1;
            do {
                if (diffMsec <= 0) {
                    break;
                }

                long startMsec = System.currentTimeMillis();
                CmdInfo info = cmdQueue.poll(diffMsec, TimeUnit.MILLISECONDS);
                if (null == info) {
                    long endMsec = System.currentTimeMillis();
                    diffMsec = diffMsec - (endMsec - startMsec);
                    continue;
                }
                TFFLogUtil.w(TAG,
                        "block3SecondsAfterSendCmd() info: block-stop: cmdInfo.result = " + info.result);
                short recv_cmd_index = info.cmdIndex;
                if (recv_cmd_index == cmd_index) {
                    retInfo = info;
                    break;
                }
                TFFLogUtil.w(TAG,
                        "block3SecondsAfterSendCmd() info: block-ing: receive cmdIndex=" + recv_cmd_index
                                + ","
                                + "send cmdIndex=" + cmd_index);
                ObjectPool.freeCmdInfo(info);

                long endMsec = System.currentTimeMillis();
                diffMsec = diffMsec - (endMsec - startMsec);
            } while (true);

            if (null != retInfo) {
                TFFLogUtil.w(TAG,
                        "block3SecondsAfterSendCmd() info: block-stop: tag_cmd_excute=0" + ","
                                + "receive cmdInfo="
                                + retInfo);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            if (null != unsentInfo) {
                ObjectPool.freeCmdInfo(unsentInfo);
            }
        }
        return retInfo;
    }

    public PlayController getPlayController() {
        if (playController == null) {
            return null;
        }
        return playController;
    }

    /**
     * Builds command 49 with the values in its own data, which fillPacket copies from bytes 13–26.
     * Each int is cut to its low byte; for example, x = 300 is sent as 44. It is queued straight
     * to sendCmdQueue, with no reply wait.
     */
    public void sendSmallBallUiEvent(byte hostState, int x, int y, int tz, int source, int packageLength, int systemVersion) {
        if ((null == GlobalData.CURRENT_SELECTED_IP) || GlobalData.CURRENT_SELECTED_IP.equals("0.0.0.0")) {
            LogS.e(TAG, "sendSmallBallUiEventCmd() failed, GlobalData.CURRENT_SELECTED_IP="
                    + GlobalData.CURRENT_SELECTED_IP);
            return;
        }
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 0x31;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(GlobalData.CURRENT_SELECTED_IP);
        cmdInfo.dst_port = 6889;
        int it = 0;
        cmdInfo.data[0 + it + 13] = hostState;

        cmdInfo.data[0 + it + 14] = (byte) ((x >> 0) & 0xff);
        cmdInfo.data[0 + it + 15] = (byte) ((y >> 0) & 0xff);
        cmdInfo.data[0 + it + 16] = (byte) ((tz >> 0) & 0xff);
        cmdInfo.data[0 + it + 17] = (byte) ((source >> 0) & 0xff);

        cmdInfo.data[0 + it + 25] = (byte) ((packageLength >> 0) & 0xff);
        cmdInfo.data[0 + it + 26] = (byte) ((systemVersion >> 0) & 0xff);
        queueStopCommand(cmdInfo);
    }

    /**
     * The touch values sit in fields until SendPhotoScaleThread builds the packet. A second touch
     * queued before then overwrites them, so the earlier packet carries the later values.
     */
    public void sendTouchEvent(float x, float y, float pressure) {
        cmdIndexSeed = 0;
        this.touchX = x;
        this.touchY = y;
        this.touchPressure = pressure;
        lastMoveCode = 0;
        lastTouchCode = 0;
        queueCmd((short) 0x23, EnumMovieType.photo.value, AppStatusManager.getCurrentIp(), 6889);
    }

    /**
     * Command 12 carries the value in header byte 12, cut to a byte: 200 goes out as -56. It is
     * queued straight to SendCmdThread, with no reply wait.
     */
    public void sendPullPlayDialog(int toVideoSecond) {
        TFFLogUtil.e(TAG, "sendPullplayDialog() to receiver, reserve=" + toVideoSecond);
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 12;
        cmdInfo.movieType = GlobalData.last_action_type;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(AppStatusManager.getCurrentIp());
        cmdInfo.dst_port = 6889;
        cmdInfo.reserve = (byte) toVideoSecond;
        queueStopCommand(cmdInfo);
    }

    /**
     * Stores type and position for fillPacket, then offers command 28 to sendQueue, so
     * handleMediaVolSetting sends it and waits for the volume reply.
     */
    public void sendMediaVolume(int type, int pos) {
        Log.i(TAG, "sendMediaVolSetting() to receiver, type = " + type + ", pos = " + pos);
        this.mediaVolumeType = type;
        this.mediaVolumePos = pos;

        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 28;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(AppStatusManager.getCurrentIp());
        cmdInfo.dst_port = 6889;
        cmdInfo.reserve = 0;
        boolean bool = sendQueue.offer(cmdInfo);
        if (!bool) {
            TFFLogUtil.e(TAG, "sendMediaVolSetting() failure, because: bool==false");
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }

    /**
     * The file name must be non-empty and under 256 bytes; otherwise the UI gets
     * VIDEONAME_TOO_LONG and nothing is queued. The name is both the title and the 64-byte
     * deviceName slot of command 21. The do/while(false) only allows the early breaks.
     */
    public void sendMoviePlay(int movieType, String dst_ip, String movie_file_name) {
        TFFLogUtil.e(TAG, "sendMoviePlay() info: movieType=" + movieType
                + ", dst_ip=" + dst_ip + ", movie_file_name=" + movie_file_name);
        deviceName = "";
        deviceModel = "";
        deviceVersion = "";
        do {
            if (TextUtils.isEmpty(movie_file_name)) {
                HandlerManager.getInstance().sendEmptyMessage(What.VIDEONAME_TOO_LONG);
                break;
            }
            if (movie_file_name.getBytes().length >= 256) {
                HandlerManager.getInstance().sendEmptyMessage(What.VIDEONAME_TOO_LONG);
                break;
            }

            movieFileName = movie_file_name;
            this.deviceName = movie_file_name;

            queueCmd((short) 21, movieType, dst_ip, 6889);
        } while (false);
    }

    /**
     * The foreground service is started before the projection is requested, since recent Android
     * versions hand a MediaProjection only to an app with a running foreground service. A null
     * intent just clears the stored result.
     */
    public void setProjectionResult(Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundChannel();
        } else {
            startForegroundLegacy();
        }
        this.projectionResultData = intent;
        if (intent != null) {
            initMediaProjection();
        }
    }

    /**
     * Runs on CmdDispatchThread for command 199. Any result above 1 reports
     * CAMERA_PHOTO_PLAY_FAILED; result 1 sends nothing.
     */
    public void dealCameraPhotoPlay(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealCameraPhotoPlay()  cmdId = " + cmdInfo.cmdId);
        CmdInfo retInfo = blockTakeAfterSendCmd(cmdInfo, cmdReplyQueue);
        TFFLogUtil.e(TAG, "dealCameraPhotoPlay blockTakeAfterSendCmd  cmdInfo = null is " + (retInfo == null));

        // With no reply, 4098 is reported and the thread blocks up to 2000 ms in procTimeoutWait.
        if (null == retInfo) {
            Message message_stop_status_changed = Message.obtain();
            message_stop_status_changed.what = What.REQUEST_TIMEOUT;
            message_stop_status_changed.arg1 = 0;
            procTimeoutWait(message_stop_status_changed);
        } else {
            TFFLogUtil.e(TAG,
                    "dealCameraPhotoPlay blockTakeAfterSendCmd  cmdInfo = "
                            + retInfo.cmdId + " , cmdInfo.result = " + retInfo.result);
            if (1 < retInfo.result) {
                HandlerManager.getInstance().sendEmptyMessage(What.CAMERA_PHOTO_PLAY_FAILED);
            }
            ObjectPool.freeCmdInfo(retInfo);
        }
    }

    /**
     * Command 201 goes straight to SendCmdThread without waiting. When the receiver later sends
     * its own 201 with an index below 100, UnactiveCmdThread reports CAMERA_PHOTO_STOP.
     */
    public void sendCameraPhotoStop(String dst_ip) {

        TFFLogUtil.e(TAG, "sendCameraPhotoStop()  cmdId = 201");


        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 201;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(dst_ip);
        cmdInfo.dst_port = 6889;
        queueStopCommand(cmdInfo);
    }

    /**
     * Statuses 1 and 13 go through CmdDispatchThread, where dealCameraStatusChange waits for the
     * reply. Any other status is sent straight to SendCmdThread without waiting. In both cases
     * fillPacket reads cameraStatus when building the packet.
     */
    public void sendCameraStatusChange(String dst_ip, int status) {

        TFFLogUtil.e(TAG, "sendCameraStatusChange() info:dst_ip=" + dst_ip
                + ",cmdId=198"
                + " , status = " + status);


        cameraStatus = status;
        if (1 == status
                || 13 == status) {
            sendCmdNoMovie((short) 198, dst_ip, 6889);
        } else {
            CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
            cmdInfo.cmdId = 198;
            cmdInfo.movieType = 0;
            cmdInfo.cmdIndex = nextCmdIndex();
            cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
            cmdInfo.dst_ip.append(dst_ip);
            cmdInfo.dst_port = 6889;
            queueStopCommand(cmdInfo);
        }

    }

    /**
     * Command 195 goes straight to SendCmdThread. The camera id, frame counter and channel count
     * are read from fields when the packet is built.
     */
    public void sendServerScreenRemoteCmd(String dst_ip, int cmd_value, int frameCounter,
            int channelCount) {

        TFFLogUtil.e(TAG, "sendServerScreenRemoteCmd() info:dst_ip=" + dst_ip
                + ",cmdId =195"
                + ",cmd_value =" + cmd_value);


        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 195;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(dst_ip);
        cmdInfo.dst_port = 6889;
        this.cameraId = cmd_value;
        this.frameCounter = frameCounter;
        this.channelCount = channelCount;
        queueStopCommand(cmdInfo);
    }

    /**
     * Clears the selection, moves GlobalData to the new IP, closes both TCP links to the old IP,
     * then blocks the caller for 120 ms.
     */
    public void resetConnectToIp(String oldIp, String curIp) {
        AppUtils.appState = 1;
        AppUtils.syncMonitor(0);
        GlobalData.setCurrentSelectedIp(null);
        GlobalData.updateByNewIp(curIp);
        if(null != heartbeatTcpClient) {
            heartbeatTcpClient.closeSocket(oldIp);
        }
        if(null != cmdTcpManager) {
            cmdTcpManager.exit(oldIp);
        }
        SystemClock.sleep(120);
    }

    /**
     * Names of 256 bytes or more in the default charset are rejected with VIDEONAME_TOO_LONG.
     * Accepted ones go through CmdDispatchThread to handleDocumentPlay.
     */
    public void sendDocumentPlay( String dst_ip, String document_name , long size, long modifiedDate) {
        TFFLogUtil.e(TAG, "sendDocumentPlay() info:  dst_ip=" + dst_ip
                + ", document_name=" + document_name + ", size = " + size + " , modifiedDate = " + modifiedDate);

        int document_name_len = document_name.getBytes().length;
        if (document_name_len < 256) {

            this.documentName = document_name;
            this.documentSize = size;
            this.documentModifiedDate = modifiedDate;
            sendCmdNoMovie((short) 19, dst_ip, 6889);

        } else {
            HandlerManager.getInstance().sendEmptyMessage(What.VIDEONAME_TOO_LONG);
        }
    }



    /**
     * data must hold at least 72 bytes, or arraycopy throws. The command goes to port 10014, not
     * 6889, straight through SendCmdThread.
     */
    public void sendReserveData(String dst_ip, byte[] data) {
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 196;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();

        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(dst_ip);
        cmdInfo.dst_port = 10014;

        System.arraycopy(data, 0, reserveData, 0, 72);

        queueStopCommand(cmdInfo);
    }

    /**
     * Sends a 13-byte packet right away from an executor thread, bypassing every queue. The
     * cmdIndex argument lands in byte 1, the movie-type slot of fillCmdHeader, and sendStopAll
     * passes movie type values there. Bytes 5–6 then get cmdKeyCode.
     */
    public void sendStopNotify(final short cmdId, final int cmdIndex, final String dst_ip) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int sendPktSize = 13;
                    byte[] data = new byte[sendPktSize];
                    DatagramPacket sendPacket = new DatagramPacket(data, sendPktSize);

                    fillCmdHeader(cmdId, cmdIndex, data);

                    data[5] = (byte) ((cmdKeyCode >> 0) & 0xFF);
                    data[6] = (byte) ((cmdKeyCode >> 8) & 0xFF);

                    sendPacket.setData(data, 0, sendPktSize);
                    sendPacket.setPort(6889);
                    sendPacket.setAddress(InetAddress.getByName(dst_ip));
                    cmdSendSocket.send(sendPacket);

                    TFFLogUtil.e(TAG, "sendStopNotify() ---发送Stop通知---,cmdId=" + cmdId + ",data=" + Arrays.toString(data));

                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "sendStopNotify() call socketSendCmd.send() IOException,e=" + e.getMessage());
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }


    /**
     * Splits one received packet by its 13-byte header: bytes 1-2 are movieType, 3-4 cmdId, 5-6
     * cmdIndex, 7-10 data length, 11 result and 12 reserve. cmdIndex picks the queue: below 100
     * goes to ackCmdQueue, and 100 or more goes to cmdReplyQueue, connectReplyQueue or
     * connectCmdQueue, depending on cmdId.
     */
    public void dispatchPacket(byte[] pktBuf, int pktlen, String senderIP) {
        // A packet shorter than the 13-byte header, or a length beyond the buffer, is dropped
        // before any entry is taken from the pool.
        if (pktBuf == null || pktlen < 13 || pktlen > pktBuf.length) {
            return;
        }
        CmdInfo cmdEntry = ObjectPool.allocateCmdInfo();
        if (pktlen > cmdEntry.data.length) {
            ObjectPool.freeCmdInfo(cmdEntry);
            return;
        }
        cmdEntry.cmdId = ByteUtils.bytes2Short(new byte[]{pktBuf[3], pktBuf[4]});
        cmdEntry.cmdIndex = ByteUtils.bytes2Short(new byte[]{pktBuf[5], pktBuf[6]});
        cmdEntry.movieType = ByteUtils.bytes2Short(new byte[]{pktBuf[1], pktBuf[2]});
        cmdEntry.dst_ip.delete(0, cmdEntry.dst_ip.length());
        cmdEntry.dst_ip.append(senderIP);
        cmdEntry.result = pktBuf[11];
        cmdEntry.reserve = pktBuf[12];

        // The whole packet, header included, is kept in data, so handlers read fields at their
        // absolute packet offsets.
        System.arraycopy(pktBuf, 0, cmdEntry.data, 0, pktlen);

        int dwDataLenBegin = 7;
        cmdEntry.data_len = ByteUtils.bytes2Int(new byte[]{pktBuf[dwDataLenBegin],
                                                           pktBuf[dwDataLenBegin + 1], pktBuf[dwDataLenBegin + 2],
                                                           pktBuf[dwDataLenBegin + 3]});

        cmdEntry.pack_len = pktlen;
        BlockingQueue<CmdInfo> q = null;

        try {
            // For this group, an index of 100 or more means a reply to one of our commands and
            // goes to cmdReplyQueue. Lower indexes are commands from the receiver and go to
            // ackCmdQueue.
            if (cmdEntry.cmdId == 4
                || cmdEntry.cmdId == 21
                || cmdEntry.cmdId == 8
                || cmdEntry.cmdId == 19
                || cmdEntry.cmdId == 36
                || cmdEntry.cmdId == 39
                || cmdEntry.cmdId == 198
                || cmdEntry.cmdId == 199
                || cmdEntry.cmdId == 179
                || cmdEntry.cmdId == 180
                || cmdEntry.cmdId == 37
                || cmdEntry.cmdId == 195
                || cmdEntry.cmdId == 12
                || cmdEntry.cmdId == 51) {
                if (cmdEntry.cmdIndex >= 100) {
                    q = cmdReplyQueue;
                } else {
                    q = ackCmdQueue;
                }
                q.put(cmdEntry);
                cmdEntry = null;

            } else if (cmdEntry.cmdId == 5 || cmdEntry.cmdId == 22) {
                if (cmdEntry.cmdIndex < 100) {
                    q = ackCmdQueue;
                    q.put(cmdEntry);
                    cmdEntry = null;
                }

            } else if (cmdEntry.cmdId == 23 || cmdEntry.cmdId == 24 || cmdEntry.cmdId == 68) {
                if (cmdEntry.cmdIndex < 100) {
                    q = ackCmdQueue;
                } else {
                    q = connectReplyQueue;
                }
                q.put(cmdEntry);
                cmdEntry = null;

            } else if (cmdEntry.cmdId == 241 || cmdEntry.cmdId == 242) {
                if (cmdEntry.cmdIndex < 100) {
                    q = ackCmdQueue;
                    q.put(cmdEntry);
                    cmdEntry = null;
                }

            } else if (cmdEntry.cmdId == 9 || cmdEntry.cmdId == 28) {
                if (cmdEntry.cmdIndex >= 100) {
                    q = connectReplyQueue;
                    q.put(cmdEntry);
                    cmdEntry = null;

                } else {
                    q = ackCmdQueue;
                    q.put(cmdEntry);
                    cmdEntry = null;
                }

            } else if (cmdEntry.cmdId == 41 || cmdEntry.cmdId == 198
                    || cmdEntry.cmdId == 201 || cmdEntry.cmdId == 202) {
                if (cmdEntry.cmdIndex < 100) {
                    q = ackCmdQueue;
                    q.put(cmdEntry);
                    cmdEntry = null;
                }

            } else if (cmdEntry.cmdId == 48) {
                TFFLogUtil.e(TAG, "CMD_MOBILEDEV_CONNECT,  cmdInfo.movieType = " + cmdEntry.movieType);
                if (cmdEntry.cmdIndex >= 100) {
                    if (cmdEntry.movieType == 2 || cmdEntry.movieType == 0) {
                        if (cmdEntry.movieType == 0) {
                            if (UdpService.connectCmdQueue.size() > 50) {
                                while (UdpService.connectCmdQueue.size() > 0) {
                                    CmdInfo cmd = UdpService.connectCmdQueue.poll();
                                    ObjectPool.freeCmdInfo(cmd);
                                }
                            }
                        }
                        q = connectCmdQueue;
                        q.put(cmdEntry);
                        cmdEntry = null;
                    }

                } else {
                    q = ackCmdQueue;
                    q.put(cmdEntry);
                    cmdEntry = null;
                }
            }


        } catch (Exception e) {
            TFFLogUtil.e(TAG, "UdpCmdReceiver() call q.put() cause Exception.");
            e.printStackTrace();
        }
        // Still set when no branch took the entry or put() threw, so the entry goes back to the
        // pool here.
        if (cmdEntry != null) {
            ObjectPool.freeCmdInfo(cmdEntry);
        }
    }

    /**
     * Handles discovery answers (command 162) on port 6891. The name length is byte 18 and the
     * name starts at 19; a name running past the packet, or blank after trim, drops the answer.
     * Each answer re-posts GET_DEVICE_LIST_OK 100 ms later, so a burst of answers gives one list
     * refresh.
     */
    public void handleDeviceBroadcast(byte[] pktBuf, String senderIP) {
        if (pktBuf == null || pktBuf.length < 64) {
            return;
        }

        short cmdId = ByteUtils.bytes2Short(new byte[]{pktBuf[3], pktBuf[4]});
        if (cmdId == 162) {
            short cmdIndex = ByteUtils.bytes2Short(new byte[]{pktBuf[5], pktBuf[6]});
            byte stopType = pktBuf[17];
            byte deviceType = pktBuf[2];
            int name_len1 = pktBuf[18] & 0xFF;
            byte maxReceiverType = GlobalData.getReceiverType(pktBuf[1]);
            byte compatibleVesionID = GlobalData.getCompatibleVersionId(pktBuf[1]);
            byte tcpTimeOut = pktBuf[59];
            int pinCode = ByteUtils.byteToInt(pktBuf, 60, 4);

            int dataLen = ByteUtils.byteToInt(pktBuf, 7, 4);

            byte[] osVersion = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
            // The OS version (64–71) and status byte (72) are optional. They are read only when
            // both the declared length and the buffer reach them; otherwise zeros are kept.
            if (dataLen >= 59 && pktBuf.length >= 72) {
                System.arraycopy(pktBuf, 64, osVersion, 0, 8);
            }
            byte device_status = 0;
            if (dataLen >= 60 && pktBuf.length > 72) {
                device_status = pktBuf[72];
            }
            String tempDeviceName = null;
            if (19 + name_len1 > pktBuf.length) {
                return;
            }

            byte[] deviceNameBuf = new byte[name_len1];
            try {
                System.arraycopy(pktBuf, 19, deviceNameBuf, 0, name_len1);
                tempDeviceName = new String(deviceNameBuf).trim();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (TextUtils.isEmpty(tempDeviceName)) {
                return;
            }

            GlobalData.addDevice(tempDeviceName, senderIP, System.currentTimeMillis(),
                    stopType, deviceType, maxReceiverType, compatibleVesionID,
                    tcpTimeOut, pinCode, osVersion, device_status);

            HandlerManager.getInstance().removeMessages(What.GET_DEVICE_LIST_OK);
            HandlerManager.getInstance().sendEmptyMessageDelayed(What.GET_DEVICE_LIST_OK, 100);

            // For the selected device, compatibility above 7 sends 0 with the incompatibility
            // message and anything else sends 1.
            if (senderIP.equals(GlobalData.CURRENT_SELECTED_IP)) {
                Integer status = 0;
                if (compatibleVesionID > 7) {
                    status = 0;
                    HandlerManager.getInstance().sendMessage(What.DIALOG_INCOMPATIBLE_TIPS, status);
                } else {
                    status = 1;
                    HandlerManager.getInstance().sendMessage(What.DIALOG_INCOMPATIBLE_TIPS, status);
                }
            }
        }
    }

    /**
     * Hands the command to SendCmdThread and polls receiveQueue for up to 5000 ms total, freeing
     * replies with another index. A result-1 reply with the sent movie type is returned, and so
     * are refusal results 3–10 and 16–21. Other results are freed unless the command is 179.
     * Callers get null on timeout and must free any entry returned.
     */
    public CmdInfo blockTakeAfterSendCmd(CmdInfo cmd, BlockingQueue<CmdInfo> receiveQueue) {
        CmdInfo cmdInfo = cmd;
        final int TAG_CMD_EXECUTE_TIMEOUT_WAIT = 1;
        final int TAG_CMD_EXECUTE_PARAMS_ERROR = 2;
        final int TAG_CMD_EXECUTE_CMD_INDEX_ERROR = 3;
        final int TAG_CMD_EXCUTE_WHILE_TIMEOUT = 4;
        final int TAG_CMD_UNAVAILABILITY = 5;

        final int WAIT_TIMEOUT = 5000;

        int tag_cmd_excute = TAG_CMD_EXECUTE_TIMEOUT_WAIT;
        int sendCmdIndex = cmd.cmdIndex;
        int sendCmdMovieType = cmd.movieType;
        try {
            sendCmdQueue.put(cmd);
            // 只有放入发送队列失败时才在这里回收
            cmdInfo = null;
            long tmpLeftTime = WAIT_TIMEOUT;

            while (tmpLeftTime > 0) {
                long startTakeTime = System.currentTimeMillis();

                CmdInfo reply = receiveQueue.poll(tmpLeftTime, TimeUnit.MILLISECONDS);
                if (reply == null) {
                    tmpLeftTime -= System.currentTimeMillis() - startTakeTime;
                    continue;
                }

                TFFLogUtil.w(TAG, "blockTakeAfterSendCmd() info: block-stop: cmdInfo.result = " + reply.result);
                // Every reply taken, even one freed just below for a wrong index, is posted on the
                // "CmdTake" channel.
                TFFLiveDataBus.getInstance().with("CmdTake", CmdInfo.class).postValue(reply);
                if (reply.cmdIndex != sendCmdIndex) {
                    TFFLogUtil.w(TAG, "blockTakeAfterSendCmd() info: block-ing: receive cmdIndex=" + reply.cmdIndex
                            + ",send cmdIndex=" + sendCmdIndex);
                    ObjectPool.freeCmdInfo(reply);
                    tmpLeftTime -= System.currentTimeMillis() - startTakeTime;
                    reply = null;
                    tag_cmd_excute = TAG_CMD_EXCUTE_WHILE_TIMEOUT;
                } else {
                    cmdInfo = reply;

                    if (reply.result == 1) {
                        // A result-1 reply for another movie type is freed and null is returned,
                        // so a video request is not accepted on a music reply.
                        if (reply.movieType != sendCmdMovieType) {
                            tag_cmd_excute = TAG_CMD_EXECUTE_CMD_INDEX_ERROR;
                            break;
                        }

                    } else if (reply.result == 3 || reply.result == 4 ||
                            reply.result == 5 || reply.result == 6 ||
                            reply.result == 7 || reply.result == 8 ||
                            reply.result == 9 || reply.result == 10 ||
                            reply.result == 16 || reply.result == 17 ||
                            reply.result == 18 || reply.result == 19 ||
                            reply.result == 20 || reply.result == 21) {
                        // 不可用，退出
                        tag_cmd_excute = TAG_CMD_UNAVAILABILITY;
                        break;

                    } else {

                        // A result other than 1 or a refusal is accepted only for 179, whose
                        // result carries the pincode state rather than success.
                        if (reply.cmdId != 179) {
                            tag_cmd_excute = TAG_CMD_EXECUTE_PARAMS_ERROR;
                            break;
                        }
                    }

                    tag_cmd_excute = 0;// 正确接收返回 !!!
                    break;
                }

            }

            if (0 == tag_cmd_excute) { // 正确 !
                TFFLogUtil.w(TAG, "blockTakeAfterSendCmd() info: block-stop: tag_cmd_excute=0,receive cmdInfo=" + cmdInfo);
                return cmdInfo;

            } else if (TAG_CMD_EXECUTE_TIMEOUT_WAIT == tag_cmd_excute) { // 异常
                TFFLogUtil.w(TAG, "blockTakeAfterSendCmd() info: block-stop: tag_cmd_excute=1," +
                        "deal_cmd_queue.poll()=null is real timeout or Client didn't reply !");
                cmdInfo = null;

            } else if (TAG_CMD_EXECUTE_PARAMS_ERROR == tag_cmd_excute) {
                TFFLogUtil.w(TAG, "blockTakeAfterSendCmd() info: block-stop: tag_cmd_excute=2,receive cmdInfo=" + cmdInfo);
                if (cmdInfo != null) {
                    ObjectPool.freeCmdInfo(cmdInfo);
                    cmdInfo = null;
                }
            } else if (TAG_CMD_EXECUTE_CMD_INDEX_ERROR == tag_cmd_excute) {
                TFFLogUtil.w(TAG, "blockTakeAfterSendCmd() info: block-stop: " +
                        "tag_cmd_excute=3,receive cmdInfo.movieType!=cmd.movieType (movieType is unavailbility ) cmd.movieType="
                        + sendCmdMovieType + ",cmdInfo.movieType=" + cmdInfo.movieType);
                ObjectPool.freeCmdInfo(cmdInfo);
                cmdInfo = null;

            } else if (TAG_CMD_EXCUTE_WHILE_TIMEOUT == tag_cmd_excute) {
                TFFLogUtil.w(TAG, "blockTakeAfterSendCmd() info: block-stop: tag_cmd_excute=4,receive while() timeout end");

            }else if(TAG_CMD_UNAVAILABILITY == tag_cmd_excute){
                TFFLogUtil.w(TAG, "blockTakeAfterSendCmd() info: block-stop: tag_cmd_excute=5,receive cmdInfo="+cmdInfo);
                return cmdInfo;
            }

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (cmdInfo != null) {
            ObjectPool.freeCmdInfo(cmdInfo);
        }

        return null;
    }

    /**
     * Safe to call when the overlay is already gone: isShown() is false then, and any exception is
     * only logged.
     */
    public void removeOverlayView() {
        try{
            if(floatWindowManager != null && floatLayout.isShown()){
                floatWindowManager.removeView(floatLayout);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    // ---------------------------------------------------------------------------------------------------------------//

    public void dealCameraStatusChange(CmdInfo cmd) {
        // Every path below frees the reply. A null reply is treated as a timeout and reported
        // through procTimeoutWait with 4098.
        CmdInfo cmdInfo = blockTakeAfterSendCmd(cmd, cmdReplyQueue);

        TFFLogUtil.e(TAG, "dealCameraStatusChange()  cmdInfo = null is " + (cmdInfo == null));

        if (cmdInfo == null) {
            Message msg = Message.obtain();
            msg.what = What.REQUEST_TIMEOUT;
            msg.arg1 = 0;
            procTimeoutWait(msg);
            return;
        }

        TFFLogUtil.e(TAG, "dealCameraStatusChange() cmdInfo.result=" + cmdInfo.result);


        if (cmdInfo.result == 4) {
            HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_ERROR);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;

        } else if (cmdInfo.result == 18) {
            HandlerManager.getInstance().sendEmptyMessage(What.REFUSE_PLAY_BY_UNALLOW_SPEAK);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;

        } else if (cmdInfo.result == 19) {
            HandlerManager.getInstance().sendEmptyMessage(4224);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;

        } else if (cmdInfo.result == 5) {
            HandlerManager.getInstance().sendEmptyMessage(What.REFUSE_PLAY_BY_LOCK_MODE);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;

        } else if (cmdInfo.result == 6) {
            HandlerManager.getInstance().sendEmptyMessage(What.REFUSE_PLAY_BY_MASTER_PAPA_MODE);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;

        } else if (cmdInfo.result == 10) { // Is One Cast Multi Mode.
            Message msg = Message.obtain();
            msg.what = What.REFUSE_PLAY_BY_SOME_REASON;
            msg.obj = getText(R.string.is_one_cast_multi_mode);
            HandlerManager.getInstance().sendMessage(msg);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;
        }

        DeviceInfo mDeviceInfo = GlobalData.getDevice(cmdInfo.dst_ip.toString());
        if (mDeviceInfo != null && mDeviceInfo.isUsePinCode == 1) {
            mDeviceInfo.INI_PINCODE = 0;
            mDeviceInfo.PINCODE = 0;
            mDeviceInfo.isUsePinCode = 0;
            GlobalData.PINCODE = 0;
        }
        // Only a status 13 request reports CAMERA_PLAY_OK. Status 1 ends silently after the
        // pincode reset.
        if (cameraStatus == 13) {
            HandlerManager.getInstance().sendEmptyMessage(What.CAMERA_PLAY_OK);
        }
        ObjectPool.freeCmdInfo(cmdInfo);
    }


    // ---------------------------------------------------------------------------------------------------------------//

    public void sendGetApps(String dst_ip) {

        TFFLogUtil.e(TAG, "sendGetApps() info:dst_ip=" + dst_ip
                + ",cmdId=37");

        // 37 goes through CmdDispatchThread, so dealGetApps waits for the reply before opening the
        // TCP fetch.
        sendCmdNoMovie((short) 37, dst_ip, 6889);
    }

    public void sendImageRotate(String dst_ip, int rotation) {
        TFFLogUtil.e(TAG, "sendStartApp() info:dst_ip=" + dst_ip + ",cmdId=38 , rotation = " + rotation);
        // The rotation is kept in a field and sent as a 4-byte int at data[14..17], with
        // data[13] set to 0.
        this.rotation = rotation;

        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 40;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();

        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(dst_ip);
        cmdInfo.dst_port = 6889;

        // fillPacket rewrites bytes 13–17 from the rotation field when the packet is built, so the
        // field, not these bytes, decides what is sent.
        byte[] rotationBytes = ByteUtils.int2Bytes(this.rotation);
        cmdInfo.data[13] = 0;
        System.arraycopy(rotationBytes, 0, cmdInfo.data, 14, 4);
        queueStopCommand(cmdInfo);
    }


    public void sendCameraPhotoPlay(String dst_ip, String photoName) {
        if (TextUtils.isEmpty(photoName)) {
            TFFLogUtil.e(TAG, "sendCameraPhotoPlay() falied, photoName is empty");
            return;
        }

        // Same 256-byte limit as sendDocumentPlay. The name is kept in photoName for fillPacket's
        // 320-byte slot.
        int len = photoName.getBytes().length;
        TFFLogUtil.e(TAG, "sendCameraPhotoPlay() info:  dst_ip=" + dst_ip
                + ", photoName=" + photoName + "; len=" + len);
        if (len < 256) {
            this.photoName = photoName;
            sendCmdNoMovie((short) 199, dst_ip, 6889);
        } else {
            HandlerManager.getInstance().sendEmptyMessage(What.VIDEONAME_TOO_LONG);
        }
    }




    /**
     * Adds a 1x1 transparent window that cannot be touched or focused. FLAG_KEEP_SCREEN_ON keeps
     * the display awake while the window is shown. It needs the overlay permission, and on Android
     * 8.0 and later uses TYPE_APPLICATION_OVERLAY.
     */
    public void initOverlayWindow() {

        transparentWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.overlayLayout = new LinearLayout(this);
        this.overlayLayout.setBackgroundColor(Color.TRANSPARENT);
        this.overlayLayout.setTag("init");

        overlayParams = new WindowManager.LayoutParams();
        overlayParams.height = 1;
        overlayParams.width = 1;
        overlayParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        overlayParams.format = PixelFormat.TRANSLUCENT; //TRANSLUCENT 透明
        overlayParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
        overlayParams.x = 0;
        overlayParams.y = 0;
        transparentWindowManager.addView(this.overlayLayout, overlayParams);

    }


    /**
     * The position is stored before command 33 is queued, so fillPacket sends it. The stamp starts
     * MoviePosReceiver's 1000 ms quiet period.
     */
    public void sendMoviePos(int tm) {
        this.moviePos = tm;

        TFFLogUtil.e(TAG, "sendMoviePos() AppStatus="+ AppStatusManager.getAppStatus());

        sendPlayCmd((short) 33);
        lastMoviePosTime = SystemClock.uptimeMillis();
    }


    /**
     * Runs on CmdDispatchThread for command 180. Only result 1 goes on to the connect command (48,
     * type 0); a timeout or any other result reports MOBILE_DEV_CONNECT_FAILED with arg1 2.
     */
    public void dealCheckPincode2ConnectCmd(CmdInfo cmd) {

        TFFLogUtil.e(TAG, "dealCheckPincode2ConnectCmd()  cmdId = " + cmd.cmdId);

        String dstIp = cmd.dst_ip.toString();
        CmdInfo cmdInfo = blockTakeAfterSendCmd(cmd, cmdReplyQueue);

        TFFLogUtil.e(TAG, "dealCheckPincode2ConnectCmd blockTakeAfterSendCmd  cmdInfo = null is " + (cmdInfo == null));
        if (cmdInfo == null || cmdInfo.result != 1) {
            TFFLogUtil.e(TAG, "dealCheckPincode2ConnectCmd  pincode is ERROR! ");
            GlobalData.isDeviceConnected = false;
            Message msg = Message.obtain();
            msg.what = What.MOBILE_DEV_CONNECT_FAILED;
            msg.arg1 = 2;
            msg.obj = dstIp;
            HandlerManager.getInstance().sendMessageDelayed(msg, 0L);

        } else {
            sendConnectNeedReply(dstIp, 0);
        }
        ObjectPool.freeCmdInfo(cmdInfo);
    }

    public void sendStopRequest(String dst_ip) {
        if (dst_ip == null || dst_ip.equals("") || dst_ip.equals("0.0.0.0"))
            return;

        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 48;
        cmdInfo.movieType = 3;
        cmdInfo.cmdIndex = nextCmdIndex();

        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(dst_ip);
        cmdInfo.stop_type = 2;
        try {
            // Stop requests go to devConnectSendQueue rather than the send queue. If put() is interrupted,
            // the entry is returned to the pool.
            devConnectSendQueue.put(cmdInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }

    public  void  sendMicrophoneStatus(String ip, int status) {
        TFFLogUtil.e(TAG, "sendMicrophoneStatus() info:dst_ip=" + ip + ",cmdId=" + 41 + " , status = " + status);
        // The status is kept in microphoneStatus, and the command itself is built with movieType 0 and
        // queued as a stop command.
        microphoneStatus = status;
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 41;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        cmdInfo.dst_port = 6889;
        queueStopCommand(cmdInfo);
    }

    public void sendCheckPincode(String ip, String  pincode) {
        TFFLogUtil.e(TAG, "sendCheckPincode2ConnectCmd() info:  dst_ip=" + ip + ", pincode = " + pincode);
        // The pincode is kept in pincodeText, because sendCmdNoMovie takes only the command id, IP
        // and port.
        pincodeText = pincode;
        // 0xb4 is command 180, which CmdDispatchThread hands to dealCheckPincode2ConnectCmd.
        sendCmdNoMovie((short) 0xb4, ip, 6889);
    }

    /**
     * Clears the pincode and starts mirroring when a projection can be created. Otherwise it opens
     * MirrorActivity to ask for permission; FLAG_ACTIVITY_NEW_TASK is needed because a Service has
     * no task to start an activity in.
     */
    public void resetPincodeAndStart() {
        GlobalData.PINCODE = 0;
        int code = initMediaProjection();
        if (code == 0) {
            sendMirrorPlay(GlobalData.CURRENT_SELECTED_IP);
        } else {
            Intent intent = new Intent(this, MirrorActivity.class) ;
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        HandlerManager.getInstance().sendEmptyMessage(MainActivityNew.class.hashCode(), What.MASTERCTL_CALL_MIRROR);

    }
    public void handleCmd68Info(CmdInfo cmdInfo) {
        // Waits 3 s for the reply to the client info command (68) and takes the reconnect timings
        // from it. Each byte is seconds, raised to at least 1 (play timeout at least 10) and
        // turned into ms. Example: data[46] = 0 gives 1000, data[49] = 25 gives 25000.
        CmdInfo reply = blockAfterSendCmd(cmdInfo, connectReplyQueue);
        if (reply == null) {
            TFFLogUtil.e(TAG, "dealCmd68Info() but cmdInfo is NULL!");
            return;
        }
        // pack_len must pass each offset: 50 bytes covers 46–49; receiver_atv needs 51 and
        // adjust_bitrate 52.
        if (reply.pack_len > 49) {
            GlobalData.poornet_reconnbegin = Math.max(reply.data[46], 1) * 1000;
            GlobalData.poornet_reconninterval = Math.max(reply.data[47], 1) * 1000;
            GlobalData.poornet_reconntimeout = Math.max(reply.data[48], 1) * 1000;
            GlobalData.poornet_playtimeout = Math.max(reply.data[49], 10) * 1000;
            TFFLogUtil.v(TAG, "dealCmd68Info() poornet_reconnbegin=" + GlobalData.poornet_reconnbegin + ", poornet_reconninterval=" + GlobalData.poornet_reconninterval + ", poornet_reconntimeout=" + GlobalData.poornet_reconntimeout + ", poornet_playtimeout=" + GlobalData.poornet_playtimeout);
        }
        if (reply.pack_len > 50) {
            GlobalData.receiver_atv = reply.data[50];
        }
        if (reply.pack_len > 51) {
            GlobalData.adjust_bitrate = reply.data[51];
        }


        String ip = reply.dst_ip.toString();
        TFFLogUtil.e(TAG, "dealMobieDevConnectBlock()  connect success !! dst_ip = " + ip);


        ObjectPool.freeCmdInfo(reply);

    }

    //镜像(上屏)播放（屏幕映射反向投屏）
    public void sendMirrorPlay(String ip) {
        TFFLogUtil.e(TAG, "sendMirrorPlay() info:dst_ip=" + ip + ",cmdId=" + 0x04);
        GlobalData.g_compatibleId = GlobalData.getCompatibleId();
        if (GlobalData.g_compatibleId > 1) {
            ClientApplication.getInstance().updateResolution();
        }
        this.sendCmdNoMovie((short) 0x04, ip, 6889);
    }

    /**
     * Type 1 opens the TCP links first and gives up when that fails. The command 48 with movie
     * type 2 goes on sendQueue, so dealMobileDevConnectBlock sends it and waits; the type becomes
     * the stop_type reported on failure.
     */
    public void sendConnectNeedReply(String ip, int type) {
        Log.e(TAG, "sendMobieDevConnectNeedReply() enter, ip = " + ip + ", tag=" + type);
        if (type == 1 && connectTcpSockets(ip) != 0) {
            Log.e(TAG, "sendMobieDevConnectNeedReply() return by: (openTcpSocketBeforeConnect(ip) != 0)");
            return;
        }
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 48;
        cmdInfo.movieType = 2;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        cmdInfo.stop_type = type;
        boolean bool = sendQueue.offer(cmdInfo);
        if (!bool) {
            Log.e(TAG, "sendMobieDevConnectNeedReply() failure, because: bool==false");
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }
    public void sendInputCmd(String ip, String content) {
        TFFLogUtil.e(TAG, "sendInputCmd() info:dst_ip=" + ip + ",cmdId =" + 0xC5  + " , content = " + content);
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 0xC5 ;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        cmdInfo.dst_port = 6889;
        // The text is stored before queuing, and fillPacket reads it when the packet is built. A
        // null value makes that build fail.
        inputContent = content;
        queueStopCommand(cmdInfo);
    }


    // 移动设备建立后添上报移动设备信息
    public void sendClientInfo() {
        // The IP comes from AppStatusManager, not from the selected IP. The stamp is taken even
        // when the offer fails, so the 30 s guard in DeviceTimeoutCheckThread applies anyway.
        TFFLogUtil.e(TAG, "sendClientInfo() to receiver");
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 68;
        cmdInfo.movieType = GlobalData.last_action_type;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(AppStatusManager.getCurrentIp());
        cmdInfo.dst_port = 6889;
        cmdInfo.reserve = 0;
        boolean bool = sendQueue.offer(cmdInfo);
        if (!bool) {
            Log.e(TAG, "sendClientInfo() failure, because: bool==false");
            ObjectPool.freeCmdInfo(cmdInfo);
        }
        lastClientInfoTime = SystemClock.uptimeMillis();
    }

    public  void  sendMovieVolumeAdd( int progress) {
        // The progress is kept in volumeProgress before the 0x1B play command is sent.
        volumeProgress = progress;
        TFFLogUtil.e(TAG, "sendMovieVoladd() AppStatus=" + AppStatusManager.getAppStatus() + "; vol_progress=" + progress);
        // 0x1B is command 27, which CmdDispatchThread passes straight to sendCmdQueue.
        sendPlayCmd((short) 0x1B);
    }
    /**
     * Runs on CmdDispatchThread for command 19. Each refusal (4, 5, 6, 7, 8, 9, 10, 16) gets its
     * own UI message; any other reply clears a one-time pincode and reports DOCUMENT_PLAY_READY.
     */
    public void handleDocumentPlay(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealDocumentPlay()  cmdId = " + cmdInfo.cmdId);
        CmdInfo reply = blockTakeAfterSendCmd(cmdInfo, cmdReplyQueue);
        TFFLogUtil.e(TAG, "dealDocumentPlay blockTakeAfterSendCmd  cmdInfo = null is "
                + (reply == null));
        if (reply == null) {
            Message msg = Message.obtain();
            msg.what = What.REQUEST_TIMEOUT;
            msg.arg1 = 0;
            procTimeoutWait(msg);
            return;
        }
        TFFLogUtil.e(TAG, "dealDocumentPlay blockTakeAfterSendCmd  cmdInfo = " + reply.cmdId
                + " , cmdInfo.result = " + reply.result);
        if (reply.result == 4) {
            HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_ERROR);
            ObjectPool.freeCmdInfo(reply);
            return;
        } else if (reply.result == 5) {
            HandlerManager.getInstance().sendEmptyMessage(What.REFUSE_PLAY_BY_LOCK_MODE);
            ObjectPool.freeCmdInfo(reply);
            return;
        } else if (reply.result == 6) {
            HandlerManager.getInstance().sendEmptyMessage(What.REFUSE_PLAY_BY_MASTER_PAPA_MODE);
            ObjectPool.freeCmdInfo(reply);
            return;
        } else if (reply.result == 7) {
            HandlerManager.getInstance().sendEmptyMessage(What.DOCUMENT_PLAY_NO_WPS);
            ObjectPool.freeCmdInfo(reply);
            return;
        } else if (reply.result == 8) {
            HandlerManager.getInstance().sendEmptyMessage(What.DOCUMENT_PLAY_CREATE_ERROR);
            ObjectPool.freeCmdInfo(reply);
            return;
        } else if (reply.result == 9) {
            HandlerManager.getInstance().sendEmptyMessage(What.DOCUMENT_PLAY_RECEIVER_PARSER_DOC_ERR);
            ObjectPool.freeCmdInfo(reply);
            return;
        } else if (reply.result == 10) {
            Message msg = Message.obtain();
            msg.what = What.REFUSE_PLAY_BY_SOME_REASON;
            msg.obj = getText(R.string.is_one_cast_multi_mode);
            HandlerManager.getInstance().sendMessage(msg);
            ObjectPool.freeCmdInfo(reply);
            return;
        } else if (reply.result == 16) {
            HandlerManager.getInstance().sendEmptyMessage(What.DOCUMENT_PLAY_NO_MEMORY);
            ObjectPool.freeCmdInfo(reply);
            return;
        }
        DeviceInfo info = GlobalData.getDevice(reply.dst_ip.toString());
        if (null != info) {
            if (info.isUsePinCode == 1) {
                info.INI_PINCODE = 0;
                info.PINCODE = 0;
                info.isUsePinCode = 0;
                GlobalData.PINCODE = 0;
            }
        }
        HandlerManager.getInstance().sendEmptyMessage(What.DOCUMENT_PLAY_READY);
        ObjectPool.freeCmdInfo(reply);

    }
    /**
     * Command 48 with movie type 0 is the periodic connect check queued by ConnectCheckThread. Its
     * replies purge connectCmdQueue when more than 50 wait.
     */
    public void queueConnectRequest(String ip) {
        if (ip == null || ip.equals("") || ip.equals("0.0.0.0")) {
            return;
        }
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 48;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        try {
            devConnectSendQueue.put(cmdInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }
    /**
     * 0x27 is command 39, which CmdDispatchThread hands to dealRemoteControlStart.
     */
    public  void sendRemoteControlStart(String ip, int mode)  {
        TFFLogUtil.e(TAG, "sendRemoteControlStart() info:dst_ip=" + ip + ",cmdId=" + 0x27);
        cursorMode = mode;
        sendCmdNoMovie((short) 0x27, ip, 6889);
    }



    /**
     * 0x26 is command 38. It goes straight to SendCmdThread, where fillPacket rebuilds bytes
     * 13–273 from appPackageName.
     */
    public   void  sendStartApp(String ip, String  pkgName) {
        TFFLogUtil.e(TAG, "sendStartApp() info:dst_ip=" + ip + ",cmdId=" + 0x26 + " , pkgName = " + pkgName);
        appPackageName = pkgName;

        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 0x26;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        cmdInfo.dst_port = 6889;
        int PKGNAME_LENGTH = 256;
        int nameLenSize = 4;

        byte[] pkgAddressBytes = ByteUtils.stringToBytes(appPackageName, PKGNAME_LENGTH);

        byte[] nameLenBytes = ByteUtils.int2Bytes(appPackageName.getBytes().length);

        cmdInfo.data[13] = 0x00;
        System.arraycopy(nameLenBytes, 0, cmdInfo.data, 14, nameLenSize);
        System.arraycopy(pkgAddressBytes, 0, cmdInfo.data, 18, PKGNAME_LENGTH);

        queueStopCommand(cmdInfo);

    }

    /**
     * Only while mirroring is active. 0x05 goes through CmdDispatchThread to dealMirrorStop with
     * whatever stop type the pooled entry holds.
     */
    public void sendMirrorStop() {
        TFFLogUtil.e(TAG, "sendMirrorStop()");
        if (AppStatusManager.isMirroring()) {
            sendCmdNoMovie((short) 0x05, AppStatusManager.getCurrentIp(), 6889);
        } else {
            LogS.d("refuse send stop because AppStatus=" + AppStatusManager.getAppStatus());
        }
    }

    //回包数据格式: 名称&&密码
    public void handleGetApInfo(CmdInfo cmdInfo) {
        // The reply carries a 2-byte length at 13 and text at 15, split on "&&". Example:
        // "net1&&abc" gives ssid "net1" and password "abc". A length past the buffer, a failed
        // result or no reply leave both empty.
        TFFLogUtil.e(TAG, "dealGetAPInfoCmd()  cmdId = " + cmdInfo.cmdId);
        cmdInfo.dst_ip.toString();
        ApInfo.ssid = "";
        ApInfo.password = "";
        CmdInfo reply = blockAfterSendCmd(cmdInfo, cmdReplyQueue);
        TFFLogUtil.e(TAG, "dealGetAPInfoCmd block3SecondsAfterSendCmd  cmdInfo = null is "
                + (reply == null));
        String logText;
        if (reply != null && reply.result == 1) {
            int apInfoLength = ByteUtils.byteToInt(reply.data, 13, 2);
            if (apInfoLength < 0 || apInfoLength > reply.data.length - 15) {
                logText = "dealGetAPInfoCmd  is ERROR! ";
            } else {
                byte[] apInfoBytes = new byte[apInfoLength];
                System.arraycopy(reply.data, 15, apInfoBytes, 0, apInfoLength);
                String apInfo = new String(apInfoBytes);
                String[] apInfoArr = apInfo.split("&&");
                if (apInfoArr.length > 0) {
                    ApInfo.ssid = apInfoArr[0];
                }
                if (apInfoArr.length > 1) {
                    ApInfo.password = apInfoArr[1];
                }
                logText = "dealGetAPInfoCmd()   apInfo = " + apInfo + ", apInfoArr length = " + apInfoArr.length;
            }
        } else {
            logText = "dealGetAPInfoCmd  is ERROR! ";
        }
        TFFLogUtil.e(TAG, logText);
        ObjectPool.freeCmdInfo(reply);
    }


    /**
     * Command 48 with movie type 1. Clears the receiver-specific flags and marks the device as not
     * connected before queuing.
     */
    public void queueDisconnectRequest(String ip) {
        if (ip == null || ip.equals("") || ip.equals("0.0.0.0")) {
            return;
        }
        GlobalData.receiver_has_AppointSenderWH = 0;
        GlobalData.receiver_atv = 0;
        GlobalData.adjust_bitrate = 0;
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 48;
        cmdInfo.movieType = 1;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        GlobalData.isDeviceConnected=false;
        try {
            devConnectSendQueue.put(cmdInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }

    /**
     * 0x24 is command 36, offered to sendQueue so dealSnapShot waits for the reply. fillPacket
     * rebuilds bytes 13–25 from snapshotId.
     */
    public  void  sendSnapshot(String ip, int snapshotId) {
        TFFLogUtil.e(TAG, "sendSnapshotCmd() info:  dst_ip=" + ip + ", snapshotId=" + snapshotId);
        this.snapshotId = snapshotId;
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 0x24;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        cmdInfo.dst_port = 6889;
        byte[] snapshotID =  ByteUtils.int2Bytes(this.snapshotId);

        cmdInfo.data[13] = (byte) 0x00;
        cmdInfo.data[14] = (byte) 0xf0;
        cmdInfo.data[15] = (byte) 0x1a;
        cmdInfo.data[16] = (byte) 0x00;
        cmdInfo.data[17] = (byte) 0x00;
        System.arraycopy(snapshotID, 0, cmdInfo.data, 18, 4);
        TFFLogUtil.e(TAG, "sendSnapshotCmd() data =   " + Arrays.toString(cmdInfo.data));
        if (!sendQueue.offer(cmdInfo)) {
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }
    public void sendMoviePause() {
        TFFLogUtil.e(TAG, "sendMoviePause() AppStatus=" + AppStatusManager.getAppStatus());
        // 0x17 is command 23. CmdDispatchThread waits on connectReplyQueue and reports PAUSE_MOVIE
        // with true or false.
        sendPlayCmd((short) 0x17);
    }

    public void sendServerScreenPlay(String ip) {
        TFFLogUtil.e(TAG, "sendServerScreenPlay() info:dst_ip=" + ip + ",cmdId=" + 0x08);
        sendCmdNoMovie((short) 0x08, ip, 6889);
    }

    public   void sendServerScreenStop(String ip) {
        // 0x09 goes straight to SendCmdThread. The receiver's own 9 with an index below 100 is
        // reported as SERVER_SCREEN_STOP.
        TFFLogUtil.e(TAG, "sendServerScreenStop() info:dst_ip=" + ip + ",cmdId=" + 0x09);
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 0x09;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        cmdInfo.dst_port = 6889;
        queueStopCommand(cmdInfo);
    }





    public void sendMovieResume() {
        TFFLogUtil.e(TAG, "sendMovieResume() AppStatus=" + AppStatusManager.getAppStatus());
        // 0x18 is command 24, answered like pause with RESUME_MOVIE.
        sendPlayCmd((short) 0x18);
    }

    /**
     * Runs on CmdDispatchThread for command 179. A result above 0 means the receiver wants a
     * pincode and is passed in arg1. Result 0 connects at once. No reply within 3 s connects with
     * type 1, opening TCP first.
     */
    public void handlePincodeStatus(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealGetPincodeStatusCmd()  cmdId = " + cmdInfo.cmdId);
        String ip = cmdInfo.dst_ip.toString();
        CmdInfo reply = blockAfterSendCmd(cmdInfo, cmdReplyQueue);
        TFFLogUtil.e(TAG, "dealGetPincodeStatusCmd block3SecondsAfterSendCmd  cmdInfo = null is "
                + (reply == null));
        if (reply == null) {
            sendConnectNeedReply(ip, 1);
            ObjectPool.freeCmdInfo(reply);
            return;
        }
        byte isExistPincode = reply.result;
        TFFLogUtil.e(TAG, "dealGetPincodeStatusCmd blockTakeAfterSendCmd  cmdInfo = "
                + reply.cmdId + " , cmdInfo.result = " + reply.result + ", pincodeLength = "
                + isExistPincode);
        Message msg = Message.obtain();
        if (isExistPincode > 0) {
            msg.what = What.MOBILE_DEV_CONNECT_NEED_PINCODE;
            msg.arg1 = isExistPincode;
            msg.obj = ip;
            HandlerManager.getInstance().sendMessageDelayed(msg, 0);
        } else {
            sendConnectNeedReply(ip, 0);
        }
        ObjectPool.freeCmdInfo(reply);
    }


    public void sendMovieStop() {
        TFFLogUtil.e(TAG, "sendMovieStop()");
        // 0x16 is command 22, which CmdDispatchThread hands to dealMovieStop.
        sendPlayCmd((short) 0x16);
    }


    public void handleMediaVolSetting(CmdInfo cmdInfo) {
        // Results 0 and 2 carry no volume. Otherwise byte 13 is the volume type and byte 14 the
        // current level, sent in arg1.
        CmdInfo reply = blockAfterSendCmd(cmdInfo, connectReplyQueue);
        if (reply == null) {
            return;
        }
        TFFLogUtil.e(TAG, "dealMediaVolSettingCmd() cmdInfo.result = " + reply.result);
        if (reply.result == 0 || reply.result == 2) {
            ObjectPool.freeCmdInfo(reply);
            return;
        }
        byte type_mediavol = reply.data[13];
        byte cur_media_vol = reply.data[14];
        TFFLogUtil.e(TAG, "dealMediaVolSettingCmd() success !! type = " + type_mediavol
                + ", cur_media_vol = " + cur_media_vol);
        Message msg = Message.obtain();
        msg.what = What.GET_MEDIA_VOL_SUCCESS;
        msg.arg1 = cur_media_vol;
        HandlerManager.getInstance().sendMessageDelayed(msg, 0);

    }

    /**
     * Stops the local encoder, then sends four stop notices from executor threads: a mirror stop
     * and a movie stop for each media type. The status is set free right away, so the notices may
     * leave after that.
     */
    public void sendStopAll(String ip) {
        TFFLogUtil.e(TAG, "sendStopAllNotify() dst_ip=" + ip + ", who=" + LogS.whoCalledMe(2));
        if (videoRecordThread != null) {
            videoRecordThread.stopRecord();
        }
        sendStopNotify((short) 0x05, EnumMovieType.nothing.value, ip);
        sendStopNotify((short) 0x16, EnumMovieType.video.value, ip);
        sendStopNotify((short) 0x16, EnumMovieType.music.value, ip);
        sendStopNotify((short) 0x16, EnumMovieType.photo.value, ip);
        GlobalData.playAVEntity.init();
        AppStatusManager.setAppStatus(AppStatusManager.EnumAppStatus.free, "0.0.0.0");
    }

    /** Picks the camera (cameraId, byte 13 of the camera packets) before status 13 is sent. */
    public void sendCameraSwitch(String ip, int cameraId) {
        TFFLogUtil.e(TAG, "sendCameraSwitch() dst_ip=" + ip + ", cameraId=" + cameraId);
        this.cameraId = cameraId;
    }

    /** Stops what the receiver is playing, so the camera can take over. */
    public void prepareCameraPlay() {
        if (!AppStatusManager.isFree()) {
            sendStopAll(AppStatusManager.getStatusIp());
        }
    }

    /** Volume command 28 back to its default: type 0, position 0. */
    public void sendMediaVolDefault() {
        sendMediaVolume(0, 0);
    }

    /** Volume command 28 with another type, keeping the last position. */
    public void sendMediaVolType(int type) {
        sendMediaVolume(type, mediaVolumePos);
    }

    /** Answers the receiver's mirror request (command 4, result 7): command 12 carries the answer; 1 starts mirroring. */
    public void sendMirrorAuthCmd(int handleAuthority) {
        sendPullPlayDialog(handleAuthority);
        if (handleAuthority == 1) {
            resetPincodeAndStart();
        }
    }

    /** The device dialog closed with no Wi-Fi dialog open: the Wi-Fi info overlay goes too. */
    public void onDeviceDialogClosed() {
        removeOverlayView();
    }

    /** Asks the selected receiver for its hotspot name and password (command 51, read by handleGetApInfo). */
    public void sendGetApInfo() {
        sendCmdNoMovie((short) 51, GlobalData.CURRENT_SELECTED_IP, 6889);
    }

    public void sendMovieVolumeSub() {
        TFFLogUtil.e(TAG, "sendMovieVolsub() AppStatus=" + AppStatusManager.getAppStatus());
        // 0x1A is command 26, passed straight to sendCmdQueue.
        sendPlayCmd((short) 0x1A);
    }

  /**
   * Stamped by the heartbeat and small-ball receivers, under the lock getLastActivityTime reads
   * with.
   */
  public void refreshActivityTime() {
    this.lock.lock();
    this.lastActivityTime = System.currentTimeMillis();
    this.lock.unlock();
  }


  public void dealRemoteControlStart(CmdInfo cmdInfo) {
	    TFFLogUtil.e(TAG,"dealRemoteControlStart() ");
	    // Sends the command and waits for the reply on cmdReplyQueue. A null reply is handled
	    // as a timeout with message 4098, and nothing is freed on that path.
	    cmdInfo = blockTakeAfterSendCmd( cmdInfo, cmdReplyQueue );
	    TFFLogUtil.e(TAG,"dealRemoteControlStart()  cmdInfo = null is "+(cmdInfo==null) );
        if( cmdInfo == null ){
        	Message message = Message.obtain();
    	    message.what = What.REQUEST_TIMEOUT ;
	        message.arg1 = 0 ;
	        procTimeoutWait(message);
        	return ;
        }

    	TFFLogUtil.e( TAG, "dealRemoteControlStart() cmdInfo.result="+cmdInfo.result ) ;

    if( cmdInfo.result == 3 ){
      Message message = Message.obtain();
      message.what = What.DIALOG_BY_RECEIVER;
      message.obj = getText(R.string.airplay_playing);
      GlobalData.gHandler.sendMessage(message);
    }
    else if( cmdInfo.result == 4 ){
    	HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_ERROR);
    }
    else if( cmdInfo.result == 5 ){
	  HandlerManager.getInstance().sendEmptyMessage(What.REFUSE_PLAY_BY_LOCK_MODE);
	}
    else if( cmdInfo.result == 6 ){
	  HandlerManager.getInstance().sendEmptyMessage(What.REFUSE_PLAY_BY_MASTER_PAPA_MODE);
	}
    else if( cmdInfo.result == 10 ){
      Message message = Message.obtain();
      message.what = What.REFUSE_PLAY_BY_SOME_REASON;
      message.obj = getText(R.string.is_one_cast_multi_mode);
      HandlerManager.getInstance().sendMessage(message);
    }
    else {
	    DeviceInfo deviceInfo = GlobalData.getDevice( cmdInfo.dst_ip.toString() );
	    if( deviceInfo != null ){
		    if( deviceInfo.isUsePinCode == 1  ){
		    	deviceInfo.INI_PINCODE = 0 ;
		    	deviceInfo.PINCODE = 0 ;
		    	deviceInfo.isUsePinCode = 0 ;
		    	GlobalData.PINCODE = 0 ;
		    }
	    }

      // The reply carries max and current volume at 13–16 and the receiver screen size at 17–20.
      // The power-off flag is header byte 12. The screen size is kept in GlobalData for later
      // remote input.
      short max_vol_value = ByteUtils.bytes2Short( new byte[]{ cmdInfo.data[13] , cmdInfo.data[14] } ) ;
      short cur_vol_value = ByteUtils.bytes2Short( new byte[]{ cmdInfo.data[15] , cmdInfo.data[16] } ) ;
      short screen_width = ByteUtils.bytes2Short( new byte[]{ cmdInfo.data[17] , cmdInfo.data[18] } ) ;
      short screen_height = ByteUtils.bytes2Short( new byte[]{ cmdInfo.data[19] , cmdInfo.data[20] } ) ;
      byte support_poweroff = cmdInfo.data[12] ;
      GlobalData.SERVER_REMOTE_WIDTH = screen_width ;
      GlobalData.SERVER_REMOTE_HEIGHT = screen_height ;
      TFFLogUtil.e( TAG, "dealRemoteControlStart() max_vol_value = "+max_vol_value +" , cur_vol_value = "+cur_vol_value 
    		  + " , screen_width = "+screen_width + " , screen_height = " + screen_height
    		  +",support_poweroff = "+support_poweroff
    		  );

      Message message = Message.obtain();
      message.what = What.REMOTE_CONTROL_READY;
      Bundle bundle = new Bundle();
      bundle.putInt("max_vol_value",max_vol_value );
      bundle.putInt("cur_vol_value",cur_vol_value  );
      bundle.putInt("screen_width",screen_width  );
      bundle.putInt("screen_height",screen_height  );
      bundle.putInt("support_poweroff",support_poweroff  );
      message.setData(bundle);
      HandlerManager.getInstance().sendMessage(message);
    }
    ObjectPool.freeCmdInfo(cmdInfo);
  }


  @Override
  public IBinder onBind(Intent intent) {
    // Always returns the binder field, whatever the intent.
    return this.binder;
  }


  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // 获取屏幕信息
    DisplayMetrics dm = new DisplayMetrics();
    WindowManager windowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);  
    windowManager.getDefaultDisplay().getMetrics(dm);
    Point realSize = new Point();
    windowManager.getDefaultDisplay().getRealSize(realSize);
    int realWidth = dm.widthPixels ;
    int realHeight = dm.heightPixels;
    TFFLogUtil.e(TAG,"onConfigurationChanged() info:"+"newConfig.orientation="+newConfig.orientation+",realw = "+realWidth+", realh = "+realHeight);
    screenHeight = realHeight;

    // Re-applies the Wi-Fi overlay's parameters after a rotation, keeping it at the top.
    if (layoutParams != null && floatLayout.isShown()) {
      layoutParams.y = 0 ;
      floatWindowManager.updateViewLayout(
          floatLayout,
          layoutParams
      );
    }
    if( videoRecordThread != null ){
      // Tells the encoder that the screen geometry changed.
      videoRecordThread.configChanged = true ;
    }

  }

  /**
   * Runs on CmdDispatchThread for command 22. Stop type 101 comes from the receiver and only
   * changes local state, when the media type matches what is playing. Any other stop type sends
   * the stop to the receiver first, then runs the same UI stop and ends in free.
   */
  public void dealMovieStop(CmdInfo cmdInfo) {
    int stop_type = cmdInfo.stop_type ;
    TFFLogUtil.e(TAG,"dealMovieStop enter,stop_type="+stop_type+"; AppStatus="+AppStatusManager.getAppStatus());

    if( stop_type == 101 ){
      int action = 0 ;//0=ignore 1=停止视频，2，音乐 3=停止图片
      if( AppStatusManager.isPlayingVideo() && cmdInfo.movieType == EnumMovieType.video.value ){
        action = 1 ;
        AppStatusManager.setAppStatus( AppStatusManager.EnumAppStatus.stoping_video ) ;
      }
      else if( AppStatusManager.isPlayingMusic() && cmdInfo.movieType == EnumMovieType.music.value ){
        action = 2 ;
        AppStatusManager.setAppStatus( AppStatusManager.EnumAppStatus.stoping_music ) ;
      }
      else if( AppStatusManager.isPlayingPhoto() && cmdInfo.movieType == EnumMovieType.photo.value ){
        action = 3 ;
        AppStatusManager.setAppStatus( AppStatusManager.EnumAppStatus.stoping_photo ) ;
      }
      if( action != 0 ){
	    Message message = Message.obtain();
	    message.what = What.STOP_MOVIE ;
	    message.arg1 = 0 ;
	    procStopWait(message);
        WebServerManager.getInstance().stopServer(TAG+" case What.STOP_MOVIE" );
	    TFFLogUtil.e(TAG,"dealMovieStop accept CMD_MOVIE_STOP,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    AppStatusManager.setAppStatusIP( AppStatusManager.EnumAppStatus.free,"0.0.0.0" ) ;
	    TFFLogUtil.e(TAG,"dealMovieStop accept CMD_MOVIE_STOP,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
      }
    }
    else {
      // The entry goes to SendCmdThread, which sends and frees it.
      queueStopCommand(cmdInfo);
	  Message message = Message.obtain();
	  message.what = What.STOP_MOVIE ;
	  message.arg1 = 0 ;
	  procStopWait(message);
      WebServerManager.getInstance().stopServer(TAG+" case What.STOP_MOVIE" );
	  TFFLogUtil.e(TAG,"dealMovieStop exit,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	  AppStatusManager.setAppStatusIP( AppStatusManager.EnumAppStatus.free,"0.0.0.0" ) ;
	  TFFLogUtil.e(TAG,"dealMovieStop exit,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
    }
  }


  @Override
  public void onDestroy()
  {
    // Releases the encoder and player and removes the foreground notification. Sockets and worker
    // threads are stopped only by stopReceiver.
    LogS.e("lifecycle");
    TFFLogUtil.e(TAG,"----onDestroy----");
    if(this.videoRecordThread!=null)
    {
      this.videoRecordThread.release();
    }
    if( this.playController != null ){
      this.playController.release();
    }
    this.stopForeground(true);
    super.onDestroy();
  }


  /**
   * Runs on CmdDispatchThread for command 36. Results 3, 4 and 17 each get a message; any other
   * reply clears a one-time pincode.
   */
  public void dealSnapShot(CmdInfo cmdInfo) {
	    TFFLogUtil.e(TAG,"dealSnapShot() ");
	    cmdInfo = blockTakeAfterSendCmd( cmdInfo, cmdReplyQueue );
	    TFFLogUtil.e(TAG,"dealSnapShot()  cmdInfo = null is "+(cmdInfo==null) );
	    if( cmdInfo == null ){
        	Message message = Message.obtain();
    	    message.what = What.REQUEST_TIMEOUT ;
	        message.arg1 = 0 ;
	        procTimeoutWait(message);
	        return ;
	    }
	  TFFLogUtil.e(TAG,"dealSnapShot()  cmdInfo.result "+cmdInfo.result);

	  if( cmdInfo.result == 3 ){
	    Message message = Message.obtain();
	    message.what = What.DIALOG_BY_RECEIVER;
	    message.obj = getText(R.string.airplay_playing);
	    GlobalData.gHandler.sendMessage(message);
	  }
	  else if( cmdInfo.result == 4 ){
	    HandlerManager.getInstance().sendEmptyMessage(What.PIN_CODE_INPUT_ERROR);
	  }
	  else if( cmdInfo.result == 17 ){
	    HandlerManager.getInstance().sendEmptyMessage(What.SNAPSHOT_NOT_ALLWED);
	  }
	  else {
	    DeviceInfo deviceInfo = GlobalData.getDevice( cmdInfo.dst_ip.toString() );
	    if( deviceInfo != null ){
	      if( deviceInfo.isUsePinCode == 1 ){
	    	deviceInfo.INI_PINCODE = 0 ;
	    	deviceInfo.PINCODE = 0 ;
	    	deviceInfo.isUsePinCode = 0 ;
	    	GlobalData.PINCODE = 0 ;
	      }
	    }
	  }
	  ObjectPool.freeCmdInfo(cmdInfo);
	}


  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
	LogS.d();

    // Publishes this instance to the application before entering the foreground. START_NOT_STICKY
    // means the system does not recreate the service after killing it.
    ClientApplication.getInstance().udpService = this;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      startForegroundLegacy();
    } else {
      startForegroundChannel();
    }
    return START_NOT_STICKY;
  }
  public void stopMediaProjection() {
    // Only from API 21, where MediaProjection exists. The field is cleared so that
    // initMediaProjection must run again before the next mirror.
    if (Build.VERSION.SDK_INT >= 21) {
      LogS.d( "mediaProjection.stop()");
      if (this.mediaProjection != null) {
        this.mediaProjection.stop();
        this.mediaProjection = null;
      }
    }
  }

  public void stopRecording()
  {
    // Ends encoding but keeps the VideoRecordThread instance for later starts.
    if (this.videoRecordThread != null) {
      this.videoRecordThread.stopEncode();
    }
  }

  // 将停止命令放入发送队列，被中断时释放该命令
  public void queueStopCommand(CmdInfo cmdInfo)
  {
    try
    {
    	// Blocks while 128 packets wait. The command skips CmdDispatchThread, so nobody waits for
    	// its reply.
    	sendCmdQueue.put(cmdInfo);
    }
    catch (InterruptedException localInterruptedException) {

      localInterruptedException.printStackTrace();
      ObjectPool.freeCmdInfo(cmdInfo);
    }
  }

  public void stopReceiver()
  {
    LogS.d();
    // Clearing the flag first means that the receive() calls, which fail once their sockets are
    // closed below, lead their threads out of the loop.
    this.running = false;
    if (this.cmdSendSocket != null)
    {
      this.cmdSendSocket.close();
      this.cmdSendSocket.disconnect();
      this.cmdSendSocket = null;
    }
    if (this.cmdReceiveSocket != null)
    {
      this.cmdReceiveSocket.close();
      this.cmdReceiveSocket.disconnect();
      this.cmdReceiveSocket = null;
    }
    if (this.statusSendSocket != null)
    {
      this.statusSendSocket.close();
      this.statusSendSocket.disconnect();
      this.statusSendSocket = null;
    }
    if (this.statusReceiveSocket != null)
    {
      this.statusReceiveSocket.close();
      this.statusReceiveSocket.disconnect();
      this.statusReceiveSocket = null;
    }
    if (this.broadcastSendSocket != null)
    {
      this.broadcastSendSocket.close();
      this.broadcastSendSocket.disconnect();
      this.broadcastSendSocket = null;
    }
    if (this.broadcastReceiveSocket != null)
    {
      this.broadcastReceiveSocket.close();
      this.broadcastReceiveSocket.disconnect();
      this.broadcastReceiveSocket = null;
    }
    if (this.moviePosReceiveSocket != null)
    {
      this.moviePosReceiveSocket.close();
      this.moviePosReceiveSocket.disconnect();
      this.moviePosReceiveSocket = null;
    }
    if( this.photoScaleSendSocket != null ){
      this.photoScaleSendSocket.close();
      this.photoScaleSendSocket.disconnect();
      this.photoScaleSendSocket = null ;
    }
    if (this.photoScaleReceiveSocket != null)
    {
      this.photoScaleReceiveSocket.close();
      this.photoScaleReceiveSocket.disconnect();
      this.photoScaleReceiveSocket = null;
    }
    if( heartbeatTcpClient != null ){
      TFFLogUtil.e(TAG," stopReceiver call mClientHeartBeatTcpThreadMgr.exit()");
      heartbeatTcpClient.disconnect();
    }
    //退出TCP连接
    if (this.cmdTcpManager != null )
    {
      TFFLogUtil.e(TAG," stopReceiver call mClientCmdTcpThreadMgr.exit()");
      this.cmdTcpManager.exitConnected();
    }

  }


  /**
   * Turns touch events into text lines sent over UDP to port 10016 of the selected device. An up
   * within 400 ms and 10 px of the down sets the click flag, which stays set until the next down.
   * Example: x = 540, y = 300 are sent as 1248.0 and 480.0.
   */
  class MouseEventThread extends Thread{

	    private float lastDownX;

	    private float lastDownY;

	    private boolean clickDetected = false ;
	    private long downTime = 0L;
	    private DatagramSocket sendSocket ;
	    InetAddress targetAddress ;
	    private String lastTargetIp = "";

	  @Override
	  public void run() {

		  MouseTouchInfo mouseTouchInfo = null ;
		  while( running ){
			try {
			  mouseTouchInfo = mouseTouchQueue.take();
			} catch (InterruptedException e) {
			  e.printStackTrace();
			}
			// 队列中还有更新的事件时跳过当前事件
			if( mouseTouchQueue.size() > 0 ){
			  mouseTouchInfo = null ;
			  continue ;
			}
			//1.click.
			if( mouseTouchInfo != null ){

			  if (mouseTouchInfo.action == 0) {
				this.downTime = SystemClock.uptimeMillis();
				this.lastDownX = mouseTouchInfo.x;
				this.lastDownY = mouseTouchInfo.y;
				this.clickDetected = false ;
			  } else if (mouseTouchInfo.action == 1) {

			    if(
			        SystemClock.uptimeMillis() - downTime <= 400
			            && Math.abs(mouseTouchInfo.x - this.lastDownX) < 10.0F
			            && Math.abs(mouseTouchInfo.y - this.lastDownY) < 10.0F
			        ){
			      clickDetected = true ;
			    }
			  }
			  int clickFlag = clickDetected ? 1 : 0 ;
              //转换坐标
              String s = new StringBuilder()
                .append("AIRMOUSEEVNET\r\n")
                .append( mouseTouchInfo.x * 1920f * 1.3f / 1080f ).append("\r\n")
                .append( mouseTouchInfo.y * 1080f * 1.6f / 1080f ).append("\r\n")
                .append( mouseTouchInfo.action ).append("\r\n")
                .append( clickFlag ).append("\r\n")
                .toString()
                ;
              ObjectPool.freeMouseTouchInfo(mouseTouchInfo);

			  byte[] bytes = s.toString().getBytes();
			  try
              {
                try {
                  // The address is resolved again only when the selected IP changes. The socket is
                  // created on first use with an ephemeral port.
                  if( targetAddress == null || ! GlobalData.CURRENT_SELECTED_IP.equals(lastTargetIp) ){
                    targetAddress = InetAddress.getByName( GlobalData.CURRENT_SELECTED_IP );
                    lastTargetIp = GlobalData.CURRENT_SELECTED_IP ;
                  }
                } catch (UnknownHostException e) {
                  e.printStackTrace();
                }
                if( sendSocket == null ){
                  try {
                    sendSocket = new DatagramSocket();
                    sendSocket.setSendBufferSize(1024);
                  } catch (SocketException e) {
                    e.printStackTrace();
                  }
                }

                DatagramPacket packet = new DatagramPacket(
                  bytes,
                  bytes.length,
                  targetAddress,
                  10016
                );
                sendSocket.send(packet);
              }
              catch (IOException e)
              {
                e.printStackTrace();
              }


			}
		  }

	  }

  }
  /**
   * Runs on CmdDispatchThread for command 5. Stop type 100 comes from the receiver: the encoder
   * stops and only local state and UI change. Any other type also sends the stop to the receiver
   * through SendCmdThread before the UI stop.
   */
  public void dealMirrorStop(CmdInfo cmdInfo) {
	    int stop_type = cmdInfo.stop_type ;
	    TFFLogUtil.e(TAG,"dealMirrorStop enter. stop_type="+stop_type);

	    boolean bReplay = ( 100 == stop_type );
	    if( bReplay ){
	        if( videoRecordThread != null ){//取消RecordThread视频编码线程。
	        	videoRecordThread.stopEncode();
	        }
	    	TFFLogUtil.e(TAG,"dealMirrorStop accept CMD_MIRROR_STOP,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    	AppStatusManager.setAppStatus( AppStatusManager.EnumAppStatus.stoping_mirror ) ;
	    	TFFLogUtil.e(TAG,"dealMirrorStop accept CMD_MIRROR_STOP,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
		    Message message = Message.obtain();
		    message.what = What.STOP_MIRROR;
		    message.arg1 = 0 ;
		    procStopWait(message);
	    	TFFLogUtil.e(TAG,"dealMirrorStop accept CMD_MIRROR_STOP,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    	AppStatusManager.setAppStatusIP( AppStatusManager.EnumAppStatus.free,"0.0.0.0" ) ;
	    	TFFLogUtil.e(TAG,"dealMirrorStop accept CMD_MIRROR_STOP,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    } else {
	    	TFFLogUtil.e(TAG,"dealMirrorStop enter. before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"; stop_type="+stop_type) ;
		    AppStatusManager.setAppStatus( AppStatusManager.EnumAppStatus.stoping_mirror ) ;
	    	TFFLogUtil.e(TAG,"dealMirrorStop enter. after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"; stop_type="+stop_type) ;
	        if( videoRecordThread != null ){//取消RecordThread视频编码线程。
	        	videoRecordThread.stopEncode();
	        }
		    queueStopCommand(cmdInfo);

		    Message message = Message.obtain();
		    message.what = What.STOP_MIRROR;
		    message.arg1 = 0 ;
		    procStopWait(message);

	    	TFFLogUtil.e(TAG,"dealMirrorStop exit. before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    	AppStatusManager.setAppStatusIP( AppStatusManager.EnumAppStatus.free,"0.0.0.0" ) ;
	    	TFFLogUtil.e(TAG,"dealMirrorStop exit. after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()) ;
	    }
  }

    /**
     * Reads the whole app list from a TCP socket on port 10013 of the selected device until the
     * stream ends, then parses it. Any exception while reading or parsing, including a failed
     * connect, reports GET_APPS_FAILED.
     */
    class AppListFetchThread extends Thread{

        Socket socket = null;
        InputStream socketInput = null;
        int i = 0;
        @Override
        public void run() {
            try {
                socket = new Socket(GlobalData.CURRENT_SELECTED_IP, 10013);
                socketInput = socket.getInputStream();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            i++;
            TFFLogUtil.w(TAG, "start  get apps ,  count = " + i);
            byte[] cache = new byte[1024];
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try{
                int len = -1;
                while( (len = socketInput.read(cache))!=-1 ){
                    bos.write(cache, 0, len);
                }

                TFFLogUtil.w(TAG, "read finish ---- ");
                byte[] b = bos.toByteArray();
                TFFLogUtil.w(TAG, "get apps , length = " + b.length);
                parseAppList(b);
                //这个线程就干到这里吧
                socketInput.close();
                return;
            }catch(Exception e){
                e.printStackTrace();
                TFFLogUtil.w(TAG, "get apps , ERROR!!!= " );
                HandlerManager.getInstance().sendEmptyMessage(What.GET_APPS_FAILED);
            }

        }

        /**
         * The first int is the total length. Each record is five length-prefixed fields: name,
         * package, version name, version code and icon bytes. Example: a prefix of 7 at 20 means
         * text at 24–30 and the next prefix at 31. Packages in appFilterList are left out.
         */
        public void parseAppList(byte[] b){
            ArrayList<AppDataInfo> data = new ArrayList<AppDataInfo>();
            int pos = 0;
            int length = ByteUtils.byte2Int(b, pos) ;
            pos += 4;

            while(pos < length){
                AppDataInfo info = new AppDataInfo();
                //app's name
                int strlen = ByteUtils.byte2Int(b, pos) ;
                pos += 4;
                checkFieldLength(b, pos, strlen);
                byte[] sub_b = new byte[strlen];
                System.arraycopy(b, pos, sub_b, 0, strlen);
                pos += strlen;
                info.appName = new String(sub_b);
                //pkgName
                strlen = ByteUtils.byte2Int(b, pos) ;
                pos += 4;
                checkFieldLength(b, pos, strlen);
                sub_b = new byte[strlen];
                System.arraycopy(b, pos, sub_b, 0, strlen);
                pos += strlen;
                info.pkgName = new String(sub_b);
                //version name
                strlen = ByteUtils.byte2Int(b, pos) ;
                pos += 4;
                checkFieldLength(b, pos, strlen);
                sub_b = new byte[strlen];
                System.arraycopy(b, pos, sub_b, 0, strlen);
                pos += strlen;
                info.versionName = new String(sub_b);
                //version code
                strlen = ByteUtils.byte2Int(b, pos) ;
                pos += 4;
                checkFieldLength(b, pos, strlen);
                // The version code is read as an int at the field's start, and pos then advances
                // by the field's declared length.
                info.versionCode = ByteUtils.byte2Int(b, pos) ;
                pos += strlen;
                //bitmap
                strlen = ByteUtils.byte2Int(b, pos) ;
                pos += 4;
                checkFieldLength(b, pos, strlen);
                sub_b = new byte[strlen];
                System.arraycopy(b, pos, sub_b, 0, strlen);
                pos += strlen;
                info.iconBytes = sub_b;
                if(GlobalData.appFilterList==null ||
                        !GlobalData.appFilterList.contains(info.pkgName)){
                    data.add(info);
                }
            }

            Message msg = Message.obtain();
            msg.what = What.GET_APPS_SUCCESS;
            msg.arg1 = 2;
            msg.obj = data;
            HandlerManager.getInstance().sendMessageDelayed(msg, 0);
            Thread.interrupted();
        }

        private void checkFieldLength(byte[] b, int pos, int strlen) {
            // Throws when a field would run past the buffer. Example: length 100, pos 95, strlen 6
            // fails because only 5 bytes remain.
            if (strlen < 0 || pos < 0 || pos > b.length || strlen > b.length - pos) {
                throw new IllegalArgumentException("invalid field length: " + strlen);
            }
        }
    }



    /**
     * Takes commands from sendQueue one at a time on an urgent-display priority thread. Most cases
     * block in a handler until the reply or its timeout, so one slow device delays every later
     * command. Commands 26, 27, 33 and 35 are only moved to their send queues.
     */
    class CmdDispatchThread extends Thread {

        @Override
        public void run() {
            int priority = Process.THREAD_PRIORITY_URGENT_DISPLAY;
            int tid = Process.myTid();
            Process.setThreadPriority(tid, priority);

            while (running) {

                CmdInfo cmdInfo = null;
                try {
                    cmdInfo = sendQueue.take();
                }catch (Exception e){e.printStackTrace(); continue;}

                // When more than 120 commands are still waiting after a take, the whole backlog is
                // freed and only the command already taken is handled.
                if(sendQueue.size()>120){
                    while(sendQueue.size()>0){
                        ObjectPool.freeCmdInfo( sendQueue.poll() );
                    }
                }
                switch (cmdInfo.cmdId) {
                    case 4:
                        dealMirrorPlay(cmdInfo);
                        break;

                    case 5:
                        dealMirrorStop(cmdInfo);
                        break;

                    case 8:
                        dealServerScreenPlay(cmdInfo);
                        break;

                    case 19:
                        handleDocumentPlay(cmdInfo);
                        break;

                    case 39:
                        dealRemoteControlStart(cmdInfo);
                        break;

                    case 48:
                        dealMobileDevConnectBlock(cmdInfo);
                        break;

                    case 51:
                        handleGetApInfo(cmdInfo);
                        break;

                    case 68:
                        handleCmd68Info(cmdInfo);
                        break;

                    case 179:
                        handlePincodeStatus(cmdInfo);
                        break;

                    case 180:
                        dealCheckPincode2ConnectCmd(cmdInfo);
                        break;

                    case 198:
                        dealCameraStatusChange(cmdInfo);
                        break;

                    case 199:
                        dealCameraPhotoPlay(cmdInfo);
                        break;

                    case 21:
                        dealMoviePlay(cmdInfo);
                        break;

                    case 22:
                        dealMovieStop(cmdInfo);
                        break;

                    case 23: {
                        CmdInfo ackCmdInfo = blockTakeAfterSendCmd(cmdInfo, connectReplyQueue);
                        if(ackCmdInfo==null){
                            HandlerManager.getInstance().sendMessage(What.PAUSE_MOVIE, false);
                        }else{
                            HandlerManager.getInstance().sendMessage(What.PAUSE_MOVIE, true);
                            ObjectPool.freeCmdInfo(ackCmdInfo);
                        }
                        break;
                    }

                    case 24: {
                        CmdInfo ackCmdInfo = blockTakeAfterSendCmd(cmdInfo, connectReplyQueue);
                        if(ackCmdInfo==null){
                            HandlerManager.getInstance().sendMessage(What.RESUME_MOVIE, false);
                        }else{
                            HandlerManager.getInstance().sendMessage(What.RESUME_MOVIE, true);
                            ObjectPool.freeCmdInfo(ackCmdInfo);
                        }
                        break;
                    }

                    case 26:
                    case 27:
                    case 33:
                        try{sendCmdQueue.put(cmdInfo);
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            ObjectPool.freeCmdInfo(cmdInfo);
                        }
                        break;

                    case 28:
                        handleMediaVolSetting(cmdInfo);
                        break;

                    case 35:
                        try{photoScaleQueue.put(cmdInfo);
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                            ObjectPool.freeCmdInfo(cmdInfo);
                        }
                        break;

                    case 36:
                        dealSnapShot(cmdInfo);
                        break;

                    case 37:
                        dealGetApps(cmdInfo);
                        break;

                    default:
                        LogS.e(TAG, "DispatchCmdThread() info: sorry, I forget send cmd=" + cmdInfo);
                        ObjectPool.freeCmdInfo(cmdInfo);
                        break;
                }
            }
        }
    }

    /**
     * Handles commands the receiver started (index below 100) and the local stop from
     * sendStopCurPlay. Each is turned into UI messages or follow-up commands, then freed.
     */
    class UnactiveCmdThread extends Thread {
        @Override
        public void run() {
            int priority = Process.THREAD_PRIORITY_URGENT_DISPLAY;
            int tid = Process.myTid();
            Process.setThreadPriority(tid, priority);
            CmdInfo cmdInfo;

            while (running) {
                try {
                    cmdInfo = UdpService.ackCmdQueue.take();
                    if(cmdInfo==null) continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }

                AppStatusManager.EnumAppStatus tempAppStatusManager = AppStatusManager.getAppStatus();
                boolean isMoviePlaying = AppStatusManager.isMoviePlaying();
                boolean isMoviePlayed = AppStatusManager.isMoviePlayed();
                GlobalData.g_compatibleId = GlobalData.getCompatibleId();

                TFFLogUtil.e(TAG, "DealUnactiveCmdThread received CMD, " +
                        "cmdId=" + cmdInfo.cmdId +
                        "; isMoviePlaying=" + isMoviePlaying+
                        "; isMoviePlayed=" + isMoviePlayed +
                        "; tempAppStatusManager=" + tempAppStatusManager +
                        "; g_compatibleId=" + GlobalData.g_compatibleId);

                //STOP MIRROR
                if ((cmdInfo.cmdId == 5)
                        && (AppStatusManager.isMirrorPlaying() || AppStatusManager.isMirrorPaused())){
                    // A receiver stop while mirroring becomes stop type 100, so dealMirrorStop
                    // takes its local branch. Type 10 is kept and takes the branch that also
                    // notifies the receiver.
                    if(cmdInfo.stop_type!=10){
                        cmdInfo.stop_type = 100;
                    }
                    sendMirrorStop(cmdInfo.stop_type);
                } else if(cmdInfo.cmdId == 22) {
                    //stop movie
                    if( GlobalData.g_compatibleId>=4 ){
                        if( isMoviePlaying || isMoviePlayed ) {//is_playing || is_playing_paused
                            cmdInfo.stop_type = 101;
                            sendMovieStop(101);
                        }
                    }else{
                        TFFLogUtil.e(TAG, "DealUnactiveCmdThread received CMD, AppStatusManager.isMoviePlayed()=" + AppStatusManager.isMoviePlayed());
                        if( AppStatusManager.isMoviePlayed() ){
                            boolean ret = false;//stop or not
                            if( AppStatusManager.isVideoPlaying() && cmdInfo.movieType == EnumMovieType.video.value) {
                                AppStatusManager.setAppStatus(AppStatusManager.EnumAppStatus.stoping_video);
                                ret = true;
                            }else if( AppStatusManager.isMusicPlaying() && cmdInfo.movieType == EnumMovieType.music.value){
                                AppStatusManager.setAppStatus(AppStatusManager.EnumAppStatus.stoping_music);
                                ret = true;
                            }else if(AppStatusManager.isPhotoPlaying() && cmdInfo.movieType == EnumMovieType.photo.value){
                                AppStatusManager.setAppStatus(AppStatusManager.EnumAppStatus.stoping_photo);
                                ret = true;
                            }else{
                                ret = false;
                            }

                            if(ret){
                                Message msg = Message.obtain();
                                msg.what = What.STOP_MOVIE;
                                msg.arg1 = 0;
                                sendHandlerMessage(msg);
                                WebServerManager.getInstance().stopServer(TAG+" case What.STOP_MOVIE");
                                AppStatusManager.setAppStatusWithIp(AppStatusManager.EnumAppStatus.free, "0.0.0.0");
                            }
                        }
                    }

                }else if(cmdInfo.cmdId == 241){
                    String supportInfo = null;
                    for(int i=0;i<cmdInfo.data_len;i++){
                        byte[] data = new byte[cmdInfo.data_len];
                        System.arraycopy(cmdInfo.data, cmdInfo.data_start, data,0, cmdInfo.data_len);
                        supportInfo = new String(data).trim();
                    }

                    if(supportInfo!=null && !supportInfo.isEmpty()){
                        Message msg = Message.obtain();
                        msg.what = What.TOAST_BY_RECEIVER;
                        msg.obj = supportInfo;
                        GlobalData.gHandler.sendMessage(msg);
                    }
                }
                else if(cmdInfo.cmdId == 242) {
                    String supportInfo = null;
                    for(int i=0;i<cmdInfo.data_len;i++){
                        byte[] data = new byte[cmdInfo.data_len];
                        System.arraycopy(cmdInfo.data, cmdInfo.data_start, data,0, cmdInfo.data_len);
                        supportInfo = new String(data).trim();
                    }

                    if(supportInfo!=null && !supportInfo.isEmpty()){
                        Message msg = Message.obtain();
                        msg.what = What.DIALOG_BY_RECEIVER;
                        msg.obj = supportInfo;
                        GlobalData.gHandler.sendMessage(msg);
                    }
                }
                else if(cmdInfo.cmdId == 23) {
                    HandlerManager.getInstance().sendMessage(What.PAUSE_MOVIE, true);
                }else if(cmdInfo.cmdId == 24) {
                    HandlerManager.getInstance().sendMessage(What.RESUME_MOVIE, true);
                }
                else if(cmdInfo.cmdId == 195) {
                    if(playController != null && GlobalData.g_server_screen_play_by_sdk==1){
                        playController.onStatusChanged();
                    }
                }
                else if(cmdInfo.cmdId == 8) { //中控播放手机屏幕
                    // A receiver-initiated screen play carries the UI, mode and status formats at
                    // 26–28, the same bytes dealServerScreenPlay reads from a reply.
                    byte ui_format = cmdInfo.data[26];//ui格式
                    byte mode_format= cmdInfo.data[27];//方案格式
                    byte status = cmdInfo.data[28];//当前状态

                    Message reMsg = Message.obtain();
                    reMsg.what = What.SERVER_SCREEN_READY;
                    Bundle data = new Bundle();
                    data.putInt("ui_format", ui_format);
                    data.putInt("mode_format", mode_format);
                    data.putInt("status_format", status);
                    reMsg.setData(data);
                    HandlerManager.getInstance().sendMessage(reMsg);
                }
                else if(cmdInfo.cmdId == 9) { //中控播放手机屏幕
                    TFFLogUtil.e(TAG, "DealUnactiveCmdThread() CMD_SERVER_SCREEN_STOP");
                    HandlerManager.getInstance().sendMessage(What.SERVER_SCREEN_STOP, true);
                }
                else if(cmdInfo.cmdId == 41){
                    TFFLogUtil.e(TAG, "DealUnactiveCmdThread() CMD_MICROPHONE_STATUS_CHANGE");
                    HandlerManager.getInstance().sendMessage(4224, true);
                }
                else if(cmdInfo.cmdId == 198) {
                    TFFLogUtil.e(TAG, "DealUnactiveCmdThread() CMD_CAMERA_STATUS_CHANGE, cmdInfo.result=" + cmdInfo.result);
                    if(cmdInfo.result==0x02){
                        HandlerManager.getInstance().sendMessage(What.CAMERA_PLAY_STOP, false);
                    }else {
                        HandlerManager.getInstance().sendMessage(What.CAMERA_PLAY_STOP, true);
                    }
                }
                else if(cmdInfo.cmdId == 201) {
                    TFFLogUtil.e(TAG, "DealUnactiveCmdThread() CMD_STOP_CAMERA_PHOTO");
                    HandlerManager.getInstance().sendMessage(What.CAMERA_PHOTO_STOP, true);
                }
                else if(cmdInfo.cmdId == 202){
                    //断开连接
                    String connected_ip = GlobalData.CURRENT_SELECTED_IP;
                    TFFLogUtil.d(TAG, "DealUnactiveCmdThread() CMD_DISCONNECT to call manualSendMobileDevDisonnect() " +
                            "connected_ip=" + connected_ip);

                    if(!AppStatusManager.isFree()){
                        sendStopAll(AppStatusManager.getStatusIp());
                        Message msg = Message.obtain();
                        msg.what = What.STOP_MIRROR;
                        msg.arg1 = 0;
                        sendHandlerMessage(msg);
                    }

                    queueDisconnectRequest(connected_ip);

                    SystemClock.sleep(100);
                    resetConnectToIp(connected_ip, "");
                    HandlerManager.getInstance().sendEmptyMessageDelayed(What.MOBILE_DEV_CONNECT_CLEAR,0);
                    GlobalData.isDeviceConnected = false;
                    HandlerManager.getInstance().sendEmptyMessageDelayed(What.MSG_DEV_DISCONNECTED,20);
                    TFFLiveDataBus.getInstance().with("MSG_DEV_DISCONNECTED", Integer.class).
                            postValue(1);
                }
                else if(cmdInfo.cmdId == 4) { //接收反向镜像请求
                    TFFLogUtil.e(TAG, "CMD_MIRROR_PLAY from receiver, " +
                            "result=" + cmdInfo.result);
                    // Result 7 with pull-play allowed asks the user first: command 12 with 1 goes
                    // back, the dialog opens, and a 15 s wait timeout is armed. Otherwise
                    // mirroring starts at once.
                    if(cmdInfo.result == 7
                            && GlobalData.isUserAcceptPullPlay()){
                        GlobalData.last_action_type = 1;
                        sendPullPlayDialog(1);
                        GlobalData.gHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                TFFLiveDataBus.getInstance().with("PULL_PLAY_CMD", Integer.class).
                                        setValue(1);
                            }
                        });
                        GlobalData.pullPlayMirrorDialogActivity(0);
                        GlobalData.gHandler.removeMessages(What.MSG_PULLPLAY_WAIT_TIMEOUT);
                        GlobalData.gHandler.sendEmptyMessageDelayed(What.MSG_PULLPLAY_WAIT_TIMEOUT,15000);
                    }else{
                        resetPincodeAndStart();
                    }
                }else if(cmdInfo.cmdId == 12){//拉动播放摇动弹框
                    byte status = cmdInfo.reserve;
                    GlobalData.gHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TFFLiveDataBus.getInstance().with("CMD_PULLPLAY_DIALOG", Integer.class).
                                    setValue((int) status);
                        }
                    });

                }

                ObjectPool.freeCmdInfo(cmdInfo);
            }
        }
    }

    /**
     * Every 3 s it sends the connected device a stop request (command 48 type 3), then broadcasts
     * discovery command 161 from port 6891 to the broadcast address of each local interface. A
     * system property, when set, replaces every computed address.
     */
    class SendBroadcastThread extends Thread {
        @Override
        public void run() {
            byte[] bytes = new byte[13];
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
            List<String> ipList;
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                SystemClock.sleep(3000L);
                if (!TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP) && GlobalData.isDeviceConnected) {
                    sendStopRequest(GlobalData.CURRENT_SELECTED_IP);
                }
                UdpService.fillBaseHeader(UdpService.this, (short) 161, bytes);
                bytes[5] = (byte) (((broadcastCmdIndex) >> 0) & 255);
                bytes[6] = (byte) (((broadcastCmdIndex) >> 8) & 255);
                packet.setData(bytes, 0, bytes.length);
                packet.setPort(6891);
                try {
                    ipList = AppUtils.getLocalIpAddresses();
                    int index;
                    for (index = 0; index < ipList.size(); index++) {
                        String ipAddress = ipList.get(index);
                        String broadcastIpAddress = AppUtils.toBroadcastAddress(ipAddress);
                        packet.setAddress(InetAddress.getByName(System.getProperty("torsavel.broadcast", broadcastIpAddress)));
                        broadcastSendSocket.send(packet);
                    }
                } catch (Exception e) {
                    TFFLogUtil.e(TAG, "SendBroadcastThread() call socketSendBroadcast.send() cause Exception,e=" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Receives discovery answers into a 73-byte buffer. getData() returns the whole buffer
     * whatever the packet length, so it is zeroed after each packet to keep an earlier longer
     * answer from leaking into the next.
     */
    class UdpBroadcastReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[73];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                try {
                    if (broadcastReceiveSocket != null && !broadcastReceiveSocket.isClosed()) {
                        broadcastReceiveSocket.receive(packet);
                    } else {
                        continue;
                    }
                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "UdpBroadcastReceiver() call socketReceiveBroadcast.receive() cause Exception,e=" + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
                String strData = UdpService.normalizeIp(UdpService.this, packet.getAddress().toString());
                if (strData == null) {
                    continue;
                }
                handleDeviceBroadcast(packet.getData(), strData);
                Arrays.fill(buf, (byte) 0);// 清空buf
            }
        }
    }

    /**
     * Sends command 48 packets as a fixed 61-byte datagram to port 6787, with the phone name at
     * 13–60 and its length in bytes 7–10. Example: a 10-byte name fills 13–22. An empty name, or
     * an empty address for types other than 2, sends nothing.
     */
    class SendMobileDevConnectTakeThread extends Thread {
        @Override
        public void run() {
            byte[] bytes = new byte[61];
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                CmdInfo cmd;
                try {
                    cmd = devConnectSendQueue.take();
                } catch (Exception e) {
                    TFFLogUtil.e(TAG, "SendMobileDevConnectTakeThread() call sendDevConnectCmd_queue.take() cause Exception.");
                    e.printStackTrace();
                    continue;
                }
                UdpService.fillBaseHeader(UdpService.this, cmd.cmdId, bytes);
                String host = cmd.dst_ip.toString();
                String strData = GlobalData.getMobileDevName();
                if (cmd.movieType == 2 || (host != null && !host.isEmpty() && !host.equals("0.0.0.0"))) {
                    byte[] pcNameBytes = strData.getBytes();
                    // The name takes what is left of the 61-byte packet after the 13-byte header.
                    int nBufLen = Math.min(pcNameBytes.length, bytes.length - 13);

                    if (nBufLen >= 1) {
                        bytes[1] = (byte) ((cmd.movieType >> 0) & 255);
                        bytes[5] = (byte) ((cmd.cmdIndex >> 0) & 255);
                        bytes[6] = (byte) ((cmd.cmdIndex >> 8) & 255);
                        bytes[7] = (byte) ((nBufLen >> 0) & 255);
                        bytes[8] = (byte) ((nBufLen >> 8) & 255);
                        bytes[9] = (byte) ((nBufLen >> 16) & 255);
                        bytes[10] = (byte) ((nBufLen >> 24) & 255);
                        System.arraycopy(pcNameBytes, 0, bytes, 13, nBufLen);

                        // With the TCP command link up, the packet goes to ClientCmdTcpManager and
                        // the entry is not freed here.
                        if (1 == GlobalData.get_tag_support_tcp() && 1 == ClientCmdTcpManager.getConnectedFlag()) {
                            cmd.pack_len = 13 + nBufLen;
                            System.arraycopy(bytes, 0, cmd.data, 0, bytes.length);
                            // 通过 TCP 发送，此处不归还 cmd
                            ClientCmdTcpManager.sendCmd(cmd);
                            continue;
                        } else {
                            packet.setData(bytes, 0, bytes.length);
                            packet.setPort(6787);
                            try {
                                packet.setAddress(InetAddress.getByName(host));
                                devConnectSendSocket.send(packet);
                            } catch (Exception e2) {
                                Log.e(TAG, "SendMobileDevConnectTakeThread() call socketSendMobileDevConnect.send() cause Exception,e=" + e2.getMessage());
                                e2.printStackTrace();
                            }
                        }
                    }
                }
                ObjectPool.freeCmdInfo(cmd);
            }
        }
    }

    /**
     * Receives on port 6787 into a 141-byte buffer. Command 48 replies of type 0 or 2 need only
     * their header fields and go straight to connectCmdQueue; anything else goes through
     * dispatchPacket with the received length.
     */
    class MobileDevConnectReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[141];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                try {
                    devConnectReceiveSocket.receive(packet);
                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "MobileDevConnectReceiver() call socketReceiveMobileDevConnect.receive() cause Exception,e=" + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
                String strData = UdpService.normalizeIp(UdpService.this, packet.getAddress().toString());
                if (strData == null) {
                    continue;
                }
                byte[] data = packet.getData();
                CmdInfo cmd = ObjectPool.allocateCmdInfo();
                cmd.movieType = ByteUtils.bytes2Short(new byte[]{data[1], data[2]});
                cmd.cmdId = ByteUtils.bytes2Short(new byte[]{data[3], data[4]});
                cmd.cmdIndex = ByteUtils.bytes2Short(new byte[]{data[5], data[6]});
                cmd.result = data[11];
                try {
                    if (cmd.cmdId == 48 && (cmd.movieType == 2 || cmd.movieType == 0)) {
                        if (cmd.movieType == 0) {
                            int queueSize = connectCmdQueue.size();
                            if (queueSize > 50) {
                                while (connectCmdQueue.size() > 0) {
                                    CmdInfo sourceCmd = connectCmdQueue.poll();
                                    ObjectPool.freeCmdInfo(sourceCmd);
                                }
                            }
                        }
                        connectCmdQueue.put(cmd);
                        cmd = null;
                    } else {
                        dispatchPacket(packet.getData(), packet.getLength(), strData);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (cmd != null) {
                    ObjectPool.freeCmdInfo(cmd);
                }
                for (int i = 0; i < 141; ++i) {
                    buf[i] = 0;
                }
            }
        }
    }

    /**
     * Sends touch command 35 from port 6788 to the entry's port. The 28-byte buffer exactly fits a
     * 13-byte header plus 15-byte body, and every packet carries cmdFileCode as its index.
     */
    class SendPhotoScaleThread extends Thread {
        @Override
        public void run() {
            MemData memData = new MemData(28);
            DatagramPacket packet = new DatagramPacket(memData.data, memData.mem_len);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                CmdInfo cmd;
                try {
                    cmd = photoScaleQueue.take();
                } catch (Exception e) {
                    TFFLogUtil.e(TAG, "SendPhotoScaleThread() call sendPhotoScaleCmd_queue.take() cause Exception.");
                    e.printStackTrace();
                    continue;
                }
                cmd.cmdIndex = cmdFileCode;
                memData.data_len = 0;
                UdpService.fillPacket(UdpService.this, cmd, memData);
                packet.setData(memData.data, 0, memData.data_len);
                packet.setPort(cmd.dst_port);
                try {
                    packet.setAddress(InetAddress.getByName(cmd.dst_ip.toString()));
                } catch (Exception e2) {
                    TFFLogUtil.e(TAG, "SendPhotoScaleThread() call packet.setAddress() cause Exception.");
                    e2.printStackTrace();
                    ObjectPool.freeCmdInfo(cmd);
                    continue;
                }
                try {
                    photoScaleSendSocket.send(packet);
                } catch (IOException e3) {
                    TFFLogUtil.e(TAG, "SendPhotoScaleThread() call socketSendPhotoScale.send() cause Exception,e=" + e3.getMessage());
                    e3.printStackTrace();
                }
                ObjectPool.freeCmdInfo(cmd);
            }
        }
    }

    /**
     * The receiver echoes photo scale state on port 6788: x, y and scale as floats at 14–25 and a
     * previous/next byte at 13. Only command 35 is reported, as a float array in
     * UPDATE_PHOTOSCALE.
     */
    class PhotoScaleReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[28];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                try {
                    if (photoScaleReceiveSocket != null && !photoScaleReceiveSocket.isClosed()) {
                        photoScaleReceiveSocket.receive(packet);
                    } else {
                        continue;
                    }
                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "PhotoScaleReceiver() call socketRecievePhotoScale.receive() cause Exception,e=" + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
                byte[] data = packet.getData();
                byte[] cmdIdBuf = new byte[]{data[3], data[4]};
                byte[] lenBuf = new byte[]{data[7], data[8], data[9], data[10]};
                byte[] photoXBuf = new byte[]{data[14], data[15], data[16], data[17]};
                byte[] photoYBuf = new byte[]{data[18], data[19], data[20], data[21]};
                byte[] photoPercentBuf = new byte[]{data[22], data[23], data[24], data[25]};
                int cmdId = ByteUtils.bytes2Short(cmdIdBuf);
                int data_len = ByteUtils.bytes2Int(lenBuf);
                float photo_x = ByteUtils.bytes2Float(photoXBuf);
                float photo_y = ByteUtils.bytes2Float(photoYBuf);
                float photo_percent = ByteUtils.bytes2Float(photoPercentBuf);
                int preOrNext = data[13] & 255;

                TFFLogUtil.e(TAG, "PhotoScaleReceiver.run() call socketRecievePhotoScale.receive() info: cmdId=" + cmdId + ",data_len=" + data_len + ",photo_x=" + photo_x + ",photo_y=" + photo_y + "photo_percent=" + photo_percent + ", preOrNext = " + preOrNext);
                if (cmdId == 35) {
                    float[] photoPosition = new float[]{photo_x, photo_y, photo_percent, preOrNext};
                    HandlerManager.getInstance().sendMessage(What.UPDATE_PHOTOSCALE, photoPosition);
                }
            }
        }
    }

    /**
     * Position reports use two layouts. Below compatibility 7, the command is byte 1 and the
     * position bytes 2–5; from 7, the command is bytes 3–4 and the position 13–16. Example: a
     * report 600 ms after a local seek is ignored, one 1100 ms after is shown.
     */
    class MoviePosReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[17];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                try {
                    if (moviePosReceiveSocket != null && !moviePosReceiveSocket.isClosed()) {
                        moviePosReceiveSocket.receive(packet);
                    } else {
                        continue;
                    }
                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "MoviePosReceiver() call socketRecieveMoviePos.receive() cause Exception,e=" + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
                byte[] data = packet.getData();
                byte[] cmdIdBuf = null;
                int cmdId = 0;
                byte[] btMoviePos = null;
                int moviepos = 0;
                if (GlobalData.g_compatibleId < 7) {  // 旧版本协议：命令号只占一个字节
                    cmdId = data[1] & 0xFF;
                    btMoviePos = new byte[]{data[2], data[3], data[4], data[5]};
                    moviepos = ByteUtils.bytes2Int(btMoviePos);
                } else {
                    cmdIdBuf = new byte[]{data[3], data[4]};
                    cmdId = ByteUtils.bytes2Short(cmdIdBuf);
                    btMoviePos = new byte[]{data[13], data[14], data[15], data[16]};
                    moviepos = ByteUtils.bytes2Int(btMoviePos);
                }
                if (cmdId == 33) {
                    long nowTime = SystemClock.uptimeMillis();
                    if (nowTime - lastMoviePosTime > 1000) {
                        Message message = Message.obtain();
                        message.what = What.UPDATE_POS_UI;
                        message.obj = moviepos;
                        HandlerManager.getInstance().sendMessage(message);
                    }
                }
            }
        }
    }

    /**
     * Any packet on port 6786 refreshes the activity stamp. Command 50 is copied into a new,
     * unpooled CmdInfo and posted to the main handler, which sets it on the LiveData channel.
     */
    class SmallBallUiReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[122];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (UdpService.this.running) {
                try {
                    smallBallSocket.receive(packet);
                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "UdpHeartbeatReceiver() call socketReceiveHeartbeat.receive() cause Exception,e=" + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
                byte[] data = packet.getData();
                byte[] cmdIdBuf = new byte[]{data[3], data[4]};
                byte[] movieTypeBuf = new byte[]{data[1], data[2]};
                int cmdId = ByteUtils.bytes2Short(cmdIdBuf);
                int movieType = ByteUtils.bytes2Short(movieTypeBuf);
                refreshActivityTime();
                if (cmdId == 50) {
                    final CmdInfo info = new CmdInfo();
                    info.cmdId = (short) (cmdId);
                    System.arraycopy(data, 0, info.data, 0, data.length);

                    GlobalData.gHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            TFFLiveDataBus.getInstance().with("CMD_SMALLBALLUI_REFRESH", CmdInfo.class).setValue(info);
                        }
                    });
                }
                for (int i = 0; i < 122; ++i) {
                    buf[i] = 0;
                }
            }
        }
    }

    /**
     * Hands status packets from port 6890 to onHeaderReceived. It sleeps 1000 ms after each one,
     * so at most about one per second is handled, and packets arriving meanwhile wait in the
     * socket's buffer.
     */
    class UdpStatusReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[38];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);

            while (UdpService.this.running) {

                try {
                    if (statusReceiveSocket != null && !statusReceiveSocket.isClosed()) {
                        statusReceiveSocket.receive(packet);
                    } else {
                        SystemClock.sleep(1000);
                        continue;
                    }
                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "UdpHeartbeatReceiver() call socketReceiveHeartbeat.receive() cause Exception,e=" + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
                String strData = UdpService.normalizeIp(UdpService.this, packet.getAddress().toString());
                if (strData == null) {
                    continue;
                }
                onHeaderReceived(packet.getData(), strData);
                for (int i = 0; i < 38; ++i) {
                    buf[i] = 0;
                }
                SystemClock.sleep(1000);
            }
        }
    }

    /**
     * Builds each queued command with fillPacket into a 1024-byte buffer and sends it to the
     * entry's address and port. With the TCP command link up, the built bytes go to
     * ClientCmdTcpManager instead and the entry is not freed here.
     */
    class SendCmdThread extends Thread {
        @Override
        public void run() {
            MemData memData = new MemData(1024);
            DatagramPacket packet = new DatagramPacket(memData.data, memData.mem_len);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                CmdInfo cmd;
                try {
                    cmd = sendCmdQueue.take();
                } catch (Exception e) {
                    TFFLogUtil.e(TAG, "SendCmdThread() call sendCmd_queue.take() cause Exception.");
                    e.printStackTrace();
                    continue;
                }
                TFFLogUtil.e(TAG, "SendCmdThread() to receiver, cmd = " +cmd.toString());
                memData.data_len = 0;
                UdpService.fillPacket(UdpService.this, cmd, memData);
                packet.setData(memData.data, 0, memData.data_len);
                packet.setPort(cmd.dst_port);
                try {
                    packet.setAddress(InetAddress.getByName(cmd.dst_ip.toString()));
                } catch (Exception e2) {
                    TFFLogUtil.e(TAG, "SendCmdThread() call packet.setAddress() cause Exception.");
                    e2.printStackTrace();
                    ObjectPool.freeCmdInfo(cmd);
                    continue;
                }
                if (1 == GlobalData.get_tag_support_tcp() && 1 == ClientCmdTcpManager.getConnectedFlag()) {
                    cmd.pack_len = memData.data_len;
                    System.arraycopy(memData.data, 0, cmd.data, 0, cmd.pack_len);
                    // 通过 TCP 发送，此处不归还 cmd
                    ClientCmdTcpManager.sendCmd(cmd);
                    continue;
                }
                if (cmdSendSocket == null) {
                    continue;
                }
                try {
                    cmdSendSocket.send(packet);
                } catch (Exception e2) {
                    TFFLogUtil.e(TAG, "SendCmdThread() call socketSendCmd.send() cause Exception,e=" + e2.getMessage());
                    e2.printStackTrace();
                }
                ObjectPool.freeCmdInfo(cmd);
            }
        }
    }

    /**
     * Receives commands and replies on port 6889 and hands them to dispatchPacket with the
     * received length. The buffer is cleared afterwards for the next packet.
     */
    class UdpCmdReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                try {
                    if (cmdReceiveSocket != null && !cmdReceiveSocket.isClosed()) {
                        cmdReceiveSocket.receive(packet);
                    } else {
                        continue;
                    }
                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "UdpCmdReceiver() call socketReceiveCmd.receive() cause Exception,e=" + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
                String strData = UdpService.normalizeIp(UdpService.this, packet.getAddress().toString());
                if (strData == null) {
                    continue;
                }
                dispatchPacket(packet.getData(), packet.getLength(), strData);
                for (int i = 0; i < 1024; ++i) {
                    buf[i] = 0;
                }
            }
        }
    }

    /**
     * Every 2 s it compares the last heartbeat or small-ball packet with wall-clock time. After 10
     * s of silence, a count of 1 is reset to 0 and REFRESH_FUNC_MODES_UI is sent. Example: a last
     * packet at 100000 ms and now 110500 gives 10500, a timeout.
     */
    class SmallBallUiTimeOutCheckThread extends Thread {
        //超过10S没收到广播,则认为PC已断开
        private static final long DEV_TIMEOUT = 10 * DateUtils.SECOND_IN_MILLIS;
        private static final long BROADCAST_INTERVAL = 2 * DateUtils.SECOND_IN_MILLIS;

        @Override
        public void run() {
            while (UdpService.this.running) {
                long lastBroadcastRecvTime = UdpService.getLastActivityTime(UdpService.this);
                long diffTime = System.currentTimeMillis() - lastBroadcastRecvTime;
                if (diffTime >= DEV_TIMEOUT && 1 == AppUtils.getCount()) {
                    TFFLogUtil.e(TAG, "SmallBallUiTimeOutCheckThread call ClientConfig.clearSenderDevices() by (diffTime >= DEV_TIMEOUT) diffTime=" + diffTime);
                    AppUtils.countLock.lock();
                    AppUtils.count = 0;
                    AppUtils.countLock.unlock();
                    HandlerManager.getInstance().sendEmptyMessage(What.REFRESH_FUNC_MODES_UI);
                } else if (diffTime < DEV_TIMEOUT) {
                    AppUtils.getCount();
                }
                TFFLiveDataBus.getInstance().with("SMALLBALLUI_TIMEOUT", Long.class).postValue(diffTime);
                SystemClock.sleep(BROADCAST_INTERVAL);
            }
        }
    }

    /**
     * Every 2 s it asks GlobalData to drop silent devices. When any is dropped, it stops playback
     * or disconnects, closes both TCP links, tells the UI, and clears the selected IP.
     */
    class DeviceTimeoutCheckThread extends Thread {
        DeviceTimeoutCheckThread() {
        }

        @Override
        public void run() {
            while (UdpService.this.running) {
                if (GlobalData.removeOldDevice() != 0) {
                    HandlerManager.getInstance().sendEmptyMessageDelayed(What.GET_DEVICE_LIST_TIMEOUT_BY_THREAD, 0);
                    if (AppStatusManager.isBusy()) {
                        TFFLogUtil.e(UdpService.TAG, "DeviceConnectTimeOutCheckThread call sendStopAllNotify()");
                        UdpService.this.sendStopAll(AppStatusManager.getStatusIp());
                    } else {
                        UdpService.this.queueDisconnectRequest(GlobalData.CURRENT_SELECTED_IP);
                    }
                    TcpClient tcpClient = UdpService.this.heartbeatTcpClient;
                    if (tcpClient != null) {
                        tcpClient.disconnect();
                    }
                    ClientCmdTcpManager clientCmdTcpManager = UdpService.this.cmdTcpManager;
                    if (clientCmdTcpManager != null) {
                        clientCmdTcpManager.exitConnected();
                    }
                    SystemClock.sleep(80);
                    TFFLogUtil.e(UdpService.TAG, "DeviceConnectTimeOutCheckThread call send MSG_DEV_DISCONNECTED");
                    HandlerManager.getInstance().sendEmptyMessageDelayed(What.MOBILE_DEV_CONNECT_CLEAR, 0);
                    GlobalData.isDeviceConnected = false;
                    HandlerManager.getInstance().sendEmptyMessageDelayed(What.MSG_DEV_DISCONNECTED, 200);
                    // Client info is resent only if at least 30 s of uptime have passed since
                    // lastClientInfoTime.
                    if (SystemClock.uptimeMillis() - UdpService.lastClientInfoTime >= 30000L) {
                        UdpService.this.sendClientInfo();
                    }
                    if (!TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP)) {
                        TFFLiveDataBus.getInstance().with("MSG_DEV_DISCONNECTED", Integer.class).postValue(1);
                    }
                    GlobalData.setCurrentSelectedIp(null);
                }
                SystemClock.sleep(2000);
            }
        }
    }

    /**
     * Every second, while a device is selected and connected, it sends status command 177 to port
     * 6890: over TCP when supported, but only while TcpClient is connected, otherwise over UDP.
     * Each pass also keeps the transparent window requested.
     */
    class CommandSendThread extends Thread {
        CommandSendThread() {
        }

        @Override
        public void run() {
            byte[] data = new byte[13];
            DatagramPacket dataPacket = new DatagramPacket(data, data.length);

            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            Looper.prepare();

            while (UdpService.this.running) {
                int dataLength = 13;

                UdpService.fillBaseHeader(UdpService.this, (short) 177, data);

                // Stamped after fillBaseHeader, so these two bytes hold the start code whatever
                // fillBaseHeader left there.
                data[5] = (byte) ((UdpService.this.cmdStartCode >> 0) & 0xFF); // cmdStartCode LSB
                data[6] = (byte) ((UdpService.this.cmdStartCode >> 8) & 0xFF); // cmdStartCode MSB

                dataPacket.setData(data, 0, dataLength);
                dataPacket.setPort(6890);

                String currentSelectedIp = GlobalData.CURRENT_SELECTED_IP;
                if (!TextUtils.isEmpty(currentSelectedIp) && GlobalData.isDeviceConnected) {
                    if (1 == GlobalData.get_tag_support_tcp()) {
                        if (1 == TcpClient.isConnected()) {
                            CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
                            cmdInfo.pack_len = dataLength;
                            System.arraycopy(data, 0, cmdInfo.data, 0, dataLength);
                            TcpClient.offerCmd(cmdInfo);
                        }
                    } else {
                        try {
                            dataPacket.setAddress(InetAddress.getByName(currentSelectedIp));
                            UdpService.this.statusSendSocket.send(dataPacket);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    UdpService.setTransparentWindowShown(UdpService.this, 1);
                }
                SystemClock.sleep(1000L);
            }

            Looper myLooper = Looper.myLooper();
            if (myLooper != null) {
                myLooper.quit();
            }
            Looper.loop();
        }
    }

    /**
     * Every second it stops playback whose stop stamp is older than poornet_playtimeout. The stop
     * message goes out, the web server stops and the status is set free. Example: a 10000 ms
     * timeout and a last reset 10500 ms ago stop the movie. The sleep subtracts the pass's own
     * time to keep a one-second pace.
     */
    public class PlaytimeoutThread extends Thread {
        public PlaytimeoutThread() {
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);

            while (UdpService.this.running) {
                int poolnetPlayTimeout = GlobalData.poornet_playtimeout;
                long startTime = SystemClock.uptimeMillis();
                long lastStopTime = UdpService.getLastStopResetTime();
                long elapsedTime = SystemClock.uptimeMillis() - lastStopTime;
                boolean isPlaying = AppStatusManager.isPlaying();
                boolean isTagCameraRunning = 1 == GlobalData.tag_camera_running;

                if ((isPlaying || isTagCameraRunning) && elapsedTime > poolnetPlayTimeout && AppStatusManager.isPlaying()) {
                    Message msg = Message.obtain();
                    msg.what = What.STOP_MOVIE;
                    msg.arg1 = 0;
                    HandlerManager.getInstance().sendMessage(msg);

                    WebServerManager.getInstance().stopServer(UdpService.TAG + " case What.STOP_MOVIE");

                    AppStatusManager.setStatus(AppStatusManager.EnumAppStatus.free, "0.0.0.0");
                }

                long currentTime = SystemClock.uptimeMillis();
                long elapsedSleepTime = currentTime - startTime;
                long poolnetTimeoutInterval = 1000;

                if (elapsedSleepTime < poolnetTimeoutInterval) {
                    SystemClock.sleep(poolnetTimeoutInterval - elapsedSleepTime);
                }
            }
        }
    }

    /**
     * With TCP support and an IP selected, it reconnects the heartbeat link when the timeout stamp
     * is older than poornet_reconnbegin or the link is down. Attempts are spaced by
     * poornet_reconninterval. Example: reconnbegin 3000 with the stamp 3500 ms old triggers a
     * reconnect. Success refreshes the stamps, the stop stamp only when the receiver is not
     * reporting stopped.
     */
    class HeartbeatReconnectThread extends Thread {
        HeartbeatReconnectThread() {
        }

        @Override
        public void run() {

            while (UdpService.this.running) {
                int poornet_reconnbegin = GlobalData.poornet_reconnbegin;
                long startTimeMs = SystemClock.uptimeMillis();
                long span_time = UdpService.getLastTimeoutResetTime();
                span_time = startTimeMs - span_time;

                String ip = GlobalData.CURRENT_SELECTED_IP;
                int sleep_interval = 1000;
                if (!TextUtils.isEmpty(ip) && 1 == GlobalData.get_tag_support_tcp()) {
                    if (span_time > poornet_reconnbegin || 0 == TcpClient.isConnected()) {
                        try {
                            sleep_interval = GlobalData.poornet_reconninterval;
                            Log.d("Reconnect", "HeartbeatReconnectThread.run() before call createTcpConnect() span_time=" + span_time + ", poornet_reconnbegin=" + poornet_reconnbegin + ", poornet_reconninterval=" + sleep_interval);

                            if (UdpService.this.heartbeatTcpClient != null) {
                                UdpService.this.heartbeatTcpClient.connect(ip, GlobalData.poornet_reconntimeout);
                            }
                            if (1 == TcpClient.isConnected()) {
                                boolean stoped = false;
                                if (GlobalData.receiverPlayStatus == 2 && GlobalData.tag_camera_running != 1) {
                                    stoped = true;
                                }
                                TFFLogUtil.i("Reconnect", "HeartbeatReconnectThread.run() after call createTcpConnect() getTag_connected=1, poornet_reconninterval=" + sleep_interval + ", stoped=" + stoped);
                                UdpService.markTimeoutReset();
                                if (!stoped) {
                                    GlobalData.addDevice(ip, System.currentTimeMillis());
                                    UdpService.markStopReset();
                                }
                                SystemClock.sleep(1000);
                                // once connected, the loop keeps its one-second pace
                                sleep_interval = 1000;
                            } else {
                                TFFLogUtil.d("Reconnect", "HeartbeatReconnectThread.run() after call createTcpConnect() getTag_connected=0");
                            }
                        } catch (Exception e) {
                            TFFLogUtil.d("Reconnect", "HeartbeatReconnectThread.run() called createTcpConnect() e=" + e.toString());
                            e.printStackTrace();
                        }
                    }
                }
                // After a successful reconnect, the extra 1 s sleep is already counted in
                // cost_time, so the next pass starts without further waiting.
                long cost_time = SystemClock.uptimeMillis() - startTimeMs;
                if (cost_time < sleep_interval) {
                    SystemClock.sleep(sleep_interval - cost_time);
                }
            }
        }
    }

    /**
     * Same schedule as the heartbeat reconnect, but for the command link through
     * ClientCmdTcpManager. After a reconnect it resends client info, so the receiver has the
     * phone's name and record size again.
     */
    class CommandReconnectThread extends Thread {
        CommandReconnectThread() {
        }

        @Override
        public void run() {

            while (UdpService.this.running) {
                int poornet_reconnbegin = GlobalData.poornet_reconnbegin;
                long startTimeMs = SystemClock.uptimeMillis();
                long span_time = UdpService.getLastTimeoutResetTime();
                span_time = startTimeMs - span_time;

                String ip = GlobalData.CURRENT_SELECTED_IP;
                int sleep_interval = 1000;
                if (!TextUtils.isEmpty(ip) && 1 == GlobalData.get_tag_support_tcp()) {
                    if (span_time > poornet_reconnbegin || 0 == ClientCmdTcpManager.getConnectedFlag()) {
                        try {
                            sleep_interval = GlobalData.poornet_reconninterval;
                            TFFLogUtil.d("Reconnect", "CommandReconnectThread.run() before call createTcpConnect() span_time=" + span_time + ", poornet_reconnbegin=" + poornet_reconnbegin + ", poornet_reconninterval=" + sleep_interval);

                            if (UdpService.this.cmdTcpManager != null) {
                                UdpService.this.cmdTcpManager.openClientSocket(ip, GlobalData.poornet_reconntimeout);
                            }
                            if (1 == ClientCmdTcpManager.getConnectedFlag()) {
                                UdpService.this.sendClientInfo();
                                TFFLogUtil.i("Reconnect", "CommandReconnectThread.run() after call createTcpConnect() getTag_connected=1, poornet_reconninterval=1000");
                                SystemClock.sleep(1000);
                                // once connected, the loop keeps its one-second pace
                                sleep_interval = 1000;
                            } else {
                                TFFLogUtil.d("Reconnect", "CommandReconnectThread.run() after call createTcpConnect() getTag_connected=0");
                            }
                        } catch (Exception e) {
                            TFFLogUtil.d("Reconnect", "CommandReconnectThread.run() called createTcpConnect() e=" + e.toString());
                            e.printStackTrace();
                        }
                    }
                }
                long cost_time = SystemClock.uptimeMillis() - startTimeMs;
                if (cost_time < sleep_interval) {
                    SystemClock.sleep(sleep_interval - cost_time);
                }
            }
        }
    }
}
