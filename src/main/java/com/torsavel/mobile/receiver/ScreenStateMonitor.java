/*
 * Forwards screen-on, screen-off and user-present broadcasts to one static listener. register
 * creates a single receiver, registers it on the application context and keeps that context.
 * setListener installs the listener and, once the context is set, reports the current screen state
 * at once. unregister removes the receiver and clears both the context and the listener. All state
 * is static, so there is one monitor per process.
 */
package com.torsavel.mobile.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

public class ScreenStateMonitor {
    private static ScreenStateReceiver screenReceiver; // 监听屏幕状态的广播接受者
    private static Context appContext;
    private static ScreenStateListener listener; // 屏幕状态变化的监听器

    public interface ScreenStateListener {
        public void onScreenOn();              // 当屏幕亮起的时候回调此方法

        public void onScreenOff();              // 当屏幕关闭的时候回调此方法

        public void onUserPresent();
    }

    private static class ScreenStateReceiver extends BroadcastReceiver {    //内部类重写BroadcastReceiver接收广播消息
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts that arrive while no listener is set are dropped.
            if (listener == null) {
                return;
            }
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                listener.onUserPresent();
            }
        }
    }

    /**
     * Reports the current screen state to the new listener at once. Before register() has set
     * appContext, screenOn is false and neither callback fires. A null listener throws when the
     * screen is on.
     */
    public static void setListener(ScreenStateListener listener) {
        ScreenStateMonitor.listener = listener;
        boolean screenOn = (appContext == null ? -1 : ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).isScreenOn() ? 1 : 0) == 1;
        if (screenOn == true) {
            listener.onScreenOn();
        } else if (appContext != null && ((PowerManager) appContext.getSystemService(Context.POWER_SERVICE)).isScreenOn() == false) {
            listener.onScreenOff();
        }
    }

    public static void unregister() {
        // Nothing is unregistered unless register ran with a non-null context, but the listener is
        // cleared either way.
        if (appContext != null) {
            if (screenReceiver != null) {
                appContext.unregisterReceiver(screenReceiver); // 停止监听
                screenReceiver = null;
                appContext = null;
            }
        }
        listener = null;
    }

    public static void register(Context context) {  //注册广播
        if (screenReceiver == null) {
            screenReceiver = new ScreenStateReceiver();
        }

        // Screen on and off broadcasts are delivered only to receivers registered at runtime, so
        // this filter works only through registerReceiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);

        // A null context leaves the receiver created but not registered, and leaves appContext as
        // it was.
        if (context != null) {
            appContext = context.getApplicationContext();
            context.getApplicationContext().registerReceiver(screenReceiver, filter);
        }
    }
}
