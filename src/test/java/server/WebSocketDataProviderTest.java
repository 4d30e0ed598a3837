/*
 * Runs a WebSocket server on a free loopback port and drives WebSocketDataProvider through
 * connecting, receiving, sending, a close from the server, a send after that close, a restart and
 * a stop. The provider's callback gets a buffer and a status, which the test records as
 * "status:length" strings. Each wait goes through DartSide.runUntil with a 5000 ms limit.
 */
package server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralledor.DartSide;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;

@RunWith(RobolectricTestRunner.class)
public class WebSocketDataProviderTest {
    @Test
    public void connectsReceivesSendsAndCloses() throws Exception {
        int port;
        // Binding port 0 picks a free port; the socket is closed at once so the server can bind
        // that port.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The server's callbacks run on its own threads while the test thread reads these lists,
        // so both use CopyOnWriteArrayList.
        List<WebSocket> clients = new CopyOnWriteArrayList<>();
        List<ByteBuffer> atServer = new CopyOnWriteArrayList<>();
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                clients.add(conn);
                // These three bytes must come back through the provider as "1:3".
                conn.send(new byte[]{1, 2, 3});
            }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                clients.remove(conn);
            }
            public void onMessage(WebSocket conn, String message) {
            }
            public void onMessage(WebSocket conn, ByteBuffer message) {
                atServer.add(message);
            }
            public void onError(WebSocket conn, Exception ex) {
            }
            public void onStart() {
            }
        };
        server.setReuseAddr(true);
        server.start();
        try {
            List<String> got = new CopyOnWriteArrayList<>();
            WebSocketDataProvider provider = new WebSocketDataProvider("ws://127.0.0.1:" + port + "/video");
            provider.start((data, status) -> {
                byte[] bytes = new byte[data.remaining()];
                data.get(bytes);
                got.add(status + ":" + bytes.length);
                return Unit.INSTANCE;
            });
            assertTrue(got.toString(), DartSide.runUntil(() -> got.contains("1:3"), 5000));
            // The first report is status 1 with an empty buffer, ahead of the 1:3 data report.
            assertEquals("1:0", got.get(0));
            provider.send(new byte[]{9, 8});
            assertTrue(DartSide.runUntil(() -> atServer.size() == 1, 5000));
            assertArrayEquals(new byte[]{9, 8}, atServer.get(0).array());
            // A close from the server side must reach the callback as status 3 with no data.
            clients.get(0).close();
            assertTrue(got.toString(), DartSide.runUntil(() -> got.contains("3:0"), 5000));
            got.clear();
            provider.send(new byte[]{7});
            // The list is read right after send with no wait, so the "2:0" report for a send on a
            // closed link comes back before send returns.
            assertEquals("[2:0]", got.toString());

            // Starting the same provider again, with a new callback, must reconnect; the server's
            // client list growing back to one shows it.
            provider.start((data, status) -> {
                got.add(status + ":" + data.remaining());
                return Unit.INSTANCE;
            });
            assertTrue(DartSide.runUntil(() -> clients.size() == 1, 5000));
            provider.stop();
            assertTrue(DartSide.runUntil(() -> clients.isEmpty(), 5000));
        } finally {
            // The server is stopped even when an assertion fails, with a 1000 ms limit.
            server.stop(1000);
        }
    }
}
