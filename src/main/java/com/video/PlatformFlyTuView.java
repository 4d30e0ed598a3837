package com.video;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.flutter.plugin.platform.PlatformView;

/**
 * The casting views Flutter places: viewType 2 the mouse pad, 3 the touch pad, any other the
 * mirror view (FlyTuManager's one server-screen container, at x, y with size w, h).
 */
public class PlatformFlyTuView implements PlatformView {
    private final View view;

    public PlatformFlyTuView(Context context, int viewType) {
        view = viewType == 2 ? FlyTuManager.getInstance().getMousePadView() : FlyTuManager.getInstance().getTouchPadView();
    }

    public PlatformFlyTuView(Context context, int viewType, double x, double y, double w, double h) {
        view = FlyTuManager.getInstance().getMirrorView(x, y, w, h);
    }

    @Override
    public View getView() {
        return view;
    }

    /** Takes the view out of the window that shows it, so a new platform view can show it again. */
    public void removeView() {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    @Override
    public void dispose() {
    }
}
