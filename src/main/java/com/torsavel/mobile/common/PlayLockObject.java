package com.torsavel.mobile.common;

/**
 * The monitor the play wait and its notify meet on. play_lock_flag is set (under the monitor)
 * by the side that notifies and read by the waiting side after wait() returns: 0 means nothing
 * arrived (the wait timed out).
 */
public class PlayLockObject {
    private static final PlayLockObject instance = new PlayLockObject();

    public int play_lock_flag = 0;

    public static PlayLockObject getInstance() {
        return instance;
    }

    public void setLockFlag(int flag) {
        play_lock_flag = flag;
    }
}
