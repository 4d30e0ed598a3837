// Stand-in (see ../NanoHTTPD.java): the response statuses the callers use, each handed on to
// fi.iki.elonen NanoHTTPD 2.3.1's status of the same name.
package org.nanohttpd.protocols.http.response;

public enum Status {
    OK, PARTIAL_CONTENT, NOT_MODIFIED, FORBIDDEN, NOT_FOUND, RANGE_NOT_SATISFIABLE;

    fi.iki.elonen.NanoHTTPD.Response.Status served() {
        return fi.iki.elonen.NanoHTTPD.Response.Status.valueOf(name());
    }
}
