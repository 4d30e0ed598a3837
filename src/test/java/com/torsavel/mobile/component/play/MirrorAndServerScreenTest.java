/*
 * Runs the mirror sender and the server-screen player over loopback sockets that take the
 * receiver's place. VideoRecordThread gets a MediaProjection over a proxy binder, and the test
 * reads the frames it sends, each a 12-byte header and an H.264 unit, checking their order,
 * pausing and stopping. PlayController reads frames written with VideoRecordThread.writeFrame and
 * draws the picture on an ImageReader surface, whose first pixel drawn() reads back.
 */
package com.torsavel.mobile.component.play;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;

import com.torsavel.mobile.common.GlobalData;

import h264.PcmH264;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** The receiver's place is taken by a loopback socket; the codecs are the stand-in's (stubs/codec). */
@RunWith(RobolectricTestRunner.class)
public class MirrorAndServerScreenTest {
    @Test
    public void mirrorSendsFramesToTheReceiverPortPauseHoldsThemAndStopEndsTheThread() throws Exception {
        GlobalData.RECORD_WIDTH = 320;
        GlobalData.RECORD_HEIGHT = 240;
        GlobalData.DEVICE_DPI_v2 = 160;
        // Proxy binder: boolean methods answer false and all others null.
        IMediaProjection impl = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            VideoRecordThread record = new VideoRecordThread();
            record.init();
            assertEquals(0, record.startPlayMirror(new MediaProjection(RuntimeEnvironment.getApplication(), impl),
                    "127.0.0.1", receiver.getLocalPort(), 0, false));
            Socket socket = receiver.accept();
            // A 300 ms timeout so the paused reads below end in SocketTimeoutException instead of
            // blocking.
            socket.setSoTimeout(300);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The encoder's SPS/PPS, then a picture a frame.
            assertEquals(7, readFrame(in)[4] & 0x1f);
            assertEquals(5, readFrame(in)[4] & 0x1f);

            // The worker reads this static flag; frames already in flight are drained, up to 10,
            // until a read times out, and fewer than 10 shows that sending stopped.
            VideoRecordThread.pauseFlag = 1;
            int sent = 0;
            try {
                for (; sent < 10; sent++) {
                    readFrame(in); // frames already on their way
                }
            } catch (SocketTimeoutException expected) {
            }
            assertTrue("sent while paused", sent < 10);
            VideoRecordThread.pauseFlag = 0;
            assertEquals(7, readFrame(in)[4] & 0x1f); // SPS/PPS again before the next picture
            assertEquals(5, readFrame(in)[4] & 0x1f);

            // stopRecord returns after the worker has ended; the drain then reads to the end of
            // the stream, which shows the socket was closed.
            record.stopRecord();
            assertFalse(record.worker.isAlive());
            while (in.read() >= 0) {
                // frames sent before the stop, then the end of the stream (a timeout fails)
            }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void serverScreenPicturesAreDrawnOnTheSurfaceAndStopPlayEndsTheReader() throws Exception {
        GlobalData.g_server_screen_width = 320;
        GlobalData.g_server_screen_height = 240;
        GlobalData.tag_screencontrol_running = 1;
        // 32 by 24 RGBA, at most 2 images at once; its surface is what the player draws on.
        ImageReader screen = ImageReader.newInstance(32, 24, PixelFormat.RGBA_8888, 2);
        try (ServerSocket receiver = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            PlayController player = new PlayController();
            player.init();
            player.surface = screen.getSurface();
            player.startPlay("127.0.0.1", receiver.getLocalPort(), 0);
            Socket socket = receiver.accept();
            OutputStream out = socket.getOutputStream();
            out.write(new byte[12]); // not a frame header: skipped
            VideoRecordThread.writeFrame(out, PcmH264.sps(320, 240));
            VideoRecordThread.writeFrame(out, PcmH264.pps());
            // A picture in the colour 0x30a030, which drawn() reads back within 3 per channel.
            VideoRecordThread.writeFrame(out, PcmH264.idr(320, 240, 0x30a030, 0));
            // The colour sent (red and blue alike, so their order in the image doesn't matter).
            byte[] pixel = drawn(screen);
            assertEquals(0x30, pixel[0] & 0xff, 3);
            assertEquals(0xa0, pixel[1] & 0xff, 3);
            assertEquals(0x30, pixel[2] & 0xff, 3);

            // Kept before stopPlay so the check looks at the thread that was reading.
            Thread reader = player.recvThread;
            player.stopPlay();
            assertFalse(reader.isAlive());
            // -1 means the player closed its end of the socket.
            assertEquals(-1, socket.getInputStream().read());
            player.release();
        }
    }

    /** The first pixel of the surface once a picture is drawn on it (opaque), within 5 s. */
    public static byte[] drawn(ImageReader screen) throws Exception {
        byte[] pixel = new byte[4];
        // Up to 100 polls 50 ms apart; pixel[3], the alpha byte, stays 0 until an opaque image is
        // copied, which ends the loop, and each image is closed so the 2-image reader can hand out
        // more.
        for (int i = 0; i < 100 && pixel[3] == 0; i++) {
            Thread.sleep(50);
            Image image = screen.acquireNextImage();
            if (image != null) {
                image.getPlanes()[0].getBuffer().get(pixel);
                image.close();
            }
        }
        return pixel;
    }

    private static byte[] readFrame(DataInputStream in) throws Exception {
        byte[] head = new byte[12];
        in.readFully(head);
        assertArrayEquals(new byte[]{0, 0, 0, 0, 0, 1}, java.util.Arrays.copyOf(head, 6));
        // Length is bytes 6 to 9, little-endian: D0 07 00 00 gives 2000; the header is not
        // returned.
        byte[] data = new byte[(head[6] & 0xff) | (head[7] & 0xff) << 8 | (head[8] & 0xff) << 16 | (head[9] & 0xff) << 24];
        in.readFully(data);
        return data;
    }
}
