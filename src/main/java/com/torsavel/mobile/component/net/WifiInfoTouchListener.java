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

                /**
                 * Drags the floating info window vertically. It always returns false, so the touch
                 * is never consumed here.
                 */
                @Override
                public boolean onTouch(View view, MotionEvent motionevent) {
                        TFFLogUtil.w(UdpService.TAG, "--mTvWifiInfo onTouch -- ");
                        float f = motionevent.getRawY();
                        // Action 0 is ACTION_DOWN. It stores the raw Y and the Y inside the view
                        // as the drag start.
                        if(motionevent.getActionMasked() == 0) {
                                service.touchDeltaX = f;
                                service.touchDeltaY = motionevent.getY();
                        } else
                        if(motionevent.getActionMasked() == 2 && Math.abs(f - service.touchDeltaX) > 15F) {
                                if(f - service.touchDeltaY > 0.0F && service.retryCount - (int)motionevent.getRawY()>= 300) {
                                        // The window's y is raw Y minus the grab offset inside the
                                        // view, so the grabbed point stays under the finger. Raw
                                        // 500 and offset 40 give 460.
                                        service.layoutParams.y = (int)(f - service.touchDeltaY);
                                        service.floatWindowManager.updateViewLayout(service.floatLayout, service.layoutParams);
                                        return false;
                                } else {
                                        return false;
                                }
                        } else
                        if(motionevent.getActionMasked() == 1) {
                                Math.abs(f - service.touchDeltaX);
                        }
                        return false;
                }
        }
