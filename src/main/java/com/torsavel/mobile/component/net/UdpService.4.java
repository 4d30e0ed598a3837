package com.torsavel.mobile.component.net;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.bean.MemData;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.TFFLogUtil;
import com.torsavel.mobile.utils.TaskExecutor;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class UdpService extends Service {
    static final String TAG = UdpService.class.getSimpleName();
    private static volatile long lastConnectTime;
    private static volatile long lastConnectTime2;
    public static BlockingQueue<CmdInfo> ackCmdQueue;

    private static Lock recvLock;
    private static Lock ipLock;
    private Lock lock;
    public int cameraStatus;
    private byte lastTouchCode;
    private byte lastMoveCode;
    private byte cmdIndexSeed;
    float touchDeltaY;
    float touchDeltaX;
    private short cmdMovieCode = 105; // 初始值為0x69 (105).
    private short cmdAppCode = 105; // 當前App的Command Index值. 初始值為0x69.
    private long lastActivityTime;
    public static BlockingQueue<CmdInfo> sendQueue;
    private Intent intent;
    private float touchX;
    private float touchY;
    private float touchPressure;
    private int cmdTimeout;
    private String deviceTitle;
    private String deviceName = "";
    private String deviceModel = "";
    private String deviceVersion = "";
    private boolean isConnected = true;
    private int mediaVolumeType;
    private int mediaVolumePos;
    private int recordState;
    private int connectState;
    private int channelCount;
    private int frameCounter;
    private int cursorMode;

    /**
     * The value is what callers pass as the movie type. fillPacket keeps its low byte in header
     * byte 1.
     */
    public enum EnumMovieType {
        nothing(0), video(1), music(2), photo(3);
        public int value;

        private EnumMovieType(final int value) {
            this.value = value;
        }
    }

    public class LocalBinder extends Binder {

    }

    /**
     * Reads lastActivityTime while holding the instance lock, so the read is ordered with any
     * writer holding the same lock.
     */
    static long getLastActivityTime(final UdpService service) {
        service.lock.lock();
        long time = service.lastActivityTime;
        service.lock.unlock();
        return time;
    }

    // Opens the TCP socket to dstIp, then asks for the pincode status or checks the given pincode
    public int connectTcp(String dstIp, String pincode){
        int result;
        if(dstIp == null || dstIp.equals("") || dstIp.equals("0.0.0.0")){
            result = 1;
        }else{
            // The pincode is logged only as "****" or as empty.
            TFFLogUtil.e(TAG, "openTcpSocketAndTryConnect() ip=" + dstIp + ", pincode = " + (TextUtils.isEmpty(pincode) ? "" : "****") +", supportTcp = " + (int) GlobalData.get_tag_support_tcp());
            result = connectTcpSockets(dstIp);
            // On failure the handler is told at once, with the address attached. The global
            // connected flag is cleared before returning.
            if (result != 0) {
                Message msg = Message.obtain();
                msg.what = 4240;
                msg.arg1 = 1;
                msg.obj = dstIp;
                HandlerManager.getInstance().sendMessageDelayed(msg, 0L);
                GlobalData.isDeviceConnected = false;
            } else {
                // Both connect timestamps use the uptime clock, which does not jump when the wall
                // clock is changed.
                lastConnectTime2 = SystemClock.uptimeMillis();
                lastConnectTime = SystemClock.uptimeMillis();
                if(TextUtils.isEmpty(pincode)){
                    TFFLogUtil.e(TAG, (new StringBuilder("sendGetPincodeStatusCmd() info:  dst_ip=")).append(dstIp).toString());
                    // With no pincode, the device is asked for its pincode status instead of
                    // having one checked. Both go to port 6889.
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
     * Sets defaults. inputContent, deviceAddress and photoName stay null, so they must be assigned
     * before a command 197, 38 or 199 packet is built, since fillPacket calls getBytes on them.
     */
    public UdpService() {
        new ReentrantLock();
        lastActivityTime = 0L;
        lock = new ReentrantLock();
        intent = null;
        cameraStatus = 0;
        recordState = 0;
        mediaVolumeType = 0;
        mediaVolumePos = 0;
        // The 72 bytes match what command 196 copies into the payload.
        headerBuffer = new byte[72];
        audioVolume = 0;
        inputMode = 0;
        documentName = "";
        documentSize = 0L;
        documentModifiedDate = 0L;
        deviceIp = "";
        cursorMode = 0;
        callback = null;
        clientCmdTcpThreadMgr = null;
        touchDeltaX = 0.0F;
        touchDeltaY = 0.0F;
    }


    /**
     * Queues command 5 with movie type nothing (0), the current app status text and the given stop
     * type, for port 6889.
     */
    public void sendMirrorStop3(int stopType) {
        TFFLogUtil.e(TAG, "sendMirrorStop(stop_type) stop_type = " + stopType);
        String appInfo = AppStatusManager.getStatusInfo();
        queueCmdWithStop((short) 5, EnumMovieType.nothing.value, stopType, appInfo, 6889);
    }

    /**
     * Hands out increasing indexes from cmdAppCode under recvLock, so the first call returns 106.
     * Once cmdAppCode passes 30000 (after the call that returns 30001) it stops advancing, and
     * every later call returns cmdMovieCode instead.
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
     * Old devices are removed before the broadcast task starts. Message 4209 follows 2 seconds
     * later.
     */
    public void startBackgroundTasks() {
        GlobalData.removeOldDevice();
        TaskExecutor.getInstance().execute(new UdpBroadcastTask(this));
        HandlerManager.getInstance().sendEmptyMessageDelayed(4209, 2000L);
    }

    /**
     * Writes the 13-byte header, then the command's payload starting at offset 13. data_len ends
     * as 13 plus the payload length the switch picks. The buffer must hold at least 538 bytes for
     * commands 19, 21 and 197, whose payloads run to offset 537.
     */
    static void fillPacket(final UdpService service, final CmdInfo cmdInfo, final MemData memData) {
        int cmd_header_len = 0;
        // This switch sets the payload length for each command. Ids not listed get 0, so only the
        // bare header is sent. For example, command 21 gives 13 + 525 = 538 bytes.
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
        byte[] bytes = memData.data;
        // Header layout: 0xFF at 0, the low byte of the movie type at 1, the command id at 3-4,
        // the command index at 5-6, the payload length at 7-10 and the result at 11. Multi-byte
        // fields are little-endian.
        bytes[0] = -1;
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
        bytes[11] = cmdInfo.result;
        bytes[12] = 0;
        int data_len = 13;
        memData.data_len = data_len;
        // Command 4 layout: a 64-byte device name at 13-76, width at 77-78, height at 79-80,
        // pincode at 86-89 and a flag at 98, which is 13 + 86 - 1.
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
            // A null or empty title is stored back as "", so the getBytes call below never runs on
            // null.
            if (TextUtils.isEmpty(service.deviceTitle)) {
                service.deviceTitle = "";
            }
            byte_title = ByteUtils.stringToBytes(service.deviceTitle, 320);
            int title_len = service.deviceTitle.getBytes().length;
            int pincode = GlobalData.PINCODE;
            byte_name = ByteUtils.stringToBytes(service.deviceName, 64);
            byte_model = ByteUtils.stringToBytes(service.deviceModel, 64);
            byte_version = ByteUtils.stringToBytes(service.deviceVersion, 64);
            // Byte 13 is 1 when isConnected is false and 0 otherwise.
            memData.data[13] = (byte) (!service.isConnected ? 1 : 0);
            memData.data[14] = -14;
            memData.data[15] = 26;
            memData.data[16] = 0;
            memData.data[17] = 0;
            // The title fills 18-337 and its byte length 338-341, with pincode at 342-345. Name,
            // model and version follow at 346, 410 and 474, 64 bytes each, ending at 537.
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
            memData.data[13] = 0;
            int temp_timeout = service.cmdTimeout;
            memData.data[14] = (byte) (0xFF & temp_timeout >> 0);
            memData.data[15] = (byte) (0xFF & temp_timeout >> 8);
            memData.data[16] = (byte) (0xFF & temp_timeout >> 16);
            memData.data[17] = (byte) (0xFF & temp_timeout >> 24);
        } else if (cmdInfo.cmdId == 35) {
            // Command 35: a seed byte at 13, then x, y and pressure as 4-byte floats at 14-25,
            // then the move and touch codes at 26 and 27.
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
            byte[] temp_frame_seq = ByteUtils.int2Bytes(service.frameCounter);
            byte[] temp_channel_num = ByteUtils.int2Bytes(service.channelCount);
            memData.data[13] = (byte) service.cameraId;
            System.arraycopy(temp_frame_seq, 0, memData.data, 14, temp_channel_num.length);
            System.arraycopy(temp_channel_num, 0, memData.data, 18, temp_channel_num.length);
        } else if (cmdInfo.cmdId == 197) {
            byte[] byte_content = ByteUtils.stringToBytes(service.inputContent, 480);
            int content_len = service.inputContent.getBytes().length;
            memData.data[13] = (byte) (0xFF & 0 >> 0);
            memData.data[14] = (byte) (0xFF & content_len >> 0);
            memData.data[15] = (byte) (0xFF & content_len >> 8);
            memData.data[16] = (byte) (0xFF & content_len >> 16);
            memData.data[17] = (byte) (0xFF & content_len >> 24);
            System.arraycopy(byte_content, 0, memData.data, 18, 480);
        } else if (cmdInfo.cmdId == 196) {
            memData.data[13] = (byte) service.cameraId;
            System.arraycopy(service.headerBuffer, 0, memData.data, 13, 72);
        } else if (cmdInfo.cmdId == 8) {
            int pincode = GlobalData.PINCODE;
            memData.data[13] = 1;
            memData.data[14] = (byte) (0xFF & pincode >> 0);
            memData.data[15] = (byte) (0xFF & pincode >> 8);
            memData.data[16] = (byte) (0xFF & pincode >> 16);
            memData.data[17] = (byte) (0xFF & pincode >> 24);
        } else if (cmdInfo.cmdId == 19) {
            byte[] byte_document_name = null;
            // A null or empty name is stored back as "", so the getBytes call below never runs on
            // null.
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
            byte[] temp_ip = ByteUtils.stringToBytes(service.deviceIp, 20);
            int ip_length = service.deviceIp.getBytes().length;
            // The IP's byte length takes one byte, ahead of the 20-byte padded text at 14-33.
            memData.data[13] = (byte) ip_length;
            System.arraycopy(temp_ip, 0, memData.data, 14, 20);
        } else if (cmdInfo.cmdId == 199) {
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
            // Command 36: five fixed bytes at 13-17, then connectState as 4 bytes at 18-21 and the
            // pincode at 22-25.
            byte[] temp_times = ByteUtils.int2Bytes(service.connectState);
            int pincode = GlobalData.PINCODE;
            memData.data[13] = 0;
            memData.data[14] = -16;
            memData.data[15] = 26;
            memData.data[16] = 0;
            memData.data[17] = 0;
            System.arraycopy(temp_times, 0, memData.data, 18, 4);
            memData.data[22] = (byte) (0xFF & pincode >> 0);
            memData.data[23] = (byte) (0xFF & pincode >> 8);
            memData.data[24] = (byte) (0xFF & pincode >> 16);
            memData.data[25] = (byte) (0xFF & pincode >> 24);
        } else if (cmdInfo.cmdId == 39) {
            memData.data[13] = (byte) service.cursorMode;
            int pincode = GlobalData.PINCODE;
            memData.data[14] = (byte) (0xFF & pincode >> 0);
            memData.data[15] = (byte) (0xFF & pincode >> 8);
            memData.data[16] = (byte) (0xFF & pincode >> 16);
            memData.data[17] = (byte) (0xFF & pincode >> 24);
        } else if (cmdInfo.cmdId == 38) {
            // Command 38: the length goes at 14-17, followed by the address text padded to 256
            // bytes at 18-273, which is 13 + 261 - 1.
            byte[] temp_content = ByteUtils.stringToBytes(service.deviceAddress, 256);
            byte[] temp_length = ByteUtils.int2Bytes(service.deviceAddress.getBytes().length);
            memData.data[13] = (byte) (0 ^ 0x0);
            System.arraycopy(temp_length, 0, memData.data, 14, 4);
            System.arraycopy(temp_content, 0, memData.data, 18, 256);
        } else if (cmdInfo.cmdId == 40) {
            byte[] temp_volume = ByteUtils.int2Bytes(service.audioVolume);
            memData.data[13] = 0;
            System.arraycopy(temp_volume, 0, memData.data, 14, 4);
        } else if (cmdInfo.cmdId == 41) {
            memData.data[13] = 0;
            memData.data[14] = (byte) service.inputMode;
        } else if (cmdInfo.cmdId == 198) {
            memData.data[13] = (byte) service.cameraStatus;
            int pincode = GlobalData.PINCODE;
            memData.data[14] = (byte) (0xFF & pincode >> 0);
            memData.data[15] = (byte) (0xFF & pincode >> 8);
            memData.data[16] = (byte) (0xFF & pincode >> 16);
            memData.data[17] = (byte) (0xFF & pincode >> 24);
        } else if (cmdInfo.cmdId == 27) {
            int temp_record = service.recordState;
            memData.data[13] = (byte) (0xFF & temp_record >> 0);
            memData.data[14] = (byte) (0xFF & temp_record >> 8);
            memData.data[15] = (byte) (0xFF & temp_record >> 16);
            memData.data[16] = (byte) (0xFF & temp_record >> 24);
        } else if (cmdInfo.cmdId == 49) {
            // Payload bytes 13-26 are copied as they stand in cmdInfo.data, so the caller must lay
            // them out at the same offsets.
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
            // Command 12 carries no payload. Its reserve value replaces the zero in header byte
            // 12.
            memData.data[12] = cmdInfo.reserve;
        } else if (cmdInfo.cmdId == 28) {
            // The chained assignment puts the volume type both in header byte 12 and in payload
            // byte 13. The position follows at 14.
            memData.data[13] = (memData.data[12] = (byte) service.mediaVolumeType);
            memData.data[14] = (byte) service.mediaVolumePos;
        } else if (cmdInfo.cmdId == 68) {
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
            memData.data[81] = (byte) (0 >> 0);
            memData.data[82] = (byte) (0 >> 0);
            memData.data[83] = (byte) (0 >> 0);
            memData.data[84] = (byte) (0 >> 0);
            memData.data[85] = (byte) (0 >> 0);
            memData.data[86] = (byte) (0xFF & pincode >> 0);
            memData.data[87] = (byte) (0xFF & pincode >> 8);
            memData.data[88] = (byte) (0xFF & pincode >> 16);
            memData.data[89] = (byte) (0xFF & pincode >> 24);
            memData.data[90] = (byte) (0 >> 0);
            memData.data[91] = (byte) (0 >> 0);
            memData.data[92] = (byte) (0 >> 0);
            memData.data[93] = (byte) (0 >> 0);
            memData.data[94] = (byte) (0 >> 0);
            memData.data[95] = (byte) (0 >> 0);
            memData.data[96] = (byte) (0 >> 0);
            memData.data[97] = (byte) (0 >> 0);
            // This uses the same layout as command 4, except that byte 98 comes from
            // ByteUtils.getConfigByteDefault instead of the fixed 1.
            memData.data[98] = (byte) ByteUtils.getConfigByteDefault();
        }
        // The payload length is added only after the per-command writes, so data_len stays 13
        // while the branches above run.
        memData.data_len += cmd_header_len;
    }

    static void sendPacket(final UdpService service, final short index, final byte[] packet) {
        service.fillCmdHeader(index, 0, packet);
    }

    public static void sendHandlerMessage(final Message msg) {
        HandlerManager.getInstance().sendMessage(msg);
    }

    public byte[] headerBuffer;
    public String documentName;
    public long documentSize;
    public long documentModifiedDate;
    public String deviceIp;
    public int audioVolume;
    public int inputMode;
    public String inputContent;
    public String deviceAddress;
    public String photoName;
    private int cameraId;
    public ClientCmdTcpManager callback;
    public TcpClient clientCmdTcpThreadMgr;
}
