/*
 * Drives the plug-in end to end in one test. A CastReceiver on a second loopback address is
 * started once for the class, and everything it prints is collected in seen. Calls go through
 * DartSide's messenger as Dart would send them. Each job is checked by running the main looper
 * until the receiver's output, or a call the app made back to Dart, shows the expected text. The
 * steps share the DartSide, the receiver and the SDK singletons, so they must run in the order
 * written: connect before mirroring, scanning before listing or casting, and disconnect last.
 */
package com.example.nova_flytuav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ralledor.DartSide;
import com.ralledor.Phone;
import com.torsavel.RealSleepClock;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.AppDataInfo;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.component.play.MirrorAndServerScreenTest;
import com.torsavel.mobile.sdk.TFFMobileApi;
import com.torsavel.receiver.CastReceiver;
import com.video.FlyTuManager;
import com.video.view.EmptyActivity;

import io.flutter.plugin.platform.PlatformViewRegistry;

import mediastore.MediaStoreProvider;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Jobs C1-C12 through the nova_flytuav channel, as Dart calls it, against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pixels on the mirror view's surface
public class NovaFlytuavPluginTest {
    static final String CHANNEL = "nova_flytuav";
    static CastReceiver receiver;
    /**
     * This is static because the receiver lives for the whole class. It keeps the run's entire
     * output, so checks search all of it and not only lines printed since the last step.
     */
    static final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    DartSide dart;

    @BeforeClass
    public static void receiver() throws Exception {
        // This is set before the receiver starts. It names the address discovery is sent to, which
        // matches the receiver's own address.
        System.setProperty("torsavel.broadcast", "127.0.0.2");
        receiver = new CastReceiver("127.0.0.2", "Hall", 1280, 720, 8, "");
        // Autoflush pushes each printed line into seen straight away, so the polling in
        // receiverSaw can see it.
        receiver.out = new PrintStream(seen, true);
        receiver.colour = 0x209020; // red and blue alike, so their order on the surface doesn't matter
        receiver.start();
    }

    @AfterClass
    public static void stopReceiver() {
        receiver.stop();
    }

    /** Runs the main looper with its clock going on (delayed messages come due), until cond holds. */
    static boolean live(DartSide.Condition cond) {
        // The wait defaults to 8 s. live returns false on timeout instead of throwing, so callers
        // wrap it in assertTrue.
        return live(cond, 8000);
    }

    static boolean live(DartSide.Condition cond, long ms) {
        return DartSide.runUntil(() -> {
            // idleFor moves the looper's clock 10 ms each round, so delayed messages come due.
            // runUntil also sleeps 10 ms of real time between rounds, so a 500 ms delay takes
            // about 50 rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return cond.met();
        }, ms);
    }

    static boolean receiverSaw(String line) {
        // A line printed by an earlier step also satisfies the check, because the search covers
        // all output so far.
        return live(() -> seen.toString().contains(line));
    }

    Object call(String method, String json) throws Exception {
        // A null json sends null arguments, not an empty map.
        DartSide.Reply reply = dart.call(CHANNEL, method, json == null ? null : DartSide.fromJson(json));
        // This fails on an error or notImplemented reply. It also fails when no reply comes within
        // DartSide's default 10 s, because kind is then still null.
        assertEquals(method + ": " + reply, "success", reply.kind);
        return reply.value;
    }

    boolean dartTold(String message) {
        // The match relies on the arguments' toString containing the literal text
        // "message":"<name>". Any other rendering would let the wait run out and return false.
        return live(() -> dart.dartCalls.stream().anyMatch(c -> c.method.equals("receiveMessage")
                && c.channel.equals(CHANNEL) && c.arguments.toString().contains("\"message\":\"" + message + "\"")));
    }

    File file(String name, int size) throws Exception {
        // This writes size zero bytes into the app's external files directory. These sizes are
        // what later checks compare, such as 2048 for report.pdf's docSize and the receiver's
        // fetched byte count.
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void castingJobsThroughTheChannel() throws Exception {
        // C1: the plug-in starts the SDK's service when attached
        dart = new DartSide();
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records the start intent, so the test builds and starts UdpService
        // itself from that intent.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UdpService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UdpService.class, service).create().startCommand(0, 1);

        // C2: the scan finds the receiver (the SDK takes one scan per 1.5 s of uptime); connectDevice
        // answers after its 500 ms debounce
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        call("scanDevices", null);
        assertTrue(live(() -> !FlyTuManager.getInstance().getDeviceInfoList().isEmpty()));
        // An address nothing listens on is answered with code 2, and the receiver's address with
        // 0. Each connect runs the looper until its debounced answer arrives.
        assertEquals(2, new JSONObject((String) connect("127.0.0.9")).getInt("code"));
        assertEquals(0, new JSONObject((String) connect("127.0.0.2")).getInt("code"));
        // The receiver logs the peer address the app connects from.
        assertTrue(receiverSaw("connect from 127.0.0.1"));

        // C3
        assertEquals("127.0.0.2", call("getCurrentIp", null));
        // two calls inside the debounce: the first is answered as replaced, the second finds the device selected
        DartSide.Reply first = dart.call(CHANNEL, "connectDevice", DartSide.fromJson("{\"devIp\": \"127.0.0.2\"}"), 0);
        // first was sent with a zero timeout, so dart.call returned after about one looper round
        // with no reply. This second connect, sent within the 500 ms, is answered 0.
        assertEquals(0, new JSONObject((String) connect("127.0.0.2")).getInt("code"));
        // first's reply arrived while connect ran the looper. Code 3 marks the call that was
        // replaced.
        assertEquals(3, new JSONObject((String) first.value).getInt("code"));
        // Status is 0 while no mirror is running; it reads 1 once the stream is up.
        assertEquals(0, call("getMirrorStatus", null));

        // C4: consent through EmptyActivity (asked for by the library call too), then the mirror stream reaches the receiver
        ShadowSettings.setCanDrawOverlays(true);
        // Taking this intent off the application's record keeps it apart from the one the channel
        // call below starts from the Flutter activity.
        FlyTuManager.getInstance().startMirror();
        assertEquals(EmptyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, call("startMirror", null));
        Intent consent = shadowOf(dart.activity).getNextStartedActivity();
        // setup takes EmptyActivity through create, start and resume. The intent it then starts
        // for a result is the screen-capture request answered next.
        ActivityController<EmptyActivity> empty = Robolectric.buildActivity(EmptyActivity.class, consent).setup();
        Intent capture = shadowOf(empty.get()).getNextStartedActivityForResult().intent;
        // The request is answered as a consenting person would answer it, with a projection grant.
        // EmptyActivity is expected to finish afterwards.
        shadowOf(empty.get()).receiveResult(capture, Activity.RESULT_OK, Phone.projectionGrant());
        assertTrue(empty.get().isFinishing());
        assertTrue(receiverSaw("mirror stream connected"));
        assertTrue(receiverSaw(": H.264 unit type 5")); // the encoder's pictures
        assertTrue(dartTold("START_MIRROR")); // C12
        // This allows 20 s, longer than live's default 8 s.
        assertTrue(live(() -> TFFMobileApi.getInstance().getMirrorStatus() == 1, 20000));
        assertEquals(1, call("getMirrorStatus", null));
        assertEquals(0, call("stopMirror", null));
        assertTrue(receiverSaw("command 5 ("));

        // C6: files the run put in the media store
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File clip = file("clip.mp4", 4096), photo = file("photo.jpg", 100), report = file("report.pdf", 2048);
        // Phone.scan picks the store table from the MIME type the name suggests: the .mp4 goes to
        // video, the .jpg to images, and the .pdf to the general files table.
        Phone.scan(clip);
        Phone.scan(photo);
        Phone.scan(report);
        JSONObject videos = new JSONObject((String) call("getMediaFiles", "{\"mediaType\": 1, \"index\": 0, \"size\": 10}"));
        // The total is 1 because clip.mp4 is the only file scanned into the video table. mediaType
        // 1 lists videos here and 3 lists photos, with index and size paging the result.
        assertEquals(1, videos.getInt("total"));
        assertEquals("clip.mp4", videos.getJSONArray("data").getJSONObject(0).getString("fileName"));
        JSONObject photos = new JSONObject((String) call("getMediaFiles", "{\"mediaType\": 3, \"index\": 0, \"size\": 10}"));
        assertEquals(photo.getPath(), photos.getJSONArray("data").getJSONObject(0).getString("url"));
        JSONObject docs = new JSONObject((String) call("getDocFiles", "{\"index\": 0, \"size\": 10}"));
        assertEquals("pdf", docs.getJSONArray("data").getJSONObject(0).getString("docType"));
        assertEquals(2048, docs.getJSONArray("data").getJSONObject(0).getLong("docSize"));
        // setUp mounts external storage. canManagerAllFiles then follows the app-op mode set below
        // for the app's uid and package: false under IGNORED, true under ALLOWED.
        Phone.setUp("a1b2c3");
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertEquals(false, call("canManagerAllFiles", null));
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertEquals(true, call("canManagerAllFiles", null));

        // C8: the receiver's screen in the mirror platform view, its pictures drawn on the view's surface
        PlatformViewRegistry views = dart.activity.getFlutterEngine().getPlatformViewRegistry();
        // viewType 1 with a 640x360 rectangle makes the mirror view. Its container stays empty
        // until the server screen is played.
        ViewGroup mirror = (ViewGroup) views.createView(dart.activity, "platform_flytu_view",
                DartSide.fromJson("{\"viewType\": 1, \"x\": 0.0, \"y\": 0.0, \"w\": 640.0, \"h\": 360.0}")).getView();
        // Adding the view to the activity's content attaches it and gives it a layout.
        dart.activity.addContentView(mirror, new ViewGroup.LayoutParams(-1, -1));
        call("startServerScreenPlay", null);
        assertTrue(receiverSaw("server screen stream opened"));
        ViewGroup container = (ViewGroup) mirror.getChildAt(0);
        // Playing the server screen adds one child to the container, and stopping it removes that
        // child; the count of 0 at the end checks this.
        assertEquals(1, container.getChildCount());
        // the window gives the view's SurfaceView its surface (Robolectric's holder has none)
        SurfaceView screen = (SurfaceView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        // The returned ImageReader holds the buffers the view renders into, so the drawn pixels
        // can be read back.
        ImageReader surface = Phone.giveSurface(screen);
        byte[] pixel = MirrorAndServerScreenTest.drawn(surface); // the receiver's screen colour
        // The ints widen to assertEquals' double overload with delta 3, so each channel may differ
        // from the receiver's colour by up to 3.
        assertEquals(0x20, pixel[0] & 0xff, 3);
        assertEquals(0x90, pixel[1] & 0xff, 3);
        assertEquals(0x20, pixel[2] & 0xff, 3);
        call("stopServerScreenPlay", null);
        assertEquals(0, container.getChildCount());

        // C9: remote control, a key, the mouse pad
        call("startRemoteControl", null);
        assertTrue(receiverSaw("remote control start"));
        assertTrue(dartTold("REMOTE_CONTROL_READY"));
        // cmdValue 4 reaches the receiver as remote key 4.
        call("sendRemoteCmd", "{\"cmdValue\": 4}");
        assertTrue(receiverSaw("remote key 4"));
        // A single press on a viewType 2 view is enough for the receiver to log a mouse event.
        touch(views.createView(dart.activity, "platform_flytu_view", DartSide.fromJson("{\"viewType\": 2}")).getView());
        assertTrue(receiverSaw("mouse event AIRMOUSEEVNET "));
        touch(views.createView(dart.activity, "platform_flytu_view", DartSide.fromJson("{\"viewType\": 3}")).getView());
        // In a viewType 3 view, the press at (100, 100) in 400x300 is logged at (480, 360), a
        // scale of 4.8 across and 3.6 down. That maps the view onto a 1920x1080 area.
        assertTrue(receiverSaw("touch pad: 1 pointer(s), action 0 at 480, 360"));

        // C10 and C11 are not on the channel: the SDK as the app holds it
        TFFMobileApi.getInstance().sendCameraStatusChange(1);
        assertTrue(receiverSaw("camera status 1"));
        List<String> snapshots = new CopyOnWriteArrayList<>();
        // The callback's id and Base64 picture are joined with a space. The lines below split them
        // apart again.
        assertEquals(0, TFFMobileApi.getInstance().startSnapshot(3, (id, data) -> snapshots.add(id + " " + data)));
        assertTrue(live(() -> !snapshots.isEmpty()));
        assertEquals("3", snapshots.get(0).split(" ")[0]);
        byte[] picture = Base64.decode(snapshots.get(0).split(" ")[1], Base64.DEFAULT);
        Bitmap snapshot = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        // Only the pixel count is compared, so 1280x720 and 720x1280 both pass.
        assertEquals(1280 * 720, snapshot.getWidth() * snapshot.getHeight());
        assertEquals(0, TFFMobileApi.getInstance().stopSnapshot());
        List<Object> appLists = new CopyOnWriteArrayList<>();
        // The app list arrives as a GET_APPS_SUCCESS message to the handlers registered with
        // HandlerManager. This one is keyed by the test class's hash code.
        HandlerManager.getInstance().addHandler(getClass().hashCode(), new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what == What.GET_APPS_SUCCESS) {
                    appLists.add(msg.obj);
                }
            }
        });
        FlyTuManager.getInstance().requestServerAppList(List.of("com.example.notes"));
        assertTrue(live(() -> !appLists.isEmpty()));
        // The receiver's list holds player and browser in that order. The package passed in the
        // request is not among them.
        assertEquals(List.of("com.example.player", "com.example.browser"),
                ((List<AppDataInfo>) appLists.get(0)).stream().map(a -> a.pkgName).collect(Collectors.toList()));
        FlyTuManager.getInstance().startServerApp("com.example.notes");
        assertTrue(receiverSaw("start app com.example.notes"));

        // C7: a modified date in milliseconds arrives as a Long
        assertEquals(0, call("startDocument", "{\"path\": \"" + report + "\", \"size\": 2048, \"modifiedDate\": 1700000000000}"));
        // The receiver downloads the document from the phone's file server on port 6898 and
        // receives all 2048 bytes.
        assertTrue(receiverSaw("fetched 2048 bytes from http://127.0.0.1:6898/report.pdf"));

        // C5: the receiver fetches the file made for the run from FileWebServer
        assertEquals(0, call("startMedia", "{\"mediaType\": 1, \"path\": \"" + clip + "\"}"));
        assertTrue(receiverSaw("fetched 4096 bytes from http://127.0.0.1:6898/clip.mp4"));
        assertTrue(dartTold("START_MOVIE")); // C12
        // This polls the SDK's own playing flag, not the receiver's output.
        assertTrue(live(com.torsavel.mobile.common.AppStatusManager::isVideoPlaying));
        call("pause", null);
        assertTrue(receiverSaw("pause from"));
        call("resume", null);
        assertTrue(receiverSaw("resume from"));
        call("seek", "{\"progress\": 30}");
        // Seeking to progress 30 reaches the receiver as command 33 with movie type 1.
        assertTrue(receiverSaw("command 33 (movie type 1"));
        call("setMediaVol", "{\"type\": 1}");
        // Type 1 on the channel arrives at the receiver as volume type 0.
        assertTrue(receiverSaw("media volume type 0"));
        call("scalePhoto", "{\"center_x\": 0.5, \"center_y\": 0.25, \"photo_percent\": 2.0}");
        // Scaling a photo goes out as command 35 with movie type 3.
        assertTrue(receiverSaw("command 35 (movie type 3"));
        call("stopMedia", null);
        assertTrue(receiverSaw("command 22 (movie type 1"));

        // C3: disconnect; C1: the activity's end stops the service
        call("disconnectDevice", "{\"devIp\": \"127.0.0.2\"}");
        // Ending the Flutter activity and then running the looper should make the plug-in stop
        // UdpService. Robolectric records that stop intent for the check that follows.
        dart.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UdpService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** connectDevice's answer, which comes 500 ms after the last call. */
    Object connect(String ip) throws Exception {
        // This waits with live, whose looper clock advances, so the 500 ms debounce can expire.
        // DartSide.call's wait only idles the looper.
        DartSide.Reply reply = new DartSide.Reply();
        dart.executor().send(CHANNEL, "connectDevice", DartSide.fromJson("{\"devIp\": \"" + ip + "\"}"), new io.flutter.plugin.common.MethodChannel.Result() {
            public void success(Object result) {
                reply.value = result;
                reply.kind = "success";
            }

            // Errors are not recorded. On an error reply, kind stays null, the wait runs out and
            // connect returns null.
            public void error(String code, String message, Object details) {
            }

            public void notImplemented() {
            }
        });
        live(() -> reply.kind != null);
        return reply.value;
    }

    /** A press on a platform view laid out at 400x300. */
    static void touch(View view) {
        // The view is laid out first so it has a size. The press at (100, 100) then lands a
        // quarter of the width and a third of the height in.
        view.layout(0, 0, 400, 300);
        // Only ACTION_DOWN is sent, and the receiver's logs are checked for that alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }
}
