/*
 * Runnable that hides UdpService's overlay view, then pushes the service's current overlayParams
 * to the window manager so the hidden state takes effect.
 */
package com.torsavel.mobile.component.net;

import android.view.View;

import com.torsavel.mobile.utils.TFFLogUtil;

/**
 * 隐藏1像素透明悬浮窗
 */
class HideTransparentWindowTask implements Runnable {
                final UdpService service;

                HideTransparentWindowTask(UdpService udpservice) {
                        service = udpservice;
                }

                @Override
                public void run() {
                        TFFLogUtil.e(UdpService.TAG, "hide1pxTransparentWindow() set tag=hide");
                        // GONE takes the view out of layout. updateViewLayout needs the view to
                        // still be attached to transparentWindowManager. Both calls touch views,
                        // so this must run on the UI thread.
                        service.overlayLayout.setVisibility(View.GONE);
                        service.transparentWindowManager.updateViewLayout(service.overlayLayout,
                                        service.overlayParams);
                }
        }
