/*
 * Shows a player's frames in a platform view. Each ByteBuffer frame is decoded to a Bitmap on the
 * calling thread, and the result is posted to the main thread because views may only be changed
 * there.
 */
package com.video.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.video.decoder.PlayerInstance;
import com.video.util.ByteBufferInputStream;

import java.nio.ByteBuffer;

import io.flutter.plugin.platform.PlatformView;

/**
 * A platform view showing a player's frames (BMP images in a ByteBuffer) in an ImageView.
 */
public class PlatformVideoView extends BaseVideoView implements PlatformView {
    private final ImageView imageView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public PlatformVideoView(Context context, String videoPlayerId, String videoViewId) {
        super(videoPlayerId, videoViewId);
        imageView = new ImageView(context);
    }

    @Override
    public void onData(Object object) {
        // Frames that arrive while paused, or of any other type, are dropped.
        if (paused || !(object instanceof ByteBuffer)) return;
        ByteBuffer buffer = (ByteBuffer) object;
        // Rewinds so the stream reads the whole image.
        buffer.position(0);
        Bitmap bitmap = BitmapFactory.decodeStream(new ByteBufferInputStream(buffer));
        if (bitmap != null) {
            mainHandler.post(() -> imageView.setImageBitmap(bitmap));
        }
    }

    @Override
    public void onStop(boolean closePlayer) {
        // Only a manual stop clears the picture; otherwise the last frame stays on screen.
        if (closePlayer) {
            mainHandler.post(() -> imageView.setImageBitmap(null));
        }
    }

    @Override
    public View getView() {
        return imageView;
    }

    @Override
    public void dispose() {
        PlayerInstance player = getPlayer();
        // Unregisters this view from the player's callbacks when a player is found.
        if (player != null) {
            player.removeCallBack(this);
        }
    }
}
