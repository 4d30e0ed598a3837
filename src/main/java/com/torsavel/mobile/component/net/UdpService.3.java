package com.torsavel.mobile.component.net;

import android.app.Service;
import android.content.Context;
import android.graphics.Point;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.DeviceInfo;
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
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.concurrent.BlockingQueue;

/**
 * Android service that binds all the UDP sockets and starts their worker threads in onCreate, and
 * turns device replies to play requests into app status, handler messages and stored connection
 * data.
 */
public class UdpService extends Service {
    static final String TAG;

    private MediaProjectionManager mediaProjectionManager;

    public ClientCmdTcpManager callback;
    public TcpClient clientCmdTcpThreadMgr;

    public static BlockingQueue<CmdInfo> cameraPhotoQueue;
    public static BlockingQueue<CmdInfo> connectCmdQueue;
    public static BlockingQueue<CmdInfo> appQueue;
    public static BlockingQueue<CmdInfo> ackCmdQueue;
    public static BlockingQueue<MouseTouchInfo> mouseTouchQueue;

    /**
     * Stamped from SystemClock.uptimeMillis() on successful plays. It is volatile and static
     * because worker threads write it and other code reads it; compare it only with other uptime
     * values, not with wall-clock times.
     */
    private static volatile long lastConnectTime;

    private DatagramSocket clipboardSocket; // any address, port 6889
    private DatagramSocket cmdSendSocket; // port 6889
    private DatagramSocket audioSocket; // port 6890
    private DatagramSocket fileSocket; // any address, port 6890
    DatagramSocket broadcastSendSocket; // port 6891, broadcast enabled
    private DatagramSocket broadcastReceiveSocket; // any address, port 6891, broadcast enabled
    private DatagramSocket heartbeatSocket; // any address, port 6789
    private DatagramSocket devConnectReceiveSocket; // any address, port 6787
    private DatagramSocket audioSocket2; // port 6788
    private DatagramSocket controlSocket; // any address, port 6788
    private DatagramSocket appSocket; // port 6787
    private DatagramSocket cameraSocket; // port 6786
    private DatagramSocket heartbeatSocket2; // port 6785

    private int connectState;

    private PlayController playController = new PlayController();
    private VideoRecordThread videoRecordThread = new VideoRecordThread();

    public class LocalBinder extends Binder {
    }

    /**
     * The values are the movieType codes carried in CmdInfo. A code outside 1..3 matches no branch
     * below, so no playing or stopping status is derived from it.
     */
    public enum EnumMovieType{
        nothing(0),
        video(1),
        music(2) ,
        photo(3);

        public int value;
        EnumMovieType(int value){
            this.value = value;
        }
    }

    public void dealMoviePlay(CmdInfo cmdInfo)
    {
        AppStatusManager.EnumAppStatus tmpStatus= AppStatusManager.EnumAppStatus.free;
        String str;
        if(cmdInfo.movieType == EnumMovieType.video.value) {
            tmpStatus = AppStatusManager.EnumAppStatus.playing_video;
        } else if(cmdInfo.movieType == EnumMovieType.music.value) {
            tmpStatus = AppStatusManager.EnumAppStatus.playing_music;
        } else if(cmdInfo.movieType == EnumMovieType.photo.value) {
            tmpStatus = AppStatusManager.EnumAppStatus.playing_photo;
        }

        // The playing_* status and target IP are written before waiting, so other threads see the
        // attempt in progress. If movieType is not 1..3, tmpStatus stays free.
        str = "dealMoviePlay enter,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus();
        TFFLogUtil.e(TAG, str);
        // 写入当前status值和ip地址
        AppStatusManager.setAppStatusWithIp(tmpStatus,cmdInfo.dst_ip.toString());

        str = "dealMoviePlay enter,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus();
        TFFLogUtil.e(TAG, str);


        CmdInfo rst_cmdInfo;
        // The reply comes from a pool. Each branch that receives a non-null reply frees it exactly
        // once, at its end. The request cmdInfo is never freed here.
        rst_cmdInfo = blockTakeAfterSendCmd2(cmdInfo, UdpService.cameraPhotoQueue);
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
            msg_cert.what = 4098;
            msg_cert.arg1 = 0;

            procTimeoutWait2(msg_cert);
            WebServerManager.getInstance().stopServer(TAG + " case What.STOP_MOVIE");

            // 写入当前status值和ip地址
            str = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =2";
            TFFLogUtil.e(TAG, str);
            AppStatusManager.setAppStatusWithIp(AppStatusManager.EnumAppStatus.free,"0.0.0.0");
            str = "dealMoviePlay after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =2";
            TFFLogUtil.e(TAG, str);

            return;
        }

        // Results 3, 5, 6 and 10 are refusals that each get their own tip text below. Result 4 is
        // handled separately. Any other value, including 0, counts as success.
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
            // Unlike the result-4 branch, arg1 carries the refusal code here, so the handler can
            // tell which case occurred.
            msg_cert.what = 4298;
            msg_cert.arg1 = rst_cmdInfo.result;

            procStopWait2(msg_cert);
            WebServerManager.getInstance().stopServer(TAG + " case What.STOP_MOVIE");

            // 写入当前status值和ip地址
            str = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =4";
            TFFLogUtil.e(TAG, str);
            AppStatusManager.setAppStatusWithIp(AppStatusManager.EnumAppStatus.free,"0.0.0.0");
            str = "dealMoviePlay after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =4";
            TFFLogUtil.e(TAG, str);

            Message msg_tips = Message.obtain();
            msg_tips.what = 4102;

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
            // Freed only after the tip is chosen, because the choice reads rst_cmdInfo.result.
            ObjectPool.freeCmdInfo(rst_cmdInfo);

        } else if (rst_cmdInfo.result == 4) {

            String str2;
            str2 = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =5";
            TFFLogUtil.e(TAG, str2);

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
            str2 = "dealMoviePlay after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =5";
            TFFLogUtil.e(TAG, str2);

            Message msg_cert = Message.obtain();
            msg_cert.what = 4298;
            // arg1 is 0 in this branch; the distinct signal for result 4 is message 4211 below.
            msg_cert.arg1 = 0;

            procStopWait2(msg_cert);
            WebServerManager.getInstance().stopServer(TAG + " case What.STOP_MOVIE");

            // 写入当前status值和ip地址
            str2 = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =6";
            TFFLogUtil.e(TAG, str2);
            AppStatusManager.setAppStatusWithIp(AppStatusManager.EnumAppStatus.free,"0.0.0.0");
            str2 = "dealMoviePlay before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus()+"rstCode =6";
            TFFLogUtil.e(TAG, str2);

            HandlerManager.getInstance().sendEmptyMessage(4211);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
        } else {
//            收到服务器在线消息，播放成功
            DeviceInfo device = GlobalData.getDevice(rst_cmdInfo.dst_ip.toString());
            // A successful play ends the PIN session. The per-device and global PIN values are
            // cleared only when that device was using one.
            if (null != device) {
                if (1 == device.isUsePinCode) {
                    device.INI_PINCODE = 0;
                    device.PINCODE = 0;
                    device.isUsePinCode = 0;
                    GlobalData.PINCODE = 0;
                }
            }

            Message msg = Message.obtain();
            msg.what = 4297;
            msg.arg1 = 0;
            HandlerManager.getInstance().sendMessage(msg);

            //记录上次连接信息
            SpUtils.setParam("spkey_last_play_ip", rst_cmdInfo.dst_ip.toString());

            // Uptime does not jump when the wall clock is changed, so connection-age checks
            // against it stay consistent. addDevice below takes wall-clock time instead.
            lastConnectTime = SystemClock.uptimeMillis();


            // 写入播放成功
            if(rst_cmdInfo.movieType == EnumMovieType.video.value){
                tmpStatus = AppStatusManager.EnumAppStatus.played_video;

            } else if(rst_cmdInfo.movieType == EnumMovieType.music.value) {
                tmpStatus = AppStatusManager.EnumAppStatus.played_music;

            } else if(rst_cmdInfo.movieType == EnumMovieType.photo.value) {
                tmpStatus = AppStatusManager.EnumAppStatus.played_photo;

            }

            // tmpStatus comes from the reply's movieType. If that is not 1..3, the playing_* value
            // set from the request, or free, is written instead.
            str = "dealMoviePlay exit,before call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus();
            TFFLogUtil.e(TAG, str);

            // 写入当前status值和ip地址
            AppStatusManager.setAppStatusWithIp(tmpStatus,rst_cmdInfo.dst_ip.toString());

            str = "dealMoviePlay exit,after call setAppStatusIP(),AppStatus="+AppStatusManager.getAppStatus();
            TFFLogUtil.e(TAG, str);


            GlobalData.addDevice(rst_cmdInfo.dst_ip.toString(), System.currentTimeMillis());
            lastConnectTime = SystemClock.uptimeMillis();
            ObjectPool.freeCmdInfo(rst_cmdInfo);
        }
    }

    int retryCount;

    /**
     * Binds the fixed-port sockets and starts the threads, sends stop and disconnect to the device
     * stored as last played, and prepares the overlay and TCP helpers.
     */
    @Override
    public void onCreate() {
        LogS.d();
        super.onCreate();

        TFFLogUtil.w(TAG, "\n\n\n\n----onCreate----SDK_BUILD_TIME = 20240606-16:01:00");
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getApplicationContext()
                .getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        Point outSize = new Point();
        windowManager.getDefaultDisplay().getRealSize(outSize);
        retryCount = displayMetrics.heightPixels;

        // One try covers every bind. A SocketException on any of them skips all later sockets and
        // threads, including the dispatch and check threads, and onCreate then continues.
        try {
            // The socket is created unbound so SO_REUSEADDR can be set first; the option has no
            // effect once the socket is bound. It also lets two sockets in this class share a
            // port, such as 6889.
            cmdSendSocket = new DatagramSocket(null);
            cmdSendSocket.setReuseAddress(true);
            cmdSendSocket.bind(new InetSocketAddress(6889));

            // Each thread is started only after the socket created just before it has been bound.
            new SendCmdThread().start();

            clipboardSocket = new DatagramSocket(null);
            clipboardSocket.setReuseAddress(true);
            // This socket binds GlobalData.ANY_IP on the same port 6889 as cmdSendSocket; the
            // shared bind depends on the reuse flag set above.
            clipboardSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6889));

            new UdpCmdReceiver().start();

            audioSocket = new DatagramSocket(null);
            audioSocket.setReuseAddress(true);
            audioSocket.bind(new InetSocketAddress(6890));

            new CommandSendThread().start();

            fileSocket = new DatagramSocket(null);
            fileSocket.setReuseAddress(true);
            fileSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6890));
            new UdpStatusReceiver().start();


            broadcastSendSocket = new DatagramSocket(null);
            broadcastSendSocket.setReuseAddress(true);
            broadcastSendSocket.bind(new InetSocketAddress(6891));
            // Broadcast permission is required before this socket can send to a broadcast address.
            broadcastSendSocket.setBroadcast(true);
            new SendBroadcastThread().start();

            broadcastReceiveSocket = new DatagramSocket(null);
            broadcastReceiveSocket.setReuseAddress(true);
            broadcastReceiveSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6891));
            broadcastReceiveSocket.setBroadcast(true);

            new UdpBroadcastReceiver().start();


            heartbeatSocket = new DatagramSocket(null);
            heartbeatSocket.setReuseAddress(true);
            heartbeatSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6789));

            new MoviePosReceiver().start();


            audioSocket2 = new DatagramSocket(null);
            audioSocket2.setReuseAddress(true);
            audioSocket2.bind(new InetSocketAddress(6788));

            new SendPhotoScaleThread().start();

            controlSocket = new DatagramSocket(null);
            controlSocket.setReuseAddress(true);
            controlSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6788));

            new PhotoScaleReceiver().start();

            appSocket = new DatagramSocket(null);
            appSocket.setReuseAddress(true);
            appSocket.bind(new InetSocketAddress(6787));

            new SendMobileDevConnectThread().start();

            cameraSocket = new DatagramSocket(null);
            cameraSocket.setReuseAddress(true);
            cameraSocket.bind(new InetSocketAddress(6786));

            new UdpHeartbeatReceiver2().start();

            heartbeatSocket2 = new DatagramSocket(null);
            heartbeatSocket2.setReuseAddress(true);
            heartbeatSocket2.bind(new InetSocketAddress(6785));

            new UdpHeartbeatReceiver().start();

            devConnectReceiveSocket = new DatagramSocket(null);
            devConnectReceiveSocket.setReuseAddress(true);
            devConnectReceiveSocket.bind(new InetSocketAddress(GlobalData.ANY_IP, 6787));

            new MobileDevConnectReceiver().start();

            videoRecordThread.init();

            playController.init();


            new CmdDispatchThread().start();
            new UnactiveCmdThread().start();
            new PlaytimeoutThread().start();
            new HeartbeatReconnectThread().start();
            new CommandReconnectThread().start();
            new DeviceTimeoutCheckThread().start();
            new SmallBallUiTimeOutCheckThread().start();
            new ConnectCheckThread().start();
            new MouseEventThread().start();
        } catch (SocketException e) {
            e.printStackTrace();
        }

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
        // The overlay window is set up only when the permission check returns 0.
        if (isPermission == 0) {
            initOverlayWindow();
        }
        callback = new ClientCmdTcpManager();
        String tag = "ClientCmdTcpThreadMgr";
        LogS.e(tag, "init() enter.");
        clientCmdTcpThreadMgr = new TcpClient();
        String tag2 = "heartbeat_tcp";
        TFFLogUtil.e(tag2, "init() enter.");
    }

    /**
     * Requests screen play from a device. Refusal codes map to handler messages, and a success
     * reply is parsed for the port, sizes and formats. App status is not changed here.
     */
    public void dealServerScreenPlay(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealServerScreenPlay() ");
        CmdInfo rst_cmdInfo = blockTakeAfterSendCmd2(cmdInfo, UdpService.cameraPhotoQueue);
        byte uiFormat = 0;
        TFFLogUtil.e(TAG, "dealServerScreenPlay()  cmdInfo = null is " + (rst_cmdInfo == null));
        if (null == rst_cmdInfo) {
            Message msg_cert = Message.obtain();
            msg_cert.what = 4098;
            msg_cert.arg1 = 0;
            procTimeoutWait2(msg_cert);
            return;
        }

        TFFLogUtil.e(TAG, "dealServerScreenPlay() cmdInfo.result=" + (int) rst_cmdInfo.result);
        // Each refusal code (3, 4, 5, 6, 8, 10, 21) frees the reply and returns before any of its
        // bytes are parsed.
        if (rst_cmdInfo.result == 3) {
            Message msg_tips = Message.obtain();
            msg_tips.what = 4102;
            msg_tips.obj = getText(R.string.airplay_playing);
            GlobalData.gHandler.sendMessage(msg_tips);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 4) {
            HandlerManager.getInstance().sendEmptyMessage(4211);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 5) {
            HandlerManager.getInstance().sendEmptyMessage(4229);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 6) {
            HandlerManager.getInstance().sendEmptyMessage(4230);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 8) {
            HandlerManager.getInstance().sendEmptyMessage(4226);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        if (rst_cmdInfo.result == 10) {
            Message msg_tips = Message.obtain();
            msg_tips.what = 4256;
            msg_tips.obj = getText(R.string.is_one_cast_multi_mode);
            msg_tips.arg1 = rst_cmdInfo.result;
            HandlerManager.getInstance().sendMessage(msg_tips);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }
        // Shares the message and text with result 10; only arg1 tells the two cases apart.
        if (rst_cmdInfo.result == 21) {
            Message msg_tips = Message.obtain();
            msg_tips.what = 4256;
            msg_tips.obj = getText(R.string.is_one_cast_multi_mode);
            msg_tips.arg1 = rst_cmdInfo.result;
            HandlerManager.getInstance().sendMessage(msg_tips);
            ObjectPool.freeCmdInfo(rst_cmdInfo);
            return;
        }

        // As in dealMoviePlay, a successful start clears the device's PIN state.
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
        // The length guard of 26 covers the highest fixed index, data[25]. A reply of exactly 26
        // bytes parses, but uiFormat, modeFormat and statusFormat stay 0.
        byte[] portBytes = new byte[4];
        portBytes[0] = rst_cmdInfo.data[13];
        portBytes[1] = rst_cmdInfo.data[14];
        portBytes[2] = rst_cmdInfo.data[15];
        portBytes[3] = rst_cmdInfo.data[16];
        int serverPort = ByteUtils.bytes2Int(portBytes);

        byte[] screenWidthBytes = new byte[2];
        screenWidthBytes[0] = rst_cmdInfo.data[17];
        screenWidthBytes[1] = rst_cmdInfo.data[18];
        // bytes2Short yields a signed short, so sizes above 32767 come out negative, and putInt
        // keeps the sign.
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
        // Bytes 26..28 are read only when the array reaches index 28 and data_len is over 13.
        // Otherwise all three formats fall back to 0.
        if (rst_cmdInfo.data_len > 13 && data.length > 28) {
            uiFormat = data[26];
            modeFormat = data[27];
            statusFormat = data[28];
        } else {
            modeFormat = 0;
            statusFormat = 0;
        }

        // The globals are set before the message is sent, so its handler reads the new port and
        // size.
        GlobalData.g_server_screen_listen_port = serverPort;
        GlobalData.g_server_screen_width = screenWidth;
        GlobalData.g_server_screen_height = screenHeight;
        TFFLogUtil.e(TAG, "dealServerScreenPlay() server_port = " + serverPort
                + " , screen_width = " + (int) screenWidth
                + " , screen_height = " + (int) screenHeight
                + " , remote_width = " + (int) remoteWidth
                + ", remote_height = " + (int) remoteHeight
                + ", data_format = " + (int) dataFormat);

        Message msg = Message.obtain();
        msg.what = 4214;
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

        // In the SDK path playback targets CURRENT_SELECTED_IP, not the reply's address. The 4214
        // message still goes out; it becomes 4235 only if no controller exists.
        if (GlobalData.g_server_screen_play_by_sdk == 1) {
            PlayController controller = this.playController;
            if (controller != null) {
                controller.setDataFormat(dataFormat);
                this.playController.startPlay(GlobalData.CURRENT_SELECTED_IP, serverPort, GlobalData.getSceenSegId());
            } else {
                msg.what = 4235;
                msg.arg1 = GlobalData.sceenSegId;
            }
        }
        HandlerManager.getInstance().sendMessage(msg);
        lastConnectTime = SystemClock.uptimeMillis();
        ObjectPool.freeCmdInfo(rst_cmdInfo);
    }

    /**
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
                if (!TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP) && !GlobalData.isDeviceConnected) {
                    continue;
                }

                queueConnectRequest(GlobalData.CURRENT_SELECTED_IP);
            }
        }
    }

    /**
     * Any datagram on heartbeatSocket2 counts as a heartbeat; its content is not inspected.
     */
    class UdpHeartbeatReceiver extends Thread {
        @Override
        public void run() {
            super.run();

            // Only 4 bytes are kept; the rest of a longer datagram is discarded by receive.
            byte[] buf = new byte[4];
            DatagramPacket socketReceivePacket = new DatagramPacket(buf, 4);

            while (running) {
                try {
                    heartbeatSocket2.receive(socketReceivePacket);
                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "UdpHeartbeatReceiver() call socketReceiveHeartbeat.receive() cause Exception" + ",e=" + e.getMessage());
                    e.printStackTrace();
                    // A failed receive is logged and skipped, so it does not refresh the activity
                    // time.
                    continue;
                }

                socketReceivePacket.getData();

                refreshActivityTime();
            }
        }
    }
}
