package com.torsavel.mobile.component.net;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.bean.MouseTouchInfo;
import com.torsavel.mobile.common.ApInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.component.play.VideoRecordThread;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.ui.activity.MainActivityNew;
import com.torsavel.mobile.ui.activity.MirrorActivity;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.TFFLogUtil;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/**
 * 异步任务管理 发送Udp报文
 */
public class UdpService extends Service {
    static final String TAG;


    public String deviceIp;

    public String deviceAddress;

    private int connectState;

    private static volatile long lastActivityTime2;

    //定时发送连接请求
    class ConnectCheckThread extends Thread {
        @Override
        public void run() {
            while (UdpService.this.running) {
                SystemClock.sleep(3000L);
                // queueConnectRequest drops an empty IP, so in practice a request goes out only
                // every 3 s while a device is connected.
                if (TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP) || GlobalData.isDeviceConnected) {
                    UdpService.this.queueConnectRequest(GlobalData.CURRENT_SELECTED_IP);
                }
            }
        }
    }

    private int recordState;

    public int inputMode;

    public static BlockingQueue<CmdInfo> sendQueue;
    public static BlockingQueue<CmdInfo> appQueue;


    public static BlockingQueue<CmdInfo> connectCmdQueue;

    public static BlockingQueue<CmdInfo> connectReplyQueue;
    public static BlockingQueue<CmdInfo> ackCmdQueue;
    public static BlockingQueue<MouseTouchInfo> mouseTouchQueue;
    public static BlockingQueue<CmdInfo> cameraPhotoQueue;

    private float touchX;

    private byte cmdIndexSeed;

    private VideoRecordThread videoRecordThread = new VideoRecordThread();




    public String inputContent;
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

    public  void  sendMicrophoneStatus2(String ip, int status) {
        TFFLogUtil.e(TAG, "sendMicrophoneStatus() info:dst_ip=" + ip + ",cmdId=" + 41 + " , status = " + status);
        // The status is kept in inputMode, and the command itself is built with movieType 0 and
        // queued as a stop command.
        inputMode = status;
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
        // The pincode is kept in deviceIp, because sendCmdNoMovie takes only the command id, IP
        // and port.
        deviceIp = pincode;
        sendCmdNoMovie((short) 0xb4, ip, 6889);
    }

    public void resetPincodeAndStart() {
        GlobalData.PINCODE = 0;
        int code = initMediaProjection();
        if (code == 0) {
            sendMirrorPlay2(GlobalData.CURRENT_SELECTED_IP);
        } else {
            // When media projection is not ready, the mirror activity is opened to set it up. It
            // is started from a Service, so FLAG_ACTIVITY_NEW_TASK is required.
            Intent intent = new Intent(this, MirrorActivity.class) ;
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        // The main screen is told either way, whichever branch ran.
        HandlerManager.getInstance().sendEmptyMessage(MainActivityNew.class.hashCode(), 4212);

    }
    public void handleCmd68Info(CmdInfo cmdInfo) {
        CmdInfo cmdInfo2 = blockAfterSendCmd(cmdInfo, connectReplyQueue);
        if (cmdInfo2 == null) {
            TFFLogUtil.e(TAG, "dealCmd68Info() but cmdInfo is NULL!");
            return;
        }
        if (cmdInfo2.pack_len > 49) {
            // Each trailing field is read only when pack_len shows the reply reaches it. Java
            // bytes are signed, so a zero or negative byte falls back to the floor. For example, 0
            // gives max(0, 1) * 1000 = 1000, and 3 at byte 49 gives max(3, 10) * 1000 = 10000.
            GlobalData.poornet_reconnbegin = Math.max(cmdInfo2.data[46], 1) * 1000;
            GlobalData.poornet_reconninterval = Math.max(cmdInfo2.data[47], 1) * 1000;
            GlobalData.poornet_reconntimeout = Math.max(cmdInfo2.data[48], 1) * 1000;
            GlobalData.poornet_playtimeout = Math.max(cmdInfo2.data[49], 10) * 1000;
            TFFLogUtil.v(TAG, "dealCmd68Info() poornet_reconnbegin=" + GlobalData.poornet_reconnbegin + ", poornet_reconninterval=" + GlobalData.poornet_reconninterval + ", poornet_reconntimeout=" + GlobalData.poornet_reconntimeout + ", poornet_playtimeout=" + GlobalData.poornet_playtimeout);
        }
        if (cmdInfo2.pack_len > 50) {
            GlobalData.receiver_atv = cmdInfo2.data[50];
        }
        if (cmdInfo2.pack_len > 51) {
            GlobalData.adjust_bitrate = cmdInfo2.data[51];
        }


        String ip = cmdInfo2.dst_ip.toString();
        TFFLogUtil.e(TAG, "dealMobieDevConnectBlock()  connect success !! dst_ip = " + ip);


        ObjectPool.freeCmdInfo(cmdInfo2);

    }

    //镜像(上屏)播放（屏幕映射反向投屏）
    public void sendMirrorPlay2(String ip) {
        TFFLogUtil.e(TAG, "sendMirrorPlay() info:dst_ip=" + ip + ",cmdId=" + 0x04);
        // The compatible id is refreshed before each mirror start. Values above 1 also refresh the
        // resolution before the command goes out.
        GlobalData.g_compatibleId = GlobalData.getCompatibleId();
        if (GlobalData.g_compatibleId > 1) {
            ClientApplication.getInstance().updateResolution();
        }
        this.sendCmdNoMovie((short) 0x04, ip, 6889);
    }

    public void sendConnectNeedReply(String ip, int type) {
        Log.e(TAG, "sendMobieDevConnectNeedReply() enter, ip = " + ip + ", tag=" + type);
        // Type 1 needs the TCP sockets open before the connect command is queued. Any nonzero
        // result aborts the connect, and nothing is allocated from the pool.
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
        // The connect type travels in stop_type for the sender thread.
        cmdInfo.stop_type = type;
        boolean bool = sendQueue.offer(cmdInfo);
        // If the queue is full, the pooled object goes back so it is not lost.
        if (!bool) {
            Log.e(TAG, "sendMobieDevConnectNeedReply() failure, because: bool==false");
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }
    public void sendInputCmd2(String ip, String content) {
        TFFLogUtil.e(TAG, "sendInputCmd() info:dst_ip=" + ip + ",cmdId =" + 0xC5  + " , content = " + content);
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 0xC5 ;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        cmdInfo.dst_port = 6889;
        // The text is kept in inputContent, and the command only carries the id, index and target.
        inputContent = content;
        queueStopCommand(cmdInfo);
    }


    // 移动设备建立后添上报移动设备信息
    public void sendClientInfo2() {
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
        // The activity time is updated whether or not the offer succeeded.
        lastActivityTime2 = SystemClock.uptimeMillis();
    }

    public  void  sendMovieVolumeAdd( int progress) {
        // The progress is kept in recordState before the 0x1B play command is sent.
        recordState = progress;
        TFFLogUtil.e(TAG, "sendMovieVoladd() AppStatus=" + AppStatusManager.getAppStatus() + "; vol_progress=" + progress);
        sendPlayCmd((short) 0x1B);
    }
    public void handleDocumentPlay(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealDocumentPlay()  cmdId = " + cmdInfo.cmdId);
        CmdInfo cmdInfo2 = blockTakeAfterSendCmd2(cmdInfo, cameraPhotoQueue);
        TFFLogUtil.e(TAG, "dealDocumentPlay blockTakeAfterSendCmd  cmdInfo = null is "
                + (cmdInfo2 == null));
        // With no reply, message 4098 with arg1 = 0 is handed to the timeout handler, and nothing
        // is freed because nothing was taken.
        if (cmdInfo2 == null) {
            Message msg = Message.obtain();
            msg.what = 4098;
            msg.arg1 = 0;
            procTimeoutWait2(msg);
            return;
        }
        TFFLogUtil.e(TAG, "dealDocumentPlay blockTakeAfterSendCmd  cmdInfo = " + cmdInfo2.cmdId
                + " , cmdInfo.result = " + cmdInfo2.result);
        // Result codes 4 to 10 and 16 each map to one UI message and end here. Any other result
        // counts as success and goes on below.
        if (cmdInfo2.result == 4) {
            HandlerManager.getInstance().sendEmptyMessage(4211);
            ObjectPool.freeCmdInfo(cmdInfo2);
            return;
        } else if (cmdInfo2.result == 5) {
            HandlerManager.getInstance().sendEmptyMessage(4229);
            ObjectPool.freeCmdInfo(cmdInfo2);
            return;
        } else if (cmdInfo2.result == 6) {
            HandlerManager.getInstance().sendEmptyMessage(4230);
            ObjectPool.freeCmdInfo(cmdInfo2);
            return;
        } else if (cmdInfo2.result == 7) {
            HandlerManager.getInstance().sendEmptyMessage(4216);
            ObjectPool.freeCmdInfo(cmdInfo2);
            return;
        } else if (cmdInfo2.result == 8) {
            HandlerManager.getInstance().sendEmptyMessage(4233);
            ObjectPool.freeCmdInfo(cmdInfo2);
            return;
        } else if (cmdInfo2.result == 9) {
            HandlerManager.getInstance().sendEmptyMessage(4228);
            ObjectPool.freeCmdInfo(cmdInfo2);
            return;
        } else if (cmdInfo2.result == 10) {
            Message msg = Message.obtain();
            msg.what = 4256;
            msg.obj = getText(R.string.is_one_cast_multi_mode);
            HandlerManager.getInstance().sendMessage(msg);
            ObjectPool.freeCmdInfo(cmdInfo2);
            return;
        } else if (cmdInfo2.result == 16) {
            HandlerManager.getInstance().sendEmptyMessage(4232);
            ObjectPool.freeCmdInfo(cmdInfo2);
            return;
        }
        DeviceInfo info = GlobalData.getDevice(cmdInfo2.dst_ip.toString());
        if (null != info) {
            // After a play that succeeds, a device that used a pincode has its codes cleared, and
            // so does the global one.
            if (info.isUsePinCode == 1) {
                info.INI_PINCODE = 0;
                info.PINCODE = 0;
                info.isUsePinCode = 0;
                GlobalData.PINCODE = 0;
            }
        }
        HandlerManager.getInstance().sendEmptyMessage(4215);
        ObjectPool.freeCmdInfo(cmdInfo2);

    }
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
            appQueue.put(cmdInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }
    private int cursorMode;
    public  void sendRemoteControlStart2(String ip, int mode)  {
        TFFLogUtil.e(TAG, "sendRemoteControlStart() info:dst_ip=" + ip + ",cmdId=" + 0x27);
        // The mode is kept in cursorMode, because sendCmdNoMovie takes only the command id, IP and
        // port.
        cursorMode = mode;
        sendCmdNoMovie((short) 0x27, ip, 6889);
    }



    public   void  sendStartApp2(String ip, String  pkgName) {
        TFFLogUtil.e(TAG, "sendStartApp() info:dst_ip=" + ip + ",cmdId=" + 0x26 + " , pkgName = " + pkgName);
        deviceAddress = pkgName;

        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 0x26;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        cmdInfo.dst_port = 6889;
        int PKGNAME_LENGTH = 256;
        int msg_len2 = 4;

        // The name is padded or cut to 256 bytes. Byte 13 is zero, bytes 14 to 17 hold the name's
        // byte count and bytes 18 to 273 hold the name. For example, "com.a.b" sends a count of 7.
        byte[] pkgAddressBytes = ByteUtils.stringToBytes(deviceAddress, PKGNAME_LENGTH);

        // The count is taken from the full string, so a name longer than 256 bytes sends a count
        // larger than the copied field.
        byte[] nameLenBytes = ByteUtils.int2Bytes(deviceAddress.getBytes().length);

        cmdInfo.data[13] = 0x00;
        System.arraycopy(nameLenBytes, 0, cmdInfo.data, 14, msg_len2);
        System.arraycopy(pkgAddressBytes, 0, cmdInfo.data, 18, PKGNAME_LENGTH);

        queueStopCommand(cmdInfo);

    }

    public void sendMirrorStop() {
        TFFLogUtil.e(TAG, "sendMirrorStop()");
        // The stop is sent only while mirroring, and always to the current IP, not to a
        // caller-given one.
        if (AppStatusManager.isMirroring()) {
            sendCmdNoMovie((short) 0x05, AppStatusManager.getCurrentIp(), 6889);
        } else {
            LogS.d("refuse send stop because AppStatus=" + AppStatusManager.getAppStatus());
        }
    }

    //回包数据格式: 名称&&密码
    public void handleGetApInfo(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealGetAPInfoCmd()  cmdId = " + cmdInfo.cmdId);
        cmdInfo.dst_ip.toString();
        // These are cleared before waiting, so a missing or bad reply never leaves old credentials
        // in place.
        ApInfo.ssid = "";
        ApInfo.password = "";
        CmdInfo cmdInfo2 = blockAfterSendCmd(cmdInfo, cameraPhotoQueue);
        TFFLogUtil.e(TAG, "dealGetAPInfoCmd block3SecondsAfterSendCmd  cmdInfo = null is "
                + (cmdInfo2 == null));
        String logText;
        if (cmdInfo2 != null && cmdInfo2.result == 1) {
            int apInfoLength = ByteUtils.byteToInt(cmdInfo2.data, 13, 2);
            // The length comes from the two bytes at 13 and 14, and the text starts at byte 15.
            // This check keeps the copy below inside the data array; a length that does not fit
            // leaves ssid and password empty.
            if (apInfoLength < 0 || apInfoLength > cmdInfo2.data.length - 15) {
                logText = "dealGetAPInfoCmd  is ERROR! ";
            } else {
                byte[] apInfoBytes = new byte[apInfoLength];
                System.arraycopy(cmdInfo2.data, 15, apInfoBytes, 0, apInfoLength);
                String apInfo = new String(apInfoBytes);
                // The reply is "name&&password". For example, "home&&abc123" gives ssid "home" and
                // password "abc123". A reply without "&&" sets only the ssid.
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
        ObjectPool.freeCmdInfo(cmdInfo2);
    }


    public void queueDisconnectRequest(String ip) {
        if (ip == null || ip.equals("") || ip.equals("0.0.0.0")) {
            return;
        }
        // Receiver capabilities from the last client info reply are reset before disconnecting.
        // Clearing isDeviceConnected also stops ConnectCheckThread from re-sending connect
        // requests.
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
            // put blocks while the queue is full. On interrupt, the command is returned to the
            // pool instead of being sent.
            appQueue.put(cmdInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }

    public  void  sendSnapshot(String ip, int connectState) {
        TFFLogUtil.e(TAG, "sendSnapshotCmd() info:  dst_ip=" + ip + ", snapshotId=" + connectState);
        this.connectState = connectState;
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 0x24;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();
        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(ip);
        cmdInfo.dst_port = 6889;
        byte[] snapshotID =  ByteUtils.int2Bytes(this.connectState);

        cmdInfo.data[13] = (byte) 0x00;
        cmdInfo.data[14] = (byte) 0xf0;
        cmdInfo.data[15] = (byte) 0x1a;
        cmdInfo.data[16] = (byte) 0x00;
        cmdInfo.data[17] = (byte) 0x00;
        System.arraycopy(snapshotID, 0, cmdInfo.data, 18, 4);
        TFFLogUtil.e(TAG, "sendSnapshotCmd() data =   " + Arrays.toString(cmdInfo.data));
        this.sendCmdNoMovie((short) 0x24, ip, 6889);
    }
    public void sendMoviePause2() {
        TFFLogUtil.e(TAG, "sendMoviePause() AppStatus=" + AppStatusManager.getAppStatus());
        sendPlayCmd((short) 0x17);
    }

    public void sendServerScreenPlay2(String ip) {
        TFFLogUtil.e(TAG, "sendServerScreenPlay() info:dst_ip=" + ip + ",cmdId=" + 0x08);
        sendCmdNoMovie((short) 0x08, ip, 6889);
    }

    public   void sendServerScreenStop2(String ip) {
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





    public void sendMovieResume2() {
        TFFLogUtil.e(TAG, "sendMovieResume() AppStatus=" + AppStatusManager.getAppStatus());
        sendPlayCmd((short) 0x18);
    }

    public void handlePincodeStatus(CmdInfo cmdInfo) {
        TFFLogUtil.e(TAG, "dealGetPincodeStatusCmd()  cmdId = " + cmdInfo.cmdId);
        String ip = cmdInfo.dst_ip.toString();
        CmdInfo cmdInfo2 = blockAfterSendCmd(cmdInfo, cameraPhotoQueue);
        TFFLogUtil.e(TAG, "dealGetPincodeStatusCmd block3SecondsAfterSendCmd  cmdInfo = null is "
                + (cmdInfo2 == null));
        // With no reply, the pincode state is unknown, so this falls back to a type 1 connect that
        // opens the TCP sockets first.
        if (cmdInfo2 == null) {
            sendConnectNeedReply(ip, 1);
            ObjectPool.freeCmdInfo(cmdInfo2);
            return;
        }
        byte isExistPincode = cmdInfo2.result;
        TFFLogUtil.e(TAG, "dealGetPincodeStatusCmd blockTakeAfterSendCmd  cmdInfo = "
                + cmdInfo2.cmdId + " , cmdInfo.result = " + cmdInfo2.result + ", pincodeLength = "
                + isExistPincode);
        Message msg = Message.obtain();
        // A positive result asks the UI for a pincode, with the result in arg1 and the IP in obj.
        // Zero or a negative result connects right away without the socket step.
        if (isExistPincode > 0) {
            msg.what = 4252;
            msg.arg1 = isExistPincode;
            msg.obj = ip;
            HandlerManager.getInstance().sendMessageDelayed(msg, 0);
        } else {
            sendConnectNeedReply(ip, 0);
        }
        ObjectPool.freeCmdInfo(cmdInfo2);
    }


    public void sendMovieStop2() {
        TFFLogUtil.e(TAG, "sendMovieStop()");
        sendPlayCmd((short) 0x16);
    }


    public void handleMediaVolSetting(CmdInfo cmdInfo) {
        CmdInfo cmdInfo2 = blockAfterSendCmd(cmdInfo, connectReplyQueue);
        if (cmdInfo2 == null) {
            return;
        }
        TFFLogUtil.e(TAG, "dealMediaVolSettingCmd() cmdInfo.result = " + cmdInfo2.result);
        // Results 0 and 2 carry no volume. Otherwise byte 14 is the current media volume and is
        // passed to the UI as arg1.
        if (cmdInfo2.result == 0 || cmdInfo2.result == 2) {
            ObjectPool.freeCmdInfo(cmdInfo2);
            return;
        }
        byte type_mediavol = cmdInfo2.data[13];
        byte cur_media_vol = cmdInfo2.data[14];
        TFFLogUtil.e(TAG, "dealMediaVolSettingCmd() success !! type = " + type_mediavol
                + ", cur_media_vol = " + cur_media_vol);
        Message msg = Message.obtain();
        msg.what = 4263;
        msg.arg1 = cur_media_vol;
        HandlerManager.getInstance().sendMessageDelayed(msg, 0);

    }

    public void sendStopAll(String ip) {
        TFFLogUtil.e(TAG, "sendStopAllNotify() dst_ip=" + ip + ", who=" + LogS.whoCalledMe(2));
        // Recording stops first. Then the mirror stop goes out, followed by one media stop for
        // each movie type, and only after that is the app state reset to free.
        if (videoRecordThread != null) {
            videoRecordThread.stopRecord();
        }
        sendStopNotify2((short) 0x05, EnumMovieType.nothing.value, ip);
        sendStopNotify2((short) 0x16, EnumMovieType.video.value, ip);
        sendStopNotify2((short) 0x16, EnumMovieType.music.value, ip);
        sendStopNotify2((short) 0x16, EnumMovieType.photo.value, ip);
        GlobalData.playAVEntity.init();
        AppStatusManager.setAppStatus(AppStatusManager.EnumAppStatus.free, "0.0.0.0");
    }

    public void sendMovieVolumeSub() {
        TFFLogUtil.e(TAG, "sendMovieVolsub() AppStatus=" + AppStatusManager.getAppStatus());
        sendPlayCmd((short) 0x1A);
    }





}
