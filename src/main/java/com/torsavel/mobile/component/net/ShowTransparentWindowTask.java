/*
 * Runnable that makes UdpService's overlay view visible and re-applies overlayParams through the
 * window manager; HideTransparentWindowTask does the reverse with the same fields.
 */
package com.torsavel.mobile.component.net;

import android.view.View;

import com.torsavel.mobile.utils.TFFLogUtil;

/**
 * 显示1像素透明悬浮窗
 */
class ShowTransparentWindowTask implements Runnable {
                final UdpService service;

                ShowTransparentWindowTask(UdpService udpservice) {
                        service = udpservice;
                }

                @Override
                public void run() {
                        TFFLogUtil.e(UdpService.TAG, "show1pxTransparentWindow() set tag=show");
                        // updateViewLayout fails if the overlay is not attached to that window
                        // manager, and both calls must run on the thread that owns the view.
                        service.overlayLayout.setVisibility(View.VISIBLE);
                        service.transparentWindowManager.updateViewLayout(service.overlayLayout,
                                        service.overlayParams);
                }
        }
