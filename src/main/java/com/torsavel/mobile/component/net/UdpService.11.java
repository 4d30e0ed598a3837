package com.torsavel.mobile.component.net;
import android.app.Service;
import android.os.Binder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.MouseTouchInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.sdk.TFFLiveDataBus;
import com.torsavel.mobile.utils.TFFLogUtil;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;

/**
 * Service whose worker threads each poll GlobalData on a fixed pace and react to device timeouts,
 * lost connections and stalled playback.
 */
public class UdpService extends Service {
    static final String TAG;
    public static BlockingQueue<CmdInfo> ackCmdQueue;
    public static BlockingQueue<CmdInfo> appQueue;
    private static volatile long lastActivityTime2;
    int retryCount;
    private byte cmdIndexSeed;
    private float touchX;
    private DatagramSocket audioSocket;
    public ClientCmdTcpManager callback;
    public TcpClient clientCmdTcpThreadMgr;
    /**
     * Every worker loop checks this once per pass, so after it is cleared a thread exits only when
     * its current sleep ends, up to 3 s for ConnectCheckThread.
     */
    private boolean running = true;
    /**
     * Written little-endian into bytes 5 and 6 of each command packet; 101 becomes 0x65 then 0x00.
     */
    private short cmdStartCode = 101;

    class DeviceTimeoutCheckThread extends Thread {
        DeviceTimeoutCheckThread() {
        }

        @Override
        public void run() {
            // Runs every 2 s. The disconnect is queued while CURRENT_SELECTED_IP is still set; the
            // IP is cleared only at the end of this pass.
            while (UdpService.this.running) {
                if (GlobalData.removeOldDevice() != 0) {
                    HandlerManager.getInstance().sendEmptyMessageDelayed(4236, 0);
                    if (AppStatusManager.isBusy()) {
                        TFFLogUtil.e(UdpService.TAG, "DeviceConnectTimeOutCheckThread call sendStopAllNotify()");
                        UdpService.this.sendStopAll(AppStatusManager.getStatusIp());
                    } else {
                        UdpService.this.queueDisconnectRequest(GlobalData.CURRENT_SELECTED_IP);
                    }
                    TcpClient tcpClient = UdpService.this.clientCmdTcpThreadMgr;
                    if (tcpClient != null) {
                        tcpClient.disconnect();
                    }
                    ClientCmdTcpManager clientCmdTcpManager = UdpService.this.callback;
                    if (clientCmdTcpManager != null) {
                        clientCmdTcpManager.exitConnected();
                    }
                    SystemClock.sleep(80);
                    TFFLogUtil.e(UdpService.TAG, "DeviceConnectTimeOutCheckThread call send MSG_DEV_DISCONNECTED");
                    HandlerManager.getInstance().sendEmptyMessageDelayed(4241, 0);
                    GlobalData.isDeviceConnected = false;
                    HandlerManager.getInstance().sendEmptyMessageDelayed(4255, 200);
                    // Client info is resent only if at least 30 s of uptime have passed since
                    // lastActivityTime2.
                    if (SystemClock.uptimeMillis() - UdpService.lastActivityTime2 >= 30000L) {
                        UdpService.this.sendClientInfo2();
                    }
                    // This must run before the IP is cleared below, otherwise the disconnected
                    // event would never be posted.
                    if (!TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP)) {
                        TFFLiveDataBus.getInstance().with("MSG_DEV_DISCONNECTED", Integer.class).postValue(1);
                    }
                    GlobalData.setCurrentSelectedIp(null);
                }
                SystemClock.sleep(2000);
            }
        }
    }

    public static BlockingQueue<MouseTouchInfo> mouseTouchQueue;
    public static BlockingQueue<CmdInfo> sendQueue;
    public static BlockingQueue<CmdInfo> connectCmdQueue;

    class CommandSendThread extends Thread {
        CommandSendThread() {
        }

        @Override
        public void run() {
            // The buffer is reused on every pass; only its first 13 bytes are sent.
            byte[] data = new byte[13];
            DatagramPacket dataPacket = new DatagramPacket(data, data.length);

            // A negative value is a higher priority than the default of 0.
            Process.setThreadPriority(Process.myTid(), -8);
            Looper.prepare();

            while (UdpService.this.running) {
                int dataLength = 13;

                UdpService.sendPacket(UdpService.this, (short) 177, data);

                // Stamped after sendPacket, so these two bytes hold the start code whatever
                // sendPacket left there.
                data[5] = (byte) ((UdpService.this.cmdStartCode >> 0) & 0xFF); // cmdStartCode LSB
                data[6] = (byte) ((UdpService.this.cmdStartCode >> 8) & 0xFF); // cmdStartCode MSB

                dataPacket.setData(data, 0, dataLength);
                dataPacket.setPort(6890);

                String currentSelectedIp = GlobalData.CURRENT_SELECTED_IP;
                if (!TextUtils.isEmpty(currentSelectedIp) && GlobalData.isDeviceConnected) {
                    // When TCP is supported but not connected, this pass sends nothing; there is
                    // no UDP fallback.
                    if (1 == GlobalData.get_tag_support_tcp()) {
                        if (1 == TcpClient.isConnected()) {
                            // The bytes are copied into a pooled CmdInfo because the shared buffer
                            // is overwritten on the next pass.
                            CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
                            cmdInfo.pack_len = dataLength;
                            System.arraycopy(data, 0, cmdInfo.data, 0, dataLength);
                            TcpClient.offerCmd(cmdInfo);
                        }
                    } else {
                        // A failed lookup or send is only printed; the loop retries a second
                        // later.
                        try {
                            dataPacket.setAddress(InetAddress.getByName(currentSelectedIp));
                            UdpService.this.audioSocket.send(dataPacket);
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

    private int connectState;

    public class PlaytimeoutThread extends Thread {
        public PlaytimeoutThread() {
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.myTid(), -8);

            while (UdpService.this.running) {
                int poolnetReconnBegin = GlobalData.poornet_reconnbegin;
                int poolnetPlayTimeout = GlobalData.poornet_playtimeout;
                long startTime = SystemClock.uptimeMillis();
                long lastStopTime = UdpService.getLastStopResetTime();
                long elapsedTime = SystemClock.uptimeMillis() - lastStopTime;
                boolean isPlaying = AppStatusManager.isPlaying();
                boolean isTagCameraRunning = 1 == GlobalData.tag_camera_running;

                // The trailing isPlaying() check means only active playback triggers the timeout;
                // camera running alone does not. Times are uptime milliseconds, so
                // poornet_playtimeout is in ms.
                if ((isPlaying || isTagCameraRunning) && elapsedTime > poolnetPlayTimeout && AppStatusManager.isPlaying()) {
                    Message msg = Message.obtain();
                    msg.what = 4298;
                    msg.arg1 = 0;
                    HandlerManager.getInstance().sendMessage(msg);

                    WebServerManager.getInstance().stopServer(UdpService.TAG + " case What.STOP_MOVIE");

                    AppStatusManager.setStatus(AppStatusManager.EnumAppStatus.free, "0.0.0.0");
                }

                long currentTime = SystemClock.uptimeMillis();
                long elapsedSleepTime = currentTime - startTime;
                long poolnetTimeoutInterval = 1000;

                // Keeps a 1000 ms period: 150 ms of work leaves an 850 ms sleep, and work of 1000
                // ms or more skips the sleep.
                if (elapsedSleepTime < poolnetTimeoutInterval) {
                    SystemClock.sleep(poolnetTimeoutInterval - elapsedSleepTime);
                }
            }
        }
    }


    public class LocalBinder extends Binder {
    }

    /**
     * value is the numeric code for each type: nothing 0 through photo 3.
     */
    public enum EnumMovieType {
        nothing(0),
        video(1),
        music(2),
        photo(3);
        
        public int value;

        private EnumMovieType(int i) {
            this.value = i;
        }
    }

    class HeartbeatReconnectThread extends Thread {
        HeartbeatReconnectThread() {
        }

        @Override
        public void run() {

            while (UdpService.this.running) {
                int poornet_reconnbegin = GlobalData.poornet_reconnbegin;
                int poornet_playtimeout = GlobalData.poornet_playtimeout;
                long startTimeMs = SystemClock.uptimeMillis();
                long span_time = UdpService.getLastTimeoutResetTime();
                span_time = startTimeMs - span_time;

                String ip = GlobalData.CURRENT_SELECTED_IP;
                int sleep_interval = 1000;
                if (!TextUtils.isEmpty(ip) && 1 == GlobalData.get_tag_support_tcp()) {
                    // A reconnect is attempted when the last timeout reset is older than
                    // poornet_reconnbegin or the TCP client is down. While retrying, the pace
                    // becomes poornet_reconninterval.
                    if (span_time > poornet_reconnbegin || 0 == TcpClient.isConnected()) {
                        try {
                            sleep_interval = GlobalData.poornet_reconninterval;
                            Log.d("Reconnect", "HeartbeatReconnectThread.run() before call createTcpConnect() span_time=" + span_time + ", poornet_reconnbegin=" + poornet_reconnbegin + ", poornet_reconninterval=" + sleep_interval);

                            if (UdpService.this.clientCmdTcpThreadMgr != null) {
                                UdpService.this.clientCmdTcpThreadMgr.openClientSocket3(ip, GlobalData.poornet_reconntimeout);
                            }
                            if (1 == TcpClient.isConnected()) {
                                boolean stoped = false;
                                // A receiver in play status 2 without the camera counts as stopped
                                // and is not re-registered below.
                                if (GlobalData.receiverPlayStatus == 2 && GlobalData.tag_camera_running != 1) {
                                    stoped = true;
                                }
                                TFFLogUtil.i("Reconnect", "HeartbeatReconnectThread.run() after call createTcpConnect() getTag_connected=1, poornet_reconninterval=" + sleep_interval + ", stoped=" + stoped);
                                // Restarts span_time for both reconnect threads.
                                UdpService.markTimeoutReset();
                                if (!stoped) {
                                    // Refreshes the device entry with wall-clock time.
                                    // markStopReset restarts the play-timeout window read by
                                    // PlaytimeoutThread.
                                    GlobalData.addDevice(ip, System.currentTimeMillis());
                                    UdpService.markStopReset();
                                }
                                // Because this 1000 ms sleep is counted in cost_time, the trailing
                                // sleep is skipped.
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
                long cost_time = SystemClock.uptimeMillis() - startTimeMs;
                if (cost_time < sleep_interval) {
                    SystemClock.sleep(sleep_interval - cost_time);
                }
            }
        }
    }

    class CommandReconnectThread extends Thread {
        CommandReconnectThread() {
        }

        @Override
        public void run() {

            while (UdpService.this.running) {
                int poornet_reconnbegin = GlobalData.poornet_reconnbegin;
                int poornet_playtimeout = GlobalData.poornet_playtimeout;
                long startTimeMs = SystemClock.uptimeMillis();
                long span_time = UdpService.getLastTimeoutResetTime();
                span_time = startTimeMs - span_time;

                String ip = GlobalData.CURRENT_SELECTED_IP;
                int sleep_interval = 1000;
                if (!TextUtils.isEmpty(ip) && 1 == GlobalData.get_tag_support_tcp()) {
                    // Uses the same timeout-reset time as HeartbeatReconnectThread but never
                    // resets it itself.
                    if (span_time > poornet_reconnbegin || 0 == ClientCmdTcpManager.getConnectedFlag()) {
                        try {
                            sleep_interval = GlobalData.poornet_reconninterval;
                            TFFLogUtil.d("Reconnect", "CommandReconnectThread.run() before call createTcpConnect() span_time=" + span_time + ", poornet_reconnbegin=" + poornet_reconnbegin + ", poornet_reconninterval=" + sleep_interval);

                            if (UdpService.this.callback != null) {
                                UdpService.this.callback.openClientSocket2(ip, GlobalData.poornet_reconntimeout);
                            }
                            if (1 == ClientCmdTcpManager.getConnectedFlag()) {
                                // Client info is sent on every pass that finds the command channel
                                // connected while a reconnect is due.
                                UdpService.this.sendClientInfo2();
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

    class ConnectCheckThread extends Thread {
        ConnectCheckThread() {
        }

        @Override
        public void run() {
            while (UdpService.this.running) {
                // The 3 s wait comes first, so the first check happens 3 s after start.
                SystemClock.sleep(3000);

                // Queues a connect request when no IP is selected, passing the empty value, or
                // while the device is marked connected.
                if (TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP) || GlobalData.isDeviceConnected) {
                    UdpService.this.queueConnectRequest(GlobalData.CURRENT_SELECTED_IP);
                }
            }
        }
    }
}
