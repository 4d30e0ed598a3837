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
        NanoHTTPD.mimeTypes();
    }

    protected File rootDir;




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
            if (isCorsPreflightRequest) {
                Response response = newFixedLengthResponse(Status.OK, NanoHTTPD.MIME_HTML, "");
                Map<String, String> headers_pre = session.getHeaders();
                response.addHeader("Access-Control-Allow-Credentials", "true");
                String origin = headers_pre.containsKey("origin") ? headers_pre.get("origin") : "*";
                String headerAllowOrigin = origin;
                response.addHeader("Access-Control-Allow-Origin",headerAllowOrigin);

                    String list = headers_pre.get("access-control-request-headers");
                    if (list != null) {
                        response.addHeader("Access-Control-Allow-Headers",list);
                    }

                Map<String, String> headers_1 = session.getHeaders();
                response.addHeader("Access-Control-Allow-Methods","POST,GET,OPTIONS");
                Log.d("SimpleWebServer","responseCORS------------");
                String headerAllowHeaders = headers_1.get("access-control-request-headers");
                String allowHeaders = headerAllowHeaders;
                if (TextUtils.isEmpty(allowHeaders)) {
                    allowHeaders = "Content-Type";
                }
                response.addHeader("Access-Control-Allow-Headers",allowHeaders);
                response.addHeader("Access-Control-Max-Age","0");
                return response;
            }

        for (String key : header.keySet()) {
            System.out.println("  header: '" + key + "' = '" + header.get(key) + "'");
        }
        for (String key2 : parms.keySet()) {
            System.out.println("  parms: '" + key2 + "' = '" + parms.get(key2) + "'");
        }
        Map<String, String> header2 = Collections.unmodifiableMap(header);
        String base = uri.trim().replace(File.separatorChar, '/');
        if (base.indexOf('?') >= 0) {
            base = base.substring(0, base.indexOf('?'));
        }
        if (base.contains("../")) {
            return newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "FORBIDDEN: ");
        }
        File f = this.rootDir;
        if (f == null || !f.exists()) {
            return notFoundResponse();
        }
        File f2 = new File(this.rootDir, base);
        if (!f2.exists()) {
            return notFoundResponse();
        }
        int lastDotIndex = base.lastIndexOf('.');
        String mime = null;
        if (lastDotIndex >= 0) {
            mime = mimeTypes().get(base.substring(lastDotIndex + 1).toLowerCase());
        }

        try {
            if (mime == null) {
                mime = "application/octet-stream";
            }
            String etag = Integer.toHexString((f2.getAbsolutePath() + f2.lastModified() + f2.length()).hashCode());
            long startFrom = 0;
            long endAt = -1;
            String range = header2.get("range");
            if (range != null && range.startsWith("bytes=")) {
                String range2 = range.substring("bytes=".length());
                int minus = range2.indexOf('-');
                if (minus > 0) {
                    // an unparsable start leaves startFrom at 0 and skips the end
                    try {
                        startFrom = Long.parseLong(range2.substring(0, minus));
                        try {
                            endAt = Long.parseLong(range2.substring(minus + 1));
                        } catch (NumberFormatException e) {
                        }
                    } catch (NumberFormatException e) {
                        startFrom = 0;
                    }
                }
            }
            long fileLen = f2.length();
            boolean headerIfRangeMatch = true;
            String headerIfRange = header2.get("if-range");
            if (headerIfRange != null && !etag.equals(headerIfRange)) {
                headerIfRangeMatch = false;
            }
            String headerIfNoneMatch = header2.get("if-none-match");
            boolean headerIfNoneMatchPresentAndMatching = headerIfNoneMatch != null && ("*".equals(headerIfNoneMatch) || headerIfNoneMatch.equals(etag));
            if (headerIfRangeMatch && range != null && startFrom >= 0 && startFrom < fileLen) {
                if (!headerIfNoneMatchPresentAndMatching) {
                    if (endAt < 0 || endAt >= fileLen) {
                        endAt = fileLen - 1;
                    }
                    long newLen = (endAt - startFrom) + 1;
                    if (newLen < 0) {
                        newLen = 0;
                    }
                    FileInputStream fis = new FileInputStream(f2);
                    fis.skip(startFrom);
                    Response response2 = newFixedLengthResponse(Status.PARTIAL_CONTENT, mime, fis, newLen);
                    response2.addHeader("Accept-Ranges", "bytes");
                    response2.addHeader("Content-Length", "" + newLen);
                    response2.addHeader("Content-Range", "bytes " + startFrom + "-" + endAt + "/" + fileLen);
                    response2.addHeader("ETag", etag);
                    return response2;
                } else {
                    Response response6 = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                    response6.addHeader("ETag", etag);
                    return response6;
                }
            }
            if (headerIfRangeMatch && range != null && startFrom >= fileLen) {
                Response response3 = newFixedLengthResponse(Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                response3.addHeader("Content-Range", "bytes */" + fileLen);
                response3.addHeader("ETag", etag);
                return response3;
            } else if ((range == null && headerIfNoneMatchPresentAndMatching) || (!headerIfRangeMatch && headerIfNoneMatchPresentAndMatching)) {
                Response response4 = newFixedLengthResponse(Status.NOT_MODIFIED, mime, "");
                response4.addHeader("ETag", etag);
                return response4;
            } else {
                Response response5 = newFixedLengthResponse(Status.OK, mime, new FileInputStream(f2), (int) f2.length());
                response5.addHeader("Accept-Ranges", "bytes");
                response5.addHeader("Content-Length", "" + fileLen);
                response5.addHeader("ETag", etag);
                return response5;
            }
        } catch (IOException ioe) {
            return newFixedLengthResponse(Status.FORBIDDEN, "text/plain", "Reading file failed. ");
        }

    }

    public FileWebServer(File rootDir) {
        super(Integer.getInteger("torsavel.fileserver.port", 6898));
        this.rootDir = rootDir;
    }

    protected Response notFoundResponse() {
        return newFixedLengthResponse(Status.NOT_FOUND, "text/plain", "Error 404, file not found.");
    }
}
