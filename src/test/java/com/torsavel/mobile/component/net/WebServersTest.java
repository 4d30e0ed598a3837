/*
 * Starts WebServerManager's file server and snapshot server on ports found free just before and
 * passed through system properties, then talks to them with HttpURLConnection. The file test
 * covers a whole GET, byte ranges, ETag revalidation and the status codes for bad requests. The
 * snapshot test posts a marked body and checks what reaches the listener. Each server is stopped
 * in finally so a failed assertion does not keep its port bound.
 */
package com.torsavel.mobile.component.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsavel.mobile.common.GlobalData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebServersTest {
    /**
     * Port 0 lets the system pick a free port; the socket is closed again before the number is
     * used.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Only opens the connection object; nothing is sent until a response or a stream is asked for,
     * so callers can still set the method.
     */
    private static HttpURLConnection get(int port, String path, String header, String value) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (header != null) c.setRequestProperty(header, value);
        return c;
    }

    private static String body(HttpURLConnection c) throws Exception {
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    public void fileServerServesWholeRangeEtagAndForbidsParentPaths() throws Exception {
        int port = freePort();
        System.setProperty("torsavel.fileserver.port", "" + port);
        File dir = Files.createTempDirectory("media").toFile();
        File movie = new File(dir, "clip.mp4");
        // Ten bytes whose values match their offsets, so each range is easy to read.
        Files.write(movie.toPath(), "0123456789".getBytes());
        WebServerManager manager = WebServerManager.getInstance();
        assertTrue(manager.startServer(movie.getAbsolutePath()));
        try {
            HttpURLConnection whole = get(port, "/clip.mp4", null, null);
            assertEquals(200, whole.getResponseCode());
            assertEquals("video/mp4", whole.getContentType());
            assertEquals("0123456789", body(whole));
            String etag = whole.getHeaderField("ETag");

            // Ranges are inclusive: 2-5 is four bytes, with 10 as the total.
            HttpURLConnection part = get(port, "/clip.mp4", "Range", "bytes=2-5");
            assertEquals(206, part.getResponseCode());
            assertEquals("bytes 2-5/10", part.getHeaderField("Content-Range"));
            assertEquals("2345", body(part));
            // an end past the last byte stops at the last byte
            HttpURLConnection tail = get(port, "/clip.mp4", "Range", "bytes=7-20");
            assertEquals("bytes 7-9/10", tail.getHeaderField("Content-Range"));
            assertEquals("789", body(tail));

            assertEquals(304, get(port, "/clip.mp4", "If-None-Match", etag).getResponseCode());
            // Offset 10 is past the last byte (9), so nothing satisfies the range.
            assertEquals(416, get(port, "/clip.mp4", "Range", "bytes=10-").getResponseCode());
            // URL keeps /../ in the path as written, so the server sees it and answers 403.
            assertEquals(403, get(port, "/../clip.mp4", null, null).getResponseCode());
            assertEquals(404, get(port, "/none.mp4", null, null).getResponseCode());
        } finally {
            manager.stopServer("test");
        }
    }

    @Test
    public void snapshotServerHandsPostedSnapshotToItsListener() throws Exception {
        int port = freePort();
        System.setProperty("torsavel.snapserver.port", "" + port);
        // Static, so it is set back to null in finally.
        GlobalData.CURRENT_SELECTED_IP = "127.0.0.1";
        List<String> got = new ArrayList<>();
        WebServerManager manager = WebServerManager.getInstance();
        assertTrue(manager.startSnapServer((id, data) -> got.add(id + ":" + data)));
        try {
            HttpURLConnection post = get(port, "/", "Content-Type", "text/plain");
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            try (OutputStream out = post.getOutputStream()) {
                // The data sits between byteStart and byteEnd and the id follows snapId, so the
                // listener gets id 7.
                out.write("byteStartQUJDbyteEndsnapId7".getBytes());
            }
            assertEquals("Post Success!", body(post));
            assertEquals("[7:QUJD]", got.toString());
            // A GET on the same path gets this fixed text instead.
            assertEquals("Sorry, only response the POST method!", body(get(port, "/", null, null)));
        } finally {
            manager.stopSnapServer();
            GlobalData.CURRENT_SELECTED_IP = null;
        }
    }
}
