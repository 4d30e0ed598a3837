/*
 * Performs the blocking connect for ClientCmdTcpManager.openClientSocket on a separate thread. run
 * opens a channel to serverIp:port and, on success, stores it with the IP in the manager's
 * ConnectionState under its lock and advances connectionCount. It then writes 0 (connected), 1
 * (connect returned false) or 2 (exception) into the shared callCode[0] and notifies waitLock,
 * ending the manager's timed wait.
 */
package com.torsavel.mobile.component.net;

import com.torsavel.mobile.utils.LogS;
import com.torsavel.mobile.utils.TFFLogUtil;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;

class OpenSocketTask implements Runnable {
    final ClientCmdTcpManager manager;
    final int[] callCode;

    public void run() {
        TFFLogUtil.e("heartbeat_tcp", "createThreadToOpenClientSocket() before call openClientSocket()");
        InetSocketAddress address = new InetSocketAddress(serverIp, port);
        LogS.e("server_ip=" + serverIp + ",port=" + port);
        // The lock is held across the whole connect, so a closeClientSocket on another thread
        // waits until this attempt ends.
        manager.connection.lock.lock();
        int rstCode = 1;
        try {
            SocketChannel channel = SocketChannel.open();
            channel.socket().setReuseAddress(true);
            channel.socket().setTcpNoDelay(true);
            channel.socket().setTrafficClass(4);
            if (channel.connect(address)) {
                manager.connection.channel = channel;
                manager.connection.remoteIp = serverIp;
                manager.connection.connectionCount = manager.connection.connectionCount + 1;
                if (manager.maxConnectionCount < manager.connection.connectionCount) {
                    manager.connection.connectionCount = 1;
                }
                rstCode = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
            rstCode = 2;
            LogS.e("openClientSocket() failed, e=" + e.toString());
        }
        manager.connection.lock.unlock();
        // Written before notifyAll so the woken waiter sees the result. If the wait has already
        // timed out, the value is not read again.
        callCode[0] = rstCode;
        TFFLogUtil.e("heartbeat_tcp", "createThreadToOpenClientSocket() after call openClientSocket() callCode[0]=" + callCode[0]);
        synchronized (manager.waitLock) {
            manager.waitLock.notifyAll();
        }
    }

    final String serverIp;
    final int port;

    OpenSocketTask(ClientCmdTcpManager manager, int[] callCode, String serverIp, int port) {
        this.manager = manager;
        this.callCode = callCode;
        this.serverIp = serverIp;
        this.port = port;
    }
}
