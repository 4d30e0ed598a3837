package com.torsavel.mobile.component.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.torsavel.mobile.sdk.TFFMobileApi;

/**
 * A touch pad standing for the receiver's screen: each touch goes to the receiver as a touch
 * event (TFFMobileApi.procTouchPadEvent scales it from this view's size).
 */
public class TouchPadView extends View {

    public TouchPadView(Context context) {
        super(context);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (getWidth() > 0 && getHeight() > 0) {
            TFFMobileApi.getInstance().procTouchPadEvent(event, getWidth(), getHeight());
        }
        return true;
    }
}
