package com.ralledor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.torsavel.RealSleepClock;
import com.torsavel.receiver.CastReceiver;

import device.RemoteCtrlServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;
import onvifcam.Camera;

/**
 * The README's start command: starts the app under Robolectric and plays the Dart side with the
 * calls in the file named by -Dcalls, one a line: {@code <channel> <method> [JSON arguments]}
 * ({@code wait <ms>} runs the app for a while; # starts a comment). Not a test: run it alone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // real pixels for Bitmaps (OCR)
@Config(shadows = RealSleepClock.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        // The casting receiver (stand-in) on its own loopback address; discovery is sent there.
        System.setProperty("torsavel.broadcast", "127.0.0.2");
        new CastReceiver("127.0.0.2", "Receiver", 1280, 720, 7, "").start();
        // The remote-control page's server (stand-in) for startCtrl's htmlUrl, screens on ports 5901 and 5902.
        RemoteCtrlServer remoteCtrl = new RemoteCtrlServer(Integer.getInteger("remoteCtrlPort", 18090), 5900, 5901, 5902);
        List<ActivityController<? extends Activity>> opened = new ArrayList<>();
        // Android's media provider (stand-in) for the casting plug-in's media lists.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        DartSide dart = new DartSide();
        dart.print = true;
        startServices();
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
            if (parts[0].equals("wait")) {
                live(() -> false, Long.parseLong(parts[1]));
                continue;
            }
            Object arguments = parts.length > 2 ? DartSide.fromJson(parts[2]) : null;
            System.out.println("dart -> " + line);
            DartSide.Reply reply = dart.call(parts[0], parts[1], arguments, 0);
            live(() -> reply.kind != null, timeout);
            System.out.println("reply: " + reply);
            startServices();
            // Robolectric only records the activities the app starts: open them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("started " + i.getComponent().getClassName());
                opened.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
            }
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
    static void live(DartSide.Condition cond, long ms) {
        DartSide.runUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            return cond.met();
        }, ms);
    }

    /** Robolectric only records the services the app starts (the casting SDK's UdpService): run them. */
    static void startServices() throws Exception {
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            System.out.println("started service " + i.getComponent().getClassName());
            Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i).create().startCommand(0, 1);
        }
    }
}
