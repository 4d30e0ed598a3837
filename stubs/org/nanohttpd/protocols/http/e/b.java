// Stand-in (see ../NanoHTTPD.java): a cookie queued to be set on a response; the cookie handler
// e.c keeps a list of them.
package org.nanohttpd.protocols.http.e;

public class b {
}
