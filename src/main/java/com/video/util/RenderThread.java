package com.video.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * A player's drawing thread; it starts itself. quit(callback) runs the work already posted, then
 * callback, then ends the thread.
 */
public class RenderThread extends HandlerThread {
    private Handler handler;

    public RenderThread() {
        super("RenderThread");
        start();
    }

    /** Null once the thread has ended. */
    public synchronized Handler getHandler() {
        Looper looper = getLooper();
        if (looper == null) {
            return null;
        }
        if (handler == null) {
            handler = new Handler(looper);
        }
        return handler;
    }

    public void quit(Runnable callback) {
        Handler h = getHandler();
        if (h != null) {
            h.post(callback);
        }
        quitSafely();
    }
}
