package com.torsavel.mobile.common;

/**
 * The monitor the timeout wait and its notify meet on. timeout_lock_flag is set (under the monitor)
 * by the side that notifies and read by the waiting side after wait() returns: 0 means nothing
 * arrived (the wait timed out).
 */
public class TimeoutLockObject {
    private static final TimeoutLockObject instance = new TimeoutLockObject();

    public int timeout_lock_flag = 0;

    public static TimeoutLockObject getInstance() {
        return instance;
    }

    public void setLockFlag(int flag) {
        timeout_lock_flag = flag;
    }
}
