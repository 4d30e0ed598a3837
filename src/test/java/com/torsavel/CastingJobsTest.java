/*
 * Runs the casting SDK's jobs under Robolectric against two CastReceiver instances on loopback
 * addresses, an open one and a PIN-checked one, whose log lines collect in one buffer. start()
 * brings up one UdpService through TFFMobileApi for the class. Each test acts through the API,
 * then waits with DartSide.runUntil for a captured HandlerManager message or a receiver log line.
 * In name order sdkStartAndStopC1 runs last, building a fresh service and stopping it.
 */
package com.torsavel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralledor.DartSide;
import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.DeviceInfo;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.component.net.TcpClient;
import com.torsavel.mobile.component.net.UdpService;
import com.torsavel.mobile.sdk.TFFMobileApi;
import com.torsavel.mobile.ui.ClientApplication;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import org.robolectric.shadows.ShadowSystemClock;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Jobs C1-C3 through TFFMobileApi as FlyTuManager calls it, against the receiver stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealSleepClock.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CastingJobsTest {
    static CastReceiver receiver, pinReceiver;
    /**
     * Both receivers print here and nothing in this class resets it, so receiverSaw can also match
     * a line printed in an earlier test.
     */
    static final ByteArrayOutputStream seen = new ByteArrayOutputStream();
    /**
     * Copy-on-write so await can stream it while the handler adds copies.
     */
    final List<Message> messages = new CopyOnWriteArrayList<>();
    Application app;
    TFFMobileApi api = TFFMobileApi.getInstance();

    @BeforeClass
    public static void receivers() throws Exception {
        // Set before anything starts; c2Discovery then expects only the receiver at this address
        // to be found.
        System.setProperty("torsavel.broadcast", "127.0.0.2");
        receiver = new CastReceiver("127.0.0.2", "Living room", 1280, 720, 8, "");
        pinReceiver = new CastReceiver("127.0.0.3", "Meeting room", 1280, 720, 8, "4321");
        receiver.out = pinReceiver.out = new PrintStream(seen, true);
        receiver.start();
        pinReceiver.start();
    }

    @AfterClass
    public static void stopReceivers() {
        receiver.stop();
        pinReceiver.stop();
    }

    @Before
    public void handler() {
        app = RuntimeEnvironment.getApplication();
        // Each message is copied because the original is recycled once dispatch returns.
        HandlerManager.getInstance().addHandler(CastingJobsTest.class.hashCode(), new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        });
    }

    /**
     * init and startTffMobileService as FlyTuManager.initTffSdk calls them; the started service runs.
     * One service for the class: a stopped one keeps its threads (as coded), so C1 stops it last.
     */
    static ServiceController<UdpService> service;

    /**
     * Robolectric only records the start request, so the recorded intent is checked to name
     * UdpService and then used to build it (onCreate, then onStartCommand with start id 1); later
     * calls return the stored controller.
     */
    ServiceController<UdpService> start() {
        if (service != null) {
            return service;
        }
        api.init(app);
        api.startTffMobileService(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UdpService.class.getName(), started.getComponent().getClassName());
        return service = Robolectric.buildService(UdpService.class, started).create().startCommand(0, 1);
    }

    /**
     * Waits up to 8 s, then returns the earliest matching copy or null; messages belongs to the
     * test instance, so only this test's messages count.
     */
    Message await(int what) {
        DartSide.runUntil(() -> messages.stream().anyMatch(m -> m.what == what), 8000);
        return messages.stream().filter(m -> m.what == what).findFirst().orElse(null);
    }

    /**
     * A substring check over all of seen, waiting up to 8 s.
     */
    static boolean receiverSaw(String line) {
        return DartSide.runUntil(() -> seen.toString().contains(line), 8000);
    }

    /** The receiver's TCP heartbeat channel takes frames longer than its first 1024-byte buffer. */
    @Test
    public void c3HeartbeatFrameLongerThan1024Bytes() throws Exception {
        start();
        try (ServerSocket peer = new ServerSocket()) {
            peer.setReuseAddress(true);
            peer.bind(new InetSocketAddress("127.0.0.5", 7890));
            TcpClient client = new TcpClient();
            assertEquals(0, client.connect("127.0.0.5", 3000));
            try (Socket s = peer.accept()) {
                // A 12-byte header with byte 5 set to 1 and the length 2000 little-endian in bytes
                // 6 and 7 (0xD0, 0x07), then 2000 zero bytes, more than a 1024-byte first read
                // holds.
                byte[] frame = new byte[12 + 2000];
                frame[5] = 1;
                frame[6] = (byte) 2000;
                frame[7] = (byte) (2000 >> 8);
                s.getOutputStream().write(frame);
                assertTrue(DartSide.runUntil(() -> GlobalData.getDevice("127.0.0.5") != null, 8000));
            }
            client.disconnect();
        }
    }

    @Test
    public void sdkStartAndStopC1() {
        // Cleared so start() runs the SDK's start calls again; the local variable below shadows
        // this static field.
        service = null;
        ServiceController<UdpService> service = start();
        assertSame(service.get(), ClientApplication.getInstance().udpService);
        api.stopTffMobileService(app);
        // The stop is only recorded as well, so the service is destroyed by hand.
        assertEquals(UdpService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }

    @Test
    public void c2Discovery() {
        start();
        // Moves Robolectric's clock 2 s on, out of the throttle time that the second scan below
        // stays inside.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        api.scanDevices();
        // If nothing answered within 8 s, next() below throws NoSuchElementException.
        DartSide.runUntil(() -> !api.getDevices().isEmpty(), 8000);
        DeviceInfo device = api.getDevices().iterator().next();
        assertEquals("Living room", device.devname);
        assertEquals("127.0.0.2", device.ip);
        // a second scan inside the throttle time leaves the list alone (no clearing, no broadcast)
        api.scanDevices();
        assertEquals(1, api.getDevices().size());
    }

    @Test
    public void c3Connect() {
        start();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        api.scanDevices();
        DartSide.runUntil(() -> !api.getDevices().isEmpty(), 8000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // a name longer than the connect packet holds goes out cut to its 48 bytes
        api.setMobileDevName("Conference room tablet on the third floor, east wing 17");
        api.connect(api.getDevices().iterator().next());
        Message connected = await(What.MOBILE_DEV_CONNECT_SUCCESS);
        assertNotNull(connected);
        assertEquals("127.0.0.2", connected.obj);
        assertTrue(receiverSaw("connect from 127.0.0.1 (Conference room tablet on the third floor, east)"));
        assertEquals(0, api.getMirrorStatus());

        api.disconnect();
        assertTrue(receiverSaw("disconnect from 127.0.0.1"));

        // Wrong PIN: the receiver logs 'wrong' and the failure message has 2 in arg1.
        api.checkPincode2ConnectCmd("127.0.0.3", "1111");
        assertTrue(receiverSaw("PIN check from 127.0.0.1: wrong"));
        assertEquals(2, await(What.MOBILE_DEV_CONNECT_FAILED).arg1);
        // Cleared so the earlier failure cannot satisfy the final assertion.
        messages.clear();
        api.checkPincode2ConnectCmd("127.0.0.3", "4321");
        assertTrue(receiverSaw("PIN check from 127.0.0.1: right"));
        assertEquals("127.0.0.3", await(What.MOBILE_DEV_CONNECT_SUCCESS).obj);
        assertNull(messages.stream().filter(m -> m.what == What.MOBILE_DEV_CONNECT_FAILED).findFirst().orElse(null));
    }
}
