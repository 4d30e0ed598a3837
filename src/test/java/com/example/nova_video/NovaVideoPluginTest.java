package com.example.nova_video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.ralledor.DartSide;
import com.video.PlayerCallBack;
import com.video.decoder.PlayerInstance;
import com.video.entry.VideoViewEntry;
import com.video.view.BaseVideoView;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import video.VideoPlayer;
import video.VideoPlayerMediaCodec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NovaVideoPluginTest {
    private static final String VIEWS = "nova_video/video_view";
    private final DartSide dart = new DartSide();

    /**
     * Robolectric's MediaCodec stand-in, with the two reads it leaves to the native codec: the format
     * of an output buffer (as a decoder gives it: size and colour format) and its picture as an Image.
     */
    @Implements(MediaCodec.class)
    public static class DecodingShadowMediaCodec extends ShadowMediaCodec {
        @Implementation
        protected MediaFormat getOutputFormat(int index) {
            MediaFormat format = new MediaFormat(getOutputFormat());
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);
            return format;
        }

        @Implementation
        protected Image getOutputImage(int index) {
            MediaFormat format = getOutputFormat();
            int w = format.getInteger(MediaFormat.KEY_WIDTH), h = format.getInteger(MediaFormat.KEY_HEIGHT);
            ByteBuffer buffer = getBuffer(false, index);
            int[] starts = {0, w * h, w * h * 5 / 4, w * h * 3 / 2};
            Image.Plane[] planes = new Image.Plane[3];
            for (int i = 0; i < 3; i++) {
                ByteBuffer plane = ((ByteBuffer) buffer.duplicate().position(starts[i]).limit(starts[i + 1])).slice();
                int stride = i == 0 ? w : w / 2;
                planes[i] = new Image.Plane() {
                    public int getRowStride() { return stride; }
                    public int getPixelStride() { return 1; }
                    public ByteBuffer getBuffer() { return plane; }
                };
            }
            return new Image() {
                public int getFormat() { return ImageFormat.YUV_420_888; }
                public int getWidth() { return w; }
                public int getHeight() { return h; }
                public long getTimestamp() { return 0; }
                public int getTransform() { return 0; }
                public int getScalingMode() { return 0; }
                public Image.Plane[] getPlanes() { return planes; }
                public void close() { }
            };
        }
    }

    private static Map<String, Object> args(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private Object call(String channel, String method, Object... keyValues) {
        return dart.call(channel, method, args(keyValues)).value;
    }

    private long texture(String videoId, String videoViewId) {
        return ((Number) call(VIEWS, "getTextureId", "videoId", videoId, "videoViewId", videoViewId,
                "sub_left", 0.0, "sub_top", 0.0, "sub_width", 0.0, "sub_height", 0.0)).longValue();
    }

    /** The frames a player hands to its views, as a view added beside them sees them. */
    private static List<Object> frames(String videoId) {
        List<Object> frames = new CopyOnWriteArrayList<>();
        NovaVideoPlugin.playerEntry.getPlayers().get(videoId).addCallBack(new PlayerCallBack() {
            public void onData(Object object) {
                frames.add(object instanceof ByteBuffer ? ((ByteBuffer) object).duplicate() : object);
            }

            public void onStop(boolean closePlayer) {
            }
        });
        return frames;
    }

    @SuppressWarnings("unchecked")
    private static BaseVideoView view(String videoId) throws Exception {
        Field views = VideoViewEntry.class.getDeclaredField("views");
        views.setAccessible(true);
        return ((Map<String, List<BaseVideoView>>) views.get(NovaVideoPlugin.videoViewEntry)).get(videoId).get(0);
    }

    @Test
    public void v1FfmpegPlayerPlaysIntoOpenGLAndSurfaceViewsPausesAndStops() throws Exception {
        try (ServerSocket camera = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            String url = "rtsp://127.0.0.1:" + camera.getLocalPort() + "/cam";
            // OpenGL: the stream's own size (640x480), read from the frame's header by the view.
            assertEquals(0, call("nova_video", "init", "videoId", "gl", "playerType", 0, "viewType", 0));
            assertTrue(texture("gl", "v") > 0);
            List<Object> glFrames = frames("gl");
            assertEquals(0, call("nova_video", "startTask", "videoId", "gl", "url", url, "w", 0, "h", 0, "row", 1, "column", 1));
            BaseVideoView glView = view("gl");
            assertTrue(DartSide.runUntil(() -> glView.getTextureInfo().eglHelper != null && !glFrames.isEmpty(), 5000));
            PlayerInstance gl = NovaVideoPlugin.playerEntry.getPlayers().get("gl");
            assertEquals(640, gl.getCutParam().width);
            assertEquals(480, gl.getCutParam().height);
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

            assertEquals(0, call("nova_video", "pauseTask", "videoId", "sf", "paused", true));
            DartSide.runUntil(() -> false, 100);
            int count = sfFrames.size();
            DartSide.runUntil(() -> false, 300);
            assertEquals(count, sfFrames.size());

            // A stop while connected is answered once the native loop has ended; the views go.
            assertEquals(1, call("nova_video", "stopTask", "videoId", "gl"));
            assertEquals(1, call("nova_video", "stopTask", "videoId", "sf"));
            assertFalse(NovaVideoPlugin.playerEntry.getPlayers().containsKey("sf"));
            assertTrue(DartSide.runUntil(() -> glView.getTextureInfo().surfaceEntry == null, 3000));
        }
    }

    @Test
    public void v1StreamThatCannotConnectTellsDart() throws Exception {
        int port;
        try (ServerSocket closed = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        call("nova_video", "init", "videoId", "x", "playerType", 0, "viewType", 1);
        call("nova_video", "startTask", "videoId", "x", "url", "rtsp://127.0.0.1:" + port + "/cam", "w", 32, "h", 24, "row", 1, "column", 1);
        assertNotNull(dart.awaitDartCall("onVideoStreamConnectFailed", 5000));
        assertEquals(1, call("nova_video", "stopTask", "videoId", "x"));
    }

    @Test
    @Config(shadows = DecodingShadowMediaCodec.class)
    public void v2MediaCodecPlayerDecodesWebSocketNalUnitsIntoAView() throws Exception {
        int w = 1920, h = 1080;
        // The codec stand-in turns each access unit into a grey NV21 picture of the configured size.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64 * 1024, w * h * 3 / 2,
                (in, out) -> {
                    while (out.hasRemaining()) out.put((byte) 0x80);
                }));
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e};
        byte[] idr = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                // A stream goes on: units sent before the decoder is set up are lost, later ones are not.
                new Thread(() -> {
                    for (int i = 0; i < 100 && conn.isOpen(); i++) {
                        conn.send(sps);
                        conn.send(idr);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }).start();
            }

            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            public void onMessage(WebSocket conn, String message) {
            }

            public void onError(WebSocket conn, Exception ex) {
            }

            public void onStart() {
            }
        };
        server.setReuseAddr(true);
        server.start();
        try {
            assertTrue(DartSide.runUntil(() -> server.getPort() > 0, 5000));
            assertEquals(0, call("nova_video", "init", "videoId", "mc", "playerType", 1, "viewType", 0));
            assertTrue(texture("mc", "v") > 0);
            List<Object> frames = frames("mc");
            assertEquals(0, call("nova_video", "startTask", "videoId", "mc", "url", "ws://127.0.0.1:" + server.getPort() + "/live",
                    "w", 0, "h", 0));
            assertTrue(DartSide.runUntil(() -> !frames.isEmpty(), 10000));
            assertEquals(w * h * 3 / 2, ((ByteBuffer) frames.get(0)).limit());
            BaseVideoView view = view("mc");
            assertTrue(DartSide.runUntil(() -> view.getTextureInfo().textureDrawYUV != null, 5000));
            assertEquals(0, call("nova_video", "stopTask", "videoId", "mc"));
        } finally {
            server.stop(1000);
        }
    }

    @Test
    public void v3ViewsGetPauseAndRemoveTextures() throws Exception {
        call("nova_video", "init", "videoId", "p", "playerType", 0, "viewType", 1);
        long id = texture("p", "v1");
        assertTrue(id > 0);
        assertEquals(id, texture("p", "v1"));
        assertNotEquals(id, texture("p", "v2"));
        assertEquals(true, call(VIEWS, "paused", "videoId", "p", "videoViewId", "v1", "paused", true));
        assertTrue(view("p").isPaused());
        assertEquals(true, call(VIEWS, "removeTextureId", "videoId", "p", "videoViewId", "v1"));
        assertNotEquals(id, texture("p", "v1"));

        assertEquals(0, call(VIEWS, "getTextureId", "videoId", "p", "videoViewId", ""));
        assertEquals(false, call(VIEWS, "paused", "videoId", "p", "videoViewId", "", "paused", true));
        assertEquals(false, call(VIEWS, "removeTextureId", "videoId", "p", "videoViewId", ""));
    }

    @Test
    @Config(shadows = DecodingShadowMediaCodec.class)
    @GraphicsMode(GraphicsMode.Mode.LEGACY) // native graphics makes no JPEG of a YuvImage
    public void v4VideoPlayerMediaCodecDecodesRawH264IntoPictures() throws Exception {
        List<Object> pictures = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(64 * 1024, 1920 * 1080 * 3 / 2,
                (in, out) -> {
                    while (out.hasRemaining()) out.put((byte) 0x80);
                }));
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build()).build());
        try (ServerSocket camera = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            VideoPlayer player = VideoPlayerMediaCodec.CreateVideoPlayer();
            player.SetEventCallBack((sender, event, ptr) -> {
                if (event == VideoPlayer.VideoEvent.VideoEvenRecvData) pictures.add(ptr);
            });
            player.SetOutSize(32, 32);
            player.SetUrl("rtsp://127.0.0.1:" + camera.getLocalPort() + "/cam");
            assertEquals(0, player.Play());
            assertTrue(DartSide.runUntil(() -> !pictures.isEmpty(), 10000));
            player.Stop();
        }
        assertTrue(pictures.get(0) instanceof Bitmap);
    }
}
