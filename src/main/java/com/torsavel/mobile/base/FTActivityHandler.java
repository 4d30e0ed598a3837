package com.torsavel.mobile.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * The casting bridge's handler (FlyTuManager) on the main thread: each message goes on as
 * handleMessage(msg, msg.what) unless the host activity it was made for has been destroyed.
 */
public abstract class FTActivityHandler extends Handler {
    private final WeakReference<Activity> activity;

    public FTActivityHandler(Activity activity) {
        super(Looper.getMainLooper());
        this.activity = new WeakReference<>(activity);
    }

    @Override
    public final void handleMessage(Message msg) {
        Activity a = activity.get();
        if (a == null || !a.isDestroyed()) {
            handleMessage(msg, msg.what);
        }
    }

    public abstract void handleMessage(Message msg, int what);
}
