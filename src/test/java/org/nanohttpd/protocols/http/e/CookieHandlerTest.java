package org.nanohttpd.protocols.http.e;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Collections;
import java.util.TreeSet;

public class CookieHandlerTest {
    @Test
    public void parsesTheCookieHeaderAndIteratesTheNames() {
        TreeSet<String> names = new TreeSet<>();
        for (String name : new c(Collections.singletonMap("cookie", "sid=abc; theme=dark;bad; a=b=c; sid=new"))) {
            names.add(name);
        }
        assertEquals("[sid, theme]", names.toString());
        assertEquals(false, new c(Collections.emptyMap()).iterator().hasNext());
    }
}
