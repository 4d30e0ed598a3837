/*
 * Stand-in for a device: the casting receiver's remote-control HTTP API, which the remote-control
 * page (WebViewActivity) calls. Serves on loopback only: GET /monitors (the screens it was started
 * with), POST /markProgramStart, POST /switchMonitor (keeps the selected screen), POST
 * /writeStrScreen (keeps the text written to the screen), PUT /update/enable. Prints each request.
 */
package device;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteCtrlServer {
    private final HttpServer server;
    private final int rfbPort;
    private final int[] screenPorts;
    /** Every request handled, as "METHOD /path?query body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile int selectedPort;
    /** The last markProgramStart body's displayIndex and markStatus; -1 before any. */
    public volatile int markedScreen = -1;
    public volatile int markStatus = -1;
    /** The text written to the selected screen (BackSpace takes the last character back). */
    public final StringBuffer text = new StringBuffer();
    public volatile Boolean updateEnable;

    /** Starts on 127.0.0.1:port (0: any free port); screen i is 1920x1080 at x = 1920 * i, id i. */
    public RemoteCtrlServer(int port, int rfbPort, int... screenPorts) throws IOException {
        this.rfbPort = rfbPort;
        this.screenPorts = screenPorts;
        selectedPort = screenPorts.length > 0 ? screenPorts[0] : -1;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        System.out.println("remote-ctrl stand-in on 127.0.0.1:" + getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String request = method + " " + exchange.getRequestURI() + (body.isEmpty() ? "" : " " + body);
        System.out.println("remote-ctrl <- " + request);
        int status = 200;
        JsonObject answer = new JsonObject();
        try {
            JsonObject json = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            String call = method + " " + path;
            if (call.equals("GET /monitors")) {
                answer.addProperty("rfbport", rfbPort);
                JsonArray monitors = new JsonArray();
                for (int i = 0; i < screenPorts.length; i++) {
                    JsonObject screen = new JsonObject();
                    screen.addProperty("port", screenPorts[i]);
                    screen.addProperty("x", 1920 * i);
                    screen.addProperty("y", 0);
                    screen.addProperty("width", 1920);
                    screen.addProperty("height", 1080);
                    screen.addProperty("screenId", i);
                    monitors.add(screen);
                }
                answer.add("monitors", monitors);
            } else if (call.equals("POST /markProgramStart")) {
                markedScreen = json.get("displayIndex").getAsInt();
                markStatus = json.get("markStatus").getAsInt();
            } else if (call.equals("POST /switchMonitor")) {
                int port = json.get("port").getAsInt();
                status = 400;
                for (int screenPort : screenPorts) {
                    if (screenPort == port) {
                        selectedPort = port;
                        status = 200;
                    }
                }
                answer.addProperty("port", selectedPort);
            } else if (call.equals("POST /writeStrScreen")) {
                String written = new String(Base64.getDecoder().decode(json.get("contents").getAsString()), StandardCharsets.UTF_8);
                if (json.get("typeKey").getAsInt() == 0) {
                    text.append(written);
                } else if (written.equals("BackSpace") && text.length() > 0) {
                    text.setLength(text.length() - 1);
                }
                answer.addProperty("text", text.toString());
            } else if (call.equals("PUT /update/enable")) {
                updateEnable = json.get("enable").getAsBoolean();
            } else {
                status = 404;
            }
        } catch (RuntimeException e) {
            status = 400;
            answer.addProperty("error", String.valueOf(e));
        }
        answer.addProperty("code", status == 200 ? 0 : status);
        requests.add(request);
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }
}
