package com.video.util;

import java.nio.ByteBuffer;

/**
 * Decoder output to I420 (all Y, then all U, then all V) for TextureDrawYUV.
 */
public class YuvUtil {

    /** NV21: Y, then V and U interleaved. */
    public static ByteBuffer swapNV21toI420(ByteBuffer nv21, int width, int height) {
        if (nv21 == null) {
            return null;
        }
        int ySize = width * height;
        int quarter = ySize / 4;
        byte[] i420 = new byte[ySize + 2 * quarter];
        nv21.position(0);
        nv21.get(i420, 0, ySize);
        for (int i = 0; i < quarter; i++) {
            i420[ySize + quarter + i] = nv21.get(ySize + 2 * i);
            i420[ySize + i] = nv21.get(ySize + 2 * i + 1);
        }
        return ByteBuffer.wrap(i420);
    }

    /** YV21: Y, then U, then V planes, already I420's order. */
    public static ByteBuffer swapYV21toI420(ByteBuffer yv21, int width, int height) {
        if (yv21 == null) {
            return null;
        }
        byte[] i420 = new byte[width * height * 3 / 2];
        yv21.position(0);
        yv21.get(i420);
        return ByteBuffer.wrap(i420);
    }
}
