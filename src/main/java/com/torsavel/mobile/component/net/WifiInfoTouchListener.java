/*
 * Touch listener that drags UdpService's floating window (floatLayout) up and down by rewriting
 * layoutParams.y. The drag start positions are kept in fields of the service between events.
 */
package com.torsavel.mobile.component.net;

import android.view.MotionEvent;
import android.view.View;

import com.torsavel.mobile.utils.TFFLogUtil;

/**
 * 拖动WIFI信息悬浮窗
 */
class WifiInfoTouchListener implements View.OnTouchListener {
                final UdpService service;

                WifiInfoTouchListener(UdpService udpservice) {
                        service = udpservice;
                }

                @Override
                public boolean onTouch(View view, MotionEvent event) {
                        TFFLogUtil.w(UdpService.TAG, "--mTvWifiInfo onTouch -- ");
                        float rawY = event.getRawY();
                        // ACTION_DOWN stores the raw Y and the Y inside the view
                        // as the drag start.
                        if(event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                service.downRawY = rawY;
                                service.downY = event.getY();
                        } else
                        if(event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(rawY - service.downRawY) > 15F) {
                                // The new top is rawY minus the grip offset inside the view; for
                                // example, downY 20 and rawY 500 give y 480. It is applied only
                                // when positive and while the finger stays at least 300 px above
                                // displayHeight.
                                if(rawY - service.downY > 0.0F && service.displayHeight - (int)event.getRawY()>= 300) {
                                        service.layoutParams.y = (int)(rawY - service.downY);
                                        service.floatWindowManager.updateViewLayout(service.floatLayout, service.layoutParams);
                                        return false;
                                } else {
                                        return false;
                                }
                        } else
                        if(event.getActionMasked() == MotionEvent.ACTION_UP) {
                                Math.abs(rawY - service.downRawY);
                        }
                        // Every path returns false, so the view's own onTouchEvent still runs.
                        // MOVE events reach this listener only if the view consumes ACTION_DOWN.
                        return false;
                }
        }
