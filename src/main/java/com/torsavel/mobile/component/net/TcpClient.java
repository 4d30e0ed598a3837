/*
 * Keeps one TCP connection to a server on port 7890 and exchanges framed messages over it with two
 * threads. connect closes any earlier connection, runs an OpenSocketTask on its own thread and
 * waits on waitLock up to a timeout. It then starts a SendThread and a ReadThread on the channel
 * stored in connection. Callers queue outgoing commands with offerCmd into a static queue that
 * SendThread drains, and ReadThread passes each received payload to the application's udpService.
 * closeSocket tears this down in order: close the channel, stop the sender with a stop marker and
 * empty the queue, then flag the reader.
 */
package com.torsavel.mobile.component.net;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.TFFLogUtil;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class TcpClient extends ClientCmdTcpManager {

    /**
     * Shared by every TcpClient instance and holds at most 128 commands. Each CmdInfo removed from
     * it, whether by the send thread or by the drain in closeSocket, goes back to ObjectPool.
     */
    private static BlockingQueue<CmdInfo> cmdQueue = new ArrayBlockingQueue(128);
    /**
     * Set to 1 by a successful connect and to 0 by closeSocket for that address. Because it is
     * static, it reflects whichever instance changed it last.
     */
    private static int connectedTag = 0;
    private ReadThread readThread;
    private SendThread sendThread;
    /**
     * Address passed to the last successful connect; closeSocket acts only when it is given this
     * same address.
     */
    private String connectedIp=null;
    int timeoutMs = 10000;
    private Thread connectThread = null;

    /**
     * Reads frames until the peer closes, a read fails or running becomes 0. running is checked
     * only between frames, so a thread blocked in read leaves only when the channel is closed
     * under it.
     */
    class ReadThread extends Thread {
        String ip;
        SocketChannel socket;
        int running = 1;

        ReadThread(String ip, SocketChannel socket) {
            this.ip = ip;
            this.socket = socket;
        }

        @Override
        public void run() {
            // The 12-byte header buffer is reused for every frame. The payload buffer starts at
            // 1024 bytes and is replaced by a larger one when a frame needs it; it never shrinks.
            ByteBuffer break_frame_tag_data = ByteBuffer.allocate(12);
            ByteBuffer heart_beat_data = ByteBuffer.allocate(1024);
            TFFLogUtil.e("heartbeat_tcp", "ReadCmdThread() enter loop,client_socket=" + this.socket + ",break_frame_tag_data=" + break_frame_tag_data);
            int heart_beat_data_len = 0;
            while (1 == this.running) {
                int len_should_read = 12;
                ((Buffer) break_frame_tag_data).clear();
                ((Buffer) break_frame_tag_data).position(0);
                ((Buffer) break_frame_tag_data).limit(12);
                boolean tag_read_err = false;
                // Loops until all 12 header bytes have arrived, since one read may return fewer.
                // End of stream (-1) or an exception ends the whole thread, not just this frame.
                while (true) {
                    if (len_should_read <= 0) {
                        break;
                    }
                    try {
                        int ret = this.socket.read(break_frame_tag_data);
                        if (-1 == ret) {
                            tag_read_err = true;
                            TFFLogUtil.e("heartbeat_tcp", "ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data),-1 == readBytes,ip=" + this.ip);
                            break;
                        }
                        len_should_read -= ret;
                    } catch (IOException e) {
                        tag_read_err = true;
                        e.printStackTrace();
                        TFFLogUtil.e("heartbeat_tcp", "ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data) failed,ip=" + this.ip);
                        break;
                    }
                }
                if (tag_read_err) {
                    TFFLogUtil.e("heartbeat_tcp", "ReadCmdThread()_1 is error,break loop,1 == tag_read_err,ip=" + this.ip);
                    break;
                }
                ((Buffer) break_frame_tag_data).flip();
                byte[] proto_header_data = break_frame_tag_data.array();
                // header: five zero bytes, marker 1, then the little-endian payload length in bytes 6..9
                boolean tag_proto_header_error = false;
                if (proto_header_data[0] != 0 || proto_header_data[1] != 0 || proto_header_data[2] != 0 || proto_header_data[3] != 0 || proto_header_data[4] != 0 || 1 != proto_header_data[5]) {
                    tag_proto_header_error = true;
                } else {
                    // For example, bytes 6..9 of 0x10, 0x00, 0x00, 0x00 give data_len 16, and
                    // 0x00, 0x04, 0x00, 0x00 give 1024.
                    int data_len = ((proto_header_data[9] & 255) << 24) | ((proto_header_data[8] & 255) << 16) | ((proto_header_data[7] & 255) << 8) | (proto_header_data[6] & 255);
                    // Lengths outside 1..2048000 mark the header as bad.
                    if (data_len <= 0 || data_len > 2048000) {
                        TFFLogUtil.e("heartbeat_tcp", "ReadCmdThread()_1 error,0 < pic_data_len = " + data_len);
                        tag_proto_header_error = true;
                    } else {
                        heart_beat_data_len = data_len;
                    }
                }
                // A bad header is skipped without reading any payload, and the next 12 bytes are
                // read as a fresh header.
                if (tag_proto_header_error) {
                    continue;
                } else {
                    int payload_should_read = heart_beat_data_len;
                    if (heart_beat_data_len > heart_beat_data.capacity()) {
                        heart_beat_data = ByteBuffer.allocate(heart_beat_data_len);
                    }
                    ((Buffer) heart_beat_data).clear();
                    ((Buffer) heart_beat_data).position(0);
                    ((Buffer) heart_beat_data).limit(heart_beat_data_len);
                    boolean tag_payload_read_err = false;
                    // Repeats reads until exactly heart_beat_data_len bytes are in the buffer. The
                    // limit set above keeps a read from taking bytes that belong to the next
                    // frame.
                    while (true) {
                        if (payload_should_read > 0) {
                            try {
                                int payload_read = this.socket.read(heart_beat_data);
                                if (-1 != payload_read) {
                                    payload_should_read -= payload_read;
                                } else {
                                    tag_payload_read_err = true;
                                    TFFLogUtil.e("heartbeat_tcp", "ReadCmdThread()_2-->call m_client_socket.read(heart_beat_data),-1 == readBytes,ip=" + this.ip);
                                    break;
                                }
                            } catch (IOException e2) {
                                tag_payload_read_err = true;
                                TFFLogUtil.e("heartbeat_tcp", "ReadCmdThread()_2-->call m_client_socket.read(heart_beat_data) caught IOException,ex_name=" + e2.toString() + ",ex_Message=" + e2.getMessage());
                                e2.printStackTrace();
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    if (tag_payload_read_err) {
                        TFFLogUtil.e("heartbeat_tcp", "ReadCmdThread()_2 is error,break loop,1 == tag_read_err,ip=" + this.ip);
                        break;
                    } else if (ClientApplication.getInstance().udpService != null) {
                        ClientApplication.getInstance().udpService.onHeaderReceived(heart_beat_data.array(), this.ip);
                    }
                }
            }
            TFFLogUtil.e("heartbeat_tcp", "ReadCmdThread() exit run,ip=" + this.ip);
        }
    }

    /**
     * Writes queued commands as frames until a CmdInfo with stop_tag 1 arrives. take() blocks
     * while the queue is empty, so the stop marker is what wakes the thread to exit.
     */
    class SendThread extends Thread {
        String ip;
        SocketChannel socket;
        int running = 1;

        SendThread(String ip, SocketChannel socket) {
            this.ip = ip;
            this.socket = socket;
        }

        @Override
        public void run() {
            // Byte 5 is 1, the frame marker the reader checks for; bytes 6..9 are overwritten with
            // the payload length for each command.
            byte[] cmd_data_head_data = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
            ByteBuffer cmd_data_head = ByteBuffer.wrap(cmd_data_head_data);
            ByteBuffer cmd_data = ByteBuffer.allocate(1024);
            TFFLogUtil.e("heartbeat_tcp", "SendCmdThread() enter loop.");
            while (1 == this.running) {
                try {
                    CmdInfo cmdInfo = TcpClient.cmdQueue.take();
                    if (cmdInfo != null) {
                        if (1 == cmdInfo.stop_tag) {
                            TFFLogUtil.e("heartbeat_tcp", "SendThread.run() exit,for accept stop_tag,remote_ip=" + this.ip);
                            ObjectPool.freeCmdInfo(cmdInfo);
                            break;
                        }
                        // With no channel, the command is only returned to the pool at the bottom
                        // of the loop.
                        if (this.socket == null) {
                            TFFLogUtil.e("heartbeat_tcp", "SendThread.run() exit, client_socket == null,remote_ip=" + this.ip);
                        } else {
                            // the payload length goes into bytes 6..9 of the frame header
                            System.arraycopy(ByteUtils.int2Bytes(cmdInfo.pack_len), 0, cmd_data_head_data, 6, 4);
                            ((Buffer) cmd_data_head).position(0);
                            ((Buffer) cmd_data_head).limit(12);
                            try {
                                this.socket.write(cmd_data_head);
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                TFFLogUtil.e("heartbeat_tcp", "SendCmdThread_1() write  cmd_data_head  ERROR,ip=" + this.ip);
                                ObjectPool.freeCmdInfo(cmdInfo);
                                TFFLogUtil.e("heartbeat_tcp", "SendCmdThread_1() to checkAndReconnectTcp()");
                                continue;
                            }
                            // pack_len must not exceed 1024, the size of cmd_data, or the copy
                            // throws.
                            System.arraycopy(cmdInfo.data, 0, cmd_data.array(), 0, cmdInfo.pack_len);
                            ((Buffer) cmd_data).position(0);
                            ((Buffer) cmd_data).limit(cmdInfo.pack_len);
                            try {
                                this.socket.write(cmd_data);
                            } catch (Exception e) {
                                e.printStackTrace();
                                TFFLogUtil.e("heartbeat_tcp", "SendCmdThread_2() write  cmd_data  ERROR,ip=" + this.ip);
                            }
                        }
                        ObjectPool.freeCmdInfo(cmdInfo);
                    }
                } catch (InterruptedException e3) {
                    e3.printStackTrace();
                }
            }
            TFFLogUtil.e("heartbeat_tcp", "SendCmdThread() exit.");
        }
    }

    /**
     * Resets the connection state, including the inherited waitLock that connect later
     * synchronizes and waits on.
     */
    public TcpClient() {
        this.connectedIp = null;
        this.waitLock = 0;
        this.connectThread = null;
    }

    /**
     * Returns the static connectedTag, which is 1 or 0.
     */
    public static int isConnected() {
        return connectedTag;
    }

    /**
     * Never blocks: if 128 commands are already queued, the new one is returned to ObjectPool and
     * dropped.
     */
    public static void offerCmd(CmdInfo cmdInfo) {
        if (!cmdQueue.offer(cmdInfo)) {
            ObjectPool.freeCmdInfo(cmdInfo);
        }
    }

    public void disconnect() {
        TFFLogUtil.e("heartbeat_tcp", "exit() connected_ip=" + this.connectedIp);
        closeSocket(this.connectedIp);
    }

    /**
     * Only logs unless ip equals connectedIp, so a stale or empty address leaves the current
     * connection open.
     */
    public void closeSocket(String ip) {
        String log_info;
        TFFLogUtil.e("heartbeat_tcp", "exit() enter, ip=" + ip);
        if (TextUtils.isEmpty(ip) || TextUtils.isEmpty(this.connectedIp) || !this.connectedIp.equals(ip)) {

            log_info = "exit() failed, ip=" + ip + ", connected_ip=" + this.connectedIp;
        } else {
            TFFLogUtil.e("heartbeat_tcp", "exit() call closeClientSocket().");

            Log.e("heartbeat_tcp", "closeClientSocket() enter called by who=" + LogS.whoCalledMe(2));
            // The channel is closed and cleared under connection.lock, so connect reads either the
            // open channel or null. Closing it first also ends a read blocked in ReadThread.
            this.connection.lock.lock();
            if (this.connection.channel != null) {
                try {
                    this.connection.channel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            this.connection.channel = null;
            this.connection.remoteIp = "";
            this.connection.lock.unlock();
            Log.e("heartbeat_tcp", "closeClientSocket() exit.");
            if (this.sendThread != null) {
                TFFLogUtil.e("heartbeat_tcp", "SendCmdThread.exit() enter");
                TFFLogUtil.e("heartbeat_tcp", "SendCmdThread.stopThread() enter");
                this.sendThread.running = 0;
                // a stop marker wakes the send thread blocked in take()
                CmdInfo stopInfo = ObjectPool.allocateCmdInfo();
                TFFLogUtil.e("heartbeat_tcp", "SendCmdThread.sendStopData() enter,ip=" + this.sendThread.ip);
                if (stopInfo == null) {
                    TFFLogUtil.e("heartbeat_tcp", "SendCmdThread.sendStopData() call allocateGeneralCmdInfoObj() failed,ip=" + this.sendThread.ip);
                } else {
                    stopInfo.stop_tag = 1;
                    if (!cmdQueue.offer(stopInfo)) {
                        TFFLogUtil.e("heartbeat_tcp", "SendCmdThread.sendStopData() call generalTcpCmd_queue.offer() error");
                        ObjectPool.freeCmdInfo(stopInfo);
                    }
                }
                // The 50 ms pause gives the send thread time to take the stop marker before the
                // queue is emptied. Whatever is still queued after that, including commands
                // offered meanwhile, is freed.
                SystemClock.sleep(50L);
                TFFLogUtil.e("heartbeat_tcp", "SendCmdThread.clearQueue() enter,ip=" + this.sendThread.ip);
                while (cmdQueue.size() > 0) {
                    CmdInfo pendingInfo = cmdQueue.poll();
                    if (pendingInfo != null) {
                        ObjectPool.freeCmdInfo(pendingInfo);
                    }
                }
                this.sendThread = null;
            }
            if (this.readThread != null) {
                TFFLogUtil.e("heartbeat_tcp", "ReadCmdThread() call exit(),ip=" + this.readThread.ip);
                // Only the flag is set here; the reader exits once its blocked read fails on the
                // channel closed above.
                this.readThread.running = 0;
                this.readThread = null;
            }
            connectedTag = 0;
            this.connectedIp = null;
            log_info = "exit() exit.";
        }
        TFFLogUtil.e("heartbeat_tcp", log_info);
    }

    public int connect(String serverIp, int connectTimeout) {
        int rst_code;
        TFFLogUtil.e("heartbeat_tcp", "openClientSocket() start -- who = " + LogS.whoCalledMe(2));
        if (serverIp == null || serverIp.isEmpty() || serverIp.equals("0.0.0.0")) {
            TFFLogUtil.e("heartbeat_tcp", "openClientSocket() failed, server_ip=" + serverIp + ",rstCode=1");
            return 1;
        }
        // Any earlier connection to connectedIp is closed first, followed by an 80 ms pause before
        // the new attempt.
        disconnect();
        SystemClock.sleep(80L);
        int[] callCode = {0};
        LogS.e("heartbeat_tcp", "createThreadToOpenClientSocket() enter. server_ip=" + serverIp);
        int connectResult = 0;
        // A connect thread still referenced from an earlier attempt is interrupted, so only the
        // new attempt runs.
        if (this.connectThread != null) {
            this.connectThread.interrupt();
            this.connectThread = null;
        }
        this.connectThread = new Thread(new OpenSocketTask(this, callCode, serverIp, 7890));
        this.connectThread.start();
        synchronized (this.waitLock) {
            try {
                // wait returns when waitLock is notified or after connectTimeout ms; a value of 0
                // would wait with no limit. A nonzero callCode[0] means the attempt failed. A
                // timeout with callCode still 0 counts as success here, and the channel check
                // below then decides between 0 and 3.
                this.waitLock.wait(connectTimeout);
                connectResult = callCode[0] != 0 ? 1 : 0;

            } catch (InterruptedException ex) {
                ex.printStackTrace();
                connectResult = 2;
            }
        }
        // The connect thread is interrupted after the wait, whatever the outcome.
        if (this.connectThread != null) {
            this.connectThread.interrupt();
            this.connectThread = null;
        }
        TFFLogUtil.e("heartbeat_tcp", "createThreadToOpenClientSocket() exit. rstCode=" + connectResult);
        if (connectResult != 0) {
            rst_code = 2;
            TFFLogUtil.e("heartbeat_tcp", "createTcpConnect() failed,server_ip=" + serverIp + ",callCode=" + connectResult + ",rstCode=2");
        } else {
            SocketHolder holder = new SocketHolder();
            holder.socket = null;
            this.connection.lock.lock();
            if (this.connection.channel != null) {
                holder.socket = this.connection.channel;
            }
            this.connection.lock.unlock();
            if (holder.socket == null) {
                rst_code = 3;
                TFFLogUtil.e("heartbeat_tcp", "createTcpConnect() failed,server_ip=" + serverIp + ",callCode=" + connectResult + ",rstCode=3");
            } else {
                // closeSocket sets both threads to null, so after a disconnect each connect starts
                // fresh threads on the new channel.
                if (this.sendThread == null) {
                    this.sendThread = new SendThread(serverIp, holder.socket);
                    this.sendThread.start();
                }
                if (this.readThread == null) {
                    this.readThread = new ReadThread(serverIp, holder.socket);
                    this.readThread.start();
                }
                rst_code = 0;
                connectedTag = 1;
                this.connectedIp = serverIp;
                LogS.e("heartbeat_tcp", "createTcpConnect() server_ip=" + serverIp + ",tag_connected=1");
            }
        }
        return rst_code;
    }

    /**
     * Carries the channel read under connection.lock so it can be used after the lock is released.
     */
    private class SocketHolder {
        private SocketChannel socket;

        private SocketHolder() {
            this.socket = null;
        }
    }
}
