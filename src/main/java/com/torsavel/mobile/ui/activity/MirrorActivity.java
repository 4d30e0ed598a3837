/*
 * Works as a two-step request chain driven by onActivityResult, which tells the steps apart by
 * request code: 1001 comes back from the overlay settings page and 129 from the capture prompt. A
 * granted capture is handed to the application's udpService, which then starts mirroring to
 * GlobalData.CURRENT_SELECTED_IP. Results reach the rest of the app only through HandlerManager
 * messages and udpService, not through a result intent.
 */
package com.torsavel.mobile.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.ui.ClientApplication;
import com.torsavel.mobile.utils.LogS;

/**
 * Short-lived screen: asks for the overlay permission when needed, then for screen capture, and
 * finishes after the capture result (or when the overlay is still not allowed).
 */
public class MirrorActivity extends Activity {
    public static final String TAG = "MirrorActivity";

    private MediaProjectionManager projectionManager;

    /**
     * Result of GlobalData.checkHasCanDrawOverlaysPermission; the code treats 0 as allowed and any
     * other value as missing.
     */
    int overlayPermissionState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mirror);
        LogS.e(TAG, "onCreate()");
        // An incompatible device never gets a permission request: the tip flag is reset and a
        // message is posted before finishing.
        if (GlobalData.getIsIncompatible()) {
            GlobalData.isTipedIncompatible = false;
            HandlerManager.getInstance().sendMessage(What.DIALOG_INCOMPATIBLE_TIPS, 0);
            finish();
            return;
        }
        overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
        if (overlayPermissionState == 0) {
            projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Request code 129 marks the capture prompt; its result is handled in
            // onActivityResult.
            startActivityForResult(projectionManager.createScreenCaptureIntent(), 129);
        } else {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
            // The package URI opens the overlay settings for this app rather than the general
            // list.
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1001);
            Toast.makeText(this, R.string.haveno_float_permission, Toast.LENGTH_SHORT).show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogS.d("mRequestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);

        // The projection intent must be stored in udpService before sendMirrorPlay is called; with
        // no selected IP the capture is kept but no playback is started.
        if (requestCode == 129) {
            if (resultCode == Activity.RESULT_OK) {
                ClientApplication.getInstance().udpService.setProjectionResult(data);
                if (GlobalData.CURRENT_SELECTED_IP != null) {
                    ClientApplication.getInstance().
                            udpService.sendMirrorPlay(GlobalData.CURRENT_SELECTED_IP);
                }
            }
        } else if (1001 == requestCode) {
            // This first check only picks the delay: 0 ms if the permission already reads as
            // allowed, otherwise 500 ms before the one and only recheck.
            overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
            LogS.e("before f_permission=" + overlayPermissionState);
            // Re-check the overlay permission, after a delay when it was still missing
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayPermissionState = GlobalData.checkHasCanDrawOverlaysPermission();
                    LogS.e("after f_permission=" + overlayPermissionState);
                    if (overlayPermissionState == 0) {
                        // Reusing request code 129 sends this result down the same capture branch
                        // as the prompt started in onCreate.
                        projectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        Intent intent = projectionManager.createScreenCaptureIntent();
                        startActivityForResult(intent, 129);
                    } else {
                        // On the recheck failing, a dialog message is posted and the screen closes
                        // without asking again.
                        HandlerManager.getInstance().sendEmptyMessage(What.DIALOG_HAVENO_FLOAT_PERMISSION);
                        finish();
                    }
                }
            }, overlayPermissionState == 0 ? 0 : 500);
            // The screen stays open for the capture result; the delayed check finishes it otherwise.
            return;
        }
        // Runs for every other result, including a denied capture.
        finish();
    }

    /**
     * The lifecycle overrides below only call super and log the callback name under TAG.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        LogS.e(TAG, "onDestroy()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogS.e(TAG, "onPause()");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogS.e(TAG, "onRestart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogS.e(TAG, "onResume()");
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogS.e(TAG, "onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogS.e(TAG, "onStop()");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        LogS.e(TAG, "onUserLeaveHint()");
    }

}
