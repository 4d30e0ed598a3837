// Stand-in (see NanoHTTPD.java): one HTTP request, as fi.iki.elonen NanoHTTPD 2.3.1 parsed it.
package org.nanohttpd.protocols.http;

import org.nanohttpd.protocols.http.request.Method;

import java.util.Map;

public interface IHTTPSession {
    Method getMethod();

    /** Header names in lower case. */
    Map<String, String> getHeaders();

    Map<String, String> getParms();

    String getUri();
}
