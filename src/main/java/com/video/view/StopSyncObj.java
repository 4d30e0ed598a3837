package com.video.view;

/**
 * A view's stop flag; drawing and stopping hold this object's lock.
 */
public class StopSyncObj {
    public boolean stopped = false;
}
