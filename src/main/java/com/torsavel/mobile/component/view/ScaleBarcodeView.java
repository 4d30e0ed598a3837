/*
 * Zoom gestures for the scanner camera, applied through the camera instance's parameter callback.
 * Between events, touch state lives in two fields: lastPinchDistance for pinches and tapCount for
 * taps. Tap checks run through the handler created in each constructor. onTouchEvent always
 * returns true and never calls the superclass, so BarcodeView's own touch handling is not reached.
 */
package com.torsavel.mobile.component.view;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;

/**
 * 这是一个名为ScaleBarcodeView的类，它继承了BarcodeView类。这个类主要用于处理相机的缩放操作。它使用了Handler类来处理延迟的任务，以及MotionEvent类来处理触摸事件。

 类中的adjustZoomByPinch方法用于根据触摸事件的手势来调整相机的缩放比例。它计算了两个手指之间的距离，然后根据手势的方向来增加或减少相机的缩放比例。
 类中的toggleZoom方法用于切换相机的缩放比例。如果当前的缩放比例大于等于最大缩放比例的一半，它将把缩放比例重置为1。否则，它将把缩放比例设置为最大缩放比例。
 类中的onTouchEvent方法用于处理触摸事件。当有两个或更多的手指在屏幕上移动时，它会调用adjustZoomByPinch方法来调整相机的缩放比例。当有一个手指在屏幕上并且该手指按下时，它会启动一个延迟的任务，这个任务会检查300毫秒内是否有两次点击事件，如果有，它就会调用toggleZoom方法来切换相机的缩放比例。
*/
public class ScaleBarcodeView extends BarcodeView {

    private float lastPinchDistance = 0;
    private int tapCount = 0; // 用于判断双击
    private Handler handler; // 定义一个Handler对象

    /**
     * Zoom changes by at most one step per call, however far the fingers moved, and stays within
     * 0..maxZoom. For example, zoom 5 with the distance going from 200 to 230 gives 6.
     */
    private void adjustZoomByPinch(MotionEvent event, Camera.Parameters parameters) {
        int maxZoom = parameters.getMaxZoom();
        int zoom = parameters.getZoom();
        float currentPinchDistance = getPinchDistance(event);

        if (currentPinchDistance > lastPinchDistance) {
            // 手势变大，增加缩放
            if (zoom < maxZoom) {
                zoom++;
            }
        } else if (currentPinchDistance < lastPinchDistance) {
            // 手势变小，减小缩放
            if (zoom > 0) {
                zoom--;
            }
        }

        // Storing the distance makes the next move compare against this one, not against the pinch
        // start.
        lastPinchDistance = currentPinchDistance;
        parameters.setZoom(zoom);
    }

    private void toggleZoom(Camera.Parameters parameters) {
        int maxZoom = parameters.getMaxZoom();
        int zoom = parameters.getZoom();

        // maxZoom is halved with integer division. With maxZoom 5 the threshold is 2, so zoom 2
        // resets to 1 and zoom 1 jumps to 5.
        if (zoom >= maxZoom / 2) {
            zoom = 1;
        }else{
            zoom = maxZoom;
        }

        parameters.setZoom(zoom);
    }

    /**
     * Handler() binds to the looper of the constructing thread, so the view must be created on a
     * thread with a looper; the tap checks then run on that thread.
     */
    public ScaleBarcodeView(Context context) {
        super(context);
        handler = new Handler();
    }

    public ScaleBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler(); // 初始化Handler对象
    }

    public ScaleBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        handler = new Handler();
    }

    /**
     * Reads pointer index 1, so it needs at least two pointers; it is only called when the pointer
     * count is over one.
     */
    private float getPinchDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (event.getPointerCount() > 1 ) {
            // Setting the start distance when the second finger goes down stops the first move
            // from comparing against a stale value.
            if (action == MotionEvent.ACTION_POINTER_DOWN) {
                // 第二个手指按下，初始化上一次的手势距离
                lastPinchDistance = getPinchDistance(event);
            } else if (action == MotionEvent.ACTION_MOVE) {
                // 手势移动，调整缩放
                CameraInstance cameraInstance = getCameraInstance();
                if (cameraInstance != null) {
                    cameraInstance.changeCameraParameters(new CameraParametersCallback() {
                        @Override
                        public Camera.Parameters changeCameraParameters(Camera.Parameters parameters) {
                           adjustZoomByPinch(event, parameters);
                           return parameters;
                        }
                    });
                }
            }
        }else if(event.getPointerCount() == 1){
            // 处理单指按下事件
            if (action == MotionEvent.ACTION_DOWN) {
                // 记录点击次数
                tapCount++;
                // 延迟300毫秒后判断是否为双击
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The first pending check to fire decides the outcome. Exactly two downs
                        // within 300 ms of the first one toggle the zoom; for example, downs at 0
                        // and 200 ms give tapCount 2 at 300 ms. One or three downs do nothing. The
                        // check then cancels every other pending callback on this handler and
                        // resets the count, so the next tap starts a new window.
                        if (tapCount == 2) {
                            // 双击，切换缩放比例
                            CameraInstance cameraInstance = getCameraInstance();
                            if (cameraInstance != null) {
                                cameraInstance.changeCameraParameters(new CameraParametersCallback() {
                                    @Override
                                    public Camera.Parameters changeCameraParameters(Camera.Parameters parameters) {
                                        toggleZoom(parameters);
                                        return parameters;
                                    }
                                });
                            }
                        }
                        // 清除所有待处理消息
                        handler.removeCallbacksAndMessages(null);
                        tapCount = 0; // 重置点击次数
                    }
                }, 300); // 300毫秒后执行
            }
        }
        return true;
    }
}
