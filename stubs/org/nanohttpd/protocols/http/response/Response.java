// Stand-in (see ../NanoHTTPD.java): a response, held as fi.iki.elonen NanoHTTPD 2.3.1's.
package org.nanohttpd.protocols.http.response;

import fi.iki.elonen.NanoHTTPD;

import java.io.InputStream;

public class Response {
    public final NanoHTTPD.Response response;

    private Response(NanoHTTPD.Response response) {
        this.response = response;
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, String text) {
        return new Response(NanoHTTPD.newFixedLengthResponse(status.served(), mimeType, text));
    }

    public static Response newFixedLengthResponse(Status status, String mimeType, InputStream data, long totalBytes) {
        return new Response(NanoHTTPD.newFixedLengthResponse(status.served(), mimeType, data, totalBytes));
    }

    public void addHeader(String name, String value) {
        response.addHeader(name, value);
    }

    /** Sets a cookie on the client: a Set-Cookie header with the given "name=value; ..." text. */
    public void a(String cookie) {
        response.addHeader("Set-Cookie", cookie);
    }
}
