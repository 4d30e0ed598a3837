/*
 * Drives the nova_video plugin end to end through DartSide, which stands in for the Dart side.
 * Each test sends init and startTask on the "nova_video" channel and asks the view channel for a
 * texture. It then checks what the views receive: frame sizes, colours, pausing, throttling and
 * teardown on stopTask. Helpers build argument maps, unwrap reply values, add an extra player
 * callback to capture frames, and reach a player's first view by reflection. Streams come from a
 * loopback ServerSocket for rtsp URLs or a local StreamServer for ws URLs. Every wait goes through
 * DartSide's looper-running helpers so main-thread work gets done.
 */
package com.example.nova_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaFormat;
import android.widget.ImageView;

import com.ralledor.DartSide;
import com.video.PlayerCallBack;
import com.video.decoder.PlayerInstance;
import com.video.entry.VideoViewEntry;
import com.video.view.BaseVideoView;

import h264.PcmH264;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import video.VideoPlayer;
import video.VideoPlayerMediaCodec;
import wsstream.StreamServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovaVideoPluginTest {
    /**
     * Channel for per-view calls (getTextureId, paused, removeTextureId); player-level calls go to
     * "nova_video".
     */
    private static final String VIEWS = "nova_video/video_view";
    private final DartSide dart = new DartSide();

    /**
     * Takes alternating keys and values, so an odd count throws on the missing value and a
     * non-String key fails the cast; a repeated key keeps its last value.
     */
    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private Object call(String channel, String method, Object... keyValues) {
        // Only the reply's value is returned, so an error reply yields its details and a reply
        // that never came within the timeout yields null.
        return dart.call(channel, method, args(keyValues)).value;
    }

    private long texture(String videoId, String videoViewId) {
        // A zero sub-rectangle is sent with every texture request here; the result is the texture
        // id, which is 0 when there is no such player or view.
        return ((Number) call(VIEWS, "getTextureId", "videoId", videoId, "videoViewId", videoViewId,
                "sub_left", 0.0, "sub_top", 0.0, "sub_width", 0.0, "sub_height", 0.0)).longValue();
    }

    /** The frames a player hands to its views, as a view added beside them sees them. */
    private static List<Object> frames(String videoId) {
        List<Object> frames = new CopyOnWriteArrayList<>();
        // Looks the player up, so it must run after init, and before startTask so the first frame
        // is not missed.
        NovaVideoPlugin.playerEntry.getPlayers().get(videoId).addCallBack(new PlayerCallBack() {
            public void onData(Object object) {
                // duplicate() gives the stored buffer its own position and limit while sharing the
                // bytes, so views reading the same buffer cannot move the limit the test later
                // checks.
                frames.add(object instanceof ByteBuffer ? ((ByteBuffer) object).duplicate() : object);
            }

            public void onStop(boolean closePlayer) {
            }
        });
        return frames;
    }

    @SuppressWarnings("unchecked")
    private static BaseVideoView view(String videoId) throws Exception {
        // Reads the private views map by reflection and returns the first view listed for the
        // player; it throws if the player has no view yet.
        Field views = VideoViewEntry.class.getDeclaredField("views");
        views.setAccessible(true);
        return ((Map<String, List<BaseVideoView>>) views.get(NovaVideoPlugin.videoViewEntry)).get(videoId).get(0);
    }

    @Test
    public void v1FfmpegPlayerPlaysIntoOpenGLAndSurfaceViewsPausesAndStops() throws Exception {
        // Port 0 lets the system pick a free loopback port, and the backlog of 5 lets connections
        // to it complete even though the test never accepts them.
        try (ServerSocket camera = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String url = "rtsp://127.0.0.1:" + camera.getLocalPort() + "/cam";
            // OpenGL: the stream's own size (640x480), read from the frame's header by the view.
            assertEquals(0, call("nova_video", "init", "videoId", "gl", "playerType", 0, "viewType", 0));
            assertTrue(texture("gl", "v") > 0);
            List<Object> glFrames = frames("gl");
            assertEquals(0, call("nova_video", "startTask", "videoId", "gl", "url", url, "w", 0, "h", 0, "row", 1, "column", 1));
            BaseVideoView glView = view("gl");
            // The view's EGL helper is created asynchronously, so both it and the first frame are
            // awaited before any size is checked.
            assertTrue(DartSide.runUntil(() -> glView.getTextureInfo().eglHelper != null && !glFrames.isEmpty(), 5000));
            PlayerInstance gl = NovaVideoPlugin.playerEntry.getPlayers().get("gl");
            assertEquals(640, gl.getCutParam().width);
            assertEquals(480, gl.getCutParam().height);
            // Expected length is a 54-byte header plus four bytes per pixel: 54 + 640 × 480 × 4 =
            // 1,228,854.
            assertEquals(54 + 640 * 480 * 4, ((ByteBuffer) glFrames.get(0)).limit());

            // Surface: 32x24 bitmaps drawn on the texture's surface from the render thread.
            assertEquals(0, call("nova_video", "init", "videoId", "sf", "playerType", 0, "viewType", 1));
            texture("sf", "v");
            List<Object> sfFrames = frames("sf");
            assertEquals(0, call("nova_video", "startTask", "videoId", "sf", "url", url, "w", 32, "h", 24, "row", 1, "column", 1));
            BaseVideoView sfView = view("sf");
            assertTrue(DartSide.runUntil(() -> sfView.getTextureInfo().surface != null && !sfFrames.isEmpty(), 5000));
            Bitmap bitmap = (Bitmap) sfFrames.get(0);
            assertEquals(32, bitmap.getWidth());
            assertEquals(24, bitmap.getHeight());

            // After pausing, the first 100 ms lets frames already in flight land; the count taken
            // afterwards must then stay unchanged for another 300 ms.
            assertEquals(0, call("nova_video", "pauseTask", "videoId", "sf", "paused", true));
            // A condition that is never met just keeps the main looper running for the whole
            // period.
            DartSide.runUntil(() -> false, 100);
            int count = sfFrames.size();
            DartSide.runUntil(() -> false, 300);
            assertEquals(count, sfFrames.size());

            // A stop while connected is answered once the native loop has ended; the views go.
            assertEquals(1, call("nova_video", "stopTask", "videoId", "gl"));
            assertEquals(1, call("nova_video", "stopTask", "videoId", "sf"));
            assertFalse(NovaVideoPlugin.playerEntry.getPlayers().containsKey("sf"));
            // The GL view's surface entry is released asynchronously, hence the wait instead of an
            // immediate check.
            assertTrue(DartSide.runUntil(() -> glView.getTextureInfo().surfaceEntry == null, 3000));
        }
    }

    @Test
    public void v1StreamThatCannotConnectTellsDart() throws Exception {
        int port;
        // Binding and then closing the socket yields a port that is known to be free, so the rtsp
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        call("nova_video", "init", "videoId", "x", "playerType", 0, "viewType", 1);
        call("nova_video", "startTask", "videoId", "x", "url", "rtsp://127.0.0.1:" + port + "/cam", "w", 32, "h", 24, "row", 1, "column", 1);
        // awaitDartCall returns null if no onVideoStreamConnectFailed call arrives in time, which
        // fails this assertion.
        assertNotNull(dart.awaitDartCall("onVideoStreamConnectFailed", 5000));
        assertEquals(1, call("nova_video", "stopTask", "videoId", "x"));
    }

    @Test
    public void v2MediaCodecPlayerDecodesWebSocketNalUnitsIntoAView() throws Exception {
        StreamServer server = new StreamServer(0) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) { // on /short, units start with 00 00 01
                // For "/short" the connection is wrapped in a proxy that drops the first byte of
                // every byte array sent; other methods, non-array sends and every other path reach
                // the real connection unchanged.
                super.onOpen(!handshake.getResourceDescriptor().equals("/short") ? conn : (WebSocket) Proxy.newProxyInstance(
                        WebSocket.class.getClassLoader(), new Class<?>[]{WebSocket.class}, (p, m, a) -> m.invoke(conn, m.getName().equals("send")
                                && a[0] instanceof byte[] ? new Object[]{Arrays.copyOfRange((byte[]) a[0], 1, ((byte[]) a[0]).length)} : a)), handshake);
            }
        };
        server.start();
        try {
            // The server binds on its own thread, so its port reads 0 until binding is done.
            assertTrue(DartSide.runUntil(() -> server.getPort() > 0, 5000));
            assertEquals(0, call("nova_video", "init", "videoId", "mc", "playerType", 1, "viewType", 0));
            assertTrue(texture("mc", "v") > 0);
            List<Object> frames = frames("mc");
            assertEquals(0, call("nova_video", "startTask", "videoId", "mc", "url", "ws://127.0.0.1:" + server.getPort() + "/live",
                    "w", 0, "h", 0, "frameRate", 1));
            assertTrue(DartSide.runUntil(() -> !frames.isEmpty(), 10000));
            // I420 pictures of the stream's size, in the colour it sent.
            int w = StreamServer.WIDTH, h = StreamServer.HEIGHT;
            ByteBuffer frame = (ByteBuffer) frames.get(0);
            // I420 holds a full-size Y plane and quarter-size U and V planes. For a 4×2 picture
            // that is 12 bytes: Y at 0–7, U at 8–9, V at 10–11. The three reads below take the
            // last Y byte, the first U byte and the last V byte.
            assertEquals(w * h * 3 / 2, frame.limit());
            int[] yuv = PcmH264.yuv("/live".hashCode());
            assertEquals(yuv[0], frame.get(w * h - 1) & 0xff);
            assertEquals(yuv[1], frame.get(w * h) & 0xff);
            assertEquals(yuv[2], frame.get(w * h * 3 / 2 - 1) & 0xff);
            BaseVideoView view = view("mc");
            assertTrue(DartSide.runUntil(() -> view.getTextureInfo().textureDrawYUV != null, 5000));
            // frameRate 1: a picture a second at most (the stream sends ten)
            long since = System.currentTimeMillis();
            int shown = frames.size();
            DartSide.runUntil(() -> false, 1500);
            // Allows one frame plus one per whole second elapsed: after 1,500 ms, 1 + 1 = 2 new
            // frames at most.
            assertTrue(frames.size() - shown <= 1 + (System.currentTimeMillis() - since) / 1000);
            assertEquals(0, call("nova_video", "stopTask", "videoId", "mc"));
            // a stream with three-byte start codes plays too
            call("nova_video", "init", "videoId", "sc", "playerType", 1, "viewType", 0);
            List<Object> shortFrames = frames("sc");
            call("nova_video", "startTask", "videoId", "sc", "url", "ws://127.0.0.1:" + server.getPort() + "/short", "w", 0, "h", 0);
            assertTrue(DartSide.runUntil(() -> !shortFrames.isEmpty(), 10000));
            assertEquals(0, call("nova_video", "stopTask", "videoId", "sc"));
        } finally {
            // Gives the server up to 1,000 ms to close its connections, even when an assertion
            // failed.
            server.stop(1000);
        }
    }

    @Test
    public void v3ViewsGetPauseAndRemoveTextures() throws Exception {
        call("nova_video", "init", "videoId", "p", "playerType", 0, "viewType", 1);
        long id = texture("p", "v1");
        assertTrue(id > 0);
        // The same view id gets the same texture back, a second view id gets another, and a
        // removed view gets a new one.
        assertEquals(id, texture("p", "v1"));
        assertNotEquals(id, texture("p", "v2"));
        assertEquals(true, call(VIEWS, "paused", "videoId", "p", "videoViewId", "v1", "paused", true));
        assertTrue(view("p").isPaused());
        assertEquals(true, call(VIEWS, "removeTextureId", "videoId", "p", "videoViewId", "v1"));
        assertNotEquals(id, texture("p", "v1"));

        // An empty view id, like an unknown player or view, is answered with 0 or false rather
        // than an error.
        assertEquals(0, call(VIEWS, "getTextureId", "videoId", "p", "videoViewId", ""));
        assertEquals(false, call(VIEWS, "paused", "videoId", "p", "videoViewId", "", "paused", true));
        assertEquals(false, call(VIEWS, "removeTextureId", "videoId", "p", "videoViewId", ""));
        // no such player or view
        assertEquals(0, call(VIEWS, "getTextureId", "videoId", "none", "videoViewId", "v1"));
        assertEquals(false, call(VIEWS, "paused", "videoId", "p", "videoViewId", "v9", "paused", true));
        assertEquals(false, call(VIEWS, "removeTextureId", "videoId", "p", "videoViewId", "v9"));
    }

    @Test
    public void v3PlatformViewShowsThePlayersFrames() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String url = "rtsp://127.0.0.1:" + camera.getLocalPort() + "/cam";
            call("nova_video", "init", "videoId", "pf", "playerType", 0, "viewType", 2);
            // A timeout of 0 lets the looper run once without waiting for the reply; the call is
            // sent so the plugin records the view before the platform view is created.
            dart.call(VIEWS, "getTextureId", args("videoId", "pf", "videoViewId", "v"), 0); // a platform view has no texture
            // Creates the view through the engine's registry under "platform_video_view", as
            // Flutter would, and keeps the ImageView it returns.
            ImageView image = (ImageView) dart.activity.getFlutterEngine().getPlatformViewRegistry()
                    .createView(dart.activity, "platform_video_view", args("videoId", "pf", "videoViewId", "v")).getView();
            assertEquals(true, call(VIEWS, "paused", "videoId", "pf", "videoViewId", "v", "paused", false));
            call("nova_video", "startTask", "videoId", "pf", "url", url, "w", 32, "h", 24, "row", 1, "column", 1);
            assertTrue(DartSide.runUntil(() -> image.getDrawable() instanceof BitmapDrawable, 5000));
            // Expects an opaque pixel whose red, green and blue are the low 24 bits of the URL's
            // hash; ORing in 0xff000000 forces the alpha byte to 255 whatever the hash's sign.
            assertEquals(0xff000000 | url.hashCode(), ((BitmapDrawable) image.getDrawable()).getBitmap().getPixel(16, 12));
            call("nova_video", "stopTask", "videoId", "pf");
        }
    }

    @Test
    public void v4VideoPlayerMediaCodecDecodesRawH264IntoPictures() throws Exception {
        List<Object> pictures = new CopyOnWriteArrayList<>();
        // A one-slot array lets the callback lambda record the thread that delivers pictures.
        Thread[] decoding = new Thread[1];
        VideoPlayer player = VideoPlayerMediaCodec.CreateVideoPlayer();
        String url;
        try (ServerSocket camera = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            url = "rtsp://127.0.0.1:" + camera.getLocalPort() + "/cam";
            player.SetEventCallBack((sender, event, ptr) -> {
                if (event == VideoPlayer.VideoEvent.VideoEvenRecvData) {
                    decoding[0] = Thread.currentThread();
                    pictures.add(ptr);
                }
            });
            player.SetOutSize(32, 24);
            player.SetUrl(url);
            assertEquals(0, player.Play());
            assertTrue(DartSide.runUntil(() -> !pictures.isEmpty(), 10000));
            player.Stop();
            // Waits for the recorded delivery thread to end after Stop.
            assertTrue(DartSide.runUntil(() -> !decoding[0].isAlive(), 3000)); // Stop ends the decoding
        }
        Bitmap picture = (Bitmap) pictures.get(0);
        assertEquals(32, picture.getWidth());
        assertEquals(24, picture.getHeight());
        // In the stream's colour, within JPEG's and YUV's rounding.
        for (int shift = 0; shift <= 16; shift += 8) {
            // Shifts 0, 8 and 16 select the blue, green and red bytes of the ARGB pixel; each may
            // differ by at most 8.
            int expected = url.hashCode() >> shift & 0xff, actual = picture.getPixel(16, 12) >> shift & 0xff;
            assertTrue(expected + " vs " + actual, Math.abs(expected - actual) <= 8);
        }
        // The decoder was configured with the stream's own SPS and PPS.
        Field format = VideoPlayerMediaCodec.class.getDeclaredField("mFormat");
        format.setAccessible(true);
        // csd-0 and csd-1 are MediaFormat's codec-specific-data keys, which for H.264 hold the SPS
        // and PPS; ByteBuffer equality compares the remaining bytes.
        assertEquals(ByteBuffer.wrap(PcmH264.sps(32, 24)), ((MediaFormat) format.get(player)).getByteBuffer("csd-0"));
        assertEquals(ByteBuffer.wrap(PcmH264.pps()), ((MediaFormat) format.get(player)).getByteBuffer("csd-1"));
    }
}
