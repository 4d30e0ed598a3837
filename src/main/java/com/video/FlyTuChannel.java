/*
 * Bridges Flutter method-channel calls to the casting backend. onMethodCall switches on the method
 * name, null-checks the arguments, calls the FlyTuManager singleton (or TFFMobileApi for
 * mirroring) and answers through the Result, mostly with 0 or the manager's return value. Static
 * fields tie it to the host: activity launches the projection-permission screen, and the static
 * onActivityResult finishes that flow by starting mirroring. applicationContext must be set before
 * canManagerAllFiles, and methodChannel before sendMessageToFlutter, which pushes text back to
 * Dart. Only getMediaFiles starts its own thread here.
 */
package com.video;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.torsavel.mobile.sdk.TFFMobileApi;
import com.video.view.EmptyActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;

/**
 * 投屏功能
 */
public class FlyTuChannel  implements MethodChannel.MethodCallHandler {

    // 声明成一个静态常量
    private static final String TAG = FlyTuChannel.class.getSimpleName();

    /**
     * Used only by canManagerAllFiles, for the package name and to open the settings screen; a
     * null value there throws.
     */
    public Context applicationContext;
    /**
     * Target of sendMessageToFlutter; it must be assigned before any message is sent.
     */
    public MethodChannel methodChannel;
    public FlutterEngine flutterEngine;

    /**
     * Request code that onActivityResult compares against. It is not final, so changing it
     * changes which results start mirroring.
     */
    public static int SCREEN_CODE =1000;

    /**
     * Static launch point for EmptyActivity in startMirror; it must be assigned before a
     * startMirror call in which projection is not yet usable.
     */
    public static Activity activity;

    /** A Channel Can Call */
    @Override
    public void onMethodCall(MethodCall call, final MethodChannel.Result result) {

        // The no-argument Handler binds to the looper of the calling thread, which for Flutter
        // method calls is the main thread, so work posted from a worker thread comes back there to
        // reply.
        final Handler handler = new Handler();

        Log.i(TAG,"ssss onMethodCall: "+call.method);
        switch (call.method) {
            case "setMediaVol":
                if (call.argument("type") != null){
                    // The unboxing cast expects an Integer; Dart ints that fit in 32 bits arrive
                    // as Integer.
                    int type = call.argument("type");
                    io.flutter.Log.i(TAG, "setMediaVol: type=" + type);
                    FlyTuManager.getInstance().setMediaVol(type);
                    result.success(0);
                }else {
                    io.flutter.Log.e(TAG, "setMediaVol exit null arguments");
                    result.error("setMediaVol exit null arguments", null, null);
                }
                break;
            case "scanDevices":
                FlyTuManager.getInstance().scanDevices();
                result.success(0);
                break;
            case "connectDevice":
                String devIp = call.argument("devIp");
                // The manager receives the Result and must reply itself; replying here as well
                // would submit a second reply to the same call.
                FlyTuManager.getInstance().connectDevice(devIp, result);
                break;
            case "disconnectDevice":
                String disDevIp = call.argument("devIp");
                // devIp is not checked, so a missing argument reaches disconnect as null.
                FlyTuManager.getInstance().disconnect(disDevIp);
                result.success(new HashMap<String, String>());
                break;
            case "getMirrorStatus":
                result.success(FlyTuManager.getInstance().getMirrorStatus());
                break;
            case "startServerScreenPlay":
                FlyTuManager.getInstance().startServerScreenPlay();
                FlyTuManager.getInstance().setServerScreenPlayMode(0);
                result.success(new HashMap<String, String>());
                break;
            case "stopServerScreenPlay":
                FlyTuManager.getInstance().stopServerScreenPlay();
                result.success(new HashMap<String, String>());
                break;
            case "sendRemoteCmd":
                // A missing cmdValue is only logged; the call still replies 0, so Dart cannot tell
                // it apart from a sent command.
                if (call.argument("cmdValue") != null) {
                    int cmdValue = call.argument("cmdValue");
                    io.flutter.Log.i(TAG, "sendRemoteCmd: cmdValue= " + cmdValue);
                    FlyTuManager.getInstance().sendRemoteCmd(cmdValue);
                } else {
                    io.flutter.Log.e(TAG, "sendRemoteCmd exit null arguments");
                }
                result.success(0);
                break;
            case "startMirror":
                // If projection is usable, mirroring starts at once. Otherwise EmptyActivity is
                // opened, and onActivityResult starts mirroring once projection data arrives with
                // SCREEN_CODE. Either way, 0 is returned before mirroring is known to be running.
                boolean isUsable = TFFMobileApi.getInstance().isMediaprojectionUsable();

                Log.d(TAG, "startMirror() isUsable = " + isUsable);
                if (isUsable) {
                    TFFMobileApi.getInstance().startMirror();
                } else {
                    // activity is static and must already be assigned, otherwise this throws.
                    Intent intent = new Intent(activity, EmptyActivity.class);
                    activity.startActivity(intent);
                }
                result.success(0);
                break;
            case "stopMirror":
                FlyTuManager.getInstance().stopMirror();
                result.success(0);
                break;
            case "startRemoteControl":

                FlyTuManager.getInstance().startRemoteControl();
                result.success(0);
                break;
            case "getCurrentIp":
                result.success(FlyTuManager.getInstance().getCurrentIp()
                );
                break;
            case "startMedia":
                // Only mediaType is required; path may be null and is passed to startMedia
                // unchecked, whose return value goes straight to Dart.
                if (call.argument("mediaType") != null) {
                    int mediaType = call.argument("mediaType");
                    String path = call.argument("path");
                    result.success(FlyTuManager.getInstance().startMedia(mediaType, path));
                } else {
                    io.flutter.Log.e(TAG, "mediaType is null");
                    result.error("mediaType is null", null, null);
                }
                break;
            case "scalePhoto":
                if (call.argument("center_x") != null && call.argument("center_y") != null && call.argument("photo_percent") != null) {
                    // Casting through Number accepts either a Dart double or int, e.g. center_x
                    // sent as 1 arrives as Integer and becomes 1.0f.
                    float center_x = ((Number) call.argument("center_x")).floatValue();
                    float center_y = ((Number) call.argument("center_y")).floatValue();
                    float photo_percent = ((Number) call.argument("photo_percent")).floatValue();
                    // The percentage comes first here, ahead of the centre point, unlike the order
                    // in which the arguments are checked.
                    FlyTuManager.getInstance().scalePhoto(photo_percent, center_x, center_y);
                    result.success(0);
                } else {
                    io.flutter.Log.e(TAG, "scalePhoto exit null arguments");
                    result.error("scalePhoto exit null arguments", null, null);
                }
                break;
            case "stopMedia":
                FlyTuManager.getInstance().stopMedia();
                result.success(0);
                break;
            case "pause":
                FlyTuManager.getInstance().pause();
                result.success(0);
                break;
            case "resume":
                FlyTuManager.getInstance().resume();
                result.success(0);
                break;
            case "seek":
                if (call.argument("progress") != null) {
                    int progress = call.argument("progress");
                    FlyTuManager.getInstance().seek(progress);
                    result.success(0);
                } else {
                    io.flutter.Log.e(TAG, "progress is null");
                    result.error("progress is null", null, null);
                }
                break;
            case "getMediaFiles":
                // All three arguments are required, e.g. mediaType 1, index 0, size 20 asks the
                // manager for one page of files.
                if (call.argument("mediaType") != null && call.argument("index") != null && call.argument("size") != null) {
                    int mediaType = call.argument("mediaType");
                    int index = call.argument("index");
                    int size = call.argument("size");
                    io.flutter.Log.i(TAG, "getMediaFiles: mediaType=" + mediaType + ", index=" + index + ", size=" + size);
                    // The file query runs on a new thread so the main thread is not blocked, and
                    // the reply is posted back through handler because Result replies belong on
                    // the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            final String resultStr = FlyTuManager.getInstance().getMediaFiles(mediaType, index, size);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    result.success(resultStr);
                                }
                            });
                        }
                    }).start();
                } else {
                    io.flutter.Log.e(TAG, "getMediaFiles: exit null arguments");
                    result.error("getMediaFiles exit null arguments", null, null);
                }
                break;
            case "canManagerAllFiles":
                // USE THIS TO CHECK MANAGE STORAGE PERMISSION
                io.flutter.Log.e(TAG, "getMediaFiles: exit null arguments" + Build.VERSION.SDK_INT + "  " + Build.VERSION_CODES.R);
                io.flutter.Log.e(TAG, "getMediaFiles: exit null arguments" + applicationContext.getPackageName());

                // From Android 11 (API 30), all-files access is checked; below that the call
                // replies true without checking anything.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    boolean isExternalStorageManager = Environment.isExternalStorageManager();
                    if (!isExternalStorageManager) {
                        Intent intent = new Intent();
                        // The explicit settings component and the package URI open the all-files
                        // access page for this app.
                        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$AppManageExternalStorageActivity"));
                        intent.setData(Uri.parse("package:" + applicationContext.getPackageName()));
                        // NEW_TASK is required because the activity is started from an application
                        // Context rather than an Activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        applicationContext.startActivity(intent);
                        // Replies false at once without waiting for the user's choice, so Dart has
                        // to call again to learn the new state.
                        result.success(false);
                    } else {
                        result.success(isExternalStorageManager);
                    }
                }
                else {
                    result.success(true);
                }
                // END USE THIS TO CHECK MANAGE STORAGE PERMISSION
                break;
            case "getDocFiles":
                // Unlike getMediaFiles, this query runs synchronously on the calling thread before
                // the reply.
                if (call.argument("index") != null && call.argument("size") != null) {
                    int index = call.argument("index");
                    int size = call.argument("size");
                    io.flutter.Log.i(TAG, "getDocFiles: index= " + index + " size=" + size);
                    result.success(FlyTuManager.getInstance().getDocFiles(index, size));

                } else {
                    io.flutter.Log.e(TAG, "getDocFiles exit null arguments");
                    result.error("getDocFiles exit null arguments", null, null);
                }
                break;

            case "startDocument":
                // path is not checked and may reach startDocument as null.
                String path = call.argument("path");
                long size, modifiedDate;
                if (call.argument("size") != null && call.argument("modifiedDate") != null) {
                    // longValue through Number accepts both Integer and Long, e.g. a size of 2048
                    // arrives as Integer and becomes 2048L.
                    size = ((Number) call.argument("size")).longValue();
                    modifiedDate = ((Number) call.argument("modifiedDate")).longValue();
                    io.flutter.Log.i(TAG, "startDocument: path=" + path + ", size=" + size + ", modifiedDate=" + modifiedDate);
                    result.success(FlyTuManager.getInstance().startDocument(path, size, modifiedDate));

                } else {
                    io.flutter.Log.e(TAG, "startDocument exit null arguments");
                    result.error("startDocument exit null arguments", null, null);
                }
                break;

            default:
                // Any method name not listed gets notImplemented, which Dart sees as a
                // missing-plugin error.
                result.notImplemented();
        }
    }

    public void sendMessageToFlutter(String msg) {
        io.flutter.Log.i(TAG, "sendMessageToFlutter: message = " + msg);
        // No result callback is passed, so delivery to Dart is not confirmed.
        methodChannel.invokeMethod("receiveMessage", msg);
    }

    /**
     * Static so the host activity can forward its results; a cancelled request (null data) or any
     * other request code leaves mirroring unstarted.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        io.flutter.Log.i(TAG, "onActivityResult requestCode= " + requestCode);
        if (data != null && requestCode == SCREEN_CODE) {
                    // The projection data is handed over before startMirror is called.
                    TFFMobileApi.getInstance().setProjectionResultData(data);
                    TFFMobileApi.getInstance().startMirror();
        }
    }

}
