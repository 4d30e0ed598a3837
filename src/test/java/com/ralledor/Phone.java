package com.ralledor;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IInterface;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URLConnection;

import static org.robolectric.Shadows.shadowOf;

/**
 * The phone under the app, as the start command and the tests play it: its state, its media
 * scanner, its window's surfaces and the person who grants screen capture.
 */
public final class Phone {
    private Phone() {
    }

    /** A phone's state: its ANDROID_ID, and mounted external storage with its volume. */
    public static void setUp(String androidId) {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("sdcard"); // Environment's user storage, which Robolectric leaves empty
    }

    /** The media scanner: puts the file in the media store as its insert takes it (path, mime type from the name). */
    public static void scan(File file) {
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        String kind = mime == null ? "" : mime.substring(0, mime.indexOf('/'));
        Uri uri = kind.equals("video") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                : kind.equals("image") ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                : kind.equals("audio") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Files.getContentUri("external");
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        RuntimeEnvironment.getApplication().getContentResolver().insert(uri, values);
    }

    /**
     * The window gives a SurfaceView its surface (Robolectric's holder has none): created, then sized.
     * The surface is an ImageReader's, the buffers the screen would show, at the view's size.
     */
    public static ImageReader giveSurface(SurfaceView view) {
        ImageReader screen = ImageReader.newInstance(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), PixelFormat.RGBA_8888, 2);
        SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return screen.getSurface();
            }
        };
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        return screen;
    }

    /** The screen-capture grant Android hands back when the person consents: a media projection token. */
    public static Intent projectionGrant() {
        IMediaProjection[] projection = new IMediaProjection[1];
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection[0];
            }
        };
        projection[0] = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (p, m, a) -> m.getName().equals("asBinder") ? token
                        : m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null);
        Bundle extras = new Bundle();
        extras.putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
        return new Intent().putExtras(extras);
    }
}
