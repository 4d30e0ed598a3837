/*
 * Bridges a Flutter method channel to a native screen: when the Dart side invokes "startCtrl", the
 * argument map is unpacked into a RemoteCtrlData and handed to WebViewActivity in a new task.
 * onAttachedToEngine sets up the channel and the application context, and both must exist before
 * any call arrives. Any other method name gets notImplemented.
 */
package com.ralledor.nova_remote_ctrl

import android.content.Context
import android.content.Intent
import android.util.Log
import com.ralledor.remote_ctrl_web.model.RemoteCtrlData
import com.ralledor.remote_ctrl_web.view.WebViewActivity
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class NovaRemoteCtrlPlugin : FlutterPlugin, MethodCallHandler {
    private lateinit var applicationContext: Context
    private lateinit var channel: MethodChannel
    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side uses, or calls never reach
        // onMethodCall.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.ralledor.nova_remote_ctrl")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
          if (call.method == "startCtrl") {
              // Each key below is read with an unchecked cast, so a missing key or a value of
              // another type throws instead of launching the activity.
              val args = call.arguments as Map<*, *>
              Log.d("NovaRemoteCtrlPlugin", "start new activity to add webView. arguments:$args")
              val htmlUrl = args["htmlUrl"] as String
              val sourceName = args["sourceName"] as String
              val bigBg = args["bigBg"] as String
              val markStatus = args["markStatus"] as Int
              val screenStr = args["screen"] as String
              val themeName= args["themeName"] as String
              val language = args["language"] as String
              val isDisplayTitle = args["isDisplayTitle"] as Boolean
              val remoteCtrlData = RemoteCtrlData(
                  htmlUrl,
                  sourceName,
                  bigBg,
                  markStatus,
                  screenStr,
                  themeName,
                  language,
                  isDisplayTitle
              )
            val intent = Intent(applicationContext, WebViewActivity::class.java)
              // This flag is required because the activity is started from the application
              // context, which has no task of its own.
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
              // RemoteCtrlData is Serializable, so it travels as one extra under the key "remote".
              intent.putExtra("remote",remoteCtrlData)
              applicationContext.startActivity(intent)
              // Replies as soon as the launch is requested. The Dart caller gets null and learns
              // nothing of how the activity fares.
              result.success(null)
          } else {
            result.notImplemented()
          }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Clearing the handler stops further calls from reaching this plugin after it detaches.
        channel.setMethodCallHandler(null)
    }
}
