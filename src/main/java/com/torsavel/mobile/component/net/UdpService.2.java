package com.torsavel.mobile.component.net;
import android.app.Service;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.AppStatusManager.EnumAppStatus;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.common.PlayLockObject;
import com.torsavel.mobile.component.play.VideoRecordThread;
import com.torsavel.mobile.sdk.TFFLiveDataBus;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.SpUtils;
import com.torsavel.mobile.utils.TFFLogUtil;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Holds the command queues shared between threads and runs the blocking connect and mirror-start
 * exchanges. The queues are static, so every instance of the service shares them.
 */
public class UdpService extends Service {

    static final String TAG;
    /**
     * 命令阻塞队列，用于线程之间同步
     */
    public static BlockingQueue<CmdInfo> connectCmdQueue;
    public static BlockingQueue<CmdInfo> appQueue;
    public static BlockingQueue<CmdInfo> cmdQueue;
    public static BlockingQueue<CmdInfo> cameraPhotoQueue;
    private MediaProjection mediaProjection;
    private VideoRecordThread videoRecordThread = new VideoRecordThread();
    /**
     * Uptime stamps in ms from SystemClock.uptimeMillis(). They are volatile so that writes from
     * the command threads are seen without locking.
     */
    private static volatile long lastConnectTime = 0;
    private static volatile long lastConnectTime2 = 0;
    private static volatile int connectStatus = 0;

    class ConnectCheckThread extends Thread {
        @Override
        public void run() {
            // Polls every 3 seconds until running is cleared.
            while (running) {
                SystemClock.sleep(3 * 1000);

                // Skips only when an IP is selected and not connected. A connect request is queued
                // both while connected and when no IP is selected at all.
                if (!TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP) && !GlobalData.isDeviceConnected) {
                    continue;
                }
                queueConnectRequest(GlobalData.CURRENT_SELECTED_IP);
            }
        }
    }

    public class UdpBinder extends Binder {}

    public void dealMirrorPlay2(CmdInfo cmdInfo) {
        EnumAppStatus appStatus = AppStatusManager.getAppStatus();
        // Already mirroring: answers with 4098 (arg1 0) and leaves AppStatus unchanged.
        if (EnumAppStatus.played_mirror == appStatus) {
            Message msg = Message.obtain();
            msg.what = 4098;
            msg.arg1 = 0;
            procTimeoutWait2(msg);
            TFFLogUtil.e(TAG, "dealMirrorPlay check failed,now is played_mirror ,AppStatus=" + appStatus + "rstCode =1");
            return;
        }
        TFFLogUtil.e(TAG, "dealMirrorPlay enter,before call setAppStatusIP(),AppStatus="
                + AppStatusManager.getAppStatus());
        // Marks the attempt before the blocking send, so the status covers the whole wait for the
        // reply.
        AppStatusManager.setAppStatusIP(EnumAppStatus.playing_mirror, cmdInfo.dst_ip.toString());
        TFFLogUtil.e(TAG, "dealMirrorPlay enter,after call setAppStatusIP(),AppStatus="
                + AppStatusManager.getAppStatus());

        CmdInfo cmdInfoReturn = blockTakeAfterSendCmd2(cmdInfo, cameraPhotoQueue);

        // No reply. Order is stoping_mirror, then the 4098 wait, then free.
        if (null == cmdInfoReturn) {
            TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatus(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =2");
            AppStatusManager.setAppStatus(EnumAppStatus.stoping_mirror);

            TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatus(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =2");

            Message msg = Message.obtain();
            msg.what = 4098;
            msg.arg1 = 0;
            procTimeoutWait2(msg);

            TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =3");
            AppStatusManager.setAppStatusIP(EnumAppStatus.free, "0.0.0.0");

            TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =3");

            return;
        }

        // These result codes are passed on to the 4206 stop wait in arg1. Result 4 below sends
        // arg1 0 instead.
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
            msg.what = 4206;
            msg.arg1 = cmdInfoReturn.result;
            procStopWait2(msg);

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
            msg.what = 4206;
            msg.arg1 = 0;
            procStopWait2(msg);


            TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =7");
            AppStatusManager.setAppStatusIP(EnumAppStatus.free, "0.0.0.0");

            TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =7");


            // Sent only for result 4, after the status is already free.
            HandlerManager.getInstance().sendEmptyMessage(4211);

            ObjectPool.freeCmdInfo(cmdInfoReturn);
            return;
        } else if (!replyHas(cmdInfoReturn, 28)) {
            TFFLogUtil.e(TAG, "dealMirrorPlay reply too short, data_len=" + cmdInfoReturn.data_len
                    + ",AppStatus=" + AppStatusManager.getAppStatus());
            AppStatusManager.setAppStatus(EnumAppStatus.stoping_mirror);
            Message msg = Message.obtain();
            msg.what = 4206;
            msg.arg1 = 0;
            procStopWait2(msg);
            AppStatusManager.setAppStatusIP(EnumAppStatus.free, "0.0.0.0");
            ObjectPool.freeCmdInfo(cmdInfoReturn);
            return;
        } else {
            int server_port = 0;
            int _udp_audio_port = 0;
            int _tcp_audio_port = 0;


            // 回复数据中的端口：14~17 视频端口，18~21 UDP音频端口，45~48 TCP音频端口
            byte[] temp = new byte[4];
            System.arraycopy(cmdInfoReturn.data, 14, temp, 0, temp.length);
            server_port = ByteUtils.bytes2Int(temp);
            System.arraycopy(cmdInfoReturn.data, 18, temp, 0, temp.length);
            _udp_audio_port = ByteUtils.bytes2Int(temp);
            // The TCP audio port is optional. When the reply ends before byte 48 it stays 0, which
            // forces the UDP audio path below.
            if (replyHas(cmdInfoReturn, 48)) {
                System.arraycopy(cmdInfoReturn.data, 45, temp, 0, temp.length);
                _tcp_audio_port = ByteUtils.bytes2Int(temp);
            }

            TFFLogUtil.w(TAG, "dealMirrorPlay() get , server_port = " + server_port + ",udp_audio_port = " + _udp_audio_port + ", tcp_audio_port = " + _tcp_audio_port);
            // Width is at 22..23 and height at 24..25. The 2-byte buffer is reused for both.
            byte[] temp_width_short = new byte[2];
            System.arraycopy(cmdInfoReturn.data, 22, temp_width_short, 0, temp_width_short.length);
            short width = ByteUtils.bytes2Short(temp_width_short);

            System.arraycopy(cmdInfoReturn.data, 24, temp_width_short, 0, temp_width_short.length);
            short height = ByteUtils.bytes2Short(temp_width_short);

            GlobalData.receiver_AppointFrameInterval = cmdInfoReturn.data[28];


            GlobalData.receiver_windows_width = width;
            GlobalData.receiver_windows_height = height;
            // For example, 1080x1920 gives 1. Equal sides also count as portrait.
            GlobalData.receiverOrientation = (width > height) ? (byte) 0 : (byte) 1; //竖屏1


            DeviceInfo info = GlobalData.getDevice(cmdInfoReturn.dst_ip.toString());
            if (info != null) {
                // The PIN is cleared only when the device was using one.
                if (info.isUsePinCode == 1) {
                    info.INI_PINCODE = 0;
                    info.PINCODE = 0;
                    info.isUsePinCode = 0;
                    GlobalData.PINCODE = 0;
                }
            }

            GlobalData.cur_receiverScreenCount = cmdInfoReturn.data[13];

            // Byte 39 is optional. A shorter reply means no appointed sender size (0).
            if (!replyHas(cmdInfoReturn, 39)) {
                GlobalData.receiver_has_AppointSenderWH = 0;
            } else {
                GlobalData.receiver_has_AppointSenderWH = cmdInfoReturn.data[39];
            }

            GlobalData.cur_AppointWidth = width;
            GlobalData.cur_AppointHeight = height;

            // Seeded only while either value is still 0, so it keeps the first size seen.
            if (GlobalData.pre_AppointWidth == 0 || GlobalData.pre_AppointHeight == 0) {
                GlobalData.pre_AppointWidth = GlobalData.cur_AppointWidth;
                GlobalData.pre_AppointHeight = GlobalData.cur_AppointHeight;
            }


            TFFLogUtil.e("screen_count", "dealMirrorPlay() receiver info: cur_receiverScreenCount=" +
                    GlobalData.cur_receiverScreenCount + ",receiver_has_AppointSenderWH=" +
                    GlobalData.receiver_has_AppointSenderWH + ",receiver_AppointFrameInterval=" +
                    GlobalData.receiver_AppointFrameInterval
            );

            if (GlobalData.g_compatibleId > 1) {
                ClientApplication.getInstance().updateResolution();
            }

            int result;
            // TCP audio needs both compatibleId >= 7 and a TCP port present in the reply.
            // Otherwise UDP audio is used.
            if (GlobalData.g_compatibleId >= 7 && _tcp_audio_port != 0) {
                result = videoRecordThread.startPlayMirror(mediaProjection, cmdInfoReturn.dst_ip.toString(), server_port, _tcp_audio_port, true);
            } else {
                result = videoRecordThread.startPlayMirror(mediaProjection, cmdInfoReturn.dst_ip.toString(), server_port, _udp_audio_port, false);
            }
            TFFLogUtil.e(TAG, "dealMirrorPlay() called videoRecordThread.startPlayMirror(), result=" + result);
            if (result != 0) {
                // cmdId is set to 5 before the reply object is queued as the stop command.
                cmdInfoReturn.cmdId = 5;
                queueStopCommand(cmdInfoReturn);
                TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatusIP(),AppStatus="
                        + AppStatusManager.getAppStatus() + "rstCode =8");
                AppStatusManager.setAppStatus(EnumAppStatus.stoping_mirror);

                TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatusIP(),AppStatus="
                        + AppStatusManager.getAppStatus() + "rstCode =8");
                Message msg = Message.obtain();
                msg.what = 4206;
                msg.arg1 = 0;
                procStopWait2(msg);

                TFFLogUtil.e(TAG, "dealMirrorPlay before call setAppStatusIP(),AppStatus="
                        + AppStatusManager.getAppStatus() + "rstCode =9");
                AppStatusManager.setAppStatusIP(EnumAppStatus.free, "0.0.0.0");
                TFFLogUtil.e(TAG, "dealMirrorPlay after call setAppStatusIP(),AppStatus="
                        + AppStatusManager.getAppStatus() + "rstCode =9");
                ObjectPool.freeCmdInfo(cmdInfoReturn);
                return;
            }

            //block
            Message msg = Message.obtain();
            msg.what = 4205;
            msg.arg1 = 0;
            String who = LogS.whoCalledMe(2);

            // The flag is cleared and 4205 is sent while holding the monitor. wait() releases it,
            // so a notifier that synchronizes on the same object cannot signal before this thread
            // is waiting.
            synchronized (PlayLockObject.getInstance()) {
                PlayLockObject.getInstance().setLockFlag(0);

                HandlerManager.getInstance().sendMessage(msg);
                TFFLiveDataBus.getInstance().with("MIRROR_STATUS_CHANGE", Integer.class).postValue(1);

                try {
                    if (PlayLockObject.getInstance().play_lock_flag == 0) {
                        long start_time = System.currentTimeMillis();
                        // Waits at most 2000 ms. A timeout, like an interrupt, is only logged; the
                        // code still goes on to played_mirror.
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
            SpUtils.setParam("spkey_last_play_ip", cmdInfoReturn.dst_ip.toString());

            TFFLogUtil.e(TAG, "dealMirrorPlay exit,before call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =0");

            AppStatusManager.setAppStatusIP(EnumAppStatus.played_mirror, cmdInfoReturn.dst_ip.toString());

            TFFLogUtil.e(TAG, "dealMirrorPlay exit,after call setAppStatusIP(),AppStatus="
                    + AppStatusManager.getAppStatus() + "rstCode =0");
            GlobalData.addDevice(cmdInfoReturn.dst_ip.toString(), System.currentTimeMillis()); //更新最新播放时间


            // A successful start counts as fresh contact and clears the connect status.
            lastConnectTime = SystemClock.uptimeMillis();
            connectStatus = 0;


            ObjectPool.freeCmdInfo(cmdInfoReturn);
        }

    }

    /**
     * 回复数据是否包含到 lastOffset 为止的字节（data_len 从偏移 12 之后计数）
     */
    private static boolean replyHas(CmdInfo info, int lastOffset) {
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
        // Once put() succeeds the queue owns cmdInfo. Only a put() interrupted before handing it
        // over leaves this set for freeing.
        CmdInfo unsentCmdInfo = cmdInfo; // 入队失败时回收
        // These values are copied before put(), because after that another thread may take or
        // recycle cmdInfo.
        String dst_ip = cmdInfo.dst_ip.toString();
        int stop_type = cmdInfo.stop_type;
        int tag_cmd_excute = 1;
        short cmdIndex = cmdInfo.cmdIndex;
        BlockingQueue<CmdInfo> deal_cmd_queue = UdpService.connectCmdQueue;
        try {
            UdpService.appQueue.put(cmdInfo); //放进队列中
            unsentCmdInfo = null;
            LogS.w(TAG, "blockTakeAfterSendConnectCmd() info: block-start: block until received reply or  deal_cmd_queue.poll timeout ------");
            // One 5000 ms budget is shared by every poll. For example, a stale reply after 1200 ms
            // leaves 3800 ms for the next poll.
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
                // A reply to another command is recycled and waiting continues. Tag 4 records
                // this, but a later matching reply can still succeed.
                if (cmdInfoReturn.cmdIndex != cmdIndex) {
                    LogS.w(TAG, "blockTakeAfterSendConnectCmd() info: block-ing: receive cmdIndex=" + cmdInfoReturn.cmdIndex + ",send cmdIndex=" + cmdIndex);
                    ObjectPool.freeCmdInfo(cmdInfoReturn);
                    long stop = System.currentTimeMillis();
                    time_remain = time_remain - (stop - start);
                    cmdInfoReturn = null;
                    tag_cmd_excute = 4;
                    continue;
                }
                // Any matching reply ends the wait. Only result 1 counts as success; any other
                // result is treated like a timeout.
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
                // Tags 1 and 4 both mean failure, so only tag 0 keeps the reply.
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
            // Both stamps are refreshed, so the connect counts as the latest contact.
            lastConnectTime2 = SystemClock.uptimeMillis();
            lastConnectTime = SystemClock.uptimeMillis();
            message.what = 4239;
            message.arg1 = 1;
            message.obj = dst_ip;
            HandlerManager.getInstance().sendMessageDelayed(message, 0);

            DeviceInfo info = GlobalData.getDevice(dst_ip);
            if (info != null) {
                info.INI_PINCODE = 0;
                info.PINCODE = 0;
                info.isUsePinCode = 0;

                // compatibleId changes only for a known device. Otherwise the previous value stays
                // in GlobalData.
                GlobalData.g_compatibleId = info.compatibleId; //设备兼容代码
            }

            GlobalData.PINCODE = 0;
            // The connected flag and the selected IP are set before sendClientInfo2(), so that
            // call sees the new device.
            GlobalData.isDeviceConnected = true;
            GlobalData.setCurrentSelectedIp(dst_ip); //当前选中的设备IP
            sendClientInfo2();


            ObjectPool.freeCmdInfo(cmdInfoReturn);
        } else {
            Log.e(TAG, "dealMobieDevConnectBlock()  connect failed !! dst_ip = " + dst_ip);
            message.what = 4240;
            // The failure message carries stop_type from the original command, because the reply
            // is not kept on this path.
            message.arg1 = stop_type;
            HandlerManager.getInstance().sendMessageDelayed(message, 0);
            GlobalData.isDeviceConnected = false;
        }
    }


}
