/*
 * Turns screen-on and screen-off broadcasts into work for a receiver bound to the "nova_home"
 * channel, for as long as the plug-in is attached. Attach creates and registers the receiver, and
 * detach unregisters it through the same application context.
 */
package com.example.nova_home

import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.annotation.NonNull

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.MethodChannel

/** NovaHomePlugin: registers the ScreenStateReceiver on the "nova_home" channel while attached. */
class NovaHomePlugin: FlutterPlugin {
  private lateinit var context: Context
  private lateinit var receiver: ScreenStateReceiver

  override fun onAttachedToEngine(@NonNull flutterPluginBinding: FlutterPluginBinding) {
    context = flutterPluginBinding.applicationContext
    receiver = ScreenStateReceiver(MethodChannel(flutterPluginBinding.binaryMessenger, "nova_home"))
    val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
    filter.addAction(Intent.ACTION_SCREEN_OFF)
    context.registerReceiver(receiver, filter)
  }

  override fun onDetachedFromEngine(@NonNull binding: FlutterPluginBinding) {
    // Relies on attach having set both lateinit fields; unregistering a receiver that is not
    // registered throws IllegalArgumentException.
    context.unregisterReceiver(receiver)
  }
}
