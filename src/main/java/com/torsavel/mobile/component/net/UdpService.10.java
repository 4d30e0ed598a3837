package com.torsavel.mobile.component.net;
import android.app.Service;
import android.os.Binder;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.MemData;
import com.torsavel.mobile.common.AppUtils;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.sdk.TFFLiveDataBus;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.TFFLogUtil;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * 网络服务类：收发控制命令、广播、心跳以及图片缩放/视频进度等 UDP 数据包。
 */
public class UdpService extends Service {
    static final String TAG;
    public static BlockingQueue<CmdInfo> appQueue;
    public static BlockingQueue<CmdInfo> sendCmd_queue;
    public static BlockingQueue<CmdInfo> fileInfoQueue;
    public static BlockingQueue<CmdInfo> fileQueue;
    public static BlockingQueue<CmdInfo> sendDevConnectCmd_queue;
    public static BlockingQueue<CmdInfo> connectCmdQueue;
    private static long lastMoviePosTime = 0;
    private byte state;
    private float ratio;
    private DatagramSocket socketSendCmd;
    DatagramSocket socketSendBroadcast;
    private DatagramSocket socketSendPhotoScale;
    private DatagramSocket socketReceiveCmd;
    private DatagramSocket socketReceiveFileInfo;
    private DatagramSocket socketReceiveBroadcast;
    private DatagramSocket socketRecieveMoviePos;
    private DatagramSocket socketRecievePhotoScale;
    private DatagramSocket socketSendMobileDevConnect;
    private int counter;
    private DatagramSocket socketReceiveHeartbeat;
    private DatagramSocket socketReceiveHeartbeat2;
    int mode;
    private DatagramSocket socketReceiveMobileDevConnect;
    private boolean running = true;
    private short broadcastCmdIndex = 103;
    private short cmdFileCode = 106;

    public class UdpBinder extends Binder {}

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
                UdpService.setCmdBase_BytePack(UdpService.this, (short) 161, bytes);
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
                        packet.setAddress(InetAddress.getByName(broadcastIpAddress));
                        socketSendBroadcast.send(packet);
                    }
                } catch (Exception e) {
                    TFFLogUtil.e(TAG, "SendBroadcastThread() call socketSendBroadcast.send() cause Exception,e=" + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    class UdpBroadcastReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[73];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                try {
                    if (socketReceiveBroadcast != null && !socketReceiveBroadcast.isClosed()) {
                        socketReceiveBroadcast.receive(packet);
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

    class SendMobileDevConnectTakeThread extends Thread {
        @Override
        public void run() {
            byte[] bytes = new byte[61];
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                CmdInfo cmd;
                try {
                    cmd = sendDevConnectCmd_queue.take();
                } catch (Exception e) {
                    TFFLogUtil.e(TAG, "SendMobileDevConnectTakeThread() call sendDevConnectCmd_queue.take() cause Exception.");
                    e.printStackTrace();
                    continue;
                }
                UdpService.setCmdBase_BytePack(UdpService.this, cmd.cmdId, bytes);
                String host = cmd.dst_ip.toString();
                String strData = GlobalData.getMobileDevName();
                if (cmd.movieType == 2 || (host != null && !host.isEmpty() && !host.equals("0.0.0.0"))) {
                    byte[] pcNameBytes = strData.getBytes();
                    int nBufLen = pcNameBytes.length;

                    if (nBufLen >= 1) {
                        bytes[1] = (byte) (byte) ((cmd.movieType >> 0) & 255);
                        bytes[5] = (byte) ((cmd.cmdIndex >> 0) & 255);
                        bytes[6] = (byte) ((cmd.cmdIndex >> 8) & 255);
                        bytes[7] = (byte) ((nBufLen >> 0) & 255);
                        bytes[8] = (byte) ((nBufLen >> 8) & 255);
                        bytes[9] = (byte) ((nBufLen >> 16) & 255);
                        bytes[10] = (byte) ((nBufLen >> 24) & 255);
                        System.arraycopy(pcNameBytes, 0, bytes, 13, nBufLen);

                        if (1 == GlobalData.get_tag_support_tcp() && 1 == ClientCmdTcpManager.getConnectedFlag()) {
                            cmd.pack_len = 13 + nBufLen;
                            System.arraycopy(bytes, 0, cmd.data, 0, bytes.length);
                            // 通过 TCP 发送，此处不归还 cmd
                            ClientCmdTcpManager.sendCmd2(cmd);
                            continue;
                        } else {
                            packet.setData(bytes, 0, bytes.length);
                            packet.setPort(6787);
                            try {
                                packet.setAddress(InetAddress.getByName(host));
                                socketSendMobileDevConnect.send(packet);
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

    class MobileDevConnectReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[141];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                try {
                    socketReceiveMobileDevConnect.receive(packet);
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
                cmd.result = (byte) (data[11]);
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

    class SendPhotoScaleThread extends Thread {
        @Override
        public void run() {
            MemData memData = new MemData(28);
            DatagramPacket packet = new DatagramPacket(memData.data, memData.mem_len);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                CmdInfo cmd;
                try {
                    cmd = fileQueue.take();
                } catch (Exception e) {
                    TFFLogUtil.e(TAG, "SendPhotoScaleThread() call sendPhotoScaleCmd_queue.take() cause Exception.");
                    e.printStackTrace();
                    continue;
                }
                cmd.cmdIndex = (short) (char) (cmdFileCode);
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
                    socketSendPhotoScale.send(packet);
                } catch (IOException e3) {
                    TFFLogUtil.e(TAG, "SendPhotoScaleThread() call socketSendPhotoScale.send() cause Exception,e=" + e3.getMessage());
                    e3.printStackTrace();
                }
                ObjectPool.freeCmdInfo(cmd);
            }
        }
    }

    class PhotoScaleReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[28];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                try {
                    if (socketRecievePhotoScale != null && !socketRecievePhotoScale.isClosed()) {
                        socketRecievePhotoScale.receive(packet);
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
                    HandlerManager.getInstance().sendMessage(4108, photoPosition);
                }
            }
        }
    }

    class MoviePosReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[17];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                try {
                    if (socketRecieveMoviePos != null && !socketRecieveMoviePos.isClosed()) {
                        socketRecieveMoviePos.receive(packet);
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
                        message.what = 4107;
                        message.obj = moviepos;
                        HandlerManager.getInstance().sendMessage(message);
                    }
                }
            }
        }
    }

    class UdpHeartbeatReceiver extends Thread {
        @Override
        public void run() {
            super.run();
            byte[] buf = new byte[4];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (UdpService.this.running) {
                try {
                    socketReceiveHeartbeat2.receive(packet);
                } catch (IOException e) {
                    TFFLogUtil.e(TAG, "UdpHeartbeatReceiver() call socketReceiveHeartbeat.receive() cause Exception,e=" + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
                byte[] data = packet.getData();
                refreshActivityTime();
            }
        }
    }

    class UdpHeartbeatReceiver2 extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[122];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            while (UdpService.this.running) {
                try {
                    socketReceiveHeartbeat.receive(packet);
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

    class UdpStatusReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[38];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);

            while (UdpService.this.running) {

                try {
                    if (socketReceiveFileInfo != null && !socketReceiveFileInfo.isClosed()) {
                        socketReceiveFileInfo.receive(packet);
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

    class SendCmdThread extends Thread {
        @Override
        public void run() {
            MemData memData = new MemData(1024);
            DatagramPacket packet = new DatagramPacket(memData.data, memData.mem_len);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                CmdInfo cmd;
                try {
                    cmd = sendCmd_queue.take();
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
                    ClientCmdTcpManager.sendCmd2(cmd);
                    continue;
                }
                if (socketSendCmd == null) {
                    continue;
                }
                try {
                    socketSendCmd.send(packet);
                } catch (Exception e2) {
                    TFFLogUtil.e(TAG, "SendCmdThread() call socketSendCmd.send() cause Exception,e=" + e2.getMessage());
                    e2.printStackTrace();
                }
                ObjectPool.freeCmdInfo(cmd);
            }
        }
    }

    class UdpCmdReceiver extends Thread {
        @Override
        public void run() {
            byte[] buf = new byte[1024];
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_URGENT_DISPLAY);
            while (UdpService.this.running) {
                try {
                    if (socketReceiveCmd != null && !socketReceiveCmd.isClosed()) {
                        socketReceiveCmd.receive(packet);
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

    class SmallBallUiTimeOutCheckThread extends Thread {
        //超过10S没收到广播,则认为PC已断开
        private static final long DEV_TIMEOUT = 10 * DateUtils.SECOND_IN_MILLIS;
        private static final long BROADCAST_INTERVAL = 2 * DateUtils.SECOND_IN_MILLIS;

        @Override
        public void run() {
            while (UdpService.this.running) {
                long lastBroadcastRecvTime = UdpService.getLastRecvTime(UdpService.this);
                long diffTime = System.currentTimeMillis() - lastBroadcastRecvTime;
                if (diffTime >= DEV_TIMEOUT && 1 == AppUtils.getCount()) {
                    TFFLogUtil.e(TAG, "SmallBallUiTimeOutCheckThread call ClientConfig.clearSenderDevices() by (diffTime >= DEV_TIMEOUT) diffTime=" + diffTime);
                    AppUtils.countLock.lock();
                    AppUtils.count = 0;
                    AppUtils.countLock.unlock();
                    HandlerManager.getInstance().sendEmptyMessage(4238);
                } else if (diffTime < DEV_TIMEOUT) {
                    AppUtils.getCount();
                }
                TFFLiveDataBus.getInstance().with("SMALLBALLUI_TIMEOUT", Long.class).postValue(diffTime);
                SystemClock.sleep(BROADCAST_INTERVAL);
            }
        }
    }
}
