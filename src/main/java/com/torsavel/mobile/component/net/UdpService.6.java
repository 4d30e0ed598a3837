package com.torsavel.mobile.component.net;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.sdk.TFFLiveDataBus;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.TFFLogUtil;
import com.torsavel.mobile.utils.TaskExecutor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class UdpService extends Service {

    final static String TAG;
    // ----------------------------------------------------------------------------------------------------------------//
    private short cmdKeyCode = 104;
    private byte  cmdIndexSeed;
    private int   cmdTimeout;
    // ----------------------------------------------------------------------------------------------------------------//
    public static BlockingQueue<CmdInfo> sendQueue;
    /**
     * Shared by all instances. The writers and readers of each queue pass CmdInfo ownership along
     * with the entry.
     */
    public static BlockingQueue<CmdInfo> sendCmdQueue;
    public static BlockingQueue<CmdInfo> cameraPhotoQueue;
    public static BlockingQueue<CmdInfo> connectReplyQueue;
    public static BlockingQueue<CmdInfo> ackCmdQueue;
    public static BlockingQueue<CmdInfo> appQueue;
    public static BlockingQueue<CmdInfo> connectCmdQueue;


    public byte[] headerBuffer;
    private DatagramSocket cmdSendSocket;

    public String photoName;

    public String documentName;
    public long documentSize;
    public long documentModifiedDate;
    public int audioVolume;
    public int cameraStatus;

    private static long lastMoviePosTime;


    WindowManager.LayoutParams overlayParams;
    WindowManager transparentWindowManager;

    WindowManager floatWindowManager;
    RelativeLayout floatLayout;
    LinearLayout overlayLayout;
    // ----------------------------------------------------------------------------------------------------------------//

    /**
     * 连接检测线程
     */
    class ConnectCheckThread extends Thread {
        @Override
        public void run() {
            // Every 3 s a connect request is queued when no IP is selected or the device is
            // connected. While a selected device is disconnected, the loop only sleeps. It stops
            // once running is false.
            while (running) {
                // 每隔一段时间就发送一次连接请求
                SystemClock.sleep(3000);
                if (!TextUtils.isEmpty(GlobalData.CURRENT_SELECTED_IP) && !GlobalData.isDeviceConnected) {
                    continue;
                }
                queueConnectRequest(GlobalData.CURRENT_SELECTED_IP);
            }
        }
    }

    // ################################################################################################################//

    public class LocalBinder extends Binder {
    }


    // ################################################################################################################//


    public void sendDocumentPlay2( String dst_ip, String document_name , long size, long modifiedDate) {
        TFFLogUtil.e(TAG, "sendDocumentPlay() info:  dst_ip=" + dst_ip
                + ", document_name=" + document_name + ", size = " + size + " , modifiedDate = " + modifiedDate);

        // The length is measured in bytes of the platform default charset, not characters. Names
        // of 256 bytes or more post 4301 and nothing is sent.
        int document_name_len = document_name.getBytes().length;
        if (document_name_len < 256) {

            this.documentName = document_name;
            this.documentSize = size;
            this.documentModifiedDate = modifiedDate;
            sendCmdNoMovie((short) 19, dst_ip, 6889);

        } else {
            HandlerManager.getInstance().sendEmptyMessage(4301);
        }
    }



    public void sendReserveData(String dst_ip, byte[] data) {
        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 196;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();

        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(dst_ip);
        cmdInfo.dst_port = 10014;

        // Only the first 72 bytes of data are used. A shorter array makes arraycopy throw.
        System.arraycopy(data, 0, headerBuffer, 0, 72);

        queueStopCommand(cmdInfo);
    }

    /**
     * Runs on TaskExecutor because the DNS lookup and socket send must not block the caller
     * thread. Failures are only logged.
     */
    public void sendStopNotify2(final short cmdId, final int cmdIndex, final String dst_ip) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int sendPktSize = 13;
                    byte[] data = new byte[sendPktSize];
                    DatagramPacket sendPacket = new DatagramPacket(data, sendPktSize);

                    fillCmdHeader(cmdId, cmdIndex, data);

                    // Bytes 5-6, where receivers read cmdIndex, are overwritten with cmdKeyCode,
                    // low byte first. For example, 104 becomes 0x68, 0x00.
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
     * goes to ackCmdQueue, and 100 or more goes to cameraPhotoQueue, connectReplyQueue or
     * connectCmdQueue, depending on cmdId.
     */
    public void dispatchPacket(byte[] pktBuf, int pktlen, String senderIP) {
        // Anything shorter than the 13-byte header is dropped, as is a length that overruns the
        // buffer.
        if (pktBuf == null || pktlen < 13 || pktlen > pktBuf.length) {
            return;
        }
        CmdInfo cmdEntry = ObjectPool.allocateCmdInfo();
        // The pooled entry has a fixed-size data buffer, so packets larger than it are dropped and
        // the entry goes back to the pool.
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

        // The whole packet, header included, is kept in data so that consumers can read payload
        // offsets from byte 0.
        System.arraycopy(pktBuf, 0, cmdEntry.data, 0, pktlen);

        int dwDataLenBegin = 7;
        cmdEntry.data_len = ByteUtils.bytes2Int(new byte[]{pktBuf[dwDataLenBegin],
                                                           pktBuf[dwDataLenBegin + 1], pktBuf[dwDataLenBegin + 2],
                                                           pktBuf[dwDataLenBegin + 3]});

        cmdEntry.pack_len = pktlen;
        BlockingQueue<CmdInfo> q = null;

        try {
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
                    q = cameraPhotoQueue;
                } else {
                    q = ackCmdQueue;
                }
                q.put(cmdEntry);
                // Once queued, the entry belongs to the queue's consumer, so the reference is
                // cleared to keep the free at the end from recycling it.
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
                    // Connect packets with any movieType other than 0 or 2 are not queued and are
                    // freed below.
                    if (cmdEntry.movieType == 2 || cmdEntry.movieType == 0) {
                        if (cmdEntry.movieType == 0) {
                            // When more than 50 movieType 0 connect packets are waiting, the
                            // backlog is emptied and returned to the pool before the newest one is
                            // added. This keeps stale requests from piling up.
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
        // Frees entries that no branch queued, including those whose put() threw.
        if (cmdEntry != null) {
            ObjectPool.freeCmdInfo(cmdEntry);
        }
    }

    /**
     * Parses a device discovery broadcast (cmdId 162). Byte 1 packs the receiver type and the
     * compatible version id. Byte 17 is the stop type and byte 18 the name length, with the name
     * starting at byte 19. Byte 59 is the TCP timeout and bytes 60-63 the pin code. The 64-byte
     * minimum ensures all of these fixed fields exist.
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
            // The 8-byte OS version at 64-71 is read only when the declared data length and the
            // real packet length both reach it. Otherwise it stays all zero.
            if (dataLen >= 59 && pktBuf.length >= 72) {
                System.arraycopy(pktBuf, 64, osVersion, 0, 8);
            }
            byte device_status = 0;
            if (dataLen >= 60 && pktBuf.length > 72) {
                device_status = pktBuf[72];
            }
            String tempDeviceName = null;
            // Rejects a name length that would read past the packet, since one length byte allows
            // up to 255.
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

            // Broadcasts whose name is empty after trimming are ignored and no device is added.
            if (TextUtils.isEmpty(tempDeviceName)) {
                return;
            }

            GlobalData.addDevice(tempDeviceName, senderIP, System.currentTimeMillis(),
                    stopType, deviceType, maxReceiverType, compatibleVesionID,
                    tcpTimeOut, pinCode, osVersion, device_status);

            // Removing and re-posting 4208 with a 100 ms delay merges a burst of broadcasts into a
            // single notification.
            HandlerManager.getInstance().removeMessages(4208);
            HandlerManager.getInstance().sendEmptyMessageDelayed(4208, 100);

            if (senderIP.equals(GlobalData.CURRENT_SELECTED_IP)) {
                Integer status = 0;
                // The state is reported only for the currently selected device: 0 when the version
                // id is above 7, 1 otherwise.
                if (compatibleVesionID > 7) {
                    status = 0;
                    HandlerManager.getInstance().sendMessage(4099, status);
                } else {
                    status = 1;
                    HandlerManager.getInstance().sendMessage(4099, status);
                }
            }
        }
    }

    /**
     * Hands cmd to sendCmdQueue, then waits up to 5000 ms in total for a reply on receiveQueue
     * with the same cmdIndex. From that point cmd belongs to the send queue, so the caller must
     * not reuse it. The return value is owned by the caller, who must free it. It is either an
     * accepted reply or one with an "unavailable" result code; null means a timeout, a mismatch or
     * an interrupt.
     */
    public CmdInfo blockTakeAfterSendCmd2(CmdInfo cmd, BlockingQueue<CmdInfo> receiveQueue) {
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

                CmdInfo deal_cmd_queue = receiveQueue.poll(tmpLeftTime, TimeUnit.MILLISECONDS);
                if (deal_cmd_queue == null) {
                    // Elapsed time is subtracted so that repeated polls share one 5000 ms budget.
                    // For example, a 1200 ms wait that ends with a mismatched reply leaves 3800
                    // ms.
                    tmpLeftTime -= System.currentTimeMillis() - startTakeTime;
                    continue;
                }

                TFFLogUtil.w(TAG, "blockTakeAfterSendCmd() info: block-stop: cmdInfo.result = " + deal_cmd_queue.result);
                // Every reply taken is posted to "CmdTake" before its cmdIndex is checked, matched
                // or not.
                TFFLiveDataBus.getInstance().with("CmdTake", CmdInfo.class).postValue(deal_cmd_queue);
                if (deal_cmd_queue.cmdIndex != sendCmdIndex) {
                    TFFLogUtil.w(TAG, "blockTakeAfterSendCmd() info: block-ing: receive cmdIndex=" + deal_cmd_queue.cmdIndex
                            + ",send cmdIndex=" + sendCmdIndex);
                    ObjectPool.freeCmdInfo(deal_cmd_queue);
                    tmpLeftTime -= System.currentTimeMillis() - startTakeTime;
                    deal_cmd_queue = null;
                    // A reply for another command is freed and waiting continues. If the budget
                    // then runs out, the result is null.
                    tag_cmd_excute = TAG_CMD_EXCUTE_WHILE_TIMEOUT;
                } else {
                    cmdInfo = deal_cmd_queue;

                    if (deal_cmd_queue.result == 1) {
                        // result 1 only counts as success when movieType echoes the one sent.
                        if (deal_cmd_queue.movieType != sendCmdMovieType) {
                            tag_cmd_excute = TAG_CMD_EXECUTE_CMD_INDEX_ERROR;
                            break;
                        }

                    } else if (deal_cmd_queue.result == 3 || deal_cmd_queue.result == 4 ||
                            deal_cmd_queue.result == 5 || deal_cmd_queue.result == 6 ||
                            deal_cmd_queue.result == 7 || deal_cmd_queue.result == 8 ||
                            deal_cmd_queue.result == 9 || deal_cmd_queue.result == 10 ||
                            deal_cmd_queue.result == 16 || deal_cmd_queue.result == 17 ||
                            deal_cmd_queue.result == 18 || deal_cmd_queue.result == 19 ||
                            deal_cmd_queue.result == 20 || deal_cmd_queue.result == 21) {
                        // 不可用，退出
                        tag_cmd_excute = TAG_CMD_UNAVAILABILITY;
                        break;

                    } else {

                        // Any other result code is accepted only for cmdId 179 and rejected for
                        // every other command.
                        if (deal_cmd_queue.cmdId != 179) {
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
                // Unavailable replies are returned, not freed, so the caller can map the result
                // code to a message.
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

    public void removeOverlayView() {
        try{
            // removeView is only attempted while the layout is shown. Any exception is logged and
            // swallowed.
            if(floatWindowManager != null && floatLayout.isShown()){
                floatWindowManager.removeView(floatLayout);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    // ---------------------------------------------------------------------------------------------------------------//

    public void dealCameraStatusChange2(CmdInfo cmd) {
        // Every path below frees the reply. A null reply is treated as a timeout and reported
        // through procTimeoutWait2 with 4098.
        CmdInfo cmdInfo = blockTakeAfterSendCmd2(cmd, cameraPhotoQueue);

        TFFLogUtil.e(TAG, "dealCameraStatusChange()  cmdInfo = null is " + (cmdInfo == null));

        if (cmdInfo == null) {
            Message msg = Message.obtain();
            msg.what = 4098;
            msg.arg1 = 0;
            procTimeoutWait2(msg);
            return;
        }

        TFFLogUtil.e(TAG, "dealCameraStatusChange() cmdInfo.result=" + cmdInfo.result);


        if (cmdInfo.result == 4) {
            HandlerManager.getInstance().sendEmptyMessage(4211);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;

        } else if (cmdInfo.result == 18) {
            HandlerManager.getInstance().sendEmptyMessage(4237);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;

        } else if (cmdInfo.result == 19) {
            HandlerManager.getInstance().sendEmptyMessage(4224);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;

        } else if (cmdInfo.result == 5) {
            HandlerManager.getInstance().sendEmptyMessage(4229);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;

        } else if (cmdInfo.result == 6) {
            HandlerManager.getInstance().sendEmptyMessage(4230);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;

        } else if (cmdInfo.result == 10) { // Is One Cast Multi Mode.
            Message msg = Message.obtain();
            msg.what = 4256;
            msg.obj = getText(R.string.is_one_cast_multi_mode);
            HandlerManager.getInstance().sendMessage(msg);
            ObjectPool.freeCmdInfo(cmdInfo);
            return;
        }

        // A successful reply clears the stored pin code for a device that used one, both on the
        // device and in GlobalData.
        DeviceInfo mDeviceInfo = GlobalData.getDevice(cmdInfo.dst_ip.toString());
        if (mDeviceInfo != null && mDeviceInfo.isUsePinCode == 1) {
            mDeviceInfo.INI_PINCODE = 0;
            mDeviceInfo.PINCODE = 0;
            mDeviceInfo.isUsePinCode = 0;
            GlobalData.PINCODE = 0;
        }
        if (cameraStatus == 13) {
            HandlerManager.getInstance().sendEmptyMessage(4250);
        }
        ObjectPool.freeCmdInfo(cmdInfo);
    }


    // ---------------------------------------------------------------------------------------------------------------//

    public void sendGetApps2(String dst_ip) {

        TFFLogUtil.e(TAG, "sendGetApps() info:dst_ip=" + dst_ip
                + ",cmdId=37");

        sendCmdNoMovie((short) 37, dst_ip, 6889);
    }

    public void sendStartApp3(String dst_ip, int startMode) {
        TFFLogUtil.e(TAG, "sendStartApp() info:dst_ip=" + dst_ip + ",cmdId=38 , rotation = " + startMode);
        // startMode is stored in audioVolume and sent as a 4-byte int at data[14..17], with
        // data[13] set to 0.
        this.audioVolume = startMode;

        CmdInfo cmdInfo = ObjectPool.allocateCmdInfo();
        cmdInfo.cmdId = 40;
        cmdInfo.movieType = 0;
        cmdInfo.cmdIndex = nextCmdIndex();

        cmdInfo.dst_ip.delete(0, cmdInfo.dst_ip.length());
        cmdInfo.dst_ip.append(dst_ip);
        cmdInfo.dst_port = 6889;

        byte[] playType = ByteUtils.int2Bytes(audioVolume);
        cmdInfo.data[13] = 0;
        System.arraycopy(playType, 0, cmdInfo.data, 14, 4);
        queueStopCommand(cmdInfo);
    }


    public void sendCameraPhotoPlay2(String dst_ip, String photoName) {
        if (TextUtils.isEmpty(photoName)) {
            TFFLogUtil.e(TAG, "sendCameraPhotoPlay() falied, photoName is empty");
            return;
        }

        int len = photoName.getBytes().length;
        TFFLogUtil.e(TAG, "sendCameraPhotoPlay() info:  dst_ip=" + dst_ip
                + ", photoName=" + photoName + "; len=" + len);
        if (len < 256) {
            this.photoName = photoName;
            sendCmdNoMovie((short) 199, dst_ip, 6889);
        } else {
            HandlerManager.getInstance().sendEmptyMessage(4301);
        }
    }




    /**
     * Adds a transparent 1x1 window at the top-left corner.
     */
    public void initOverlayWindow() {

        transparentWindowManager = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        this.overlayLayout = new LinearLayout(this);
        this.overlayLayout.setBackgroundColor(Color.TRANSPARENT);
        this.overlayLayout.setTag("init");

        overlayParams = new WindowManager.LayoutParams();
        overlayParams.height = 1;
        overlayParams.width = 1;
        overlayParams.flags = 520 | 1024 | 128 | 16;
        overlayParams.format = PixelFormat.TRANSLUCENT; //TRANSLUCENT 透明
        // From Android O, TYPE_PHONE is no longer allowed for overlays, so
        // TYPE_APPLICATION_OVERLAY is used there. Both need the overlay permission, or addView
        // throws.
        overlayParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        overlayParams.gravity = Gravity.TOP | Gravity.LEFT;
        overlayParams.x = 0;
        overlayParams.y = 0;
        transparentWindowManager.addView(this.overlayLayout, overlayParams);

    }


    public void sendMoviePos2(int tm) {
        this.cmdTimeout = tm;

        TFFLogUtil.e(TAG, "sendMoviePos() AppStatus="+ AppStatusManager.getAppStatus());

        sendPlayCmd((short) 33);
        // The timestamp is static, so it is shared by all instances and taken after the position
        // command is issued.
        lastMoviePosTime = SystemClock.uptimeMillis();
    }


    public void dealCheckPincode2ConnectCmd2(CmdInfo cmd) {

        TFFLogUtil.e(TAG, "dealCheckPincode2ConnectCmd()  cmdId = " + cmd.cmdId);

        // The IP is read before the blocking call, since cmd passes to the send queue inside it.
        String dstIp = cmd.dst_ip.toString();
        CmdInfo cmdInfo = blockTakeAfterSendCmd2(cmd, cameraPhotoQueue);

        TFFLogUtil.e(TAG, "dealCheckPincode2ConnectCmd blockTakeAfterSendCmd  cmdInfo = null is " + (cmdInfo == null));
        // A missing reply and any result other than 1 are both treated as a wrong pin: the device
        // is marked disconnected and 4240 is posted with arg1 2.
        if (cmdInfo == null || cmdInfo.result != 1) {
            TFFLogUtil.e(TAG, "dealCheckPincode2ConnectCmd  pincode is ERROR! ");
            GlobalData.isDeviceConnected = false;
            Message msg = Message.obtain();
            msg.what = 4240;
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
            // Stop requests go to appQueue rather than the send queue. If put() is interrupted,
            // the entry is returned to the pool.
            appQueue.put(cmdInfo);
        } catch (InterruptedException e) {
            e.printStackTrace();
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }
}
