/*
 * Draws YUV frames delivered as ByteBuffers through EGL onto the surface texture held in
 * textureInfo, but only while the player reports Start. As in the RGB OpenGL view, the surface
 * texture, EGL helper and YUV drawer are created on the first drawable frame, and drawing and
 * stopping share a lock on stopSyncObj. No size is read from the frame; width and height come only
 * from the cut parameters. A closing stop hands EGL teardown and a main-thread texture release to
 * the player as a Job.
 */
package com.video.view;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.video.decoder.Job;
import com.video.decoder.PlayerInstance;
import com.video.modle.TextureDrawYUV;
import com.video.util.CutUtil;
import com.video.util.EglHelper;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class OpenGLVideoViewYUV extends BaseVideoView {

    private final StopSyncObj stopSyncObj = new StopSyncObj();

    public OpenGLVideoViewYUV(String videoPlayerId, String videoViewId) {
        super(videoPlayerId, videoViewId);
    }

    private boolean isFirstFrame = true;

    @Override
    public void onData(Object object) {
        // The first frame is drawn even when paused, so a paused view still shows a picture.
        if ((!isFirstFrame) && paused) return;

        if(object instanceof ByteBuffer){
            try {
                drawOpenGL((ByteBuffer) object);
            } catch (RuntimeException e) {
                Log.d(TAG, "drawOpenGL error" + e.getLocalizedMessage());
            }
        }
    }

    private void drawOpenGL(ByteBuffer buffer) {
        synchronized (stopSyncObj) {
            if (stopSyncObj.stopped) return;

            if (null == getPlayer()) {
                if (log) Log.i(TAG, "drawOpenGL:player is null!");
                return;
            }
            if (null == getPlayer().getCutParam()) {
                if (log) Log.i(TAG, "drawOpenGL:player's cutParam is null!");
                return;
            }
            // This view draws only in Start status, whereas the RGB OpenGL view requires
            // Connected.
            if(getPlayer().getStatus() != PlayerInstance.Status.Start){
                return;
            }

            // Buffer size is fixed from the cut parameters at creation, so those must already hold
            // the frame size.
            if (null == textureInfo.surfaceTexture) {
                textureInfo.surfaceTexture = textureInfo.surfaceEntry.surfaceTexture();
                textureInfo.surfaceTexture.setDefaultBufferSize(getPlayer().getCutParam().width,
                        getPlayer().getCutParam().height);
            }

            if (null == textureInfo.eglHelper) {
                textureInfo.eglHelper = new EglHelper(textureInfo.surfaceTexture);
                Log.i(TAG,"eglHelper init success!!!");
                FloatBuffer vertexBuffer = CutUtil.calcGLTextureVertexBuffer(getPlayer().getCutParam(),
                        textureInfo.index, textureInfo.showRect);
                textureInfo.textureDrawYUV = new TextureDrawYUV(vertexBuffer);
            }

            if (null != textureInfo.eglHelper) {
                textureInfo.eglHelper.makeCurr();
                // Frame width and height are taken from the cut parameters on every draw.
                textureInfo.textureDrawYUV.draw(buffer, getPlayer().getCutParam().width, getPlayer().getCutParam().height);
                textureInfo.eglHelper.swap();
            }
            if (isFirstFrame) {
                isFirstFrame = false;
            }
        }
    }
    @Override
    public void onStop(boolean closePlayer) {
        if (!closePlayer) return;
        synchronized (stopSyncObj){
            // Set under the lock, so no draw begins after this point.
            stopSyncObj.stopped = true;
            // releaseOpenGL and a callback that posts releaseTexture to the main thread are passed
            // to the player together as a Job.
            getPlayer().addJob(new Job(this::releaseOpenGL, () -> {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(this::releaseTexture);
            }));
        }
    }
    /**
     * Frees only the EGL state; the surface texture and entry are freed by releaseTexture.
     */
    private void releaseOpenGL() {
        if (textureInfo.eglHelper != null) {
            textureInfo.eglHelper.deInitGL();
            textureInfo.eglHelper = null;
        }
    }
    /**
     * isReleased exists only from API 26, so older versions release unconditionally.
     */
    private void releaseTexture() {
        if (textureInfo.surfaceTexture != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!textureInfo.surfaceTexture.isReleased()) {
                    textureInfo.surfaceTexture.release();
                }
            } else {
                textureInfo.surfaceTexture.release();
            }
            textureInfo.surfaceTexture = null;
        }
        if (textureInfo.surfaceEntry != null) {
            textureInfo.surfaceEntry.release();
            textureInfo.surfaceEntry = null;
        }

        Log.i(TAG, "texture release success,videoPlayerId=" + videoPlayerId +
                ",videoViewId=" + videoViewId + ",textureId=" + getTextureId());
    }
}
