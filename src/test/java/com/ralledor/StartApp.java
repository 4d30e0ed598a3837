package com.ralledor;

import com.torsavel.RealSleepClock;
import com.torsavel.receiver.CastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The README's start command: starts the app under Robolectric and plays the Dart side with the
 * calls in the file named by -Dcalls, one a line: {@code <channel> <method> [JSON arguments]}
 * ({@code wait <ms>} runs the app for a while; # starts a comment). Not a test: run it alone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
public class StartApp {
    @Test
    public void run() throws Exception {
        System.setProperty("torsavel.broadcast", "127.0.0.2");
        new CastReceiver("127.0.0.2", "Receiver", 1280, 720, 8, "").start();
        DartSide dart = new DartSide();
        dart.print = true;
        long timeout = Long.getLong("replyTimeout", 15000);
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
        }
        DartSide.runUntil(() -> false, Long.getLong("settle", 1000));
        dart.controller.pause().stop().destroy();
    }
}
