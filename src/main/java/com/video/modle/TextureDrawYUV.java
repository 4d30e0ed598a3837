/*
 * Turns I420 frames into a picture on the EGL surface current on the calling thread. The
 * constructor links one program and makes three texture names, so it must run while a GL context
 * is current; draw then binds the fixed quad and the caller's texture coordinates, uploads each
 * plane into its own texture unit and draws the quad as a triangle strip. The texture coordinate
 * buffer is kept by reference and read again on every draw.
 */
package com.video.modle;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws one full-screen quad from an I420 frame: the Y, U and V planes are uploaded as three
 * luminance textures and turned into RGB in the fragment shader.
 */
public class TextureDrawYUV {
    private static final String vertexShaderCode =
            "attribute vec4 a_Position;\n" +
                    "attribute vec2 a_TexCoordinate;\n" +
                    "varying vec2 v_TexCoord;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    v_TexCoord = a_TexCoordinate;\n" +
                    "    gl_Position = a_Position;\n" +
                    "}";

    /**
     * Each plane texture is sampled in its red channel, and U and V are centred by subtracting 0.5
     * before the colour matrix. For a grey pixel with y 0.5 and u and v both 0.5 in the texture,
     * the offsets are zero and the output is (0.5, 0.5, 0.5).
     */
    private static final String fragmentShaderCode =
            "precision mediump float;\n" +
                    "uniform sampler2D u_TextureY;\n" +
                    "uniform sampler2D u_TextureU;\n" +
                    "uniform sampler2D u_TextureV;\n" +
                    "varying vec2 v_TexCoord;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    float y = texture2D(u_TextureY, v_TexCoord).r;\n" +
                    "    float u = texture2D(u_TextureU, v_TexCoord).r - 0.5;\n" +
                    "    float v = texture2D(u_TextureV, v_TexCoord).r - 0.5;\n" +
                    "    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);\n" +
                    "}";

    private final int[] textureIds = new int[3];
    private final int mProgram;
    private final FloatBuffer textureVertexBuffer;
    private final FloatBuffer vertexBuffer;

    public TextureDrawYUV(FloatBuffer textureVertexBuffer) {
        this.textureVertexBuffer = textureVertexBuffer;
        // Same quad as TextureDraw: top left, bottom left, top right, bottom right.
        float[] vertex = {-1.0f, 1.0f, 0f, -1.0f, -1.0f, 0f, 1.0f, 1.0f, 0f, 1.0f, -1.0f, 0f};
        // GL reads vertex data from native memory, so the buffer is direct and in the device's
        // byte order, at four bytes per float.
        ByteBuffer bb = ByteBuffer.allocateDirect(vertex.length * 4).order(ByteOrder.nativeOrder());
        vertexBuffer = bb.asFloatBuffer();
        vertexBuffer.put(vertex).position(0);

        mProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(mProgram, TextureDraw.loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode));
        GLES20.glAttachShader(mProgram, TextureDraw.loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode));
        GLES20.glLinkProgram(mProgram);
        // Texture unit n uses textureIds[n]: 0 for Y, 1 for U and 2 for V.
        GLES20.glGenTextures(3, textureIds, 0);
    }

    /**
     * i420 holds width*height Y bytes, then width*height/4 U bytes, then as many V bytes.
     */
    public void draw(ByteBuffer i420, int width, int height) {
        GLES20.glUseProgram(mProgram);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        int aPosition = GLES20.glGetAttribLocation(mProgram, "a_Position");
        int aTexCoordinate = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
        // Positions are reset because GL reads a FloatBuffer from its current position.
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(aPosition);
        GLES20.glVertexAttribPointer(aPosition, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        textureVertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(aTexCoordinate);
        GLES20.glVertexAttribPointer(aTexCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureVertexBuffer);

        // For a 1920x1080 frame, Y is 2073600 bytes starting at 0, U starts at 2073600 and V at
        // 2592000, and each chroma plane is 960x540. With odd sizes, integer division drops the
        // last chroma column or row.
        int ySize = width * height;
        uploadPlane(0, "u_TextureY", i420, 0, width, height);
        uploadPlane(1, "u_TextureU", i420, ySize, width / 2, height / 2);
        uploadPlane(2, "u_TextureV", i420, ySize + ySize / 4, width / 2, height / 2);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private void uploadPlane(int unit, String sampler, ByteBuffer i420, int offset, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[unit]);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Rows are tightly packed. With the default 4-byte alignment, a plane whose width is not a
        // multiple of 4, such as a 270-byte chroma row, would be read with padding and come out
        // skewed.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        i420.position(offset);
        // slice starts the data at the plane's offset, so GL reads width x height bytes from
        // there. The buffer's position is left at that offset afterwards.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, i420.slice());
        GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, sampler), unit);
    }
}
