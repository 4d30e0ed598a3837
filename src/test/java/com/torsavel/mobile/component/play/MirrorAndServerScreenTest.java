package com.torsavel.mobile.component.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.view.Surface;

import com.torsavel.mobile.common.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The receiver's place is taken by a loopback socket; ShadowMediaCodec stands in for the codecs. */
@RunWith(RobolectricTestRunner.class)
public class MirrorAndServerScreenTest {
    @Test
    public void mirrorSendsFramesToTheReceiverPortPauseHoldsThemAndStopEndsTheThread() throws Exception {
        GlobalData.RECORD_WIDTH = 320;
        GlobalData.RECORD_HEIGHT = 240;
        GlobalData.DEVICE_DPI_v2 = 160;
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            VideoRecordThread record = new VideoRecordThread();
            record.init();
            assertEquals(0, record.startPlayMirror(new MediaProjection(RuntimeEnvironment.getApplication(), impl),
                    "127.0.0.1", receiver.getLocalPort(), 0, false));
            Socket socket = receiver.accept();
            socket.setSoTimeout(1000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            draw(record.encoder, "first");
            assertArrayEquals("first".getBytes(), readFrame(in));

            VideoRecordThread.pauseFlag = 1;
            draw(record.encoder, "paused");
            try {
                in.readByte();
                fail("sent while paused");
            } catch (SocketTimeoutException expected) {
            }
            VideoRecordThread.pauseFlag = 0;
            draw(record.encoder, "resumed");
            assertArrayEquals("resumed".getBytes(), readFrame(in));

            record.stopRecord();
            assertFalse(record.worker.isAlive());
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void serverScreenFramesReachTheDecoderAndStopPlayEndsTheReader() throws Exception {
        List<String> decoded = new CopyOnWriteArrayList<>();
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(1024, 1024, (in, out) -> {
            byte[] unit = new byte[in.remaining()];
            in.get(unit);
            decoded.add(new String(unit));
        }));
        GlobalData.g_server_screen_width = 320;
        GlobalData.g_server_screen_height = 240;
        GlobalData.tag_screencontrol_running = 1;
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PlayController player = new PlayController();
            player.init();
            player.surface = new Surface(new SurfaceTexture(0));
            player.startPlay("127.0.0.1", receiver.getLocalPort(), 0);
            Socket socket = receiver.accept();
            OutputStream out = socket.getOutputStream();
            out.write(new byte[12]); // not a frame header: skipped
            VideoRecordThread.writeFrame(out, "sps".getBytes());
            VideoRecordThread.writeFrame(out, "frame".getBytes());
            for (int i = 0; i < 100 && decoded.size() < 2; i++) {
                Thread.sleep(50);
            }
            assertEquals(List.of("sps", "frame"), decoded);

            Thread reader = player.recvThread;
            player.stopPlay();
            assertFalse(reader.isAlive());
            assertEquals(-1, socket.getInputStream().read());
            player.release();
        }
    }

    /** Plays the screen's part: one picture into the encoder's input. */
    private static void draw(MediaCodec encoder, String picture) {
        int index = encoder.dequeueInputBuffer(1_000_000);
        encoder.getInputBuffer(index).put(picture.getBytes());
        encoder.queueInputBuffer(index, 0, picture.length(), 0, 0);
    }

    private static byte[] readFrame(DataInputStream in) throws Exception {
        byte[] head = new byte[12];
        in.readFully(head);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 1}, java.util.Arrays.copyOf(head, 6));
        byte[] data = new byte[(head[6] & 0xff) | (head[7] & 0xff) << 8 | (head[8] & 0xff) << 16 | (head[9] & 0xff) << 24];
        in.readFully(data);
        return data;
    }
}
