/*
 * Checks that CookieHandler, built from a header map, yields the cookie names from its "cookie"
 * entry and yields nothing when the map is empty.
 */
package org.nanohttpd.protocols.http.content;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.TreeSet;

public class CookieHandlerTest {
    @Test
    public void parsesTheCookieHeaderAndIteratesTheNames() {
        TreeSet<String> names = new TreeSet<>();
        for (String name : new CookieHandler(Collections.singletonMap("cookie", "sid=abc; theme=dark;bad; a=b=c; sid=new"))) {
            names.add(name);
        }
        // "bad" has no '=' and the name "a" does not appear; the TreeSet sorts the names and
        // merges the repeated sid.
        assertEquals("[sid, theme]", names.toString());
        assertEquals(false, new CookieHandler(Collections.emptyMap()).iterator().hasNext());
    }
}
