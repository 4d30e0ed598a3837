package com.torsavel.mobile.component.net;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.AppUtils;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.common.StopLockObject;
import com.torsavel.mobile.common.TimeoutLockObject;
import com.torsavel.mobile.component.play.PlayController;
import com.torsavel.mobile.sdk.TFFLiveDataBus;
import com.torsavel.mobile.ui.activity.MainActivityNew;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.TFFLogUtil;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class UdpService extends Service {
    static final String TAG;

    public int cameraStatus;
    private Intent intent;

    private int mediaVolumeType;
    private int mediaVolumePos;
    private String deviceTitle;
    private String deviceName = "";
    private String deviceModel = "";
    private String deviceVersion = "";

    public static BlockingQueue<CmdInfo> sendQueue;
    public static BlockingQueue<CmdInfo> sendCmdQueue;
    public static BlockingQueue<CmdInfo> cameraPhotoQueue;
    public static BlockingQueue<CmdInfo> ackCmdQueue;

    private static volatile long lastConnectTime;
    private static volatile long lastConnectTime2;
    private static volatile int connectStatus;

    private MediaProjectionManager mediaProjectionManager;
    private MediaProjection mediaProjection;

    private PlayController playController = new PlayController();

    public ClientControllerTcpThreadMgr callback;
    public ClientCmdTcpThreadMgr clientCmdTcpThreadMgr;

    public class LocalBinder extends Binder {}

    public enum EnumMovieType {
        nothing(0), video(1), music(2), photo(3);

        EnumMovieType(int value) {
            this.value = value;
        }

        public int value;
    };

    /**
     * The movie type follows the current state in the order video, music, photo, with paused
     * counting as active. When none of them is active, the command is dropped.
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

    private void queueCmdWithStop(short cmd_id, int last_action_type, int stopType, String current_selected_ip,
            int dst_port) {
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = cmd_id;
        cmdInfo.movieType = last_action_type;
        cmdInfo.cmdIndex = nextCmdIndex();
        // Pooled objects are reused, so the old address is cleared before the new one is appended.
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(current_selected_ip);
        cmdInfo.dst_port = dst_port;
        cmdInfo.stop_type = stopType;
        // offer() never blocks. When sendQueue is full the command is dropped and its object
        // returned to the pool.
        boolean bool = sendQueue.offer(cmdInfo);
        if (!bool) {
            Log.e(TAG, "uiDepatchCmd() failure1, because: bool==false");
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }

    /**
     * Same as queueCmdWithStop but without stop_type; also non-blocking and dropped when the queue
     * is full.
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
        data[0] = (byte) 0XFF;
        // Only the low byte of the movie type fits; EnumMovieType values 0 to 3 pass unchanged.
        data[1] = (byte) ((last_action_type >> 0) & 0xff);
        data[2] = 0;
        // Example: cmdId 0x0123 gives data[3] = 0x23 and data[4] = 0x01.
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

    private void sendCmdNoMovie(short cmdId, String dst_ip, int port) {
        queueCmd(cmdId, EnumMovieType.nothing.value, dst_ip, port);
    }

    public static int getConnectStatus() {
        return connectStatus;
    }

    public static void procStopWait2(Message message_stop_status_changed) {
        String who = LogS.whoCalledMe(2);

        // The status message is sent while this monitor is held, so a handler that calls notify on
        // the same lock has to wait until wait() below releases it. The wake-up cannot land before
        // the wait starts.
        synchronized (StopLockObject.getInstance()) {
            StopLockObject.getInstance().setLockFlag(0);
            HandlerManager.getInstance().sendMessage(message_stop_status_changed);
            TFFLiveDataBus.getInstance().with("MIRROR_STATUS_CHANGE", Integer.class).postValue(0);

            try {
                if (0 == StopLockObject.getInstance().stop_lock_flag) {
                    long before = System.currentTimeMillis();
                    // Blocks the calling thread for at most 1000 ms; wait() releases the monitor
                    // meanwhile.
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
     * Reads lastConnectTime2, the stamp set by markTimeoutReset; getLastStopResetTime reads the
     * one set by markStopReset.
     */
    public static long getLastTimeoutResetTime() {
        return lastConnectTime2;
    }

    public static void procTimeoutWait2(Message message_stop_status_changed) {
        String who = LogS.whoCalledMe(2);

        // Same ordering as procStopWait2: the message goes out under the lock, so a notify from
        // the handler cannot slip in before the wait.
        synchronized (TimeoutLockObject.getInstance()) {
            TimeoutLockObject.getInstance().setLockFlag(0);
            HandlerManager.getInstance().sendMessage(message_stop_status_changed);

            try {
                if (0 == TimeoutLockObject.getInstance().timeout_lock_flag) {
                    long before = System.currentTimeMillis();
                    // Blocks the calling thread for at most 2000 ms.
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
        return lastConnectTime;
    }

    /**
     * Uses the fixed index 10 instead of nextCmdIndex(). put() blocks until ackCmdQueue has room,
     * and the object is only returned to the pool if that put is interrupted.
     */
    public static void sendStopCurPlay2(int stopType) {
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
     * uptimeMillis stops during deep sleep, so these stamps can only be compared with
     * SystemClock.uptimeMillis(), not with wall-clock time.
     */
    public static void markTimeoutReset() {
        lastConnectTime2 = SystemClock.uptimeMillis();
    }

    public static void markStopReset() {
        lastConnectTime = SystemClock.uptimeMillis();
    }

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
     * Returns 0 on success, 1 below API 21, 2 without a projection result, and 3 when the manager
     * throws. mediaProjection is only set when the result is 0.
     */
    public int initMediaProjection() {
        int rstCode = 0;
        if (Build.VERSION.SDK_INT < 21) {
            LogS.e(TAG, "getMediaProjection failed, Build.VERSION.SDK_INT < 21");
            rstCode = 1;
        } else {
            if (intent == null) {
                LogS.e(TAG, "getMediaProjection failed, mProjectionResultData == null");
                rstCode = 2;
            } else {
                try {
                    mediaProjection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, intent);
                } catch (Exception e) {
                    LogS.e(TAG, "getMediaProjection failed, rstCode=3,e=" + e.toString());
                    e.printStackTrace();
                    rstCode = 3;
                }
            }
        }
        return rstCode;
    }

    public int connectTcpSockets(String curIp) {
        int rst;
        if ((curIp == null) || curIp.equals("") || curIp.equals("0.0.0.0")) {
            rst = 1;
        } else {
            rst = 0;
            if (1 == GlobalData.get_tag_support_tcp()) {
                if ((null == callback) || (null == clientCmdTcpThreadMgr)) {
                    rst = 2;
                } else {
                    Log.i(TAG, "mClientCmdTcpThreadMgr.createTcpConnect() ip=" + curIp);

                    // The controller connection is made first; if it fails, the command connection
                    // is not attempted.
                    int tcp_client_cmd_connect_result_controller =
                            callback.createTcpConnect(curIp, GlobalData.getPoornetConntimeout());
                    if (0 != tcp_client_cmd_connect_result_controller) {
                        return 3;
                    }

                    Log.i(TAG, "mClientCmdTcpThreadMgr.createTcpConnect() ip=" + curIp);

                    int tcp_client_cmd_connect_result =
                            clientCmdTcpThreadMgr.createTcpConnect(curIp,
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
     * Queues the command and waits for the reply with the same cmdIndex. Returns that reply, which
     * the caller must return to the pool, or null on timeout or interrupt. Once put() succeeds the
     * command belongs to the sender and is never freed here.
     */
    public CmdInfo blockAfterSendCmd(CmdInfo cmdInfo, BlockingQueue<CmdInfo> cmdQueue) {
        CmdInfo retInfo = null;
        // Set while the command has not reached the send queue; only then is it returned to the pool.
        CmdInfo unsentInfo = cmdInfo;
        short cmd_index = cmdInfo.cmdIndex;
        try {
            // put() blocks while sendCmdQueue is full, and that time is not counted against the
            // 3000 ms budget.
            sendCmdQueue.put(cmdInfo);
            unsentInfo = null;
            TFFLogUtil.w(TAG,
                    "block3SecondsAfterSendCmd() info: block-start: block until received "
                            + "reply or  deal_cmd_queue.poll timeout ------");
            // One 3000 ms budget is shared by every poll. Example: a reply with another index
            // arrives after 1200 ms and is discarded, so the next poll waits only the remaining
            // 1800 ms.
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
                // A reply carrying another command index is discarded here and returned to the
                // pool.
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

    public PlayController getPlayStatus() {
        if (playController == null) {
            return null;
        }
        return playController;
    }

    public void sendSmallBallUiEvent(byte buttonId, int x, int y, int v, int Value, int w, int h) {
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
        // The payload starts at index 13, just after the 13-byte header at indexes 0 to 12.
        cmdInfo.data[0 + it + 13] = buttonId;

        // Each value keeps only its low byte, so x = 300 is sent as 44; only values 0 to 255
        // arrive unchanged.
        cmdInfo.data[0 + it + 14] = (byte) ((x >> 0) & 0xff);
        cmdInfo.data[0 + it + 15] = (byte) ((y >> 0) & 0xff);
        cmdInfo.data[0 + it + 16] = (byte) ((v >> 0) & 0xff);
        cmdInfo.data[0 + it + 17] = (byte) ((Value >> 0) & 0xff);

        cmdInfo.data[0 + it + 25] = (byte) ((w >> 0) & 0xff);
        cmdInfo.data[0 + it + 26] = (byte) ((h >> 0) & 0xff);
        queueStopCommand(cmdInfo);
    }

    private byte cmdIndexSeed;

    /**
     * Coordinates are kept on the service rather than in the command. The touch and move codes are
     * reset before queueing.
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

    private float touchX;
    private float touchY;
    private float touchPressure;
    private byte lastTouchCode;
    private byte lastMoveCode;
    private int cameraId;
    private int frameCounter;
    private int channelCount;
    private int connectState;
    private int cmdTimeout;

    public void sendPullPlayDialog(int toVideoSecond) {
        TFFLogUtil.e(TAG, "sendPullplayDialog() to receiver, reserve=" + toVideoSecond);
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 12;
        cmdInfo.movieType = GlobalData.last_action_type;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(AppStatusManager.getCurrentIp());
        cmdInfo.dst_port = 6889;
        // Only the low byte is sent: 200 seconds becomes -56, and 300 becomes 44.
        cmdInfo.reserve = (byte) toVideoSecond;
        queueStopCommand(cmdInfo);
    }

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

    public void sendMoviePlay2(int movieType, String dst_ip, String movie_file_name) {
        TFFLogUtil.e(TAG, "sendMoviePlay() info: movieType=" + movieType
                + ", dst_ip=" + dst_ip + ", movie_file_name=" + movie_file_name);
        // Cleared before validation, so a rejected name still leaves the device fields empty.
        deviceName = "";
        deviceModel = "";
        deviceVersion = "";
        do {
            // Both an empty and an overlong name report 4301 and queue nothing.
            if (TextUtils.isEmpty(movie_file_name)) {
                HandlerManager.getInstance().sendEmptyMessage(4301);
                break;
            }
            // The limit is on encoded bytes in the platform default charset, not on characters.
            // For example, 100 characters taking three bytes each make 300 bytes and are rejected.
            if (movie_file_name.getBytes().length >= 256) {
                HandlerManager.getInstance().sendEmptyMessage(4301);
                break;
            }

            deviceTitle = movie_file_name;
            this.deviceName = movie_file_name;

            queueCmd((short) 21, movieType, dst_ip, 6889);
        } while (false);
    }

    public void setProjectionResult(Intent intent) {
        // The foreground notification is raised before the projection is requested, because recent
        // Android versions only hand out a media projection while the service is in the
        // foreground. Android 8 and later also need a notification channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundChannel();
        } else {
            startForegroundLegacy();
        }
        this.intent = intent;
        // With a null result the service still goes foreground, but no projection is obtained.
        if (intent != null) {
            initMediaProjection();
        }
    }

    public void dealCameraPhotoPlay2(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealCameraPhotoPlay()  cmdId = " + cmdInfo.cmdId);
        CmdInfo retInfo = blockTakeAfterSendCmd2(cmdInfo, cameraPhotoQueue);
        TFFLogUtil.e(TAG, "dealCameraPhotoPlay blockTakeAfterSendCmd  cmdInfo = null is " + (retInfo == null));

        // With no reply, 4098 is reported and the thread blocks up to 2000 ms in procTimeoutWait2.
        if (null == retInfo) {
            Message message_stop_status_changed = Message.obtain();
            message_stop_status_changed.what = 4098;
            message_stop_status_changed.arg1 = 0;
            procTimeoutWait2(message_stop_status_changed);
        } else {
            TFFLogUtil.e(TAG,
                    "dealCameraPhotoPlay blockTakeAfterSendCmd  cmdInfo = "
                            + retInfo.cmdId + " , cmdInfo.result = " + retInfo.result);
            // Results above 1 are reported as 4231, while 0 and 1 are not. The reply is returned
            // to the pool in either case.
            if (1 < retInfo.result) {
                HandlerManager.getInstance().sendEmptyMessage(4231);
            }
            ObjectPool.freeCmdInfo(retInfo);
        }
    }

    public void sendCameraPhotoStop2(String dst_ip) {

        TFFLogUtil.e(TAG, "sendCameraPhotoStop()  cmdId = 201");

        short cmd_id = 201;
        int movieType1 = 0;

        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = cmd_id;
        cmdInfo.movieType = movieType1;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(dst_ip);
        cmdInfo.dst_port = 6889;
        queueStopCommand(cmdInfo);
    }

    public void sendCameraStatusChange2(String dst_ip, int status) {

        TFFLogUtil.e(TAG, "sendCameraStatusChange() info:dst_ip=" + dst_ip
                + ",cmdId=198"
                + " , status = " + status);


        cameraStatus = status;
        // Status 1 and 13 go through sendQueue, which drops the command when full; every other
        // status goes through queueStopCommand. Both paths send command 198.
        if (1 == status
                || 13 == status) {
            sendCmdNoMovie((short) 198, dst_ip, 6889);
        } else {
            short cmd_id = 198;
            int movieType1 = 0;
            CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
            cmdInfo.cmdId = cmd_id;
            cmdInfo.movieType = movieType1;
            cmdInfo.cmdIndex = nextCmdIndex();
            cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
            cmdInfo.dst_ip.append(dst_ip);
            cmdInfo.dst_port = 6889;
            queueStopCommand(cmdInfo);
        }

    }

    public void sendServerScreenRemoteCmd2(String dst_ip, int cmd_value, int frameCounter,
            int channelCount) {

        TFFLogUtil.e(TAG, "sendServerScreenRemoteCmd() info:dst_ip=" + dst_ip
                + ",cmdId =195"
                + ",cmd_value =" + cmd_value);

        short cmd_id = 195;

        int movieType1 = 0;
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = cmd_id;
        cmdInfo.movieType = movieType1;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(dst_ip);
        cmdInfo.dst_port = 6889;
        // These values are kept on the service; the queued command itself carries none of them.
        this.cameraId = cmd_value;
        this.frameCounter = frameCounter;
        this.channelCount = channelCount;
        queueStopCommand(cmdInfo);
    }

    class ConnectCheckThread extends Thread {
        @Override
        public void run() {
            do {
                if (false == running) {
                    break;
                }
                // running is read only before the sleep, so one more request may be queued after
                // it turns false.
                SystemClock.sleep(3 * 1000);
                // Skip while a device is selected but not connected.
                if (TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP) || GlobalData.isDeviceConnected) {
                    queueConnectRequest(GlobalData.CURRENT_SELECTED_IP);
                }
            } while (true);
        }
    }

    public void resetConnectToIp(String oldIp, String curIp) {
        // The selected IP is cleared and updated before the old sockets are closed. The final 120
        // ms sleep blocks the caller.
        AppUtils.appState = 1;
        AppUtils.syncMonitor(0);
        GlobalData.setCurrentSelectedIp(null);
        GlobalData.updateByNewIp(curIp);
        if(null != clientCmdTcpThreadMgr) {
            clientCmdTcpThreadMgr.closeSocket(oldIp);
        }
        if(null != callback) {
            callback.exitByIp(oldIp);
        }
        SystemClock.sleep(120);
    }
}
