/*
 * Renders Bitmap frames from an FFmpeg-backed player by locking a canvas on a Surface built over
 * the texture entry's surface texture. Each frame is posted to the player's render thread, which
 * draws it, recycles the bitmap and counts frames per second for logging. Frames are dropped when
 * the player is of another type, has no render-thread handler, or is not Connected. A closing stop
 * is posted through the render thread and then on to the main thread, so release follows frames
 * already queued on the render thread.
 */
package com.video.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import com.video.decoder.PlayerInstance;
import com.video.decoder.ffmpeg.FFMpegPlayerInstance;
import com.video.util.CutUtil;

public class SurfaceVideoView extends BaseVideoView {

    public SurfaceVideoView(String videoPlayerId, String videoViewId) {
        super(videoPlayerId, videoViewId);
    }

    private boolean isFirstFrame = true;

    @Override
    public void onData(Object object) {
        PlayerInstance player = getPlayer();
        // Only FFmpeg players have a render thread to draw on; frames for any other player are
        // ignored.
        if (!(player instanceof FFMpegPlayerInstance)) return;
        FFMpegPlayerInstance ffMpegPlayerInstance = (FFMpegPlayerInstance) player;
        if ((!isFirstFrame) && paused) return;

        if (object instanceof Bitmap) {
            Bitmap bitmap = (Bitmap) object;
            // Without a render thread handler the frame is dropped and this bitmap is not
            // recycled.
            if(ffMpegPlayerInstance.getRenderThread() == null || ffMpegPlayerInstance.getRenderThread().getHandler() == null){
                return;
            }
            ffMpegPlayerInstance.getRenderThread().getHandler().post(()->{
                // One-second counting window: once more than 1000 ms have passed since lastTime,
                // the count is logged and reset. lastTime starts at 0, so the first frame opens a
                // new window.
                if(System.currentTimeMillis() - lastTime > 1000){
                    if(log){
                        Log.d(TAG,"frameCount=" +frameCount);
                    }
                    frameCount = 0;
                    lastTime = System.currentTimeMillis();
                }
                drawOnSurface(bitmap);
                // The bitmap is recycled after drawing, so whoever delivered it must not use it
                // again.
                if(!bitmap.isRecycled()){
                    bitmap.recycle();
                }
                System.gc();
                ++frameCount;
            });
        }
    }

    /**
     * Both counters are touched only inside runnables on the render thread.
     */
    private int frameCount = 0;
    private long lastTime;
    private void drawOnSurface(Bitmap bitmap) {
        if (null == getPlayer()) {
            return;
        }
        if(textureInfo == null){
            return;
        }
        if (getPlayer().getStatus() != PlayerInstance.Status.Connected) {
            return;
        }
        // With no size configured, the size of the bitmap being drawn is adopted, e.g. a 1280x720
        // bitmap sets width 1280 and height 720.
        if (getPlayer().getCutParam().isDefaultSize()) {
            getPlayer().getCutParam().width = bitmap.getWidth();
            getPlayer().getCutParam().height = bitmap.getHeight();
        }

        // The Surface and its buffer size are set once, from the cut parameters at that moment.
        if (textureInfo.surface == null) {
            SurfaceTexture surfaceTexture = textureInfo.surfaceEntry.surfaceTexture();
            surfaceTexture.setDefaultBufferSize(getPlayer().getCutParam().width,
                    getPlayer().getCutParam().height);
            textureInfo.surface = new Surface(surfaceTexture);
        }
        // srcRect selects this view's region of the bitmap; dstRect covers the whole surface, so
        // drawBitmap scales the region to fill it.
        Rect srcRect = CutUtil.calcDisplayPosition(getPlayer().getCutParam(),
                textureInfo.index, textureInfo.showRect);
        if (log){
            Log.i(TAG, "drawOnSurface:cutParam=" + getPlayer().getCutParam() + ",srcRect=" + srcRect +
                    ",bitmap width=" + bitmap.getWidth() + ",bitmap height=" + bitmap.getHeight());
        }
        Rect dstRect = new Rect(0, 0, getPlayer().getCutParam().width, getPlayer().getCutParam().height);
        if (textureInfo.surface.isValid()) {
            try {
                Canvas canvas = textureInfo.surface.lockCanvas(dstRect);
                // Clearing first keeps the previous frame from showing through transparent pixels
                // of the new bitmap.
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                canvas.drawBitmap(bitmap, srcRect, dstRect, null);
                textureInfo.surface.unlockCanvasAndPost(canvas);
            } catch (Throwable t) {
                Log.e(TAG, "drawOnSurface:catch a throwable:" + t);
            }
        }
        if (isFirstFrame) {
            isFirstFrame = false;
        }
    }

    @Override
    public void onStop(boolean closePlayer) {
        if (!closePlayer) return;
        PlayerInstance player = getPlayer();
        if (!(player instanceof FFMpegPlayerInstance)) return;
        FFMpegPlayerInstance ffMpegPlayerInstance = (FFMpegPlayerInstance) player;
        if(ffMpegPlayerInstance.getRenderThread() == null || ffMpegPlayerInstance.getRenderThread().getHandler() == null){
            return;
        }
        // Posting on the render thread puts release behind frames already queued there; it then
        // hops to the main thread.
        ffMpegPlayerInstance.getRenderThread().getHandler().post(()->{
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(() -> release());
        });
    }

    private void release() {
        if (textureInfo.surfaceTexture != null) {
            // releaseTexImage exists only from API 19 and is called before the surface texture
            // itself is released.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                textureInfo.surfaceTexture.releaseTexImage();
            }
            textureInfo.surfaceTexture.release();
            textureInfo.surfaceTexture = null;
        }
        if (textureInfo.surface != null) {
            textureInfo.surface.release();
            textureInfo.surface = null;
        }
        if (textureInfo.surfaceEntry != null) {
            textureInfo.surfaceEntry.release();
            textureInfo.surfaceEntry = null;
        }
    }
}
