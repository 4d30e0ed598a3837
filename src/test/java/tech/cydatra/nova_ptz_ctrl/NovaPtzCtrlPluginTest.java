/*
 * Tests the nova_ptz_ctrl plugin by sending it method calls through DartSide while a set of ONVIF
 * cameras from Camera.startSet runs. Replies are checked against the cameras' hosts and against
 * each camera's state(), whose five values are pan, tilt, zoom, focus and iris. The cameras start
 * before each test and stop after it. The tests use the first three cameras. Most methods do
 * nothing until createOnvifInterface has logged into a camera with the right credentials.
 */
package tech.cydatra.nova_ptz_ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralledor.DartSide;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import onvifcam.Camera;

@RunWith(RobolectricTestRunner.class)
public class NovaPtzCtrlPluginTest {
    private List<Camera> cams;
    private Camera cam1;
    private DartSide dart;

    @Before
    public void start() throws Exception {
        cams = Camera.startSet(0);
        cam1 = cams.get(0);
        dart = new DartSide();
    }

    @After
    public void stop() {
        cams.forEach(Camera::stop);
    }

    /**
     * Returns the whole Reply, so a test can check its kind or its printed form as well as its
     * value.
     */
    private DartSide.Reply send(String method, Object arguments, long timeoutMs) {
        return dart.call("nova_ptz_ctrl", method, arguments, timeoutMs);
    }

    /**
     * A single argument is sent as itself and several as a list. A lone argument must be cast to
     * Object, as in call("getVideoUrl", (Object) null): without the cast, null would be taken as
     * the varargs array itself and arguments.length would throw.
     */
    private Object call(String method, Object... arguments) {
        return send(method, arguments.length == 1 ? arguments[0] : Arrays.asList(arguments), 10000).value;
    }

    @Test
    public void getPtzIpStringFindsTheRunningOnvifCameras() {
        // The reply lists each host found, each followed by a comma.
        assertEquals(cam1.host + "," + cams.get(1).host + ",", call("getPtzIpString", Arrays.asList("1")));
        cams.get(1).stop();
        // With two arguments, cam1's host is listed twice, and the stopped second camera no longer
        // appears.
        assertEquals(cam1.host + "," + cam1.host + ",", call("getPtzIpString", Arrays.asList("500ms", "2s")));
        // An argument that can't be read, such as "x", empties the whole answer.
        assertEquals("", call("getPtzIpString", Arrays.asList("1", "x")));
    }

    @Test
    public void createOnvifInterfaceTakesOnlyTheCamerasCredentialsAndCallsBeforeItAreSkipped() {
        // Before any interface exists, these calls still reply as success with a null value.
        assertEquals("success null", send("getVideoUrl", null, 10000).toString());
        assertEquals("success null", send("getPresetList", null, 10000).toString());
        assertEquals("success null", send("presetCall", "1", 10000).toString());
        assertEquals("success null", send("presetSet", Arrays.asList("", "door"), 10000).toString());
        // A wrong password gives [host, false]. The leftAction that follows must not move cam1,
        // which the last line of this test checks.
        assertEquals(Arrays.asList(cam1.host, false), call("createOnvifInterface", cam1.host, "admin", "op456"));
        assertEquals("success null", send("leftAction", 10.0, 10000).toString());
        assertEquals(Arrays.asList(cam1.host, true), call("createOnvifInterface", cam1.host, "admin", "admin123"));
        assertEquals("rtsp://" + cam1.host + "/cam1/sub", call("getVideoUrl", (Object) null));
        // A failed login drops the interface made before it, so getVideoUrl answers null again.
        assertEquals(Arrays.asList(cams.get(2).host, false), call("createOnvifInterface", cams.get(2).host, "viewer", "view789"));
        assertEquals("success null", send("getVideoUrl", null, 10000).toString());
        assertEquals(0.0, cam1.state()[0], 0);
    }

    @Test
    public void checksAnswerEachCamerasCapabilitiesAndPingReachesRunningHosts() {
        Camera cam2 = cams.get(1), cam3 = cams.get(2);
        String[] checks = {"OnvifcontrolHasPtz", "OnvifcontrolCheckFocus", "OnvifcontrolCheckZoom",
                "OnvifcontrolCheckIris", "OnvifcontrolCheckAuth"};
        StringBuilder answers = new StringBuilder();
        // The three logins are cam1 as admin, cam2 as operator, and cam2 as admin with cam1's
        // password.
        for (List<String> login : Arrays.asList(Arrays.asList(cam1.host, "admin", "admin123"),
                Arrays.asList(cam2.host, "operator", "op456"), Arrays.asList(cam2.host, "admin", "admin123"))) {
            for (String check : checks) {
                // Only a reply equal to true counts as "y"; null or any other value counts as "n".
                answers.append(call(check, login.toArray()).equals(true) ? "y" : "n");
            }
            answers.append(" ");
        }
        // There is one group of five answers for each login, in the order of checks. The operator
        // login on cam2 reports only zoom and auth, and the wrong password gets no for every
        // check.
        assertEquals("yyyyy nnyny nnnnn ", answers.toString());
        assertEquals(true, call("OnvifcontrolCheckOnvif", cam2.host));
        assertEquals(false, call("OnvifcontrolCheckOnvif", cam3.host));
        // cam3 fails the ONVIF check, yet the ping still reaches it while it runs; once it stops,
        // the ping fails.
        assertEquals(true, call("OnvifcontrolPing", cam3.host));
        cam3.stop();
        assertEquals(false, call("OnvifcontrolPing", cam3.host));
    }

    /** Before and after as one sign a value: pan, tilt, zoom, focus, iris. */
    private static String signs(double[] before, double[] after) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < before.length; i++) {
            // For example, a pan that falls from 0.0 to -0.2 compares as -1, and adding 1 picks
            // '-' from "-0+".
            s.append("-0+".charAt(Double.compare(after[i], before[i]) + 1));
        }
        return s.toString();
    }

    @Test
    public void actionsAndStopsReachTheCamera() {
        call("createOnvifInterface", cam1.host, "admin", "admin123");
        // Each row holds a method, the sign pattern it must produce, and the method that stops it.
        // Focus is stopped with zoomStopAction, and the iris actions have no stop.
        String[][] actions = {{"leftAction", "-0000", "ptStopAction"}, {"rightAction", "+0000", "ptStopAction"},
                {"upAction", "0+000", "ptStopAction"}, {"downAction", "0-000", "ptStopAction"},
                {"leftUpAction", "-+000", "ptStopAction"}, {"rightUpAction", "++000", "ptStopAction"},
                {"leftDownAction", "--000", "ptStopAction"}, {"rightDownAction", "+-000", "ptStopAction"},
                {"bigZoomAction", "00+00", "zoomStopAction"}, {"smallZoomAction", "00-00", "zoomStopAction"},
                {"bigFocusAction", "000+0", "zoomStopAction"}, {"smallFocusAction", "000-0", "zoomStopAction"},
                {"bigIrisAction", "0000+", null}, {"smallIrisAction", "0000-", null}};
        for (String[] action : actions) {
            double[] before = cam1.state();
            assertEquals(action[0], "success null", send(action[0], 0.2, 10000).toString());
            // The pattern must match in full, so the other four values must stay where they were.
            assertTrue(action[0], DartSide.runUntil(() -> signs(before, cam1.state()).equals(action[1]), 5000));
            if (action[2] != null) {
                assertEquals(action[2], "success null", send(action[2], null, 10000).toString());
                // Waiting until cam1 has stopped means the next action starts from rest.
                assertTrue(action[2], DartSide.runUntil(() -> !cam1.moving(), 5000));
            }
        }
    }

    @Test
    public void presetsAreListedSetAndCalled() throws Exception {
        call("createOnvifInterface", cam1.host, "admin", "admin123");
        // The camera starts with no presets.
        assertEquals(Arrays.asList(), call("getPresetList", (Object) null));
        // An empty token makes a new preset, and the reply is its token, here "1".
        assertEquals("1", call("presetSet", "", "door"));
        // These replies are not checked; the waits that follow confirm that the pan has passed 1
        // and that the movement has stopped.
        send("rightAction", 30.0, 0);
        DartSide.runUntil(() -> cam1.state()[0] > 1, 5000);
        send("ptStopAction", null, 0);
        DartSide.runUntil(() -> !cam1.moving(), 5000);
        double pan = cam1.state()[0];
        // A given token is kept as it is in the reply.
        assertEquals("7", call("presetSet", "7", "window"));
        for (int i = 0; i < 3; i++) {
            call("presetSet", "", "more");
        }
        List<?> presets = (List<?>) call("getPresetList", (Object) null);
        assertEquals(4, presets.size());
        // Each entry is a JSON string. The second one is "window", and its PanTilt X must equal
        // the pan it was saved at.
        JSONObject window = new JSONObject((String) presets.get(1));
        assertEquals("window", window.getString("Name"));
        assertEquals(pan, window.getJSONObject("PTZPosition").getJSONObject("PanTilt").getDouble("X"), 1e-9);
        // Calling preset 1 ("door", set at pan 0) returns true and brings the pan back to 0.
        assertEquals(true, call("presetCall", "1"));
        assertEquals(0.0, cam1.state()[0], 0);
        // An unknown token gives an error reply.
        assertEquals("error", send("presetCall", "9", 10000).kind);
    }
}
