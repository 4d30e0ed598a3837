package com.torsavel.mobile.base;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The library's message bus: every screen registers its handler under its class's hashCode()
 * (getClazzHashCode). A plain send goes to every registered handler, each getting its own copy of
 * the message; a targeted send (first argument a class hash, e.g. MainActivityNew.class.hashCode())
 * goes only to the handler registered under that hash. Nothing registered: the message is dropped.
 */
public class HandlerManager {
    private static final HandlerManager instance = new HandlerManager();
    private final Map<Integer, Handler> handlers = new LinkedHashMap<>();

    public static HandlerManager getInstance() {
        return instance;
    }

    public synchronized void addHandler(int classHash, Handler handler) {
        handlers.put(classHash, handler);
    }

    public synchronized void removeHandler(Handler handler) {
        handlers.values().removeIf(h -> h == handler);
    }

    /**
     * The hashCode() of the class of the method depth frames up from the caller (1 is the caller,
     * 2 the one that called it); an inner class counts as its outer class. 0 when none.
     */
    public int getClazzHashCode(int depth) {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        // 0 getStackTrace, 1 this method, 2 the caller
        int i = depth + 1;
        if (i >= st.length) {
            return 0;
        }
        String name = st[i].getClassName();
        int inner = name.indexOf('$');
        if (inner > 0) {
            name = name.substring(0, inner);
        }
        try {
            return Class.forName(name, false, HandlerManager.class.getClassLoader()).hashCode();
        } catch (ClassNotFoundException e) {
            return 0;
        }
    }

    private synchronized List<Handler> all() {
        return new ArrayList<>(handlers.values());
    }

    private synchronized Handler get(int classHash) {
        return handlers.get(classHash);
    }

    public void sendMessage(Message msg) {
        sendMessageDelayed(msg, 0);
    }

    public void sendMessageDelayed(Message msg, long delayMillis) {
        for (Handler h : all()) {
            h.sendMessageDelayed(Message.obtain(msg), delayMillis);
        }
    }

    public void sendMessage(int what, Object obj) {
        sendMessageDelayed(Message.obtain(null, what, obj), 0);
    }

    public void sendEmptyMessage(int what) {
        sendEmptyMessageDelayed(what, 0);
    }

    public void sendEmptyMessageDelayed(int what, long delayMillis) {
        sendMessageDelayed(Message.obtain(null, what), delayMillis);
    }

    public void sendMessage(int classHash, int what, Object obj) {
        sendMessageDelayed(classHash, what, obj, 0);
    }

    public void sendMessageDelayed(int classHash, int what, Object obj, long delayMillis) {
        Handler h = get(classHash);
        if (h != null) {
            h.sendMessageDelayed(h.obtainMessage(what, obj), delayMillis);
        }
    }

    public void sendEmptyMessage(int classHash, int what) {
        sendEmptyMessageDelayed(classHash, what, 0);
    }

    public void sendEmptyMessageDelayed(int classHash, int what, long delayMillis) {
        Handler h = get(classHash);
        if (h != null) {
            h.sendEmptyMessageDelayed(what, delayMillis);
        }
    }

    /** Takes pending messages with this what off every registered handler. */
    public void removeMessages(int what) {
        for (Handler h : all()) {
            h.removeMessages(what);
        }
    }
}
