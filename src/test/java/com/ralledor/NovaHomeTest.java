/*
 * Checks that screen-off and screen-on broadcasts reach the Dart side as "screen_state" calls on
 * the "nova_home" channel, carrying false for off and true for on, and that no call arrives once
 * the activity has been destroyed.
 */
package com.ralledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NovaHomeTest {
    @Test
    public void screenOnOffReachDartUntilDetached() {
        DartSide dart = new DartSide();
        dart.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        DartSide.DartCall call = dart.awaitDartCall("screen_state", 5000);
        assertEquals("nova_home", call.channel);
        assertEquals(false, call.arguments);
        // Cleared so the next wait cannot match the earlier screen-off call.
        dart.dartCalls.clear();
        dart.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertEquals(true, dart.awaitDartCall("screen_state", 5000).arguments);
        dart.controller.pause().stop().destroy();
        dart.dartCalls.clear();
        dart.activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // A null is expected here, so only a short 200 ms window is given before asserting that no
        // call arrived after destroy.
        assertNull(dart.awaitDartCall("screen_state", 200));
    }
}
