package com.torsavel.mobile.common;

/**
 * The monitor the stop wait and its notify meet on. stop_lock_flag is set (under the monitor)
 * by the side that notifies and read by the waiting side after wait() returns: 0 means nothing
 * arrived (the wait timed out).
 */
public class StopLockObject {
    private static final StopLockObject instance = new StopLockObject();

    public int stop_lock_flag = 0;

    public static StopLockObject getInstance() {
        return instance;
    }

    public void setLockFlag(int flag) {
        stop_lock_flag = flag;
    }
}
