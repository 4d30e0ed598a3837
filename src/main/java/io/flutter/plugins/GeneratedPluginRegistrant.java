/*
 * Attaches each of the app's plug-ins to the given Flutter engine in turn, in the order listed
 * below. Each addition has its own try block, so a plug-in whose constructor or registration
 * throws is logged under this class's tag and skipped. The plug-ins after it are still added.
 */
package io.flutter.plugins;

import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * The app's plug-in registrant (Flutter generates it from the app's plug-ins): attaches each one.
 */
public final class GeneratedPluginRegistrant {
    private static final String TAG = "GeneratedPluginRegistrant";

    /**
     * Exceptions are caught per plug-in, so this method does not throw for a failing plug-in; an
     * Error still propagates.
     */
    public static void registerWith(FlutterEngine flutterEngine) {
        // When one plug-in fails, its name and the exception are logged. The engine keeps the
        // plug-ins already added, and the method moves on to the next block.
        try {
            flutterEngine.getPlugins().add(new com.ralledor.nova_core.NovaCorePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin nova_core", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.ralledor.nova_device_cbbs.NovaDeviceCbbsPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin nova_device_cbbs", e);
        }
        try {
            flutterEngine.getPlugins().add(new tech.cydatra.nova_audio_ctrl.NovaAudioCtrlPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin nova_audio_ctrl", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.example.nova_home.NovaHomePlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin nova_home", e);
        }
        try {
            flutterEngine.getPlugins().add(new tech.cydatra.nova_ptz_ctrl.NovaPtzCtrlPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin nova_ptz_ctrl", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.ralledor.nova_remote_ctrl.NovaRemoteCtrlPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin nova_remote_ctrl", e);
        }
        try {
            flutterEngine.getPlugins().add(new tech.cydatra.nova_login.NovaLoginPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin nova_login", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.example.nova_video.NovaVideoPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin nova_video", e);
        }
        try {
            flutterEngine.getPlugins().add(new com.example.nova_flytuav.NovaFlytuavPlugin());
        } catch (Exception e) {
            Log.e(TAG, "Error registering plugin nova_flytuav", e);
        }
    }
}
