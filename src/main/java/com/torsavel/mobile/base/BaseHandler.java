package com.torsavel.mobile.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * A screen's handler on the main thread. It holds its activity or fragment weakly and hands each
 * message on as handleMessage(msg, msg.what) while that owner is still there.
 */
public abstract class BaseHandler extends Handler {
    private final WeakReference<Object> owner;

    public BaseHandler(Activity activity) {
        super(Looper.getMainLooper());
        owner = new WeakReference<>(activity);
    }

    public BaseHandler(Fragment fragment) {
        super(Looper.getMainLooper());
        owner = new WeakReference<>(fragment);
    }

    @Override
    public final void handleMessage(Message msg) {
        if (owner.get() != null) {
            handleMessage(msg, msg.what);
        }
    }

    public abstract void handleMessage(Message msg, int what);
}
