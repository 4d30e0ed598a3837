package com.ralledor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import device.RemoteCtrlServer;
import com.torsavel.RealSleepClock;
import com.torsavel.receiver.CastReceiver;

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
import java.util.ArrayList;
import java.util.List;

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
        // The remote-control page's server (stand-in) for startCtrl's htmlUrl, screens on ports 5901 and 5902.
        RemoteCtrlServer remoteCtrl = new RemoteCtrlServer(Integer.getInteger("remoteCtrlPort", 18090), 5900, 5901, 5902);
        List<ActivityController<? extends Activity>> opened = new ArrayList<>();
        System.setProperty("torsavel.broadcast", "127.0.0.2");
        new CastReceiver("127.0.0.2", "Receiver", 1280, 720, 8, "").start();
        DartSide dart = new DartSide();
        dart.print = true;
        // The video plug-in's stand-in camera: rtsp://127.0.0.1:<camera.port>/... connects here.
        java.net.ServerSocket rtspCamera = new java.net.ServerSocket(Integer.getInteger("camera.port", 8554), 5,
                java.net.InetAddress.getLoopbackAddress());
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
                DartSide.runUntil(() -> false, Long.parseLong(parts[1]));
                continue;
            }
            Object arguments = parts.length > 2 ? DartSide.fromJson(parts[2]) : null;
            System.out.println("dart -> " + line);
            System.out.println("reply: " + dart.call(parts[0], parts[1], arguments, timeout));
            // Robolectric only records the activities the app starts: open them.
            for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                System.out.println("started " + i.getComponent().getClassName());
                opened.add(Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
            }
        }
        DartSide.runUntil(() -> false, Long.getLong("settle", 1000));
        opened.forEach(controller -> controller.pause().stop().destroy());
        dart.controller.pause().stop().destroy();
        cameras.forEach(Camera::stop);
        DartSide.runUntil(() -> false, 500);
        remoteCtrl.stop();
        rtspCamera.close();
    }
}
