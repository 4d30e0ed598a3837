package com.ralledor.nova_core

import android.os.Build
import android.os.Environment

import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.File

/** NovaCorePlugin */
class NovaCorePlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
    // The channel name must match the name the Dart side uses; otherwise no handler receives its
    // calls.
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nova_core")
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(@NonNull call: MethodCall, @NonNull result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${Build.VERSION.RELEASE}")
    } else if(call.method == "getExternalStoragePath"){
      result.success(getExternalStoragePath().toString());
    }else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    // Clearing the handler stops calls reaching this instance once the engine detaches.
    channel.setMethodCallHandler(null)
  }

  /**
   * Returns the absolute root of shared external storage, or null unless the state is exactly
   * MEDIA_MOUNTED, so read-only media also gives null.
   */
  private fun getExternalStoragePath(): String? {
    var sdDir: File? = null
    val sdCardExist = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
    if (sdCardExist) {
      sdDir = Environment.getExternalStorageDirectory() //获取外部路径，注意这是根目录
      sdDir.toString()
    }
    return sdDir?.getAbsolutePath()
  }
}
