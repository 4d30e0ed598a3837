/*
 * Keeps one TCP command connection to a server on port 7889 and moves framed commands over it with
 * two worker threads. openClientSocket first tears down any existing connection. It then starts an
 * OpenSocketTask on its own thread and waits on waitLock for that task to store a channel in
 * ConnectionState. Once the channel is there, it starts a SendCmdThread that drains the static
 * queue filled by sendCmd, and a ReadCmdThread that parses incoming frames and hands them to
 * handlers. Frames in both directions start with a 12-byte header that carries the payload length.
 * exit closes the channel under the ConnectionState lock and stops both threads, and a send thread
 * can itself call openClientSocket after a failed header write.
 */
package com.torsavel.mobile.component.net;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torsavel.mobile.bean.CmdInfo;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.feature.cmd.CmdDispatcher;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.ByteUtils;
import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.TFFLogUtil;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ClientCmdTcpManager {
    /**
     * Holds at most 128 commands. sendCmd never blocks: when the queue is full it frees the
     * command and drops it.
     */
    private static BlockingQueue<CmdInfo> cmdQueue = new ArrayBlockingQueue<>(128);
    /**
     * Static, so every manager instance shares it. It becomes 1 once openClientSocket has started
     * both threads and goes back to 0 in exit.
     */
    private static int connectedFlag = 0;
    public static int getConnectedFlag() {
        return connectedFlag;
    }
    private ReadCmdThread readThread;
    private SendCmdThread sendThread;
    /**
     * IP of the current connection, or null when there is none. exit compares its argument against
     * this value, so it decides whether exit does anything at all.
     */
    private String connectedIp;
    private Thread connectThread;
    /**
     * Monitor that openClientSocket waits on and that OpenSocketTask notifies when its connect
     * attempt ends.
     */
    Object waitLock;
    /**
     * Filled by OpenSocketTask and openSocketChannel after a successful connect and emptied by
     * closeClientSocket.
     */
    ConnectionState connection = new ConnectionState();
    /**
     * Upper bound for connectionCount. The count restarts at 1 once it passes this value, so the
     * success after 10000 successes records 1.
     */
    int maxConnectionCount = 10000;

    public ClientCmdTcpManager() {
        connectedIp = null;
        waitLock = 0;
        connectThread = null;
    }

    public int openClientSocket(final String server_ip, final int connect_timeout) {
        if (null == server_ip || server_ip.isEmpty() || server_ip.equals("0.0.0.0")) {
            LogS.e("ClientCmdTcpThreadMgr", "openClientSocket() failed, server_ip=" + server_ip + ",rstCode=" + "1");
            return 1;
        }
        // Any earlier connection is shut down first, and exitConnected only logs when none is
        // recorded. The thread then pauses 80 ms before starting the new connect.
        exitConnected();
        SystemClock.sleep(80);
        int rstCode = 1;
        // A one-element array, so the connect task can report its result back. It starts at 1, so
        // a timeout with no report counts as a failure and openClientSocket returns 2.
        final int[] callCode = new int[1];
        callCode[0] = 1;
        TFFLogUtil.e("ClientCmdTcpThreadMgr", "createThreadToOpenClientSocket() enter. server_ip=" + server_ip);
        if (null != connectThread) {
            connectThread.interrupt();
            connectThread = null;
        }
        connectThread = new Thread(
                new OpenSocketTask(this, callCode, server_ip, 7889));
        connectThread.start();
        // The connect task notifies waitLock once the socket is opened or has failed
        synchronized (waitLock) {
            try {
                // The result is read from callCode whether the wake came from notifyAll or from
                // the timeout running out.
                waitLock.wait(connect_timeout);
                if (0 != callCode[0]) {
                    rstCode = 1;
                } else {
                    rstCode = 0;
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                rstCode = 2;
            }
        }
        // Interrupting a thread that is still blocked in SocketChannel.connect closes that channel
        // and ends the attempt, so a late connect cannot install a channel after this point.
        if (null != connectThread) {
            connectThread.interrupt();
            connectThread = null;
        }
        TFFLogUtil.e("ClientCmdTcpThreadMgr", "createThreadToOpenClientSocket() exit. rstCode=" + rstCode);
        if (0 != rstCode) {
            LogS.e("ClientCmdTcpThreadMgr", "createTcpConnect() failed,server_ip=" + server_ip +
                    ",callCode="  + rstCode + ",rstCode=" + 2);
            return 2;
        }
        // The channel is copied out under the lock so both threads start with the same reference.
        // If the channel was cleared between the notify and here, the result is 3.
        ChannelHolder holder = new ChannelHolder();
        holder.channel = null;
        connection.lock.lock();
        if (connection.channel != null) {
            holder.channel = connection.channel;
        }
        connection.lock.unlock();
        if (holder.channel == null) {
            LogS.e("ClientCmdTcpThreadMgr", "createTcpConnect() failed,server_ip=" + server_ip
                    + ",callCode=" + rstCode + ",rstCode=" + 3);
            return 3;
        }
        sendThread = new SendCmdThread(server_ip, holder.channel);
        sendThread.start();
        readThread = new ReadCmdThread(server_ip, holder.channel);
        readThread.start();
        connectedFlag = 1;
        connectedIp = server_ip;
        LogS.e("ClientCmdTcpThreadMgr", "createTcpConnect() server_ip=" + server_ip + ",tag_connected=" + "1");
        return 0;
    }

    /**
     * Does on the calling thread what OpenSocketTask.run does, but closes the current channel
     * first and holds the ConnectionState lock during the connect. Returns 0 on success, 1 when
     * connect returns false and 2 on any exception. On success it stores the channel and IP and
     * advances connectionCount.
     */
    static int openSocketChannel(ClientCmdTcpManager tcpManager, String server_ip, int port){
        tcpManager.closeClientSocket();
        InetSocketAddress m_local_address = new InetSocketAddress(server_ip, port);
        LogS.e("server_ip=" + server_ip + ",port=" + port);
        tcpManager.connection.lock.lock();
        int rstCode = 0;
        try {
            SocketChannel channel = SocketChannel.open();
            channel.socket().setReuseAddress(true);
            channel.socket().setTcpNoDelay(true);
            channel.socket().setTrafficClass(4);
            if (channel.connect(m_local_address)) {
                tcpManager.connection.channel = channel;
                tcpManager.connection.remoteIp = server_ip;
                tcpManager.connection.connectionCount = tcpManager.connection.connectionCount + 1;
                if (tcpManager.maxConnectionCount < tcpManager.connection.connectionCount) {
                    tcpManager.connection.connectionCount = 1;
                }
            } else {
                rstCode = 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            rstCode = 2;
        }
        tcpManager.connection.lock.unlock();
        return rstCode;
    }

    /**
     * Tears down only the connection to server_ip. An empty argument, no recorded connection or a
     * different IP just logs and returns.
     */
    public void exit(String server_ip) {
        if (TextUtils.isEmpty(server_ip) || TextUtils.isEmpty(connectedIp)
                || !connectedIp.equals(server_ip)) {
            TFFLogUtil.e("ClientCmdTcpThreadMgr",
                    "exit() failed, ip=" + server_ip + ", connected_ip="+ connectedIp);
            return;
        }
        // Stopped first, so a send that fails on the channel closed below does not reconnect.
        if (null != sendThread) {
            sendThread.stopThread();
        }
        // Closing the channel also ends a read thread blocked in read, because closing a
        // SocketChannel makes a pending read throw an IOException. The read thread's own exit only
        // clears its flag.
        closeClientSocket();
        if (null != sendThread) {
            // Queues a stop marker to wake the send thread from take, then frees everything left
            // in the shared queue. That includes commands queued by sendCmd that were never sent.
            sendThread.exit();
            sendThread = null;
        }
        if (null != readThread) {
            readThread.exit();
            readThread = null;
        }
        connectedFlag = 0;
        connectedIp = null;
    }
    /**
     * Passes the recorded IP, so the check in exit succeeds whenever a connection is recorded.
     */
    public void exitConnected() {
        TFFLogUtil.e("ClientCmdTcpThreadMgr", "exit() connected_ip=" + connectedIp);
        exit(connectedIp);
    }
    /**
     * The channel and remoteIp are cleared even if close throws, so later callers see no channel.
     * Threads that copied the channel keep their reference and fail on their next read or write.
     */
    private void closeClientSocket() {
        TFFLogUtil.e("ClientCmdTcpThreadMgr",
                "closeClientSocket() called by who=" + LogS.whoCalledMe(2));
        connection.lock.lock();
        if (connection.channel != null) {
            try {
                connection.channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        connection.channel = null;
        connection.remoteIp = "";
        connection.lock.unlock();
        TFFLogUtil.e("ClientCmdTcpThreadMgr", "closeClientSocket() exit.");
    }

    /**
     * Static and shared by every manager, and the running send thread takes from it. A rejected
     * command is returned to the ObjectPool here, and an accepted one is freed by the send thread,
     * so the caller gives up the command either way.
     */
    public static void sendCmd(CmdInfo cmd) {
        boolean bSuccess = cmdQueue.offer(cmd);
        if (!bSuccess) {
            LogS.e("ClientCmdTcpThreadMgr", "sendCmd() call BasicSendTcpCmd_queue.offer(cmd) failed, bSuccess=" + bSuccess);
            ObjectPool.freeCmdInfo(cmd);
        }
    }

    /**
     * Takes commands from the shared queue and writes a 12-byte header followed by the payload to
     * its channel, then frees each command to the ObjectPool. The loop ends on a stop marker or
     * when running is cleared, which also happens during the teardown a reconnect performs.
     */
    class SendCmdThread extends Thread {
        String ip;
        int running = 1;
        SocketChannel socket;

        SendCmdThread(String m_ip, SocketChannel m_socket) {
            ip = m_ip;
            socket = m_socket;
        }

        /**
         * Order matters. The flag stops the loop at its next check, and the marker wakes the
         * thread if it is blocked in take. After 50 ms the remaining queue, which may still hold
         * the marker, is emptied and freed.
         */
        public void exit() {
            LogS.e("ClientCmdTcpThreadMgr", "SendCmdThread.exit() enter");
            stopThread();
            sendStopData();
            SystemClock.sleep(50);
            clearQueue();
        }

        public void stopThread() {
            LogS.e("ClientCmdTcpThreadMgr", "SendCmdThread.stopThread() enter");
            running = 0;
        }

        /**
         * If the pool returns no CmdInfo or the queue is full, no marker is queued. A send thread
         * blocked in take then stays blocked until another command arrives.
         */
        public void sendStopData() {
            CmdInfo cmd_info = ObjectPool.allocateCmdInfo();
            LogS.e("ClientCmdTcpThreadMgr", "SendCmdThread.sendStopData() enter,ip=" + ip);
            if (null == cmd_info) {
                LogS.e("ClientCmdTcpThreadMgr", "SendCmdThread.sendStopData() call "
                        + "allocateGeneralCmdInfoObj() failed,ip=" + ip);
                return;
            }
            cmd_info.stop_tag = 1;
            if (!cmdQueue.offer(cmd_info)) {
                LogS.e("ClientCmdTcpThreadMgr", "SendCmdThread.sendStopData() call"
                        + " generalTcpCmd_queue.offer() error");
                ObjectPool.freeCmdInfo(cmd_info);
                return;
            }
        }

        public void clearQueue() {
            LogS.e("ClientCmdTcpThreadMgr", "SendCmdThread.clearQueue() enter,ip=" + ip);
            // poll can still return null if another thread took the last element after the size
            // check, hence the null skip.
            while (cmdQueue.size() > 0) {
                CmdInfo c = cmdQueue.poll();
                if (null == c) {
                    continue;
                }
                ObjectPool.freeCmdInfo(c);
                c = null;
            }
        }

        public void run() {
            // The same header array is reused for every command, so each write overwrites the
            // previous length bytes. Byte 5 stays 1, the value ReadCmdThread requires in a header.
            ByteBuffer data_head = ByteBuffer.wrap(new byte[]{0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            ByteBuffer data = ByteBuffer.allocate(1024);
            TFFLogUtil.e("ClientCmdTcpThreadMgr", "SendCmdThread() enter loop.");
            while (1 == running) {
                CmdInfo cmd = null;
                try {
                    cmd = cmdQueue.take();
                    if (null == cmd) {
                        continue;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    continue;
                }
                // A stop marker ends the loop even while running is still 1. Commands behind it
                // stay queued for clearQueue or the next send thread.
                if (1 == cmd.stop_tag) {
                    LogS.e("ClientCmdTcpThreadMgr", "SendThread.run() exit,for accept stop_tag,remote_ip=" + ip);
                    ObjectPool.freeCmdInfo(cmd);
                    cmd = null;
                    break;
                }
                // With no channel, the command is only logged here and then freed below.
                if (null == socket) {
                    LogS.e("ClientCmdTcpThreadMgr", "SendThread.run() exit, client_socket == null,remote_ip=" + ip);
                } else {
                    byte[] tmp_data = data_head.array();
                    byte[] tmp_pack_len = ByteUtils.int2Bytes(cmd.pack_len);
                    // Header bytes 6..9 carry the payload length
                    System.arraycopy(tmp_pack_len, 0, tmp_data, 6, 4);
                    // Position and limit must be reset because the previous write moved the
                    // position to 12.
                    data_head.position(0);
                    data_head.limit(12);
                    try {
                        socket.write(data_head);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogS.e("ClientCmdTcpThreadMgr", "SendCmdThread_1() write  cmd_data_head  ERROR,ip=" + ip);
                        ObjectPool.freeCmdInfo(cmd);
                        cmd = null;
                        // The reconnect runs on this thread, and its teardown clears this thread's
                        // running flag. After continue this loop ends and the newly started send
                        // thread takes over. Other IPs, and a thread that exit stopped, just drop
                        // the command.
                        if (1 == running && ip.equals(GlobalData.CURRENT_SELECTED_IP)) {
                            TFFLogUtil.e("ClientCmdTcpThreadMgr",
                                    "SendCmdThread_1() call createTcpConnect() m_Ip=" + ip);
                            openClientSocket(ip, GlobalData.poornet_reconntimeout);
                        }
                        continue;
                    }
                    // Copies pack_len bytes of cmd.data into the 1024-byte staging buffer, and
                    // resets position and limit so the write sends exactly pack_len bytes.
                    System.arraycopy(cmd.data, 0, data.array(), 0, cmd.pack_len);
                    data.position(0);
                    data.limit(cmd.pack_len);
                    try {
                        socket.write(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                        LogS.e("ClientCmdTcpThreadMgr", "SendCmdThread_2() write  cmd_data  ERROR,ip=" + ip);
                    }
                }
                ObjectPool.freeCmdInfo(cmd);
                cmd = null;
            }
            TFFLogUtil.e("ClientCmdTcpThreadMgr", "SendCmdThread() exit.");
        }
    }

    /**
     * Reads frames from its channel until end of stream, an I/O error or a cleared running flag,
     * and routes each payload by its command code. It never reconnects, so after an error the
     * thread simply ends.
     */
    class ReadCmdThread extends Thread {
        String ip;
        int running = 1;
        SocketChannel socket;

        ReadCmdThread(String m_ip, SocketChannel m_socket) {
            ip = m_ip;
            socket = m_socket;
        }

        public void exit() {
            TFFLogUtil.e("ClientCmdTcpThreadMgr", "ReadCmdThread() call exit(),ip=" + ip);
            stopThread();
        }

        public void stopThread() {
            running = 0;
        }

        public void run() {
            int tag_read_err = 0;
            // The header buffer is fixed at 12 bytes, while the payload buffer starts at 1024
            // bytes and may be replaced by a larger one.
            ByteBuffer break_frame_tag_data = ByteBuffer.allocate(12);
            ByteBuffer cmd_data = ByteBuffer.allocate(1024);
            int readBytes = 0;
            TFFLogUtil.e("ClientCmdTcpThreadMgr",
                    "ReadCmdThread() enter loop,client_socket=" + socket + ",break_frame_tag_data="
                            + break_frame_tag_data);
            while (1 == running) {
                int loop_count = 0;
                break_frame_tag_data.clear();
                break_frame_tag_data.position(0);
                break_frame_tag_data.limit(12);
                readBytes = 12;
                tag_read_err = 0;
                // A read can return fewer bytes than requested, so this repeats until all 12
                // header bytes are in. A result of -1 means the peer closed the stream.
                while (readBytes > 0) {
                    try {
                        loop_count = socket.read(break_frame_tag_data);
                        if (-1 != loop_count) {
                            readBytes -= loop_count;
                            continue;
                        }
                        TFFLogUtil.e("ClientCmdTcpThreadMgr",
                                "ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data)," +
                                        "-1 == readBytes,ip=" +ip);
                        tag_read_err = 1;
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        tag_read_err = 1;
                        TFFLogUtil.e("ClientCmdTcpThreadMgr",
                                "ReadCmdThread()_1 call m_client_socket.read(break_frame_tag_data)" +
                                        " failed,ip=" + ip);
                        break;
                    }
                }
                if (1 == tag_read_err) {
                    TFFLogUtil.e("ClientCmdTcpThreadMgr",
                            "ReadCmdThread()_1 is error,break loop,1 == tag_read_err,ip=" + ip);
                    break;
                }
                break_frame_tag_data.flip();
                byte[] break_tag = break_frame_tag_data.array();
                int cmd_data_len = 0;

                // Frame header: bytes 0..4 are zero, byte 5 is 1, bytes 6..9 hold the little-endian payload length
                char pack_type = 1;
                tag_read_err = 1;
                if (0 == break_tag[0] && 0 == break_tag[1] && 0 == break_tag[2] && 0 == break_tag[3]
                        && 0 == break_tag[4] && pack_type == break_tag[5]) {
                    // Example: bytes 6..9 of 0x10, 0x01, 0x00, 0x00 give 0x0110 = 272. A length of
                    // 0, a length above 2048000 or any other header shape rejects the frame.
                    cmd_data_len = ((0xff & break_tag[9]) << 24) | ((0xff & break_tag[8]) << 16)
                            | ((0xff & break_tag[7]) << 8) | (0xff & break_tag[6]);
                    if (0 < cmd_data_len && cmd_data_len <= 2048000) {
                        tag_read_err = 0;
                    } else {
                        TFFLogUtil.e("ClientCmdTcpThreadMgr","ReadCmdThread()_1 error,0 < pic_data_len = "
                                + cmd_data_len );
                    }
                }
                // Nothing past a rejected header is read or skipped, so the next 12 bytes from the
                // stream are taken as a new header.
                if (1 == tag_read_err) {
                    continue;
                }
                readBytes = cmd_data_len;
                // The buffer grows to the largest frame seen and never shrinks. Bytes past
                // cmd_data_len may hold data from an earlier, longer frame.
                if (cmd_data_len > cmd_data.capacity()) {
                    cmd_data = ByteBuffer.allocate(cmd_data_len);
                }
                cmd_data.clear();
                cmd_data.position(0);
                cmd_data.limit(cmd_data_len);
                tag_read_err = 0;
                // Same partial-read loop as for the header, counting cmd_data_len down until the
                // payload fills cmd_data up to its limit.
                while (readBytes > 0) {
                    try {
                        loop_count = socket.read(cmd_data);
                        if (-1 != loop_count) {
                            readBytes -= loop_count;
                            continue;
                        }
                        TFFLogUtil.e("ClientCmdTcpThreadMgr",
                                "ReadCmdThread()_2-->call m_client_socket.read(heart_beat_data),"
                                        + "-1 == readBytes,ip=" + ip);
                        tag_read_err = 1;
                        break;
                    } catch (IOException e) {
                        TFFLogUtil.e("ClientCmdTcpThreadMgr",
                                "ReadCmdThread()_2-->call m_client_socket.read(heart_beat_data)" +
                                        " caught IOException,ex_name="+ e.toString()
                                        + ",ex_Message=" + e.getMessage());
                        e.printStackTrace();
                        tag_read_err = 1;
                        break;
                    }
                }

                if (1 == tag_read_err) {
                    TFFLogUtil.e("ClientCmdTcpThreadMgr",
                            "ReadCmdThread()_2 is error,break loop,1 == tag_read_err,ip=" + ip);
                    break;
                }

                // Code 162 goes to handleDeviceBroadcast, 301..309 to CmdDispatcher, and anything else
                // to dispatchPacket. Only dispatchPacket also receives the length. Without a udpService the
                // frame is read and dropped.
                int cmdId = ByteUtils.byteToInt(cmd_data.array(), 3, 2);
                if (ClientApplication.getInstance().udpService != null) {
                    if(162 == cmdId) {
                        ClientApplication.getInstance().udpService.handleDeviceBroadcast(cmd_data.array(), ip);
                    }else if(301 <= cmdId && cmdId <= 309){
                        CmdDispatcher.getInstance().dispatch(cmdId, cmd_data.array(), ip);
                    }else {
                        ClientApplication.getInstance().udpService.dispatchPacket(cmd_data.array(), cmd_data_len, ip);
                    }
                }
            }
            TFFLogUtil.e("ClientCmdTcpThreadMgr", "ReadCmdThread() exit run,ip=" + ip);
        }
    }

    /**
     * Holds the channel copied out of ConnectionState under its lock, so openClientSocket hands
     * both threads one reference.
     */
    private class ChannelHolder {
        private SocketChannel channel = null;

        private ChannelHolder() {
        }
    }

    /**
     * Connection fields guarded by lock. A successful connect sets channel and remoteIp and
     * increments connectionCount, and closeClientSocket resets channel and remoteIp.
     */
    class ConnectionState {
        SocketChannel channel = null;
        int connectionCount = 0;
        String remoteIp = "";
        Lock lock = new ReentrantLock();

        private ConnectionState() {
        }
    }
}
