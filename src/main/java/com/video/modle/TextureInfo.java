package com.video.modle;

import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.video.util.EglHelper;

import io.flutter.view.TextureRegistry;

/**
 * A view's Flutter texture and what draws into it: the part index of the cut frame, the crop rect,
 * and the surface, EGL and GL programs made on the first frame.
 */
public class TextureInfo {
    public int index;
    public long textureId;
    public TextureRegistry.SurfaceTextureEntry surfaceEntry;
    public SurfaceTexture surfaceTexture;
    public Surface surface;
    public RectF showRect;
    public EglHelper eglHelper;
    public TextureDraw textureDraw;
    public TextureDrawYUV textureDrawYUV;

    public TextureInfo(int index, long textureId, TextureRegistry.SurfaceTextureEntry surfaceEntry) {
        this.index = index;
        this.textureId = textureId;
        this.surfaceEntry = surfaceEntry;
    }
}
