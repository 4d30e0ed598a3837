// Stand-in (see ../NanoHTTPD.java): the HTTP methods fi.iki.elonen NanoHTTPD 2.3.1 parses.
package org.nanohttpd.protocols.http.request;

public enum Method {
    GET, PUT, POST, DELETE, HEAD, OPTIONS, TRACE, CONNECT, PATCH, PROPFIND, PROPPATCH, MKCOL, MOVE, COPY, LOCK, UNLOCK
}
