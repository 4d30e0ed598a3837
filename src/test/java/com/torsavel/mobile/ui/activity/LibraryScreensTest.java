package com.torsavel.mobile.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import android.hardware.Camera;
import android.media.AudioManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.content.IntentFilter;

import androidx.fragment.app.FragmentActivity;

import com.journeyapps.barcodescanner.camera.CameraInstance;
import com.journeyapps.barcodescanner.camera.CameraParametersCallback;
import com.torsavel.mobile.base.BaseFragment;
import com.torsavel.mobile.bean.MouseTouchInfo;
import com.torsavel.mobile.common.AppStatusManager;
import com.torsavel.mobile.component.view.FadingTextView;
import com.torsavel.mobile.component.view.MousePadView;
import com.torsavel.mobile.component.view.ScaleBarcodeView;
import com.torsavel.mobile.receiver.ScreenStateMonitor;
import com.torsavel.mobile.receiver.VolumeChangeReceiver;
import org.junit.After;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import java.util.ArrayList;
import com.ralledor.DartSide;
import com.torsavel.RealSleepClock;
import com.torsavel.mobile.R;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.sdk.TFFMobileApi;
import com.torsavel.mobile.utils.SpUtils;
import com.torsavel.receiver.CastReceiver;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Jobs S1-S5: the library's own screens and pieces against the receiver stand-in. One UdpService for the
 * class, started by the first test that needs it; tests run in name order, S1 last (its exit stops the service).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LibraryScreensTest {
    static CastReceiver receiver;
    /**
     * Reset right before each step whose log line must be new, since receiverSaw matches anywhere
     * in it.
     */
    static final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    /**
     * Built once by service() and never cleared in this class, so later tests reuse it.
     */
    static ServiceController<UdpService> service;
    /**
     * Copy-on-write so until() conditions can stream it while the handler adds copies.
     */
    final List<Message> messages = new CopyOnWriteArrayList<>();
    Application app;

    @BeforeClass
    public static void startReceiver() throws Exception {
        // Set before anything starts so that discovery finds this receiver.
        System.setProperty("torsavel.broadcast", "127.0.0.2");
        // compatibility id 7: the newest protocol this client speaks (GlobalData.MAX_COMPATIBLE_ID)
        receiver = new CastReceiver("127.0.0.2", "Living room", 1280, 720, 7, "");
        receiver.out = new PrintStream(seen, true);
        receiver.start();
    }

    @AfterClass
    public static void stopReceiver() {
        receiver.stop();
    }

    @Before
    public void host() {
        app = RuntimeEnvironment.getApplication();
        TFFMobileApi.getInstance().init(app); // as the host's casting bridge starts the SDK
        // Overlays are allowed by default; S4 turns this off to reach the settings path.
        ShadowSettings.setCanDrawOverlays(true);
        // Granted up front so the screens find these permissions already held.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE);
        HandlerManager.getInstance().addHandler(LibraryScreensTest.class.hashCode(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // A copy, since the original message is recycled after dispatch.
                messages.add(Message.obtain(msg));
            }
        });
    }

    @After
    public void close() {
        // Destroys every screen that open() or a test put in opened.
        opened.forEach(ActivityController::destroy);
        GlobalData.setCurrentSelectedIp(null); // as the screen's disconnect leaves it
        if (service != null) {
            service.get().setProjectionResult(null); // the next session asks for consent again
        }
        // The field is static, so it would otherwise reach the next test's screen.
        MainActivityNew.wifiAdmin = null;
    }

    final List<ActivityController<MainActivityNew>> opened = new ArrayList<>();

    /** The library's service, started once (a stopped one keeps its threads, as coded). */
    static UdpService service() {
        if (service == null) {
            Application app = RuntimeEnvironment.getApplication();
            // Explicit intent, then onCreate and onStartCommand with flags 0 and start id 1.
            service = Robolectric.buildService(UdpService.class, new Intent(app, UdpService.class)).create().startCommand(0, 1);
        }
        return service.get();
    }

    /** Opens the screen a second time (the first visit ends when the screen is left), on a connected Wi-Fi. */
    ActivityController<MainActivityNew> open() {
        service();
        // The first launch must see is_first_launch as true and, once paused, stopped and
        // destroyed, leave it false; only the second launch is kept and tracked for close().
        ActivityController<MainActivityNew> first = Robolectric.buildActivity(MainActivityNew.class).setup();
        assertTrue(SpUtils.getParam("is_first_launch", true));
        first.pause().stop().destroy();
        assertFalse(SpUtils.getParam("is_first_launch", true));
        ActivityController<MainActivityNew> controller = Robolectric.buildActivity(MainActivityNew.class).setup();
        opened.add(controller);
        // Robolectric reports no network by itself, so a connected Wi-Fi NetworkInfo is broadcast
        // and the looper idled for the screen to handle it before returning.
        Intent connected = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(connected);
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    static void stopMirror() {
        // Waits for the receiver to log command 5 and for AppStatusManager to be back in standby,
        // so the next mirror starts from rest.
        service().sendMirrorStop();
        assertTrue(receiverSaw("command 5 "));
        assertTrue(until(AppStatusManager::isStandby));
    }

    /** Runs the main looper with the clock moving (50 ms a step) until the condition holds, up to 400 steps. */
    static boolean until(DartSide.Condition condition) {
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.met()) {
                return true;
            }
            // A real 20 ms pause, since RealSleepClock makes SystemClock.sleep real, gives the
            // library's threads time to work; at worst 400 steps are 20 s of looper time and about
            // 8 s of pauses.
            SystemClock.sleep(20);
        }
        return false;
    }

    static boolean receiverSaw(String line) {
        // Uses until() rather than DartSide.runUntil so the screens' looper keeps running while
        // waiting.
        return until(() -> seen.toString().contains(line));
    }

    /** The consent screen's answer: the projection token Android puts in the result. */
    static Intent consent() {
        // Boolean methods answer false and all others null; attached under the IMediaProjection
        // descriptor, queryLocalInterface returns the proxy, so the projection built from the
        // result talks to it.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getReturnType() == boolean.class ? false : null);
        Binder token = new Binder();
        token.attachInterface(projection, "android.media.projection.IMediaProjection");
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        return new Intent().putExtras(extras);
    }

    /** The activity this one started for the request code, as Android records it. */
    static Intent started(Activity activity, int requestCode) {
        // Pops recorded requests in order, discarding ones with other codes, so each is seen once;
        // throws if none match.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (started.requestCode == requestCode) {
                return started.intent;
            }
        }
        throw new AssertionError("nothing started for " + requestCode);
    }

    static void click(GridView grid, int position) {
        // A fresh item view from the adapter, so the click runs whatever listener the adapter set
        // on it.
        grid.getAdapter().getView(position, null, grid).performClick();
    }

    @Test
    public void libraryPiecesS5() {
        // A plain FragmentActivity to host the views and the fragment.
        Activity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Static and shared with the service; emptied so only the three touches below are counted.
        UdpService.mouseTouchQueue.clear();
        MousePadView pad = new MousePadView(activity);
        FadingTextView text = new FadingTextView(new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat));
        // Down and up on the pad, then down on the fading text; each lands on the queue as
        // action@x,y, with ACTION_DOWN as 0 and ACTION_UP as 1.
        touch(pad, MotionEvent.ACTION_DOWN, 10, 20);
        touch(pad, MotionEvent.ACTION_UP, 12, 22);
        touch(text, MotionEvent.ACTION_DOWN, 30, 40);
        List<String> queued = new ArrayList<>();
        for (MouseTouchInfo info; (info = UdpService.mouseTouchQueue.poll()) != null; ) {
            queued.add(info.action + "@" + (int) info.x + "," + (int) info.y);
        }
        assertEquals(List.of("0@10,20", "1@12,22", "0@30,40"), queued);

        // max-zoom 30 on the camera's parameters; the scanner's CameraInstance hands this same
        // object to every change callback, so the zoom it sets can be read back.
        Camera.Parameters lens = Camera.open().getParameters();
        lens.set("max-zoom", 30);
        ScaleBarcodeView scanner = new ScaleBarcodeView(activity) {
            final CameraInstance camera = new CameraInstance(activity) {
                @Override
                public void changeCameraParameters(CameraParametersCallback callback) {
                    callback.changeCameraParameters(lens);
                }
            };

            @Override
            public CameraInstance getCameraInstance() {
                return camera;
            }
        };
        // Two downs at one point within 300 ms of looper time make a double tap, which zooms to
        // the maximum, 30.
        touch(scanner, MotionEvent.ACTION_DOWN, 5, 5);
        touch(scanner, MotionEvent.ACTION_DOWN, 5, 5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(30, lens.getZoom()); // double tap: full zoom
        // Two pointers with ids 0 and 1; the second goes down 300 px from the first, then they
        // move to 200 px apart.
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        fingers[1].id = 1;
        // Pointer index 1 in the index bits marks the second finger going down.
        scanner.onTouchEvent(pinch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, fingers, 300));
        scanner.onTouchEvent(pinch(MotionEvent.ACTION_MOVE, fingers, 200));
        assertEquals(29, lens.getZoom()); // pinching in from the second finger's touch zooms out

        List<String> screen = new ArrayList<>();
        // The leading 'on' in the expected list comes with no screen-on broadcast sent here.
        ScreenStateMonitor.register(activity);
        ScreenStateMonitor.setListener(new ScreenStateMonitor.ScreenStateListener() {
            public void onScreenOn() { screen.add("on"); }
            public void onScreenOff() { screen.add("off"); }
            public void onUserPresent() { screen.add("present"); }
        });
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("on", "off", "present"), screen);
        // Unregistered so later broadcasts do not reach this listener.
        ScreenStateMonitor.unregister();

        // Volume is set to 5, then 3, before each broadcast for stream 3 (STREAM_MUSIC); the logs
        // show each level against the one before, with 3 after 5 being a step down.
        app.registerReceiver(new VolumeChangeReceiver(), new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
        AudioManager audio = app.getSystemService(AudioManager.class);
        for (int volume : new int[]{5, 3}) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
            app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION").putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", 3));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowLog.getLogsForTag("VolumeChangeReceiver").get(0).msg.endsWith("curVolume=5, vol_down=false"));
        assertTrue(ShadowLog.getLogsForTag("VolumeChangeReceiver").get(1).msg.endsWith("curVolume=3, vol_down=true"));

        Page page = new Page();
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(page, "page").commitNow();
        HandlerManager.getInstance().sendMessage(LibraryScreensTest.class.hashCode(), 4321, "hello"); // Page registers under its outer class
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", page.got.obj);
        assertEquals(4321, page.got.what);
    }

    /**
     * initHandler only calls getHandler, which the test counts on to register Page with
     * HandlerManager; handleMessages keeps a copy of the last message.
     */
    public static class Page extends BaseFragment {
        Message got;

        @Override
        public void initHandler() {
            getHandler();
        }

        @Override
        protected void handleMessages(Message msg, int what) {
            got = Message.obtain(msg);
        }
    }

    static void touch(View view, int action, float x, float y) {
        // Single-pointer event at the current uptime, sent through dispatchTouchEvent so the
        // view's own touch handling runs.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    static MotionEvent pinch(int action, MotionEvent.PointerProperties[] fingers, float apart) {
        // First finger at x 0 and second at x apart, y 0 for both; precision 1, other trailing
        // values 0.
        MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
        b.x = apart;
        return MotionEvent.obtain(0, 0, action, 2, fingers, new MotionEvent.PointerCoords[]{a, b}, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** A writable NDEF tag: the phone's NFC service for it keeps what is written. */
    static Tag tag(NdefMessage[] memory) {
        // ndefWrite keeps the message (its second argument) in memory[0] and returns 0, ndefRead
        // returns it, presence and NDEF checks answer true, other int methods give 0 and the rest
        // null.
        INfcTag chip = (INfcTag) Proxy.newProxyInstance(INfcTag.class.getClassLoader(), new Class<?>[]{INfcTag.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "ndefWrite":
                    memory[0] = (NdefMessage) a[1];
                    return 0;
                case "ndefRead":
                    return memory[0];
                case "isTagUpToDate":
                case "isNdef":
                case "isPresent":
                    return true;
                default:
                    return m.getReturnType() == int.class ? 0 : null;
            }
        });
        Bundle ndef = new Bundle();
        // Ndef reads these extras: 1024-byte capacity, read-write, type 2.
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_WRITE);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_2);
        Tag tag = new Tag(new byte[]{1, 2, 3, 4}, new int[]{TagTechnology.NDEF}, new Bundle[]{ndef}, 1, 0, chip);
        tag.setConnectedTechnology(TagTechnology.NDEF); // Ndef.connect() does not mark it under Robolectric
        return tag;
    }

    @Test
    public void nfcTagS3WrittenThenReadConnectsAndMirrors() {
        ActivityController<MainActivityNew> screen = open();
        MainActivityNew activity = screen.get();
        // Discovery has listed a device and the screen has built its device dialog.
        assertTrue(until(() -> !GlobalData.getDevices().isEmpty() && activity.deviceSelectDialog != null));
        // The phone is on 'home', the same SSID written to the tag below.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("home");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);

        NdefMessage[] memory = new NdefMessage[1];
        Tag tag = tag(memory);
        // The write goes through the screen's NFC helper, returns 0 and leaves the message in
        // memory[0] for the read below.
        assertEquals(0, activity.nfcUtils.writeNfcTag(new Intent().putExtra(NfcAdapter.EXTRA_TAG, tag), "home", "pw123", "WPA"));
        // An older receiver (compatibility id 4) listed first; the default is the last one used, listed second.
        GlobalData.clearDevices();
        GlobalData.addDevice("Old", "127.0.0.3", System.currentTimeMillis(), (byte) 0, (byte) 0, (byte) 0, (byte) 4, (byte) 0, 0, new byte[8], (byte) 0);
        SpUtils.setParam("spkey_last_selected_ip", "127.0.0.2");
        assertTrue(until(() -> GlobalData.getDeviceSize() == 2));
        // Sent under MainActivityNew's class hash code, the key the screen's handler uses.
        HandlerManager.getInstance().sendEmptyMessage(MainActivityNew.class.hashCode(), 4236); // the screen lists both
        shadowOf(Looper.getMainLooper()).idle();
        // Reset so the connect line below must be new.
        seen.reset();
        Intent read = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[]{memory[0]});
        screen.newIntent(read);
        assertTrue(receiverSaw("connect from 127.0.0.1"));
        assertTrue(until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null
                && shadowOf(activity).peekNextStartedActivityForResult().requestCode == 17));
        // The consent result answers that request, and mirroring then starts.
        shadowOf(activity).receiveResult(started(activity, 17), Activity.RESULT_OK, consent());
        assertTrue(receiverSaw("mirror stream connected"));
        stopMirror();

        GlobalData.setCurrentSelectedIp(null); // a new screen, no device listed yet: the read waits for one
        GlobalData.clearDevices();
        ActivityController<MainActivityNew> next = Robolectric.buildActivity(MainActivityNew.class).setup();
        opened.add(next);
        next.newIntent(read);
        assertEquals(null, GlobalData.CURRENT_SELECTED_IP);
    }

    @Test
    public void overlayAndConsentS4StartMirrorOrTellTheScreens() {
        ActivityController<MainActivityNew> screen = open();
        assertTrue(until(() -> screen.get().deviceSelectDialog != null && screen.get().deviceSelectDialog.isShowing()));
        // Selected directly so MirrorActivity has a device to mirror to.
        GlobalData.setCurrentSelectedIp("127.0.0.2");
        seen.reset();
        ActivityController<MirrorActivity> mirror = Robolectric.buildActivity(MirrorActivity.class).setup();
        // With overlays allowed, MirrorActivity asks for consent at once (request code 129); an OK
        // result starts mirroring and finishes the activity.
        shadowOf(mirror.get()).receiveResult(started(mirror.get(), 129), Activity.RESULT_OK, consent());
        assertTrue(mirror.get().isFinishing());
        assertTrue(receiverSaw("mirror stream connected"));
        stopMirror();

        ShadowSettings.setCanDrawOverlays(false); // allowed on the settings screen: the capture consent follows
        mirror = Robolectric.buildActivity(MirrorActivity.class).setup();
        // Turned back on before the settings screen returns cancelled, so the activity finds the
        // permission granted, stays open and asks for consent.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(mirror.get()).receiveResult(started(mirror.get(), 1001), Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(mirror.get().isFinishing());
        seen.reset();
        shadowOf(mirror.get()).receiveResult(started(mirror.get(), 129), Activity.RESULT_OK, consent());
        assertTrue(receiverSaw("mirror stream connected"));
        stopMirror();

        ShadowSettings.setCanDrawOverlays(false);
        mirror = Robolectric.buildActivity(MirrorActivity.class).setup();
        Intent settings = started(mirror.get(), 1001);
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        shadowOf(mirror.get()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // Still denied on return: the activity sends what 4110 through HandlerManager and
        // finishes.
        assertTrue(until(() -> messages.stream().anyMatch(m -> m.what == 4110)));
        assertTrue(mirror.get().isFinishing());
    }

    @Test
    public void qrResultS2JoinsItsWifiOrSaysWhy() {
        MainActivityNew activity = open().get();
        WifiManager wifi = app.getSystemService(WifiManager.class);
        // Each row holds the scanned text, then the SSID and password it must give. %2520 ends as
        // a space and %25 as one %, while the WIFI: form keeps p+w%41<i>& as written.
        String[][] codes = {{"http://t.cn/x?qc=1&n=home%2520net&p=pw1", "home net", "pw1"}, {"http://t.cn/x?qc=1&s=office&p=pw2", "office", "pw2"},
                {"http://t.cn/x?ssid=lab&pwd=pw3", "lab", "pw3"}, {"WIFI:S:cafe;P:p+w%41<i>&;;", "cafe", "p+w%41<i>&"},
                {"http://t.cn/x?qc=1&n=lab%25&p=pw5", "lab%", "pw5"}};
        for (String[] code : codes) {
            // Request code 0 delivers the scan result to onActivityResult; each code must add a
            // network with quoted SSID and key and enable it.
            shadowOf(activity).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("result", code[0]));
            List<WifiConfiguration> joined = wifi.getConfiguredNetworks();
            WifiConfiguration last = joined.get(joined.size() - 1);
            assertEquals("\"" + code[1] + "\"", last.SSID);
            assertEquals("\"" + code[2] + "\"", last.preSharedKey);
            assertEquals(last.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // "<unknown ssid>": the phone may not tell
        assertEquals(null, activity.connectWifiDialog);
        // Now the phone reports 'home' while the code asks for 'cafe', so 21 s later the dialog
        // stays up naming cafe and its password.
        WifiInfo home = ShadowWifiInfo.newInstance();
        shadowOf(home).setSSID("home");
        shadowOf(wifi).setConnectionInfo(home);
        shadowOf(activity).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("result", codes[3][0]));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21)); // the phone never got onto cafe
        assertTrue(activity.connectWifiDialog.isShowing());
        assertTrue(((TextView) activity.connectWifiDialog.findViewById(R.id.tv_wifi_info)).getText().toString().endsWith("cafe\nPassword: p+w%41<i>&"));

        // Text that is not a Wi-Fi code opens the result dialog showing it unchanged, % included,
        // with the check_ap_status hint.
        shadowOf(activity).callOnActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("result", "hello 100%"));
        assertTrue(activity.qrResultDialog.isShowing());
        assertEquals("hello 100%", ((TextView) activity.qrResultDialog.findViewById(R.id.tv_url)).getText().toString());
        assertEquals(Html.fromHtml(activity.getString(R.string.check_ap_status, activity.getString(R.string.window_dialog_tip_click))).toString(),
                ((TextView) activity.qrResultDialog.findViewById(R.id.tv_hint)).getText().toString());
    }

    @Test
    public void screenS1OpensConnectsMirrorsAndExits() {
        MainActivityNew activity = open().get();
        assertEquals(activity.getString(R.string.app_name), ((TextView) activity.findViewById(R.id.title_textView)).getText());
        GridView screenGrid = activity.findViewById(R.id.screen_projection_function_gridView);
        // Three tiles; tile 0 mirrors and tile 1 opens media, as used below.
        assertEquals(3, screenGrid.getAdapter().getCount());

        seen.reset();
        // The device tip opens the dialog; until() waits for it to list exactly one receiver.
        activity.findViewById(R.id.rl_device_tip).performClick();
        assertTrue(until(() -> activity.deviceSelectDialog != null && activity.deviceSelectDialog.isShowing()
                && ((ListView) activity.deviceSelectDialog.findViewById(R.id.lv_devices)).getCount() == 1));
        ListView list = activity.deviceSelectDialog.findViewById(R.id.lv_devices);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Living room", ((TextView) row.findViewById(R.id.tvIP)).getText().toString());
        // The row click selects the receiver and OK connects to it.
        row.performClick();
        activity.deviceSelectDialog.findViewById(R.id.dialog_ok).performClick();
        assertTrue(receiverSaw("connect from 127.0.0.1"));
        assertTrue(until(() -> "127.0.0.2".equals(GlobalData.CURRENT_SELECTED_IP)));

        click(screenGrid, 0);
        // Tile 0 asks for capture consent under code 17; after the answer, mirroring starts and
        // the tile reads stop_screen.
        shadowOf(activity).receiveResult(started(activity, 17), Activity.RESULT_OK, consent());
        assertTrue(receiverSaw("mirror stream connected"));
        assertTrue(until(() -> activity.getString(R.string.stop_screen).equals(
                ((TextView) screenGrid.getAdapter().getView(0, null, screenGrid).findViewById(R.id.item_function_textView)).getText().toString())));

        click(screenGrid, 1); // media, while mirroring
        // While mirroring, the media tile must send what 4100 with arg1 0 and arg2 1.
        assertTrue(until(() -> messages.stream().anyMatch(m -> m.what == 4100 && m.arg1 == 0 && m.arg2 == 1)));

        seen.reset();
        // Tile 0 again now stops mirroring.
        click(screenGrid, 0);
        assertTrue(receiverSaw("command 5 "));

        // Back calls System.exit(0); this manager allows everything else, including its removal in
        // finally, but turns exit into a SecurityException so the JVM stays up and the status can
        // be checked.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            activity.findViewById(R.id.back_textView).performClick();
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
        // On the back path the screen also disconnected and the service stop was recorded.
        assertTrue(receiverSaw("disconnect from 127.0.0.1"));
        assertEquals(UdpService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
