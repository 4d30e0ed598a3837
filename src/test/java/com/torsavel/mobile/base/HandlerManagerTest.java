/*
 * Checks HandlerManager routing with two main-looper handlers: sendMessage without a key reaches
 * every registered handler, a keyed send reaches only the handler under that hash code, and
 * nothing is delivered until the paused main looper is idled.
 */
package com.torsavel.mobile.base;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HandlerManagerTest {
    @Test
    public void deliversBroadcastAndTargetedMessages() {
        List<String> got = new ArrayList<>();
        HandlerManager hm = HandlerManager.getInstance();
        Handler a = new Handler(Looper.getMainLooper(), m -> got.add("a" + m.what + (m.obj == null ? "" : m.obj)));
        Handler b = new Handler(Looper.getMainLooper(), m -> got.add("b" + m.what + (m.obj == null ? "" : m.obj)));
        // getClazzHashCode(1) gives this test class's hash code, the key that handler a is
        // registered under.
        int hashA = hm.getClazzHashCode(1);
        assertEquals(HandlerManagerTest.class.hashCode(), hashA);
        hm.addHandler(hashA, a);
        hm.addHandler(String.class.hashCode(), b);
        try {
            Message shared = Message.obtain(null, 1, "x");
            hm.sendMessage(shared);
            hm.sendMessage(String.class.hashCode(), 2, "y");
            hm.sendEmptyMessage(hashA, 3);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("[a1x, b1x, b2y, a3]", got.toString());

            got.clear();
            // Messages 4 and 5 wait 100 ms; 5 is removed and so is handler b, yet 4 still reaches
            // b, while 6, with no delay, arrives first.
            hm.sendEmptyMessageDelayed(4, 100);
            hm.sendEmptyMessageDelayed(5, 100);
            hm.removeMessages(5);
            hm.removeHandler(b);
            hm.sendEmptyMessage(6);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            assertEquals("[a6]", got.toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals("[a6, a4, b4]", got.toString());
        } finally {
            hm.removeHandler(a);
        }
    }
}
