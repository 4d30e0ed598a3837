// Stand-in for the native libVideoPlayer behind video.VideoPlayer (an RTSP player), which no registry
// serves: a Robolectric shadow of VideoPlayer's native methods (src/test/resources/robolectric.properties:
// instrumentedPackages=video, shadows=libvideoplayer.ShadowVideoPlayer). Play connects to the URL's
// host:port (loopback only; any other host counts as unreachable) and answers as the library does:
// onEvent 0 ConnectSuccess, then every 40 ms a frame, and 3 LoopEnd once stopped; 1 ConnectFailure when
// the connection fails or the server closes it. A frame is, with decoding on, a BMP (54-byte header,
// width at 18, height at 22, top-down BGRA) in the buffer made by onCreateDirectBuffer, sent with
// 2 RecvData; with decoding off, H.264 NAL units (SPS, PPS, an IDR picture of I_PCM macroblocks) for
// get_raw_data. The picture is the out size (default 640x480) in one colour taken from the URL.
package libvideoplayer;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

import h264.PcmH264;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import video.VideoPlayer;

@Implements(value = VideoPlayer.class, isInAndroidSdk = false)
public class ShadowVideoPlayer {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Player> players = new ConcurrentHashMap<>();

    @RealObject
    private VideoPlayer realPlayer;

    private static class Player {
        volatile String url;
        volatile int width = 640;
        volatile int height = 480;
        volatile int state;
        volatile boolean decode = true;
        volatile boolean stopping;
        Thread thread;
        final LinkedBlockingQueue<byte[]> raw = new LinkedBlockingQueue<>(30);
    }

    @Implementation
    protected static long rtsp_player_create() {
        long handle = nextHandle.getAndIncrement();
        players.put(handle, new Player());
        return handle;
    }

    @Implementation
    protected static void rtsp_player_destroy(long p) {
        rtsp_player_stop(p);
        players.remove(p);
    }

    @Implementation
    protected static void rtsp_player_set_url(long p, String url) {
        players.get(p).url = url;
    }

    @Implementation
    protected static void rtsp_player_enable_decode(long p) {
        players.get(p).decode = true;
    }

    @Implementation
    protected static void rtsp_player_disable_decode(long p) {
        players.get(p).decode = false;
    }

    @Implementation
    protected static int rtsp_player_state(long p) {
        return players.get(p).state;
    }

    @Implementation
    protected static void rtsp_player_set_out_size(long p, int w, int h) {
        if (w > 0 && h > 0) {
            players.get(p).width = w;
            players.get(p).height = h;
        }
    }

    @Implementation
    protected static void rtsp_player_set_use_row_col(long p, int row, int col) {
    }

    @Implementation
    protected static void rtsp_player_set_use_hw_decode(long p, int enable) {
    }

    @Implementation
    protected static void rtsp_player_set_multicast(long p, int enable) {
    }

    /** One NAL unit (4-byte little-endian length, start code, NAL) into data; false if none is ready. */
    @Implementation
    protected static boolean rtsp_player_get_raw_data(long p, byte[] data) {
        byte[] nal = players.get(p).raw.poll();
        if (nal == null || nal.length + 4 > data.length) {
            return false;
        }
        ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(nal.length).put(nal);
        return true;
    }

    @Implementation
    protected int rtsp_player_play(long p) {
        Player player = players.get(p);
        if (player.url == null || player.state == 1) {
            return -1;
        }
        player.stopping = false;
        player.state = 1;
        player.thread = new Thread(() -> run(player), "rtsp_player_" + p);
        player.thread.start();
        return 0;
    }

    @Implementation
    protected static void rtsp_player_stop(long p) {
        Player player = players.get(p);
        if (player == null || player.thread == null) {
            return;
        }
        player.stopping = true;
        if (player.thread != Thread.currentThread()) {
            try {
                player.thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        player.state = 2;
    }

    private void run(Player player) {
        try (Socket socket = new Socket()) {
            URI uri = URI.create(player.url);
            String host = uri.getHost();
            if (host == null || !(host.equals("localhost") || host.startsWith("127."))) {
                throw new IOException("unreachable: " + host);
            }
            socket.connect(new InetSocketAddress(InetAddress.getByName(host), uri.getPort() < 0 ? 554 : uri.getPort()), 1000);
            socket.setSoTimeout(1);
            callBack("onEvent", 0, null);
            int w = player.width, h = player.height;
            int color = player.url.hashCode();
            ByteBuffer frame = null;
            if (player.decode) {
                frame = (ByteBuffer) callBack("onCreateDirectBuffer", 54 + w * h * 4);
                writeBmp(frame, w, h, color);
            }
            for (int n = 0; !player.stopping; n++) {
                if (frame != null) {
                    callBack("onEvent", 2, null);
                } else {
                    offer(player.raw, PcmH264.sps(w, h));
                    offer(player.raw, PcmH264.pps());
                    offer(player.raw, PcmH264.idr(w, h, color, n));
                }
                Thread.sleep(40);
                try {
                    if (socket.getInputStream().read() < 0) {
                        throw new IOException("closed by the server");
                    }
                } catch (SocketTimeoutException e) {
                    // nothing from the server: still connected
                }
            }
            player.state = 2;
            callBack("onEvent", 3, null);
        } catch (IOException | InterruptedException e) {
            player.state = 2;
            callBack("onEvent", 1, String.valueOf(e.getMessage()));
        }
    }

    private static void offer(LinkedBlockingQueue<byte[]> queue, byte[] nal) {
        while (!queue.offer(nal)) {
            queue.poll();
        }
    }

    /** Calls VideoPlayer's callback as JNI does: the method of the player's own class first. */
    private Object callBack(String name, Object... args) {
        Class<?>[] types = args.length == 1 ? new Class<?>[]{int.class} : new Class<?>[]{int.class, Object.class};
        for (Class<?> c = realPlayer.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, types);
                method.setAccessible(true);
                return method.invoke(realPlayer, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalStateException(name);
    }

    private static void writeBmp(ByteBuffer buffer, int w, int h, int color) {
        buffer.order(ByteOrder.LITTLE_ENDIAN).clear();
        buffer.put((byte) 'B').put((byte) 'M').putInt(54 + w * h * 4).putInt(0).putInt(54);
        buffer.putInt(40).putInt(w).putInt(-h).putShort((short) 1).putShort((short) 32).putInt(0)
                .putInt(w * h * 4).putInt(2835).putInt(2835).putInt(0).putInt(0);
        for (int i = 0; i < w * h; i++) {
            buffer.put((byte) color).put((byte) (color >> 8)).put((byte) (color >> 16)).put((byte) 0xff);
        }
        buffer.clear();
    }
}
