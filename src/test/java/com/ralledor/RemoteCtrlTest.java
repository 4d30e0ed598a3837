/*
 * Exercises the remote-control web activity against a local RemoteCtrlServer. startCtrl, sent over
 * the channel, starts WebViewActivity, which loads the given URL. When the URL carries host, port,
 * password and session id, the activity asks the server for its monitors and then talks to it on
 * tab clicks, key presses and close. Each test gets a fresh server, stopped afterwards, and checks
 * the requests it recorded in order.
 */
package com.ralledor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ralledor.nova_remote_ctrl.R;
import com.ralledor.remote_ctrl_web.view.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import device.RemoteCtrlServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteCtrlTest {
    private RemoteCtrlServer server;
    private String htmlUrl;
    private ActivityController<WebViewActivity> controller;
    private WebViewActivity activity;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, read back through getPort(). The three other
        // ports are its screen ports; selecting the second tab is expected to pick 5902.
        server = new RemoteCtrlServer(0, 5900, 5901, 5902);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** startCtrl through the channel, then opens the activity it started. */
    private void open(String query) throws Exception {
        // Kept in a field so tests can compare it with the WebView's last loaded URL.
        htmlUrl = "http://127.0.0.1:" + server.getPort() + "/vnc.html?" + query;
        DartSide dart = new DartSide();
        // markStatus 2 sent here is what the server is later expected to record when a tab is
        // clicked.
        assertEquals("success null", dart.call("com.ralledor.nova_remote_ctrl", "startCtrl", DartSide.fromJson("{\"htmlUrl\": \"" + htmlUrl
                + "\", \"sourceName\": \"PC 1\", \"bigBg\": \"\", \"markStatus\": 2, \"screen\": \"Screen\","
                + " \"themeName\": \"h\", \"language\": \"en\", \"isDisplayTitle\": true}"), 10000).toString());
        // Robolectric only records the started activity, so the test builds and sets it up from
        // the recorded intent.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        activity = controller.get();
    }

    private void openWithScreens() throws Exception {
        // All four query parameters are given; with only host and port, as in the last test, the
        // server receives no requests.
        open("host=127.0.0.1&port=" + server.getPort() + "&password=p&gfsessionid=s1");
        RecyclerView tabs = activity.findViewById(R.id.lv_screen);
        // Waits until the adapter has both screens and the RecyclerView has laid out both rows;
        // until then, findViewHolderForAdapterPosition would find no holder.
        assertTrue(DartSide.runUntil(() -> tabs.getAdapter().getItemCount() == 2 && tabs.getChildCount() == 2, 5000));
    }

    private ShadowWebView web() {
        return shadowOf((android.webkit.WebView) activity.findViewById(R.id.wv_remote_ctrl));
    }

    private String tab(int pos) {
        RecyclerView tabs = activity.findViewById(R.id.lv_screen);
        return ((TextView) tabs.findViewHolderForAdapterPosition(pos).itemView).getText().toString();
    }

    @Test
    public void opensWithSourceNameBarAndTheServersScreenTabs() throws Exception {
        openWithScreens();
        assertEquals("PC 1", ((TextView) activity.findViewById(R.id.txt_name)).getText().toString());
        assertTrue(activity.findViewById(R.id.rl_main).getBackground() instanceof BitmapDrawable);
        assertEquals(htmlUrl, web().getLastLoadedUrl());
        assertEquals("Screen 1", tab(0));
        assertEquals("Screen 2", tab(1));
        // Opening alone makes exactly one request, the monitor list.
        assertEquals("[GET /monitors]", server.requests.toString());
    }

    @Test
    public void tabClickMarksAndSwitchesTheScreenThenReloads() throws Exception {
        openWithScreens();
        ((android.webkit.WebView) activity.findViewById(R.id.wv_remote_ctrl)).loadUrl("about:blank");
        RecyclerView tabs = activity.findViewById(R.id.lv_screen);
        tabs.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertTrue(DartSide.runUntil(() -> htmlUrl.equals(web().getLastLoadedUrl()), 5000));
        assertEquals(5902, server.selectedPort);
        assertEquals(1, server.markedScreen);
        assertEquals(2, server.markStatus);
        // The third recorded request is the switch, carrying the session id from the URL and port
        // 5902 for tab 1.
        assertEquals("POST /switchMonitor?gfsessionid=s1 {\"port\":5902}", server.requests.get(2));
    }

    @Test
    public void keysGoToThePageAndToTheScreenAsText() throws Exception {
        openWithScreens();
        int[] keys = {KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_DEL};
        for (int i = 0; i < keys.length; i++) {
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keys[i]));
            // The monitor request comes first and each key down adds one, so A waits for 2
            // requests, B for 3 and DEL for 4.
            int sent = i + 2;
            assertTrue(DartSide.runUntil(() -> server.requests.size() == sent, 5000));
        }
        // After DEL goes down, the page receives sendKey with flag 1 for a press; the key-up of A
        // below sends flag 0.
        assertEquals("javascript:sendKey(65288,'',1)", web().getLastLoadedUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertEquals("javascript:sendKey(97,'',0)", web().getLastLoadedUrl());
        // A, then B, then delete leaves the server's text as "a".
        assertEquals("a", server.text.toString());
        // Request 1 is A's with typeKey 0 and request 3 is DEL's with typeKey 1; the contents are
        // compared as exact encoded strings.
        assertTrue(server.requests.get(1).endsWith("{\"contents\":\"YQ\\u003d\\u003d\",\"typeKey\":0}"));
        assertTrue(server.requests.get(3).endsWith("{\"contents\":\"QmFja1NwYWNl\",\"typeKey\":1}"));
    }

    @Test
    public void hideExpandMovesTheBarAndTheKeyboardButtonDragsOrOpensTheKeyboard() throws Exception {
        openWithScreens();
        TextView hide = activity.findViewById(R.id.btn_hide);
        View bar = activity.findViewById(R.id.rl_main);
        hide.performClick();
        float density = activity.getResources().getDisplayMetrics().density;
        // Hiding lifts the bar by 38 dp as a negative top margin, for example -38 at density 1 or
        // -114 at density 3.
        assertEquals(-(int) (38 * density), ((FrameLayout.LayoutParams) bar.getLayoutParams()).topMargin);
        assertEquals("\ue676", hide.getText().toString());
        hide.performClick();
        assertEquals(0, ((FrameLayout.LayoutParams) bar.getLayoutParams()).topMargin);
        assertEquals("\ue679", hide.getText().toString());

        View drag = activity.findViewById(R.id.img_view_drag);
        InputMethodManager input = activity.getSystemService(InputMethodManager.class);
        long t = SystemClock.uptimeMillis();
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down at (10, 10) and move to (-40, -60) shift x by -50, which becomes the view's
        // translationX.
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -40, -60, 0));
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -40, -60, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(-50f, drag.getTranslationX(), 0.01);
        // A drag only moves the button and leaves the keyboard closed.
        assertFalse(shadowOf(input).isSoftInputVisible());
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Down and up at the same point count as a tap, which opens the soft keyboard.
        drag.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(shadowOf(input).isSoftInputVisible());
    }

    @Test
    public void closeFinishesDisconnectsAndDisablesUpdates() throws Exception {
        openWithScreens();
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
        // Tearing the activity down is what makes the page load vncDisconnect.
        controller.pause().stop().destroy();
        assertEquals("javascript:vncDisconnect()", web().getLastLoadedUrl());
        assertTrue(DartSide.runUntil(() -> server.updateEnable != null, 5000));
        // The second recorded request turns updates off, following the monitor request.
        assertEquals("PUT /update/enable {\"enable\":false}", server.requests.get(1));
    }

    @Test
    public void urlWithTooFewParametersOpensWithoutCallingTheServer() throws Exception {
        open("host=127.0.0.1&port=" + server.getPort());
        assertEquals(htmlUrl, web().getLastLoadedUrl());
        assertEquals("PC 1", ((TextView) activity.findViewById(R.id.txt_name)).getText().toString());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        controller.pause().stop().destroy();
        // The condition is never met, so this just runs 500 ms, letting any late request reach the
        // server before the empty-list check.
        DartSide.runUntil(() -> false, 500);
        assertEquals("[]", server.requests.toString());
    }
}
