package com.video.util;

import android.graphics.Rect;
import android.graphics.RectF;

import com.video.modle.CutParam;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Where a view's part lies in a frame of cutParam's width x height: the crop rect when one is
 * given, else part index of the row x column grid (counted row by row).
 */
public class CutUtil {

    public static Rect calcDisplayPosition(CutParam cutParam, int index, RectF showRect) {
        if (showRect != null) {
            return new Rect(Math.round(showRect.left), Math.round(showRect.top),
                    Math.round(showRect.right), Math.round(showRect.bottom));
        }
        int column = Math.max(1, cutParam.getColumn());
        int row = Math.max(1, cutParam.getRow());
        int w = cutParam.width / column;
        int h = cutParam.height / row;
        int left = (index % column) * w;
        int top = (index / column % row) * h;
        return new Rect(left, top, left + w, top + h);
    }

    /**
     * Texture coordinates of that part for TextureDraw's quad (top left, bottom left, top right,
     * bottom right), the frame's first row at t = 0.
     */
    public static FloatBuffer calcGLTextureVertexBuffer(CutParam cutParam, int index, RectF showRect) {
        Rect rect = calcDisplayPosition(cutParam, index, showRect);
        float width = Math.max(1, cutParam.width);
        float height = Math.max(1, cutParam.height);
        float l = rect.left / width, r = rect.right / width, t = rect.top / height, b = rect.bottom / height;
        float[] coords = {l, t, l, b, r, t, r, b};
        FloatBuffer buffer = ByteBuffer.allocateDirect(coords.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(coords).position(0);
        return buffer;
    }
}
