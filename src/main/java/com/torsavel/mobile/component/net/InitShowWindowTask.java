/*
 * Runnable that makes the shared overlay view visible once setup completes; its steps are the same
 * as ShowTransparentWindowTask's and only the log message differs.
 */
package com.torsavel.mobile.component.net;

import android.view.View;

import com.torsavel.mobile.utils.TFFLogUtil;

/**
 * 初始化完成后显示悬浮窗
 *
 */
class InitShowWindowTask implements Runnable {
        final UdpService service;

        InitShowWindowTask(UdpService udpservice) {
                service = udpservice;
        }

        @Override
        public void run() {
                TFFLogUtil.e(UdpService.TAG, "init ok to show1pxTransparentWindow() set tag=show");
                // This touches a view, so it has to run on the UI thread.
                service.overlayLayout.setVisibility(View.VISIBLE);
                service.transparentWindowManager.updateViewLayout(service.overlayLayout,service.overlayParams);
        }
}
