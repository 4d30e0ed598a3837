/*
 * Parses the request's cookie header into a name-to-value map whose names can be iterated, and
 * writes one Set-Cookie header per queued cookie onto a response.
 */
package org.nanohttpd.protocols.http.content;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import fi.iki.elonen.NanoHTTPD.Cookie;
import fi.iki.elonen.NanoHTTPD.Response;

public class CookieHandler implements Iterable<String> {
    
    // this map contains all cookies from the request header
    private final HashMap<String, String> cookieValues = new HashMap<>();
    private final ArrayList<Cookie> expiringCookies = new ArrayList<>();
    
    public CookieHandler(final Map<String, String> headers) {
        String rawCookies = headers.get("cookie");
        if (rawCookies != null) {
            for (String cookiePair : rawCookies.split(";")) {
                String[] parsedCookie = cookiePair.trim().split("=");
                // Pairs that do not split into exactly two parts are dropped: "a=1; b=x=y; c"
                // keeps only a mapped to 1, and a repeated name keeps its last value.
                if (parsedCookie.length == 2) { // 0 = name, 1 = value
                    cookieValues.put(parsedCookie[0], parsedCookie[1]);
                }
            }
        }
    }
    
    @Override
    public Iterator<String> iterator() {
        // Yields names only, in HashMap order, which is unspecified.
        return cookieValues.keySet().iterator();
    }
    
    public void unloadQueue(final Response response) {
        for (Cookie cookie : expiringCookies) {
            Objects.requireNonNull(cookie);
            response.addHeader("Set-Cookie", String.format("%s=%s; expires=%s", null, null, null));
        }
    }
}
