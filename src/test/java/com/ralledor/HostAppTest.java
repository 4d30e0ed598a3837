/*
 * Starts the host app under Robolectric through DartSide and checks what its startup and channels
 * provide. One test covers crash-capture setup and the lifecycle events ShareMainLife passes to
 * listeners. The others check replies on the nova_core, nova_device_cbbs and nova_audio_ctrl
 * channels, including notImplemented for unknown or unhandled methods.
 */
package com.ralledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

import tech.cydatra.EnumLifeState;
import tech.cydatra.ShareMainLife;
import xcrash.XCrash;

@RunWith(RobolectricTestRunner.class)
public class HostAppTest {
    @Test
    public void startInitsCrashCaptureAndSharesTheLifecycle() {
        List<String> seen = new ArrayList<>();
        // Records each event with " off main" when it is not delivered on the main looper, plus
        // whether the activity is already destroyed.
        ShareMainLife.LifeListener listener = (EnumLifeState state, Activity activity) ->
                seen.add(state + (Looper.myLooper() == Looper.getMainLooper() ? "" : " off main") + "/" + activity.isDestroyed());
        ShareMainLife.addListener(listener);
        try {
            DartSide dart = new DartSide();
            // xCrash keeps the first start's directory for the whole run: compare below the test's own root.
            String logDir = dart.activity.getExternalFilesDir(null).toString();
            // Only the part from "/external-files" on is compared, since the prefix belongs to
            // whichever test started xCrash first.
            assertTrue(XCrash.getLogDir().endsWith(logDir.substring(logDir.indexOf("/external-files"))));
            dart.controller.pause();
            // Idling after pause and after destroy runs any lifecycle work posted to the main
            // looper before the events are compared.
            shadowOf(Looper.getMainLooper()).idle();
            dart.controller.stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // Expects create, resume, pause and destroy in that order, all on the main thread,
            // with only the destroy event seeing a destroyed activity.
            assertEquals("[onActivityCreate/false, onActivityResume/false, onActivityPause/false, onActivityDestroy/true]",
                    seen.toString());
        } finally {
            // The listener is registered statically, so it is removed even on failure to keep it
            // out of later tests.
            ShareMainLife.removeListener(listener);
        }
    }

    @Test
    public void novaCoreAnswersVersionAndStoragePath() {
        DartSide dart = new DartSide();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call("nova_core", "getPlatformVersion", null).value);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(),
                dart.call("nova_core", "getExternalStoragePath", null).value);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // When storage is only read-only, the reply is the text "null", not a null value.
        assertEquals("null", dart.call("nova_core", "getExternalStoragePath", null).value);
        assertEquals("notImplemented", dart.call("nova_core", "other", null).kind);
    }

    @Test
    public void deviceCbbsAnswersIdsVersionAndInfo() throws Exception {
        DartSide dart = new DartSide();
        Settings.Secure.putString(dart.activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("Android " + Build.VERSION.RELEASE, dart.call("nova_device_cbbs", "getPlatformVersion", null).value);
        assertEquals("a1b2c3", dart.call("nova_device_cbbs", "getDeviceId", null).value);
        assertEquals("1.0.0", dart.call("nova_device_cbbs", "getAppVersion", null).value);
        JSONObject info = new JSONObject((String) dart.call("nova_device_cbbs", "getDeviceInfo", null).value);
        for (String key : new String[]{"cpuBoard", "cpuCores", "cpuUsage", "cpuTemperature", "minCPUFreq", "maxCPUFreq",
                "ramUsedMemory", "ramAvailMemory", "ramTotalMemory", "internalUsedMemory", "internalAvailMemory",
                "internalTotalMemory", "wifiSpeed"}) {
            assertTrue(key, info.get(key) instanceof String);
        }
        // Expects internal used memory to equal total minus available, each parsed from its
        // string.
        assertEquals(Long.parseLong(info.getString("internalTotalMemory")) - Long.parseLong(info.getString("internalAvailMemory")),
                Long.parseLong(info.getString("internalUsedMemory")));
    }

    @Test
    public void audioCtrlAnswersNotImplementedFromTheMainThread() {
        DartSide dart = new DartSide();
        assertEquals("notImplemented", dart.call("nova_audio_ctrl", "setVolume", null).kind);
    }
}
