/*
 * Exposes the "nova_login" method channel. "getPlatformVersion" answers straight away, while
 * "authOcr" starts an OcrThread on the given image path and replies null at once. The thread runs
 * OCR, wraps the text in a map under "text" and sends it through a Handler created during attach.
 * That Handler invokes "ocrResult" on the channel, so the text reaches Dart as a separate call.
 * onAttachedToEngine must run before any call, since it creates the channel, context and handler
 * used later.
 */
package tech.cydatra.nova_login;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import tech.cydatra.nova_ocr.ocr.OCRUtility;

public class NovaLoginPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;

    private String tag = "NovaLoginPlugin";

    private Context context;

    private Handler handler;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "nova_login");
        channel.setMethodCallHandler(this);
        context = flutterPluginBinding.getApplicationContext();

        // The no-argument Handler binds to the looper of the thread running attach, so
        // handleMessage, and with it invokeMethod, run on that thread rather than on the OCR
        // thread.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                channel.invokeMethod("ocrResult", msg.obj);
            }
        };
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {

        if (call.method.equals("getPlatformVersion")) {
            result.success("Android " + Build.VERSION.RELEASE);
        } else if (call.method.equals("authOcr")) {
            // A missing "path" argument gives null, which is passed on to the OCR call unchanged.
            String imagePath = call.argument("path");
            Log.d(tag, "imagePath:" + imagePath);
            new OcrThread(context, imagePath).start();
            // The text follows as an ocrResult call.
            result.success(null);
        } else {
            result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    /**
     * An inner, non-static class, so run can reach the plugin's handler field.
     */
    public class OcrThread extends Thread {

        private Context context;
        private String path;

        public OcrThread(Context context, String path) {
            this.context = context;
            this.path = path;
        }

        @Override
        public void run() {
            // This blocks the worker thread until OCR finishes; the result is stored under "text"
            // whatever it is, null included.
            String password = OCRUtility.INSTANCE.doOcr(context, path);
            Map<String, String> dictionary = new HashMap<String, String>();
            dictionary.put("text", password);
            Message msg = new Message();
            msg.obj = dictionary;
            handler.sendMessage(msg);
        }
    }
}
