/*
 * Forwards screen on and off broadcasts to Flutter: each intent is logged, then ACTION_SCREEN_ON
 * sends true and ACTION_SCREEN_OFF sends false under the method name in method, while other
 * actions send nothing.
 */
package com.example.nova_home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import io.flutter.plugin.common.MethodChannel

class ScreenStateReceiver(private val  methChannel: MethodChannel) : BroadcastReceiver() {
    private val method = "screen_state";
    override fun onReceive(context: Context?, intent: Intent) {
        Log.d("ScreenStateReceiver", "action:" + intent);
        if(intent.action == Intent.ACTION_SCREEN_ON){
            methChannel?.invokeMethod(method, true);
        }

        if(intent.action == Intent.ACTION_SCREEN_OFF){
            methChannel?.invokeMethod(method, false);
        }
    }
}
