/*
 * Serves files from a root directory over HTTP with NanoHTTPD, and answers CORS preflight OPTIONS
 * requests directly. serve logs the request, handles preflight, cleans the path and maps it to a
 * file under rootDir. It then picks a 200, 206, 304, 403, 404 or 416 answer from the Range,
 * If-Range and If-None-Match headers, compared against an ETag built from the file's path,
 * modification time and size. rootDir is set by the constructor and read on every request, so a
 * null or absent root answers 404 for every file.
 */
package com.torsavel.mobile.component.net;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

public class FileWebServer extends NanoHTTPD {
    static {
        // Calling mimeTypes() here loads NanoHTTPD's extension-to-MIME table once, before serve
        // looks extensions up in it.
        NanoHTTPD.mimeTypes();
    }

    /**
     * Directory every request path is resolved against; if it is null or does not exist, every
     * file request answers 404.
     */
    protected File rootDir;




    /**
     * Checks run in a fixed order: preflight, path checks, file lookup, then conditional and range
     * handling. An IOException while opening the file becomes a 403 with a plain-text message.
     */
    @Override
    public Response serve(IHTTPSession session) {
        System.out.println("serve enter ---- getMethod = " + session.getMethod());
        Map<String, String> header = session.getHeaders();
        Map<String, String> parms = session.getParms();
        String uri = session.getUri();

        System.out.println(session.getMethod() + " '" + uri + "' ");

        Map<String, String> headers = session.getHeaders();

            // handle CORS preflight requests
            boolean isCorsPreflightRequest = Method.OPTIONS.equals(session.getMethod())
                    && headers.containsKey("origin")
                    && headers.containsKey("access-control-request-method")
                    && headers.containsKey("access-control-request-headers");
            // A preflight needs OPTIONS plus the origin, access-control-request-method and
            // access-control-request-headers headers. An OPTIONS request missing any of them falls
            // through and is served as a file lookup.
            if (isCorsPreflightRequest) {
                Response response = newFixedLengthResponse(Status.OK, NanoHTTPD.MIME_HTML, "");
                response.addHeader("Access-Control-Allow-Credentials", "true");
                // The requesting origin is echoed back instead of a wildcard, which CORS requires
                // when Allow-Credentials is true.
                String origin = headers.containsKey("origin") ? headers.get("origin") : "*";
                response.addHeader("Access-Control-Allow-Origin",origin);

                    String list = headers.get("access-control-request-headers");
                    if (list != null) {
                        response.addHeader("Access-Control-Allow-Headers",list);
                    }

                response.addHeader("Access-Control-Allow-Methods","POST,GET,OPTIONS");
                Log.d("SimpleWebServer","responseCORS------------");
                String allowHeaders = headers.get("access-control-request-headers");
                // When the requested header list is empty, Content-Type is offered instead, so
                // Allow-Headers is added a second time with this value.
                if (TextUtils.isEmpty(allowHeaders)) {
                    allowHeaders = "Content-Type";
                }
                response.addHeader("Access-Control-Allow-Headers",allowHeaders);
                // Max-Age 0 tells the browser not to cache the preflight result, so each
                // cross-origin request is preceded by a new OPTIONS request.
                response.addHeader("Access-Control-Max-Age","0");
                return response;
            }

        for (String key : header.keySet()) {
            System.out.println("  header: '" + key + "' = '" + header.get(key) + "'");
        }
        for (String key : parms.keySet()) {
            System.out.println("  parms: '" + key + "' = '" + parms.get(key) + "'");
        }
        Map<String, String> unmodifiableHeader = Collections.unmodifiableMap(header);
        // Only the path before any '?' is kept; for example, "/img/a.png?x=1" becomes
        // "/img/a.png".
        String base = uri.trim().replace(File.separatorChar, '/');
        if (base.indexOf('?') >= 0) {
            base = base.substring(0, base.indexOf('?'));
        }
        // Any path containing "../" is refused with 403 before it reaches the file system.
        if (base.contains("../")) {
            return newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: ");
        }
        File root = this.rootDir;
        if (root == null || !root.exists()) {
            return notFoundResponse();
        }
        // The URI path, which starts with "/", is resolved beneath rootDir; a missing file or
        // directory name answers 404.
        File file = new File(this.rootDir, base);
        if (!file.exists()) {
            return notFoundResponse();
        }
        // The text after the last dot, lowercased, picks the MIME type. For example, "/a/b.JPG"
        // looks up "jpg". A path with no dot, or with an unknown extension, falls back to
        // application/octet-stream.
        int lastDotIndex = base.lastIndexOf('.');
        String mime = null;
        if (lastDotIndex >= 0) {
            mime = mimeTypes().get(base.substring(lastDotIndex + 1).toLowerCase());
        }

        try {
            if (mime == null) {
                mime = "application/octet-stream";
            }
            // The tag is the hex of the hashCode of path, last-modified time and length joined
            // together, so it changes when any of the three changes.
            String etag = Integer.toHexString((file.getAbsolutePath() + file.lastModified() + file.length()).hashCode());
            long startFrom = 0;
            long endAt = -1;
            String range = unmodifiableHeader.get("range");
            // Only "bytes=start-end" is parsed. "bytes=100-199" gives startFrom 100 and endAt 199.
            // "bytes=100-" leaves endAt at -1 because the empty end fails to parse. A suffix such
            // as "bytes=-500" has the dash at index 0, so startFrom stays 0.
            if (range != null && range.startsWith("bytes=")) {
                String byteRange = range.substring("bytes=".length());
                int minus = byteRange.indexOf('-');
                if (minus > 0) {
                    // an unparsable start leaves startFrom at 0 and skips the end
                    try {
                        startFrom = Long.parseLong(byteRange.substring(0, minus));
                        try {
                            endAt = Long.parseLong(byteRange.substring(minus + 1));
                        } catch (NumberFormatException e) {
                        }
                    } catch (NumberFormatException e) {
                        startFrom = 0;
                    }
                }
            }
            long fileLen = file.length();
            boolean headerIfRangeMatch = true;
            String headerIfRange = unmodifiableHeader.get("if-range");
            // An If-Range value that differs from the current ETag turns off range handling, so
            // the client gets the whole file, or a 304 if If-None-Match matches.
            if (headerIfRange != null && !etag.equals(headerIfRange)) {
                headerIfRangeMatch = false;
            }
            String headerIfNoneMatch = unmodifiableHeader.get("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching = headerIfNoneMatch != null && ("*".equals(headerIfNoneMatch) || headerIfNoneMatch.equals(etag));
            // Partial content needs a Range header and a start inside the file. Any Range header,
            // even one without "bytes=", reaches this branch with startFrom 0 and yields bytes 0
            // to the end.
            if (headerIfRangeMatch && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (!headerIfNoneMatchPresentAndMatching) {
                    // An open or too-large end is clamped to the last byte. For a 1000-byte file,
                    // "bytes=100-" becomes endAt 999, newLen 900 and Content-Range "bytes
                    // 100-999/1000".
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = (endAt - startFrom) + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }
                    FileInputStream fis = new FileInputStream(file);
                    // The stream is advanced to startFrom, and the response then reads newLen
                    // bytes from there.
                    fis.skip(startFrom);
                    Response response = newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, newLen);
                    response.addHeader("Accept-Ranges", "bytes");
                    response.addHeader("Content-Length", "" + newLen);
                    response.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response.addHeader("ETag", etag);
                    return response;
                } else {
                    Response response = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    response.addHeader("ETag", etag);
                    return response;
                }
            }
            if (headerIfRangeMatch && range != null && startFrom >= fileLen) {
                Response response = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                response.addHeader("Content-Range", "bytes */" + fileLen);
                response.addHeader("ETag", etag);
                return response;
            } else if ((range == null && headerIfNoneMatchPresentAndMatching) || (!headerIfRangeMatch && headerIfNoneMatchPresentAndMatching)) {
                Response response = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                response.addHeader("ETag", etag);
                return response;
            } else {
                Response response = newFixedLengthResponse(Status.OK, mime, new FileInputStream(file), (int) file.length());
                response.addHeader("Accept-Ranges", "bytes");
                response.addHeader("Content-Length", "" + fileLen);
                response.addHeader("ETag", etag);
                return response;
            }
        } catch (IOException ioe) {
            return newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "Reading file failed. ");
        }

    }

    /**
     * The listening port comes from the system property torsavel.fileserver.port, which defaults
     * to 6898.
     */
    public FileWebServer(File rootDir) {
        super(Integer.getInteger("torsavel.fileserver.port", 6898));
        this.rootDir = rootDir;
    }

    protected Response notFoundResponse() {
        return newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }
}
