// Stand-in for the casting receiver device that the com.torsavel.mobile library casts to (no
// registry serves it). Loopback only: it binds its own loopback address (127.0.0.2 by default; the
// library binds the same fixed ports 6889/6891/6787 on every address of this machine), answers the
// discovery broadcast, takes the TCP command channels (7889, 7890) and answers each command in the
// packet layout the library's own parsers read, fetches the file a media command names from the
// phone's file server (http://<sender>:<torsavel.fileserver.port, 6898>/<name>, loopback only), takes
// the mirror stream, the mouse pad's events (UDP 10016) and sends a server-screen stream. Asked for a
// snapshot, it posts a picture of its screen to the phone's snapshot server (http://<sender>:
// <torsavel.snapserver.port, 6896>/, loopback only); it lists its apps on TCP 10013. One printed line
// per thing it gets. Its identity (name, screen size, compatibility id, PIN, colour, apps) is set when it starts.
package com.torsavel.receiver;

import h264.PcmH264;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class CastReceiver {
    public final String host, name, pin;
    public final int width, height, compatibleId;
    public PrintStream out = System.out;
    /** Its screen's colour (its server screen and snapshot) and its apps (each icon 48x48 in the app's colour). */
    public int colour = 0x1565C0;
    public List<App> apps = List.of(new App("Notes", "com.example.notes", "2.1", 21, 0xF9A825),
            new App("Player", "com.example.player", "1.0.3", 103, 0xE53935), new App("Browser", "com.example.browser", "5.4", 54, 0x43A047));
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;
    private DatagramSocket cmdSocket;

    /** pin: "" for none. */
    public CastReceiver(String host, String name, int width, int height, int compatibleId, String pin) {
        this.host = host;
        this.name = name;
        this.width = width;
        this.height = height;
        this.compatibleId = compatibleId;
        this.pin = pin;
    }

    public CastReceiver start() throws Exception {
        udp(6891);
        cmdSocket = udp(6889);
        udp(6787);
        udp(10016);
        tcp(7889, false);
        tcp(7890, true);
        appList();
        log("up at " + host + ": " + name + " " + width + "x" + height + ", compatible id " + compatibleId
                + (pin.isEmpty() ? ", no PIN" : ", PIN " + pin));
        return this;
    }

    public void stop() {
        running = false;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
    }

    void log(String s) {
        out.println("receiver: " + s);
    }

    private DatagramSocket udp(int port) throws Exception {
        DatagramSocket s = new DatagramSocket(null);
        s.setReuseAddress(true);
        s.bind(new InetSocketAddress(host, port));
        open.add(s);
        thread(() -> {
            byte[] buf = new byte[2048];
            while (running) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                s.receive(p);
                byte[] reply = answer(java.util.Arrays.copyOf(buf, p.getLength()), p.getAddress().getHostAddress());
                if (reply != null) {
                    s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            }
        });
        return s;
    }

    /** Command channels: 12-byte frame header (bytes 0-4 zero, byte 5 one, 6-9 length), then a packet. */
    private void tcp(int port, boolean heartbeat) throws Exception {
        ServerSocket server = listen(port);
        thread(() -> {
            while (running) {
                Socket s = server.accept();
                open.add(s);
                log("TCP channel " + port + " opened from " + s.getInetAddress().getHostAddress());
                OutputStream o = s.getOutputStream();
                if (heartbeat) {
                    thread(() -> {
                        while (running && !s.isClosed()) {
                            send(o, heartbeatHeader());
                            Thread.sleep(1000);
                        }
                    });
                }
                thread(() -> {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    byte[] head = new byte[12];
                    while (running) {
                        in.readFully(head);
                        byte[] packet = new byte[le(head, 6, 4)];
                        in.readFully(packet);
                        byte[] reply = answer(packet, s.getInetAddress().getHostAddress());
                        if (reply != null) {
                            send(o, reply);
                        }
                    }
                });
            }
        });
    }

    private static synchronized void send(OutputStream o, byte[] packet) throws Exception {
        byte[] head = {0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0};
        put(head, 6, packet.length, 4);
        o.write(head);
        o.write(packet);
        o.flush();
    }

    private ServerSocket listen(int port) throws Exception {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(host, port));
        open.add(server);
        return server;
    }

    /** Header: 0xFF, movie type at 1, command id at 3-4, index at 5-6, payload length at 7-10, result at 11. */
    byte[] answer(byte[] p, String from) throws Exception {
        if (p.length < 13) {
            return null;
        }
        if (p[0] != -1) {
            log("mouse event " + new String(p, StandardCharsets.UTF_8).trim().replaceAll("\\s+", " ") + " from " + from);
            return null;
        }
        int cmd = le(p, 3, 2), type = p[1];
        switch (cmd) {
            case 161:
                log("discovery from " + from);
                return discoveryReply(p);
            case 48:
                String phone = text(p, 13, Math.min(le(p, 7, 4), p.length - 13));
                log((type == 2 ? "connect" : type == 1 ? "disconnect" : type == 0 ? "keep-alive" : "stop request")
                        + " from " + from + " (" + phone + ")");
                return type == 2 || type == 0 ? reply(p, 1, 13) : null;
            case 179:
                log("PIN status asked by " + from);
                return reply(p, pin.length(), 13);
            case 180:
                String given = text(p, 14, p[13]);
                boolean right = !pin.isEmpty() && pin.equals(given);
                log("PIN check from " + from + ": " + (right ? "right" : "wrong") + " (" + given + ")");
                return reply(p, right ? 1 : 2, 13);
            case 68: {
                log("client info from " + from + ": " + text(p, 13, 64) + " " + le(p, 77, 2) + "x" + le(p, 79, 2));
                byte[] r = reply(p, 1, 52);
                r[46] = 2; r[47] = 1; r[48] = 5; r[49] = 10;
                return r;
            }
            case 4: {
                log("mirror start from " + from);
                byte[] r = reply(p, 1, 49);
                r[13] = 1;
                put(r, 14, mirrorServer(), 4);
                put(r, 22, width, 2);
                put(r, 24, height, 2);
                r[28] = 30;
                return r;
            }
            case 8: {
                log("server screen asked by " + from);
                byte[] r = reply(p, 1, 29);
                put(r, 13, screenServer(), 4);
                put(r, 17, width, 2);
                put(r, 19, height, 2);
                put(r, 21, width, 2);
                put(r, 23, height, 2);
                return r;
            }
            case 19: case 21: case 199: {
                String file = text(p, 18, le(p, 338, 4));
                log((cmd == 19 ? "document" : cmd == 199 ? "photo" : "media type " + type) + " play: " + file);
                // The named file is only downloaded and its size logged; nothing here plays it.
                fetch(from, file);
                return reply(p, 1, 13);
            }
            case 195:
                log("remote key " + p[13] + " from " + from);
                // The key is only logged, with no reply, where a real receiver would act on it.
                return null;
            case 196:
                log("touch pad: " + p[74] + " pointer(s), action " + le(p, 76, 4) + " at " + le(p, 16, 2) + ", " + le(p, 18, 2));
                return null;
            case 23: case 24: case 37: case 198:
                log((cmd == 23 ? "pause" : cmd == 24 ? "resume" : cmd == 37 ? "app list request"
                        : "camera status " + p[13]) + " from " + from);
                return reply(p, 1, 13);
            case 36:
                log("snapshot " + le(p, 18, 4) + " from " + from);
                snapshot(from, le(p, 18, 4));
                return reply(p, 1, 13);
            case 38:
                log("start app " + text(p, 18, le(p, 14, 4)) + " from " + from);
                // The app is not started here; the request is only logged.
                return null;
            case 28: {
                log("media volume type " + p[13] + " position " + p[14]);
                byte[] r = reply(p, 1, 15);
                r[13] = p[13];
                r[14] = (byte) (p[13] == 0 ? 50 : p[14]);
                return r;
            }
            case 39: {
                log("remote control start, cursor mode " + p[13]);
                byte[] r = reply(p, 1, 21);
                put(r, 13, 15, 2);
                put(r, 15, 7, 2);
                put(r, 17, width, 2);
                put(r, 19, height, 2);
                return r;
            }
            case 51: {
                byte[] ap = (name + "&&" + pin).getBytes(StandardCharsets.UTF_8);
                log("AP info asked by " + from);
                byte[] r = reply(p, 1, 15 + ap.length);
                put(r, 13, ap.length, 2);
                System.arraycopy(ap, 0, r, 15, ap.length);
                return r;
            }
            default:
                log("command " + cmd + " (movie type " + type + ", " + (p.length - 13) + " payload bytes) from " + from);
                return null;
        }
    }

    /** Device broadcast (command 162): type and compatibility id at 1, name length at 18, name at 19, TCP timeout at 59, PIN at 60. */
    private byte[] discoveryReply(byte[] p) {
        byte[] r = reply(p, 0, 73);
        r[1] = (byte) compatibleId;
        put(r, 3, 162, 2);
        byte[] n = name.getBytes(StandardCharsets.UTF_8);
        r[18] = (byte) Math.min(n.length, 40);
        System.arraycopy(n, 0, r, 19, r[18]);
        r[59] = 5;
        put(r, 60, pin.isEmpty() ? 0 : Integer.parseInt(pin), 4);
        System.arraycopy("15".getBytes(StandardCharsets.US_ASCII), 0, r, 64, 2);
        return r;
    }

    private static byte[] reply(byte[] p, int result, int length) {
        byte[] r = new byte[length];
        System.arraycopy(p, 0, r, 0, 7);
        put(r, 7, length - 13, 4);
        r[11] = (byte) result;
        return r;
    }

    /** Receiver's screen header on the 7890 channel: size at 18-21, frame interval at 24. */
    private byte[] heartbeatHeader() {
        byte[] h = new byte[43];
        h[0] = -1;
        put(h, 7, 30, 4);
        h[17] = 1;
        put(h, 18, width, 2);
        put(h, 20, height, 2);
        h[24] = 30;
        return h;
    }

    private int mirrorServer() throws Exception {
        ServerSocket server = listen(0);
        thread(() -> {
            Socket s = server.accept();
            open.add(s);
            // Mirror frames are only counted and logged by unit type; nothing here decodes or
            // shows them.
            log("mirror stream connected from " + s.getInetAddress().getHostAddress());
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] head = new byte[12];
            for (int frame = 1; running; frame++) {
                in.readFully(head);
                byte[] unit = new byte[le(head, 6, 4)];
                in.readFully(unit);
                int start = unit.length > 4 && unit[2] == 1 ? 3 : 4;
                log("mirror frame " + frame + ": H.264 unit type " + (unit.length > start ? unit[start] & 0x1F : -1)
                        + ", " + unit.length + " bytes");
            }
            log("mirror stream closed");
        });
        return server.getLocalPort();
    }

    private int screenServer() throws Exception {
        ServerSocket server = listen(0);
        thread(() -> {
            Socket s = server.accept();
            open.add(s);
            log("server screen stream opened by " + s.getInetAddress().getHostAddress());
            OutputStream o = s.getOutputStream();
            thread(() -> {
                DataInputStream in = new DataInputStream(s.getInputStream());
                byte[] head = new byte[12], click = new byte[8];
                while (running) {
                    in.readFully(head);
                    in.readFully(click);
                    log("server screen click at " + Float.intBitsToFloat(le(click, 0, 4)) + ", "
                            + Float.intBitsToFloat(le(click, 4, 4)));
                }
            });
            for (int frame = 0; running && !s.isClosed(); frame++) {
                // SPS and PPS before each picture (a decoder started later still reads the stream);
                // the picture is its screen, in its colour.
                send(o, PcmH264.sps(width, height));
                send(o, PcmH264.pps());
                send(o, PcmH264.idr(width, height, colour, frame));
                Thread.sleep(200);
            }
        });
        return server.getLocalPort();
    }

    /** An app installed on it, as its app list gives it. */
    public record App(String name, String pkg, String versionName, int versionCode, int colour) {
    }

    /** Its apps on TCP 10013, once for each connection: the total byte count, then for each app
     *  name, package, version name, version code and icon (a PNG), each a 4-byte length and its bytes. */
    private void appList() throws Exception {
        ServerSocket server = listen(10013);
        thread(() -> {
            while (running) {
                try (Socket s = server.accept()) {
                    ByteArrayOutputStream list = new ByteArrayOutputStream();
                    list.write(new byte[4]);
                    for (App a : apps) {
                        byte[] code = new byte[4];
                        put(code, 0, a.versionCode, 4);
                        for (byte[] field : new byte[][]{a.name.getBytes(StandardCharsets.UTF_8), a.pkg.getBytes(StandardCharsets.UTF_8),
                                a.versionName.getBytes(StandardCharsets.UTF_8), code, png(48, 48, a.colour)}) {
                            byte[] length = new byte[4];
                            put(length, 0, field.length, 4);
                            list.write(length);
                            list.write(field);
                        }
                    }
                    byte[] b = list.toByteArray();
                    put(b, 0, b.length, 4);
                    s.getOutputStream().write(b);
                    log("app list (" + apps.size() + " apps, " + b.length + " bytes) sent to " + s.getInetAddress().getHostAddress());
                }
            }
        });
    }

    /** Posts its screen (a PNG of its size in its colour, base64) to the phone's snapshot server (SnapshotWebServer). */
    private void snapshot(String phone, int id) {
        thread(() -> {
            URL u = new URI("http", null, phone, Integer.getInteger("torsavel.snapserver.port", 6896), "/", null, null).toURL();
            if (!InetAddress.getByName(phone).isLoopbackAddress()) {
                log("not posted (not a loopback address): " + u);
                return;
            }
            HttpURLConnection post = (HttpURLConnection) u.openConnection();
            post.setRequestMethod("POST");
            post.setRequestProperty("Content-Type", "text/plain");
            post.setRequestProperty("sessionid", "respone_snap");
            post.setRequestProperty("http-client-ip", host);
            post.setDoOutput(true);
            // The posted snapshot is always a plain fill in its colour at its screen size, not a
            // capture of anything shown.
            byte[] picture = png(width, height, colour);
            try (OutputStream o = post.getOutputStream()) {
                o.write(("byteStart" + Base64.getEncoder().encodeToString(picture) + "byteEndsnapId" + id).getBytes(StandardCharsets.US_ASCII));
            }
            try (InputStream in = post.getInputStream()) {
                log("snapshot " + id + " (" + picture.length + " bytes) posted to " + u + ": " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        });
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics g = image.getGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** The phone serves the named file's folder with its file server (FileWebServer). */
    private void fetch(String phone, String name) {
        thread(() -> {
            URL u = new URI("http", null, phone, Integer.getInteger("torsavel.fileserver.port", 6898), "/" + name, null, null).toURL();
            if (!InetAddress.getByName(phone).isLoopbackAddress()) {
                log("not fetched (not a loopback address): " + u);
                return;
            }
            try (InputStream in = u.openStream()) {
                log("fetched " + in.readAllBytes().length + " bytes from " + u);
            }
        });
    }

    private void thread(Body body) {
        Thread t = new Thread(() -> {
            try {
                body.run();
            } catch (Exception e) {
                if (running) {
                    log("stopped a channel: " + e);
                }
            }
        }, "cast-receiver");
        t.setDaemon(true);
        t.start();
    }

    interface Body {
        void run() throws Exception;
    }

    static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | (b[at + i] & 0xFF);
        }
        return v;
    }

    static void put(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (v >> 8 * i);
        }
    }

    private static String text(byte[] b, int at, int n) {
        return n <= 0 || at + n > b.length ? "" : new String(b, at, n, StandardCharsets.UTF_8).trim();
    }

    /** java com.torsavel.receiver.CastReceiver [name [width height [compatibleId [pin]]]] */
    public static void main(String[] a) throws Exception {
        new CastReceiver(System.getProperty("torsavel.receiver", "127.0.0.2"), a.length > 0 ? a[0] : "Receiver",
                a.length > 2 ? Integer.parseInt(a[1]) : 1280, a.length > 2 ? Integer.parseInt(a[2]) : 720,
                a.length > 3 ? Integer.parseInt(a[3]) : 8, a.length > 4 ? a[4] : "").start();
        Thread.currentThread().join();
    }
}
