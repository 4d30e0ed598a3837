// Stand-in for the org.nanohttpd.protocols.http flavour of NanoHTTPD, which no registry serves:
// the members FileWebServer and WebServerManager call, handed on to the served fi.iki.elonen
// NanoHTTPD 2.3.1 (org.nanohttpd:nanohttpd), which does the HTTP work.
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.response.Response;

import java.io.IOException;
import java.util.Map;

public abstract class NanoHTTPD {
    public static final String MIME_HTML = fi.iki.elonen.NanoHTTPD.MIME_HTML;

    private final fi.iki.elonen.NanoHTTPD server;

    public NanoHTTPD(int port) {
        server = new fi.iki.elonen.NanoHTTPD(port) {
            @Override
            public Response serve(IHTTPSession s) {
                // Inside this class fi.iki.elonen's nested types shadow the stand-in's.
                return NanoHTTPD.this.serve(new org.nanohttpd.protocols.http.IHTTPSession() {
                    public org.nanohttpd.protocols.http.request.Method getMethod() {
                        return org.nanohttpd.protocols.http.request.Method.valueOf(s.getMethod().name());
                    }
                    public Map<String, String> getHeaders() { return s.getHeaders(); }
                    @SuppressWarnings("deprecation")
                    public Map<String, String> getParms() { return s.getParms(); }
                    public String getUri() { return s.getUri(); }
                }).response;
            }
        };
    }

    /** File extension -> MIME type. */
    public static Map<String, String> mimeTypes() {
        return fi.iki.elonen.NanoHTTPD.mimeTypes();
    }

    public abstract Response serve(IHTTPSession session);

    public void start() throws IOException {
        server.start();
    }

    /** The server is running (its socket is bound and its thread alive). */
    public boolean a() {
        return server.isAlive();
    }

    /** start() was called and stop() not yet. */
    public boolean b_4() {
        return server.wasStarted();
    }

    /** Stops the server and closes its connections. */
    public void b() {
        server.stop();
    }
}
