// Stand-in for the ONVIF cameras that nova_ptz_ctrl drives (devices): each camera is a small HTTP
// server on 127.0.0.1 with its own user and password, capabilities, stream URLs, pan/tilt/zoom/
// focus/iris state and presets. /onvif/device_service answers without credentials (the ONVIF
// probe); /onvif/ptz?op=... takes HTTP basic credentials. Continuous moves run at the asked speed
// (pan/tilt in degrees a second, zoom and focus in range a second) until stopped; iris steps.
package onvifcam;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class Camera {
    /** The cameras running on this machine, in start order (what discovery can find). */
    public static final List<Camera> RUNNING = new CopyOnWriteArrayList<>();

    public final String name, user, pass;
    private final List<String> caps;
    public volatile String host;
    private HttpServer server;
    private double pan, tilt, zoom, focus = 0.5, iris = 0.5;
    private double panSpeed, tiltSpeed, zoomSpeed, focusSpeed;
    private long since = System.nanoTime();
    private final Map<String, JSONObject> presets = new LinkedHashMap<>();

    public Camera(String name, String user, String pass, String... caps) {
        this.name = name;
        this.user = user;
        this.pass = pass;
        this.caps = Arrays.asList(caps);
    }

    /** The stand-in set: two ONVIF cameras (one full PTZ, one zoom only) and a plain stream camera; port 0 picks free ports. */
    public static List<Camera> startSet(int basePort) throws IOException {
        return Arrays.asList(new Camera("cam1", "admin", "admin123", "onvif", "ptz", "zoom", "focus", "iris").start(basePort),
                new Camera("cam2", "operator", "op456", "onvif", "zoom").start(basePort == 0 ? 0 : basePort + 1),
                new Camera("cam3", "viewer", "view789").start(basePort == 0 ? 0 : basePort + 2));
    }

    public Camera start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        host = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> reply(ex, ex.getRequestURI().getPath().equals("/") ? 200 : 404, name));
        if (caps.contains("onvif")) {
            server.createContext("/onvif/device_service", ex -> reply(ex, 200, "{\"Model\":\"" + name + "\"}"));
            // Takes plain query-string operations and answers in text or JSON, where an ONVIF
            // camera takes SOAP requests on its PTZ service.
            server.createContext("/onvif/ptz", ex -> {
                try {
                    reply(ex, 200, handle(query(ex.getRequestURI().getRawQuery())));
                } catch (Exception e) {
                    reply(ex, 400, String.valueOf(e.getMessage()));
                }
            }).setAuthenticator(new BasicAuthenticator("onvif") {
                @Override
                public boolean checkCredentials(String u, String p) {
                    return user.equals(u) && pass.equals(p);
                }
            });
        }
        server.start();
        RUNNING.add(this);
        return this;
    }

    public void stop() {
        if (RUNNING.remove(this)) {
            server.stop(0);
        }
    }

    /** The state now: pan, tilt, zoom, focus, iris. */
    public synchronized double[] state() {
        advance();
        return new double[] {pan, tilt, zoom, focus, iris};
    }

    public synchronized boolean moving() {
        return panSpeed != 0 || tiltSpeed != 0 || zoomSpeed != 0 || focusSpeed != 0;
    }

    @Override
    public String toString() {
        return name + " " + host + " user " + user + " password " + pass + " " + caps;
    }

    private void advance() {
        long now = System.nanoTime();
        double s = (now - since) / 1e9;
        since = now;
        pan = clamp(pan + panSpeed * s, -180, 180);
        tilt = clamp(tilt + tiltSpeed * s, -90, 90);
        zoom = clamp(zoom + zoomSpeed * s, 0, 1);
        focus = clamp(focus + focusSpeed * s, 0, 1);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }

    private synchronized String handle(Map<String, String> q) throws Exception {
        advance();
        String op = q.getOrDefault("op", "");
        switch (op) {
            case "caps":
                return String.join(",", caps);
            case "stream":
                return "rtsp://" + host + "/" + name + ("true".equals(q.get("main")) ? "/main" : "/sub");
            case "move":
                need("ptz");
                panSpeed = Double.parseDouble(q.get("pan"));
                tiltSpeed = Double.parseDouble(q.get("tilt"));
                return "";
            case "zoom":
                need("zoom");
                zoomSpeed = Double.parseDouble(q.get("v"));
                return "";
            case "focus":
                need("focus");
                focusSpeed = Double.parseDouble(q.get("v"));
                return "";
            case "iris":
                need("iris");
                iris = clamp(iris + Double.parseDouble(q.get("d")), 0, 1);
                return "";
            case "stop":
                if ("pt".equals(q.get("what"))) {
                    panSpeed = tiltSpeed = 0;
                } else {
                    zoomSpeed = focusSpeed = 0;
                }
                return "";
            case "presets":
                return new JSONObject().put("Preset", new JSONArray(presets.values())).toString();
            case "setpreset": {
                need("ptz");
                String token = q.getOrDefault("token", "");
                for (int n = presets.size() + 1; token.isEmpty(); n++) {
                    token = presets.containsKey("" + n) ? "" : "" + n;
                }
                JSONObject position = new JSONObject().put("PanTilt", new JSONObject().put("X", pan).put("Y", tilt))
                        .put("Zoom", new JSONObject().put("X", zoom));
                presets.put(token, new JSONObject().put("Token", token).put("Name", q.getOrDefault("name", ""))
                        .put("PTZPosition", position));
                return token;
            }
            case "gotopreset": {
                JSONObject preset = presets.get(q.get("token"));
                if (preset == null) {
                    throw new IllegalArgumentException("no preset " + q.get("token"));
                }
                JSONObject position = preset.getJSONObject("PTZPosition");
                // Jumps straight to the stored position and ends every move at once, where a real
                // camera travels to a preset over time.
                pan = position.getJSONObject("PanTilt").getDouble("X");
                tilt = position.getJSONObject("PanTilt").getDouble("Y");
                zoom = position.getJSONObject("Zoom").getDouble("X");
                panSpeed = tiltSpeed = zoomSpeed = 0;
                return "";
            }
            default:
                throw new IllegalArgumentException("unknown op " + op);
        }
    }

    private void need(String cap) {
        if (!caps.contains(cap)) {
            throw new IllegalArgumentException(name + " has no " + cap);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
