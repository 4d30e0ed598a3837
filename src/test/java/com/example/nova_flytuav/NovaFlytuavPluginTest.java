package com.example.nova_flytuav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.ralledor.DartSide;
import com.torsavel.RealSleepClock;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Jobs C1-C12 through the nova_flytuav channel, as Dart calls it, against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // pixels on the mirror view's surface
public class NovaFlytuavPluginTest {
    static final String CHANNEL = "nova_flytuav";
    static CastReceiver receiver;
    static final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    DartSide dart;

    @BeforeClass
    public static void receiver() throws Exception {
        System.setProperty("torsavel.broadcast", "127.0.0.2");
        receiver = new CastReceiver("127.0.0.2", "Hall", 1280, 720, 8, "");
        receiver.out = new PrintStream(seen, true);
        receiver.start();
    }

    @AfterClass
    public static void stopReceiver() {
        receiver.stop();
    }

    /** Runs the main looper with its clock going on (delayed messages come due), until cond holds. */
    static boolean live(DartSide.Condition cond) {
        return live(cond, 8000);
    }

    static boolean live(DartSide.Condition cond, long ms) {
        return DartSide.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return cond.met();
        }, ms);
    }

    static boolean receiverSaw(String line) {
        return live(() -> seen.toString().contains(line));
    }

    Object call(String method, String json) throws Exception {
        DartSide.Reply reply = dart.call(CHANNEL, method, json == null ? null : DartSide.fromJson(json));
        assertEquals(method + ": " + reply, "success", reply.kind);
        return reply.value;
    }

    /** A call Dart makes without waiting for an answer (the plug-in sends none). */
    void send(String method, String json) throws Exception {
        dart.call(CHANNEL, method, json == null ? null : DartSide.fromJson(json), 0);
    }

    boolean dartTold(String message) {
        return live(() -> dart.dartCalls.stream().anyMatch(c -> c.method.equals("receiveMessage")
                && c.channel.equals(CHANNEL) && c.arguments.toString().contains("\"message\":\"" + message + "\"")));
    }

    File file(String name, int size) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void castingJobsThroughTheChannel() throws Exception {
        // C1: the plug-in starts the SDK's service when attached
        dart = new DartSide();
        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(UdpService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(UdpService.class, service).create().startCommand(0, 1);

        // C2: the scan finds the receiver (the SDK takes one scan per 1.5 s of uptime); connectDevice
        // answers after its 500 ms debounce
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        send("scanDevices", null);
        assertTrue(live(() -> !FlyTuManager.getInstance().getDeviceInfoList().isEmpty()));
        assertEquals(2, new JSONObject((String) connect("127.0.0.9")).getInt("code"));
        assertEquals(0, new JSONObject((String) connect("127.0.0.2")).getInt("code"));
        assertTrue(receiverSaw("connect from 127.0.0.1"));

        // C3
        assertEquals("127.0.0.2", call("getCurrentIp", null));
        assertEquals(0, call("getMirrorStatus", null));

        // C4: consent through EmptyActivity, then the mirror stream reaches the receiver
        assertEquals(0, call("startMirror", null));
        Intent consent = shadowOf(dart.activity).getNextStartedActivity();
        ActivityController<EmptyActivity> empty = Robolectric.buildActivity(EmptyActivity.class, consent).setup();
        Intent capture = shadowOf(empty.get()).getNextStartedActivityForResult().intent;
        shadowOf(empty.get()).receiveResult(capture, Activity.RESULT_OK, projectionGrant());
        assertTrue(empty.get().isFinishing());
        assertTrue(receiverSaw("mirror stream connected"));
        assertTrue(receiverSaw(": H.264 unit type 5")); // the encoder's pictures
        assertTrue(dartTold("START_MIRROR")); // C12
        assertTrue(live(() -> TFFMobileApi.getInstance().getMirrorStatus() == 1, 20000));
        assertEquals(1, call("getMirrorStatus", null));
        assertEquals(0, call("stopMirror", null));
        assertTrue(receiverSaw("command 5 ("));

        // C6: files the run put in the media store
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        File clip = file("clip.mp4", 4096), photo = file("photo.jpg", 100), report = file("report.pdf", 2048);
        insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip, "video/mp4");
        insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo, "image/jpeg");
        insert(MediaStore.Files.getContentUri("external"), report, "application/pdf");
        JSONObject videos = new JSONObject((String) call("getMediaFiles", "{\"mediaType\": 1, \"index\": 0, \"size\": 10}"));
        assertEquals(1, videos.getInt("total"));
        assertEquals("clip.mp4", videos.getJSONArray("data").getJSONObject(0).getString("fileName"));
        JSONObject photos = new JSONObject((String) call("getMediaFiles", "{\"mediaType\": 3, \"index\": 0, \"size\": 10}"));
        assertEquals(photo.getPath(), photos.getJSONArray("data").getJSONObject(0).getString("url"));
        JSONObject docs = new JSONObject((String) call("getDocFiles", "{\"index\": 0, \"size\": 10}"));
        assertEquals("pdf", docs.getJSONArray("data").getJSONObject(0).getString("docType"));
        assertEquals(2048, docs.getJSONArray("data").getJSONObject(0).getLong("docSize"));
        ShadowEnvironment.addExternalDir("sdcard"); // Environment's user storage, which Robolectric leaves empty
        assertEquals(true, call("canManagerAllFiles", null));

        // C8: the receiver's screen in the mirror platform view, its pictures drawn on the view's surface
        PlatformViewRegistry views = dart.activity.getFlutterEngine().getPlatformViewRegistry();
        ViewGroup mirror = (ViewGroup) views.createView(dart.activity, "platform_flytu_view",
                DartSide.fromJson("{\"viewType\": 1, \"x\": 0.0, \"y\": 0.0, \"w\": 640.0, \"h\": 360.0}")).getView();
        dart.activity.addContentView(mirror, new ViewGroup.LayoutParams(-1, -1));
        call("startServerScreenPlay", null);
        assertTrue(receiverSaw("server screen stream opened"));
        ViewGroup container = (ViewGroup) mirror.getChildAt(0);
        assertEquals(1, container.getChildCount());
        // the window gives the view's SurfaceView its surface (Robolectric's holder has none)
        SurfaceView screen = (SurfaceView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
        ImageReader surface = ImageReader.newInstance(64, 36, PixelFormat.RGBA_8888, 2);
        shadowOf(screen).getFakeSurfaceHolder().getCallbacks().forEach(c -> c.surfaceCreated(new ShadowSurfaceView.FakeSurfaceHolder() {
            public Surface getSurface() {
                return surface.getSurface();
            }
        }));
        byte[] pixel = MirrorAndServerScreenTest.drawn(surface); // one of the receiver's greys (40 and up)
        assertTrue(Arrays.toString(pixel), (pixel[0] & 0xff) >= 37 && Math.abs(pixel[0] - pixel[1]) <= 3 && Math.abs(pixel[1] - pixel[2]) <= 3);
        call("stopServerScreenPlay", null);
        assertEquals(0, container.getChildCount());

        // C9: remote control, a key, the mouse pad
        send("startRemoteControl", null);
        assertTrue(receiverSaw("remote control start"));
        assertTrue(dartTold("REMOTE_CONTROL_READY"));
        call("sendRemoteCmd", "{\"cmdValue\": 4}");
        assertTrue(receiverSaw("remote key 4"));
        touch(views.createView(dart.activity, "platform_flytu_view", DartSide.fromJson("{\"viewType\": 2}")).getView());
        assertTrue(receiverSaw("mouse event AIRMOUSEEVNET "));
        touch(views.createView(dart.activity, "platform_flytu_view", DartSide.fromJson("{\"viewType\": 3}")).getView());
        assertTrue(receiverSaw("touch pad: 1 pointer(s), action 0 at 480, 360"));

        // C10 and C11 are not on the channel: the SDK as the app holds it
        TFFMobileApi.getInstance().sendCameraStatusChange(1);
        assertTrue(receiverSaw("camera status 1"));
        assertEquals(0, TFFMobileApi.getInstance().startSnapshot(0, (id, data) -> { }));
        assertTrue(receiverSaw("snapshot from"));
        assertEquals(0, TFFMobileApi.getInstance().stopSnapshot());
        FlyTuManager.getInstance().requestServerAppList(List.of("android.intent.category.LAUNCHER"));
        assertTrue(receiverSaw("app list request"));
        FlyTuManager.getInstance().startServerApp("com.example.notes");

        // C7: a modified date in milliseconds arrives as a Long
        assertEquals(0, call("startDocument", "{\"path\": \"" + report + "\", \"size\": 2048, \"modifiedDate\": 1700000000000}"));
        assertTrue(receiverSaw("fetched 2048 bytes from http://127.0.0.1:6898/report.pdf"));

        // C5: the receiver fetches the file made for the run from FileWebServer
        assertEquals(0, call("startMedia", "{\"mediaType\": 1, \"path\": \"" + clip + "\"}"));
        assertTrue(receiverSaw("fetched 4096 bytes from http://127.0.0.1:6898/clip.mp4"));
        assertTrue(dartTold("START_MOVIE")); // C12
        call("pause", null);
        assertTrue(receiverSaw("pause from"));
        call("resume", null);
        assertTrue(receiverSaw("resume from"));
        call("seek", "{\"progress\": 30}");
        assertTrue(receiverSaw("command 33 (movie type 1"));
        call("setMediaVol", "{\"type\": 1}");
        assertTrue(receiverSaw("media volume type 0"));
        call("scalePhoto", "{\"center_x\": 0.5, \"center_y\": 0.25, \"photo_percent\": 2.0}");
        assertTrue(receiverSaw("command 35 (movie type 3"));
        call("stopMedia", null);
        assertTrue(receiverSaw("command 22 (movie type 1"));

        // C3: disconnect; C1: the activity's end stops the service
        call("disconnectDevice", "{\"devIp\": \"127.0.0.2\"}");
        dart.controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UdpService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    /** connectDevice's answer, which comes 500 ms after the last call. */
    Object connect(String ip) throws Exception {
        DartSide.Reply reply = new DartSide.Reply();
        dart.executor().send(CHANNEL, "connectDevice", DartSide.fromJson("{\"devIp\": \"" + ip + "\"}"), new io.flutter.plugin.common.MethodChannel.Result() {
            public void success(Object result) {
                reply.value = result;
                reply.kind = "success";
            }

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
        view.layout(0, 0, 400, 300);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
    }

    static void insert(Uri uri, File file, String mime) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /** The screen-capture grant Android hands back: a media projection token. */
    static Intent projectionGrant() {
        IMediaProjection[] projection = new IMediaProjection[1];
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection[0];
            }
        };
        projection[0] = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }
}
