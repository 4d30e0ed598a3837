package com.video.FTInterface;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

/**
 * The SDK's lifecycle, driven by the plug-in and the host activity.
 */
public interface IFlyTuCtrlInterface {
    void initTffSdk(Context context);
    void stopTffSdk(Context context);
    void doActivityCreate(Activity activity, WindowManager windowManager);
    void doActivityResume();
    void doActivityPause();
    void doActivityDestroy(Context context);
}
