/*
 * Builds the Flutter platform views for casting, chosen by the viewType entry in the creation
 * arguments. Types 2 and 3 get a new view on every call. Any other type uses the x, y, w and h
 * geometry and keeps a single cached view. Before that view is replaced, server screen play is
 * stopped and the old view is removed and disposed.
 */
package com.video;

import android.content.Context;
import android.util.Log;

import io.flutter.plugin.common.MessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

public class PlatformFlyTuViewFactory extends PlatformViewFactory {
    // 声明成一个静态常量
    static String TAG = PlatformFlyTuViewFactory.class.getSimpleName();

    public PlatformFlyTuViewFactory(MessageCodec<Object> createArgsCodec) {
        super(createArgsCodec);
    }

    private PlatformFlyTuView platformFlyTuView;

    @Override
    public PlatformView create(Context context, int id, Object args) {
        Map<String, Object> params = (Map<String, Object>) args;
        // args must be a Map holding an Integer viewType; a missing entry fails on the unboxing
        // cast.
        int viewType = (int) params.get("viewType");

        Log.i(TAG,(platformFlyTuView == null) +"ssss PlatformWebViewFactory.create.viewType=" + viewType);

        if (viewType == 2 || viewType == 3) {
            return new PlatformFlyTuView( context, viewType);
        } else {
            // The geometry must be sent as doubles, e.g. 100.0 rather than 100, because the cast
            // is to Double.
            double x = (Double) params.get("x");
            double y = (Double) params.get("y");
            double w = (Double) params.get("w");
            double h = (Double) params.get("h");

            if (platformFlyTuView == null) {
                platformFlyTuView = new PlatformFlyTuView(context, viewType, x, y, w, h);
            }
            else {

                FlyTuManager.getInstance().stopServerScreenPlay();
                platformFlyTuView.removeView();

                platformFlyTuView.dispose();
                platformFlyTuView = new PlatformFlyTuView(context, viewType, x, y, w, h);
                Log.i(TAG, "TO SET MODE");
            }

            return platformFlyTuView;
        }
    }
}
