/*
 * Draws each ByteBuffer frame through EGL onto the surface texture held in textureInfo, and only
 * while the player reports Connected. The surface texture, EGL helper and drawer are created on
 * the first drawable frame and sized from the player's cut parameters, which may first be filled
 * in from the frame's own header bytes. Drawing and stopping both lock stopSyncObj, so once onStop
 * has set the stopped flag no new frame is drawn. GL and texture resources are released on the
 * main thread one second after a closing stop.
 */
package com.video.view;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.video.decoder.PlayerInstance;
import com.video.modle.TextureDraw;
import com.video.util.CutUtil;
import com.video.util.EglHelper;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class OpenGLVideoView extends BaseVideoView {

    /**
     * Lock and stopped flag shared by drawOpenGL and onStop.
     */
    private final StopSyncObj stopSyncObj = new StopSyncObj();

    public OpenGLVideoView(String videoPlayerId, String videoViewId) {
        super(videoPlayerId, videoViewId);
    }

    /**
     * While this is true, the pause check in onData is skipped, so a view paused before any frame
     * still shows a first picture.
     */
    private boolean isFirstFrame = true;

    @Override
    public void onData(Object object) {
        Log.i(TAG,"OpenGLVideoViewYUV.onData.buffer="+object);
        if ((!isFirstFrame) && paused) return;
        if(object instanceof ByteBuffer){
            drawOpenGL((ByteBuffer) object);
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
            if(getPlayer().getStatus() != PlayerInstance.Status.Connected){
                return;
            }

            // With no size configured, width and height are read as 4-byte little-endian integers
            // at offsets 18 and 22, and negative values are kept as their magnitude. This leaves
            // the buffer's position at 26 when it is passed to the drawer below.
            if (getPlayer().getCutParam().isDefaultSize()) {
                byte[] widthBytes = new byte[4];
                ((Buffer) buffer).position(18);
                buffer.get(widthBytes,0,4);
                int w = bytesToint(widthBytes,0,4);

                byte[] heightBytes = new byte[4];
                ((Buffer) buffer).position(22);
                buffer.get(heightBytes,0,4);
                int h = bytesToint(heightBytes,0,4);
                Log.i(TAG,"drawOpenGL:w="+w+",h="+h);
                getPlayer().getCutParam().width = Math.abs(w);
                getPlayer().getCutParam().height = Math.abs(h);
            }

            // The surface texture's buffer size is fixed from the cut parameters when it is first
            // created; later size changes do not resize it.
            if (null == textureInfo.surfaceTexture) {
                textureInfo.surfaceTexture = textureInfo.surfaceEntry.surfaceTexture();
                textureInfo.surfaceTexture.setDefaultBufferSize(getPlayer().getCutParam().width,
                        getPlayer().getCutParam().height);
            }
            // The vertex buffer is computed once, together with the EGL helper, from the cut
            // parameters, this view's index and its showRect.
            if (null == textureInfo.eglHelper) {
                textureInfo.eglHelper = new EglHelper(textureInfo.surfaceTexture);
                Log.i(TAG,"eglHelper init success!!!");
                FloatBuffer vertexBuffer = CutUtil.calcGLTextureVertexBuffer(getPlayer().getCutParam(),
                        textureInfo.index, textureInfo.showRect);
                textureInfo.textureDraw = new TextureDraw(vertexBuffer);
            }

            if (null != textureInfo.eglHelper) {
                // The EGL context must be made current on this thread before drawing, and swap
                // presents the drawn frame to the surface.
                textureInfo.eglHelper.makeCurr();
                textureInfo.textureDraw.draw(getPlayer().getCutParam(), buffer);
                textureInfo.eglHelper.swap();
            }
            if (isFirstFrame) {
                isFirstFrame = false;
            }
        }
    }

    /**
     * Little-endian: src[start] is the lowest byte. Example: bytes 0x80, 0x02, 0x00, 0x00 give
     * 0x80 + (0x02 << 8) = 640.
     */
    private int bytesToint(byte[] src,int start,int size) {
        int value =0;
        for (int i=0;i<size;i++ ){
            value +=(src[start+i] & 0xFF)<<(8*i);
        }
        return value;
    }

    @Override
    public void onStop(boolean closePlayer) {
        // Stops that do not close the player keep every resource.
        if (!closePlayer) return;
        synchronized (stopSyncObj){
            stopSyncObj.stopped = true;
            // The flag is set under the lock, so a draw already running finishes first and none
            // starts afterwards; release runs on the main thread 1000 ms later.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    release();
                }
            }, 1000);
        }

    }

    /**
     * Tears down in order: EGL helper, surface texture, then the texture entry. isReleased exists
     * only from API 26, so older versions release unconditionally.
     */
    private void release() {
        if (textureInfo.eglHelper != null) {
            textureInfo.eglHelper.deInitGL();
            textureInfo.eglHelper = null;
        }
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
