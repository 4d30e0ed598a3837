package com.torsavel.mobile.bean;

/** One touch of the mouse pad, pooled by ObjectPool: position, MotionEvent action and time. */
public class MouseTouchInfo {
    public float x;
    public float y;
    public int action;
    public long eventTime;

    public void init() {
        x = 0;
        y = 0;
        action = 0;
        eventTime = 0;
    }
}
