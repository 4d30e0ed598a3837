/*
 * Hosts the Flutter UI in a fragment activity and sets up xCrash crash logging when the activity
 * is created. It reports each of create, resume, pause and destroy to ShareMainLife together with
 * this activity. Each report is posted to the main looper rather than called inline, so it runs
 * only after the lifecycle callback and its super call have returned.
 */
package com.ralledor

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import io.flutter.embedding.android.FlutterFragmentActivity

import tech.cydatra.EnumLifeState
import tech.cydatra.ShareMainLife

import xcrash.XCrash

class MainActivity: FlutterFragmentActivity() {
    private val tag = "nuwa";

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.i(tag, "onCreate: ShareMainLife onActivityCreate");
        // Crash logs go to the app-specific external files directory, whose string form becomes
        // xCrash's log directory before init is called.
        val logDir = getExternalFilesDir(null).toString();
        Log.d(tag, "crash log path:" + logDir);
        val initParameters = XCrash.InitParameters();
        initParameters.setLogDir(logDir);
        XCrash.init(this, initParameters);
        val act = this;
        val mainHandler = Handler(Looper.getMainLooper())
        // A zero delay still queues the notify behind the current message, so it runs after
        // onCreate finishes; the other callbacks use the same pattern.
        mainHandler.postDelayed({
            ShareMainLife.notify(EnumLifeState.onActivityCreate, act);
        }, 0)
    }

    override fun onResume() {
        super.onResume()
        Log.i(tag, "onResume: ShareMainLife onActivityResume");
        val act = this;
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.postDelayed({
            ShareMainLife.notify(EnumLifeState.onActivityResume, act);
        }, 0)
    }

    override fun onPause() {
        super.onPause()
        Log.i(tag, "onPause: ShareMainLife onActivityPause");
        val act = this;
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.postDelayed({
            ShareMainLife.notify(EnumLifeState.onActivityPause, act);
        }, 0)
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.i(tag, "onDestroy: ShareMainLife onActivityDestroy");
        val act = this;
        val mainHandler = Handler(Looper.getMainLooper())
        mainHandler.postDelayed({
            ShareMainLife.notify(EnumLifeState.onActivityDestroy, act);
        }, 0)
    }

}
