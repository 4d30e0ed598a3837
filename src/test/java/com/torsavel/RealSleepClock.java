package com.torsavel;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The casting library's worker threads pace themselves with SystemClock.sleep; Robolectric's clock
 * returns at once from it, so they would spin. Here it sleeps for real (the fake clock stays put).
 */
@Implements(SystemClock.class)
public class RealSleepClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
