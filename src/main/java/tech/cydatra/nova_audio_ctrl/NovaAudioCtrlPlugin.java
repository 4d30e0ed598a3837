/*
 * Exposes the "nova_audio_ctrl" method channel to Flutter. Each incoming call runs on a new
 * background thread, and any reply is posted back to the main looper, where Flutter expects
 * results. At present every method name falls to the default branch and answers notImplemented.
 */
package tech.cydatra.nova_audio_ctrl;

import android.os.Handler;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class NovaAudioCtrlPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private MethodChannel channel;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        // The channel is registered with this object as its handler until onDetachedFromEngine
        // clears it.
        channel = new MethodChannel(binding.getBinaryMessenger(), "nova_audio_ctrl");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
        // A fresh thread is started for every call, so the platform thread is never held; threads
        // are not pooled or reused.
        new Thread(new Runnable() {
            @Override
            public void run() {
                NovaAudioCtrlPlugin.this.runInThread(call, result);
            }
        }).start();
    }

    private void runInThread(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            default:
                returnNotImplementedResultInMainThread(result);
                break;
        }
    }

    private void returnNotImplementedResultInMainThread(final MethodChannel.Result result) {
        // A Handler bound to the main looper is built for each reply, so the reply runs on the
        // main thread whichever thread calls this.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                result.notImplemented();
            }
        });
    }

    private void returnResultInMainThread(final MethodChannel.Result result, final Object value) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                result.success(value);
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }
}
