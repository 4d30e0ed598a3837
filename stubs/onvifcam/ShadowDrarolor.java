// Stand-in for the Go camera library behind drarolor.Drarolor's native methods (gomobile code that
// no registry serves), as a Robolectric shadow (robolectric.properties: instrumentedPackages,
// shadows). It talks to the cameras over HTTP on loopback; a host is "ip:port" (port 80 if none).
package onvifcam;

import drarolor.Drarolor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

@Implements(Drarolor.class)
public class ShadowDrarolor {
    @Implementation
    protected static void _init() {
        // The library keeps no state of its own to set up.
    }

    /** The ONVIF devices answering a probe within the timeout ("500ms", "2s", or seconds), as "host,host". */
    @Implementation
    protected static String getDevices(String timeout) {
        double t = Double.parseDouble(timeout.replaceAll("m?s$", ""));
        int ms = (int) Math.max(1, timeout.endsWith("ms") ? t : t * 1000);
        StringBuilder found = new StringBuilder();
        for (Camera camera : Camera.RUNNING) {
            try {
                request(camera.host, null, null, "", ms);
                found.append(found.length() == 0 ? "" : ",").append(camera.host);
            } catch (Exception e) {
                // Not an ONVIF device, or no answer in time.
            }
        }
        return found.toString();
    }

    @Implementation
    protected static boolean ping(String host) {
        String[] hostPort = (host.contains(":") ? host : host + ":80").split(":");
        try (Socket socket = new Socket()) {
            loopbackOnly(hostPort[0]);
            socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 1000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static boolean checkOnvif(String host) {
        try {
            request(host, null, null, "", 2000);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Implementation
    protected static boolean checkAuth(String host, String user, String pass) {
        return can(host, user, pass, null);
    }

    @Implementation
    protected static boolean hasPtz(String host, String user, String pass) throws Exception {
        return caps(host, user, pass).contains("ptz");
    }

    @Implementation
    protected static boolean checkFocus(String host, String user, String pass) {
        return can(host, user, pass, "focus");
    }

    @Implementation
    protected static boolean checkZoom(String host, String user, String pass) {
        return can(host, user, pass, "zoom");
    }

    @Implementation
    protected static boolean checkIris(String host, String user, String pass) {
        return can(host, user, pass, "iris");
    }

    private static boolean can(String host, String user, String pass, String cap) {
        try {
            java.util.List<String> caps = caps(host, user, pass);
            return cap == null || caps.contains(cap);
        } catch (Exception e) {
            return false;
        }
    }

    private static java.util.List<String> caps(String host, String user, String pass) throws Exception {
        return Arrays.asList(request(host, user, pass, "op=caps", 2000).split(","));
    }

    /** The query string of name/value pairs, values URL-encoded (null as empty). */
    static String query(String... pairs) {
        StringBuilder q = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            q.append(i == 0 ? "" : "&").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1] == null ? "" : pairs[i + 1], StandardCharsets.UTF_8));
        }
        return q.toString();
    }

    /**
     * One request to a camera: the unauthenticated device service when user is null, else the PTZ
     * service with the query. Throws on anything but 200, with the camera's answer.
     */
    static String request(String host, String user, String pass, String query, int timeoutMs) throws Exception {
        loopbackOnly(host);
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + "/onvif/"
                + (user == null ? "device_service" : "ptz?" + query)).openConnection();
        c.setConnectTimeout(timeoutMs);
        c.setReadTimeout(timeoutMs);
        if (user != null) {
            c.setRequestProperty("Authorization", "Basic "
                    + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)));
        }
        int code = c.getResponseCode();
        InputStream in = code == 200 ? c.getInputStream() : c.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        if (code != 200) {
            throw new Exception(host + ": " + code + " " + body);
        }
        return body;
    }

    /** The stand-in's network is this machine: no traffic leaves loopback. */
    private static void loopbackOnly(String host) throws ConnectException {
        if (host == null || !host.startsWith("127.")) {
            throw new ConnectException("no route to " + host);
        }
    }
}
