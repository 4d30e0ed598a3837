// Stand-in for a live video stream server, the ws:// source of nova_video's MediaCodec player: a
// WebSocket server on 127.0.0.1 that sends each client, every 100 ms, an SPS, a PPS and an IDR picture
// of I_PCM macroblocks (h264.PcmH264), one unit a binary frame, 640x360 in one colour taken from the
// requested path (its hashCode) until the client goes.
package wsstream;

import h264.PcmH264;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class StreamServer extends WebSocketServer {
    public static final int WIDTH = 640;
    public static final int HEIGHT = 360;

    /** Port 0 takes a free port (getPort() once it is bound). */
    public StreamServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        int color = handshake.getResourceDescriptor().hashCode();
        Thread sender = new Thread(() -> {
            try {
                for (int n = 0; conn.isOpen(); n++) {
                    conn.send(PcmH264.sps(WIDTH, HEIGHT));
                    conn.send(PcmH264.pps());
                    conn.send(PcmH264.idr(WIDTH, HEIGHT, color, n));
                    Thread.sleep(100);
                }
            } catch (InterruptedException | RuntimeException e) {
                // the client went
            }
        }, "stream " + handshake.getResourceDescriptor());
        sender.setDaemon(true);
        sender.start();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onStart() {
    }
}
