package com.example.nova_flytuav;

import android.app.Activity;
import android.content.Context;

import com.video.FlyTuChannel;
import com.video.FlyTuManager;
import com.video.PlatformFlyTuViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import tech.cydatra.EnumLifeState;
import tech.cydatra.ShareMainLife;

/**
 * The casting bridge on the "nova_flytuav" channel: FlyTuChannel answers the calls, FlyTuManager
 * runs the SDK. The SDK starts when the plug-in is attached and follows the host activity's
 * lifecycle (ShareMainLife); the activity's destroy notice, which comes after the detach, stops it.
 * The mirror view, mouse pad and touch pad are the platform views of type "platform_flytu_view".
 */
public class NovaFlytuavPlugin implements FlutterPlugin, ShareMainLife.LifeListener {
    public static FlyTuChannel flyTuChannel;
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        Context context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "nova_flytuav");
        flyTuChannel = new FlyTuChannel();
        flyTuChannel.methodChannel = channel;
        flyTuChannel.applicationContext = context;
        channel.setMethodCallHandler(flyTuChannel);
        FlyTuManager.getInstance().initTffSdk(context);
        binding.getPlatformViewRegistry().registerViewFactory("platform_flytu_view",
                new PlatformFlyTuViewFactory(StandardMessageCodec.INSTANCE));
        ShareMainLife.addListener(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onLifeChanged(EnumLifeState state, Activity activity) {
        switch (state) {
            case onActivityCreate:
                FlyTuChannel.activity = activity;
                FlyTuManager.getInstance().doActivityCreate(activity, activity.getWindowManager());
                break;
            case onActivityResume:
                FlyTuManager.getInstance().doActivityResume();
                break;
            case onActivityPause:
                FlyTuManager.getInstance().doActivityPause();
                break;
            case onActivityDestroy:
                ShareMainLife.removeListener(this);
                FlyTuManager.getInstance().doActivityDestroy(activity);
                break;
        }
    }
}
