// Stand-in for Flutter's embedding (io.flutter.*): the engine's messenger. The Dart side is played
// by whoever calls send() and sets a DartHandler (the README's start command, the tests).
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    /** What the Dart side does with a call from the platform. */
    public interface DartHandler {
        void onCall(String channel, MethodCall call, MethodChannel.Result callback);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new ConcurrentHashMap<>();
    private volatile DartHandler dartHandler;

    public void setDartHandler(DartHandler dartHandler) {
        this.dartHandler = dartHandler;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    @Override
    public void invokeDart(String channel, MethodCall call, MethodChannel.Result callback) {
        DartHandler handler = dartHandler;
        if (handler != null) {
            handler.onCall(channel, call, callback);
        } else if (callback != null) {
            callback.notImplemented();
        }
    }

    /**
     * A Dart-to-platform call: handled on the main thread, as Flutter does; a handler that throws is
     * answered with an error reply (code "error", the message, the stack trace as details).
     */
    public void send(String channel, String method, Object arguments, MethodChannel.Result result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            MethodChannel.MethodCallHandler handler = handlers.get(channel);
            if (handler == null) {
                result.notImplemented();
            } else {
                try {
                    handler.onMethodCall(new MethodCall(method, arguments), result);
                } catch (RuntimeException e) {
                    Log.e("MethodChannel#" + channel, "Failed to handle method call", e);
                    result.error("error", e.getMessage(), Log.getStackTraceString(e));
                }
            }
        });
    }
}
