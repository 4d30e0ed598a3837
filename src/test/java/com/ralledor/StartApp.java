package com.ralledor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.Image;
import android.media.ImageReader;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torsavel.RealSleepClock;
import com.torsavel.receiver.CastReceiver;

import device.RemoteCtrlServer;

import io.flutter.plugin.platform.PlatformView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import mediastore.MediaStoreProvider;
import onvifcam.Camera;

/**
 * The README's start command: starts the app under Robolectric and plays the host with the calls in
 * the file named by -Dcalls, one a line: {@code <channel> <method> [JSON arguments]} (Flutter's Dart
 * side), {@code wait <ms>}, {@code view <viewType> [JSON]}, {@code touch <id> <down|move|up> <x> <y>},
 * {@code open <activity class>}, {@code shot <file.png>}; # starts a comment. It also plays the phone
 * (its state, media scanner, window surfaces, display) and the person who grants screen capture.
 * Not a test: run it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for Bitmaps (OCR, shot)
@Config(shadows = RealSleepClock.class)
public class StartApp {
    private DartSide dart;
    private final List<ActivityController<? extends Activity>> opened = new ArrayList<>();
    private final List<View> views = new ArrayList<>();
    private final Map<SurfaceView, ImageReader> surfaces = new HashMap<>();
    /** What each surface shows: the last picture posted to it. */
    private final Map<SurfaceView, Bitmap> shown = new HashMap<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private long touchDown;

    @Test
    public void run() throws Exception {
        // The phone: its ANDROID_ID and mounted external storage.
        Phone.setUp(System.getProperty("androidId", "9774d56d682e549c"));
        // The casting receiver (stand-in) on its own loopback address; discovery is sent there.
        System.setProperty("torsavel.broadcast", "127.0.0.2");
        new CastReceiver("127.0.0.2", "Receiver", 1280, 720, 7, "").start();
        // The remote-control page's server (stand-in) for startCtrl's htmlUrl, screens on ports 5901 and 5902.
        RemoteCtrlServer remoteCtrl = new RemoteCtrlServer(Integer.getInteger("remoteCtrlPort", 18090), 5900, 5901, 5902);
        // Android's media provider (stand-in) for the casting plug-in's media lists, filled as a
        // phone's media scanner does from the folder -Dmedia names.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        if (System.getProperty("media") != null) {
            try (Stream<java.nio.file.Path> files = Files.walk(Paths.get(System.getProperty("media")))) {
                files.filter(Files::isRegularFile).sorted().forEach(file -> {
                    Phone.scan(file.toFile());
                    System.out.println("media scanned " + file);
                });
            }
        }
        dart = new DartSide();
        dart.print = true;
        host();
        // The video plug-in's stand-in camera: rtsp://127.0.0.1:<camera.port>/... connects here.
        java.net.ServerSocket rtspCamera = new java.net.ServerSocket(Integer.getInteger("camera.port", 8554), 5,
                java.net.InetAddress.getLoopbackAddress());
        // The MediaCodec player's stand-in stream server: ws://127.0.0.1:<stream.port>/... sends H.264 units.
        new wsstream.StreamServer(Integer.getInteger("stream.port", 8555)).start();
        long timeout = Long.getLong("replyTimeout", 15000);
        // The stand-in ONVIF cameras for nova_ptz_ctrl, on 127.0.0.1 from port -Dcameras.port (18081) on.
        List<Camera> cameras = Camera.startSet(Integer.getInteger("cameras.port", 18081));
        cameras.forEach(camera -> System.out.println("camera " + camera));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            switch (parts[0]) {
                case "wait":
                    live(() -> false, Long.parseLong(parts[1]));
                    break;
                case "view":
                    view(parts[1], parts.length > 2 ? DartSide.fromJson(parts[2]) : null);
                    break;
                case "touch":
                    touch(line.split("\\s+"));
                    break;
                case "open":
                    // As a caller starts one of the app's activities; host() opens it.
                    System.out.println("open " + parts[1]);
                    RuntimeEnvironment.getApplication().startActivity(new Intent(RuntimeEnvironment.getApplication(),
                            Class.forName(parts[1])).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    break;
                case "shot":
                    shot(new File(parts[1]));
                    break;
                default:
                    Object arguments = parts.length > 2 ? DartSide.fromJson(parts[2]) : null;
                    System.out.println("dart -> " + line);
                    DartSide.Reply reply = dart.call(parts[0], parts[1], arguments, 0);
                    live(() -> reply.kind != null, timeout);
                    System.out.println("reply: " + reply);
            }
            live(() -> true, 0);
        }
        live(() -> false, Long.getLong("settle", 1000));
        opened.forEach(controller -> controller.pause().stop().destroy());
        dart.controller.pause().stop().destroy();
        cameras.forEach(Camera::stop);
        DartSide.runUntil(() -> false, 500);
        remoteCtrl.stop();
        rtspCamera.close();
    }

    /** Runs the main looper with the app's clock going on (delayed messages come due), until cond holds. */
    private void live(DartSide.Condition cond, long ms) {
        DartSide.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            host();
            return cond.met();
        }, ms);
    }

    /**
     * The system's and the person's part, which Robolectric only records: runs the services the app
     * starts (the casting SDK's UdpService) until they are stopped, opens the app's own activities it starts and ends the
     * finished ones, allows the overlay and grants the screen capture an activity asks for, and gives surfaces to the
     * SurfaceViews on the screen.
     */
    private void host() {
        try {
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                String name = i.getComponent().getClassName();
                System.out.println("started service " + name);
                ServiceController<? extends Service> running = services.get(name);
                if (running == null) {
                    services.put(name, running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create());
                }
                running.withIntent(i).startCommand(0, ++startId);
            }
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> stopped = services.remove(i.getComponent().getClassName());
                if (stopped != null) {
                    System.out.println("stopped service " + i.getComponent().getClassName());
                    stopped.destroy();
                }
            }
            for (ShadowActivity.IntentForResult started; (started = shadowOf(dart.activity).getNextStartedActivityForResult()) != null; ) {
                Intent i = started.intent;
                if (i.getComponent() != null && i.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
                    System.out.println("started " + i.getComponent().getClassName());
                    opened.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
                } else if (Settings.ACTION_MANAGE_OVERLAY_PERMISSION.equals(i.getAction())) {
                    // The overlay-permission screen: the person switches it on and goes back.
                    Activity asking = front();
                    ShadowSettings.setCanDrawOverlays(true);
                    System.out.println("overlay allowed for " + asking.getClass().getName());
                    shadowOf(asking).receiveResult(i, Activity.RESULT_CANCELED, null);
                } else if (started.requestCode >= 0) {
                    // A system screen started for a result: the person consents (a capture grant).
                    Activity asking = front();
                    System.out.println("granted " + i.getComponent() + " to " + asking.getClass().getName());
                    shadowOf(asking).receiveResult(i, Activity.RESULT_OK, Phone.projectionGrant());
                } else {
                    System.out.println("not opened (not the app's): " + i);
                }
            }
            for (Iterator<ActivityController<? extends Activity>> it = opened.iterator(); it.hasNext(); ) {
                ActivityController<? extends Activity> controller = it.next();
                if (controller.get().isFinishing()) {
                    controller.pause().stop().destroy();
                    it.remove();
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        List<View> windows = new ArrayList<>();
        windows.add(dart.activity.getWindow().getDecorView());
        opened.forEach(controller -> windows.add(controller.get().getWindow().getDecorView()));
        windows.forEach(this::giveSurfaces);
        // The display takes the pictures posted to the surfaces, one a turn.
        surfaces.forEach((view, screen) -> {
            Image image = screen.acquireNextImage();
            if (image != null) {
                Image.Plane plane = image.getPlanes()[0];
                Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(), Bitmap.Config.ARGB_8888);
                rows.copyPixelsFromBuffer(plane.getBuffer());
                shown.put(view, Bitmap.createBitmap(rows, 0, 0, image.getWidth(), image.getHeight()));
                image.close();
            }
        });
    }

    private void giveSurfaces(View view) {
        if (view instanceof SurfaceView && view.isAttachedToWindow() && view.getWidth() > 0 && !surfaces.containsKey(view)) {
            surfaces.put((SurfaceView) view, Phone.giveSurface((SurfaceView) view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                giveSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The activity in front: the last one opened that is still open, else the Flutter activity. */
    private Activity front() {
        return opened.isEmpty() ? dart.activity : opened.get(opened.size() - 1).get();
    }

    /** A platform view made through the engine's registry, as an AndroidView does, laid out over the Flutter activity. */
    private void view(String viewType, Object arguments) {
        PlatformView view = dart.activity.getFlutterEngine().getPlatformViewRegistry().createView(dart.activity, viewType, arguments);
        if (view == null) {
            System.out.println("view: no factory for " + viewType);
            return;
        }
        views.add(view.getView());
        dart.activity.addContentView(view.getView(), new ViewGroup.LayoutParams(-1, -1));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("view " + (views.size() - 1) + ": " + viewType + " " + view.getView().getClass().getName()
                + " " + view.getView().getWidth() + "x" + view.getView().getHeight());
    }

    /** touch <id> <down|move|up> <x> <y>: a touch Flutter forwards to the platform view, in its coordinates. */
    private void touch(String[] parts) {
        int action = parts[2].equals("down") ? MotionEvent.ACTION_DOWN : parts[2].equals("up") ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            touchDown = now;
        }
        MotionEvent event = MotionEvent.obtain(touchDown, now, action, Float.parseFloat(parts[3]), Float.parseFloat(parts[4]), 0);
        System.out.println("touch " + parts[1] + " " + parts[2] + " at " + parts[3] + ", " + parts[4] + ": "
                + (views.get(Integer.parseInt(parts[1])).dispatchTouchEvent(event) ? "handled" : "not handled"));
        event.recycle();
    }

    /**
     * What the front activity shows, its surfaces' pictures and the dialog open over it (dimmed behind,
     * centred), as a PNG.
     */
    private void shot(File file) throws Exception {
        View screen = front().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        shown.forEach((view, picture) -> {
            if (view.isAttachedToWindow() && view.getRootView() == screen) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                canvas.drawBitmap(picture, null, new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()), null);
            }
        });
        Dialog dialog = ShadowDialog.getLatestDialog();
        String over = "";
        if (dialog != null && dialog.isShowing()) {
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            if ((attributes.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (attributes.dimAmount * 255), 0, 0, 0));
            }
            View window = dialog.getWindow().getDecorView();
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
            over = " with " + dialog.getClass().getName();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("shot " + file + ": " + front().getClass().getName() + over + ", " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
