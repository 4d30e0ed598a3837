/*
 * Sets up EGL for rendering into a SurfaceTexture. The constructor initialises the default
 * display, picks one RGBA8888 config that supports ES 2, creates a context and a window surface
 * over the texture, and makes them current. swap presents a drawn frame, and deInitGL releases the
 * surface and context.
 */
package com.video.util;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;

/**
 * An OpenGL ES 2 context drawing into a SurfaceTexture, made current on the creating thread.
 */
public class EglHelper {
    private EGLDisplay display;
    private EGLContext context;
    private EGLSurface surface;

    public EglHelper(SurfaceTexture surfaceTexture) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // version receives the EGL major version at index 0 and the minor version at index 1.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE};
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
        makeCurr();
    }

    /**
     * EGL contexts are bound per thread. Call this on the drawing thread before any GL calls if
     * another context was made current there in between.
     */
    public void makeCurr() {
        EGL14.eglMakeCurrent(display, surface, surface, context);
    }

    public void swap() {
        EGL14.eglSwapBuffers(display, surface);
    }

    public void deInitGL() {
        // The context is unbound from this thread before the surface and context are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
        surface = null;
        context = null;
    }
}
