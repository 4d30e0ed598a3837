/*
 * Draws a bitmap in raw pixels onto the current GL surface as a full-viewport quad. The
 * constructor builds a fixed four-corner position buffer and links a pass-through shader program
 * that samples a 2D texture at caller-supplied coordinates. Each draw call uploads the given
 * pixels into one texture created lazily and reused, then renders the quad as a triangle strip.
 * The constructor and draw issue GLES20 calls, so both need a current OpenGL ES 2.0 context on the
 * calling thread.
 */
package com.video.modle;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class TextureDraw {
    public static final String TAG = "TextureDraw";
    private static final String vertexShaderCode =
            "attribute vec4 a_Position;\n"+
                    "attribute vec2 a_TexCoordinate;\n"+
                    "varying vec2 v_TexCoord;\n"+
                    "\n"+
                    "void main()\n"+
                    "{\n"+
                    "    v_TexCoord = a_TexCoordinate;\n"+
                    "    gl_Position = a_Position;\n"+
                    "}";

    private static final String fragmentShaderCode =
            "precision mediump float;\n"+
                            "uniform sampler2D u_Texture;\n"+
                            "varying vec2 v_TexCoord;\n"+
                            "\n"+
                            "void main()\n"+
                            "{\n"+
                            "    gl_FragColor = texture2D(u_Texture, v_TexCoord);\n"+
                            "}";

    /**
     * A value of -1 means no GL texture exists yet; createTexture generates one on first use and
     * reuses it afterwards.
     */
    int textureId=-1;
    int mProgram;
    /**
     * Caller-owned texture coordinates, read as 2 floats for each of the 4 vertices, in the same
     * corner order as VERTEX.
     */
    FloatBuffer textureVertexBuffer;
    FloatBuffer vertexBuffer;
    /**
     * Returns the shader handle right after compiling; no compile status is queried here.
     */
    public static int loadShader(int type, String shaderCode){
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public TextureDraw(FloatBuffer textureVertexBuffer){
        this.textureVertexBuffer=textureVertexBuffer;

        // With a triangle strip, these four corners form the triangles (top left, bottom left, top
        // right) and (bottom left, top right, bottom right), covering clip space from -1 to 1.
        float[] VERTEX= {   // in counterclockwise order:
                // x, y, z
                -1.0f,  1.0f, 0f,   // top left
                -1.0f, -1.0f, 0f,   // bottom left
                1.0f, 1.0f, 0f,   // top right
                1.0f, -1.0f, 0f    // bottom right
        };

        vertexBuffer=array2Buffer(VERTEX);

        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        mProgram = GLES20.glCreateProgram();             // create empty OpenGL ES Program
        GLES20.glAttachShader(mProgram, vertexShader);   // add the vertex shader to program
        GLES20.glAttachShader(mProgram, fragmentShader); // add the fragment shader to program
        GLES20.glLinkProgram(mProgram);
    }


    /**
     * Storage is re-specified on every call from the CutParam size, so the buffer must hold the
     * header plus width × height × 4 BGRA bytes; a 2×2 frame needs 54 + 16 = 70 bytes.
     */
    private void createTexture(CutParam size, Buffer pixelBuf) {
        int[] texture = new int[1];

        if (textureId==-1) {
            //生成纹理
            GLES20.glGenTextures(1, texture,0);
            textureId=texture[0];
        }
        //绑定纹理
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        //设置缩小过滤为使用纹理中坐标最接近的一个像素的颜色作为需要绘制的像素颜色
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
        //设置放大过滤为使用纹理中坐标最接近的若干个颜色，通过加权平均算法得到需要绘制的像素颜色
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        //设置环绕方向S，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        //设置环绕方向T，截取纹理坐标到[1/2n,1-1/2n]。将导致永远不会与border融合
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        //跳过54字节的头部
        pixelBuf.position(54);
        //根据以上指定的参数，生成一个纹理（32993 = GL_BGRA_EXT）
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES11Ext.GL_BGRA,
                size.width, size.height, 0, GLES11Ext.GL_BGRA, GLES20.GL_UNSIGNED_BYTE, pixelBuf);
    }

    public void draw(CutParam size, Buffer imgByteBuf){
        // Locations are looked up by the names declared in the shader sources above, so renaming a
        // shader variable needs the same change here.
        int a_Position = GLES20.glGetAttribLocation(mProgram, "a_Position");
        int a_TexCoordinate = GLES20.glGetAttribLocation(mProgram, "a_TexCoordinate");
        int u_Texture = GLES20.glGetUniformLocation(mProgram, "u_Texture");

        GLES20.glUseProgram(mProgram);

        // Clears the color and depth buffers to half-transparent red before the quad is drawn.
        GLES20.glClearColor(1.0f, 0.0f, 0.0f, 0.5f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);

        // glVertexAttribPointer reads from the buffer's current position, so both buffers are
        // rewound before being bound.
        vertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(a_Position);
        GLES20.glVertexAttribPointer(a_Position, 3, GLES20.GL_FLOAT, false, 0, vertexBuffer);

        textureVertexBuffer.position(0);
        GLES20.glEnableVertexAttribArray(a_TexCoordinate);
        GLES20.glVertexAttribPointer(a_TexCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureVertexBuffer);

        // Pixels are uploaded before sampler setup, leaving the texture bound to GL_TEXTURE_2D on
        // the active unit.
        createTexture(size, imgByteBuf);

        // 绑定纹理
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // Unit 0 matches the GL_TEXTURE0 activated just above, so u_Texture samples the freshly
        // uploaded frame.
        GLES20.glUniform1i(u_Texture, 0);

        // 绘制
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP,0,4);
    }

    FloatBuffer array2Buffer(float[] buffer){
        // A direct buffer in native byte order is needed for GL to read the floats from Java; each
        // float takes 4 bytes, so the 12 vertex floats use 48 bytes.
        ByteBuffer bbVertex = ByteBuffer.allocateDirect(buffer.length * 4);
        bbVertex.order(ByteOrder.nativeOrder());
        FloatBuffer fbTemp = bbVertex.asFloatBuffer();
        fbTemp.put(buffer);
        // The position is reset after put so the first read starts at element 0.
        fbTemp.position(0);
        return fbTemp;
    }
}
