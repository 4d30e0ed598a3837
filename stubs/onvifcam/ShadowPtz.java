// Stand-in for the Go camera library behind drarolor.Ptz's native methods (gomobile code that no
// registry serves), as a Robolectric shadow: a Ptz's Go object (kept by go.Seq under its refnum)
// is the camera host and credentials; each call is one request to that camera (see Camera).
package onvifcam;

import drarolor.Ptz;

import go.Seq;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;

@Implements(Ptz.class)
public class ShadowPtz {
    @RealObject
    private Ptz real;

    /** Checks the camera takes the credentials, then keeps them as the Go object. */
    @Implementation
    protected static int __NewPtz(String host, String user, String pass) throws Exception {
        ShadowDrarolor.request(host, user, pass, "op=caps", 2000);
        return Seq.goRef(new String[] {host, user, pass});
    }

    private String send(String... pairs) throws Exception {
        Field refnum = Ptz.class.getDeclaredField("refnum");
        refnum.setAccessible(true);
        String[] login = (String[]) Seq.goObject(refnum.getInt(real));
        return ShadowDrarolor.request(login[0], login[1], login[2], ShadowDrarolor.query(pairs), 2000);
    }

    /** The main or the sub stream's URL; empty when the camera can't be asked. */
    @Implementation
    protected String getVideoUrl(boolean main) {
        try {
            return send("op", "stream", "main", "" + main);
        } catch (Exception e) {
            return "";
        }
    }

    private void move(double pan, double tilt) throws Exception {
        send("op", "move", "pan", "" + pan, "tilt", "" + tilt);
    }

    @Implementation
    protected void left(double degreePerSecond) throws Exception {
        move(-degreePerSecond, 0);
    }

    @Implementation
    protected void right(double degreePerSecond) throws Exception {
        move(degreePerSecond, 0);
    }

    @Implementation
    protected void up(double degreePerSecond) throws Exception {
        move(0, degreePerSecond);
    }

    @Implementation
    protected void down(double degreePerSecond) throws Exception {
        move(0, -degreePerSecond);
    }

    @Implementation
    protected void leftUp(double degreePerSecond) throws Exception {
        move(-degreePerSecond, degreePerSecond);
    }

    @Implementation
    protected void rightUp(double degreePerSecond) throws Exception {
        move(degreePerSecond, degreePerSecond);
    }

    @Implementation
    protected void leftDown(double degreePerSecond) throws Exception {
        move(-degreePerSecond, -degreePerSecond);
    }

    @Implementation
    protected void rightDown(double degreePerSecond) throws Exception {
        move(degreePerSecond, -degreePerSecond);
    }

    @Implementation
    protected void panTiltStop() throws Exception {
        send("op", "stop", "what", "pt");
    }

    @Implementation
    protected void smallZoom(double factor) throws Exception {
        send("op", "zoom", "v", "" + -factor);
    }

    @Implementation
    protected void bigZoom(double factor) throws Exception {
        send("op", "zoom", "v", "" + factor);
    }

    @Implementation
    protected void smallFocus(double factor) throws Exception {
        send("op", "focus", "v", "" + -factor);
    }

    @Implementation
    protected void bigFocus(double factor) throws Exception {
        send("op", "focus", "v", "" + factor);
    }

    @Implementation
    protected void smallIris(double factor) throws Exception {
        send("op", "iris", "d", "" + -factor);
    }

    @Implementation
    protected void bigIris(double factor) throws Exception {
        send("op", "iris", "d", "" + factor);
    }

    /** Stops the lens: zoom and focus. */
    @Implementation
    protected void zoomStop() throws Exception {
        send("op", "stop", "what", "lens");
    }

    /** {"Preset":[{"Token","Name","PTZPosition":{"PanTilt":{"X","Y"},"Zoom":{"X"}}},...]} */
    @Implementation
    protected String presetList() throws Exception {
        return send("op", "presets");
    }

    /** Stores the camera's position under the token (a new one when empty) and gives the token. */
    @Implementation
    protected String presetSet(String presetToken, String presetName) throws Exception {
        return send("op", "setpreset", "token", presetToken, "name", presetName);
    }

    @Implementation
    protected void presetCall(String presetToken) throws Exception {
        send("op", "gotopreset", "token", presetToken);
    }
}
