/*
 * Checks ResponseFuture: a reply put from another thread wakes waitResponse, a wait past the
 * timeout returns null after at least that long, and executeCallback reports a code once per
 * future.
 */
package com.torsavel.mobile.remote.future;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.torsavel.mobile.remote.rpc.protocol.ResponseCommand;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ResponseFutureTest {
    @Test
    public void completesTimesOutAndCallsBackOnce() throws Exception {
        List<Integer> codes = new ArrayList<>();
        ResponseFuture done = new ResponseFuture("ch", 1, 1000, (code, result) -> codes.add(code));
        ResponseCommand reply = new ResponseCommand();
        reply.code = 7;
        new Thread(() -> done.putResponse(reply)).start();
        assertSame(reply, done.waitResponse(5000));
        done.executeCallback();
        // The second call adds nothing, so the list holds one 7.
        done.executeCallback();

        ResponseFuture late = new ResponseFuture("ch", 2, 20, (code, result) -> codes.add(code));
        long t0 = System.currentTimeMillis();
        assertNull(late.waitResponse(50));
        assertEquals(true, System.currentTimeMillis() - t0 >= 50);
        // Its 20 ms timeout has already passed, giving 1002; the unexpired 60 s future below gives
        // 1000.
        late.executeCallback();

        new ResponseFuture("ch", 3, 60000, (code, result) -> codes.add(code)).executeCallback();
        assertEquals("[7, 1002, 1000]", codes.toString());
    }
}
