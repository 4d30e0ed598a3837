package com.torsavel.mobile.component.play;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.torsavel.mobile.base.HandlerManager;
import com.torsavel.mobile.bean.PicDataInfo;
import com.torsavel.mobile.common.GlobalData;
import com.torsavel.mobile.common.ObjectPool;
import com.torsavel.mobile.common.What;
import com.torsavel.mobile.utils.HardVideoPlay;
import com.torsavel.mobile.utils.TFFLogUtil;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Server screen: reads the receiver's screen stream from ip:port (frames in the library's format,
 * see README) into PicDataInfo frames that HardVideoPlay decodes onto a SurfaceView inside the
 * view given by setPlayView. SurfaceSizeAdjuster fits it to the video's aspect; a marking pen
 * draws over it, and a tap elsewhere goes to the receiver as a click.
 */
public class PlayController implements SurfaceHolder.Callback {
    final String TAG = "PlayController";

    /** Size of the receiver's screen being played. */
    public static int videoWidth;
    public static int videoHeight;

    SurfaceView surfaceView;
    View mainView;
    View secondaryView;
    View overlayView;
    int displayWidth;
    int displayHeight;
    int lastDisplayWidth;
    int lastDisplayHeight;
    Surface surface;

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    HardVideoPlay hardVideoPlay;
    Thread recvThread;
    private volatile Socket socket;
    private volatile boolean playing;
    private byte dataFormat;
    private int segId;
    private int playMode;
    private int penSize;
    private int penColor;
    private PenView penView;

    public void init() {
        if (hardVideoPlay == null) {
            hardVideoPlay = new HardVideoPlay(videoWidth, TAG, videoHeight);
            hardVideoPlay.init();
        }
    }

    /** The receiver's data format of the stream (dealServerScreenPlay); the decoder takes H.264. */
    public void setDataFormat(byte format) {
        dataFormat = format;
    }

    /** Plays the screen the receiver serves at ip:port, at the size dealServerScreenPlay stored. */
    public void startPlay(String ip, int port, int segId) {
        stopPlay();
        this.segId = segId;
        videoWidth = GlobalData.g_server_screen_width;
        videoHeight = GlobalData.g_server_screen_height;
        TFFLogUtil.e(TAG, "startPlay() " + ip + ":" + port + " segId=" + segId + " format=" + dataFormat
                + " size=" + videoWidth + "x" + videoHeight);
        Socket s = new Socket();
        socket = s;
        playing = true;
        recvThread = new Thread(() -> receive(s, ip, port), TAG);
        recvThread.start();
        adjustSize();
    }

    public void stopPlay() {
        playing = false;
        closeQuietly(socket);
        Thread t = recvThread;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join(3000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        recvThread = null;
        if (hardVideoPlay != null) {
            hardVideoPlay.stopDecoder(1);
        }
    }

    /** The receiver's screen changed (reply 195): the view is fitted to its size again. */
    public void onStatusChanged() {
        videoWidth = GlobalData.g_server_screen_width;
        videoHeight = GlobalData.g_server_screen_height;
        adjustSize();
    }

    public void release() {
        stopPlay();
        if (hardVideoPlay != null) {
            hardVideoPlay.exit();
            // The decode thread leaves its loop on a frame marked tag_exit.
            PicDataInfo exit = ObjectPool.allocatePicDataInfo();
            if (exit != null) {
                exit.tag_exit = 1;
                if (!hardVideoPlay.picQueue.offer(exit)) {
                    ObjectPool.freePicDataInfo(exit);
                }
            }
            hardVideoPlay = null;
        }
    }

    /** Sends a click at (x, y) of the receiver's screen back on the stream connection. */
    public void procClickEvent(float x, float y) {
        Socket s = socket;
        if (s == null || s.isClosed() || !s.isConnected()) {
            return;
        }
        int ix = Float.floatToIntBits(x);
        int iy = Float.floatToIntBits(y);
        byte[] click = {(byte) ix, (byte) (ix >> 8), (byte) (ix >> 16), (byte) (ix >> 24),
                (byte) iy, (byte) (iy >> 8), (byte) (iy >> 16), (byte) (iy >> 24)};
        try {
            OutputStream out = s.getOutputStream();
            synchronized (this) {
                VideoRecordThread.writeFrame(out, click);
            }
        } catch (IOException e) {
            TFFLogUtil.e(TAG, "procClickEvent() " + e);
        }
    }

    /** 0 keeps the video's aspect (SurfaceSizeAdjuster); any other mode stretches it over the view. */
    public void setPlayMode(int mode) {
        playMode = mode;
        adjustSize();
    }

    /** Pen width in pixels (0 turns the pen off) and colour (ARGB). */
    public void setMarkingPen(int size, int color) {
        penSize = size;
        penColor = color;
        if (penView != null) {
            uiHandler.post(penView::applyPen);
        }
    }

    public boolean hasPaintLine() {
        return penView != null && penView.hasLine;
    }

    /** Puts the video, the pen and the click layer into view, each filling it. */
    public void setPlayView(RelativeLayout view) {
        Context context = view.getContext();
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        mainView = surfaceView;
        secondaryView = penView = new PenView(context);
        overlayView = new View(context);
        overlayView.setOnTouchListener((v, e) -> {
            if (penSize > 0) {
                return false;
            }
            if (e.getAction() == MotionEvent.ACTION_UP && v.getWidth() > 0 && v.getHeight() > 0) {
                procClickEvent(e.getX() * videoWidth / v.getWidth(), e.getY() * videoHeight / v.getHeight());
            }
            return true;
        });
        displayWidth = 0;
        displayHeight = 0;
        view.addView(mainView, fill());
        view.addView(secondaryView, fill());
        view.addView(overlayView, fill());
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surface = holder.getSurface();
        startDecoder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        adjustSize();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surface = null;
        if (hardVideoPlay != null) {
            hardVideoPlay.stopDecoder(0);
        }
    }

    /** Starts decoding once both the stream and a surface are there. */
    private void startDecoder() {
        HardVideoPlay player = hardVideoPlay;
        if (playing && surface != null && player != null) {
            player.procPlay(surface, videoWidth, videoHeight, 30);
        }
    }

    private void adjustSize() {
        uiHandler.post(() -> {
            if (mainView == null) {
                return;
            }
            if (playMode == 0) {
                new SurfaceSizeAdjuster(this).run();
                return;
            }
            displayWidth = 0;
            displayHeight = 0;
            mainView.setLayoutParams(fill());
            secondaryView.setLayoutParams(fill());
            overlayView.setLayoutParams(fill());
        });
    }

    private static RelativeLayout.LayoutParams fill() {
        return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    private void receive(Socket s, String ip, int port) {
        try {
            s.connect(new InetSocketAddress(ip, port), 3000);
            startDecoder();
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            byte[] head = new byte[12];
            while (playing) {
                in.readFully(head);
                int len = (head[6] & 0xff) | (head[7] & 0xff) << 8 | (head[8] & 0xff) << 16 | (head[9] & 0xff) << 24;
                // A header that fails the check is skipped, as the library's other readers do.
                if ((head[0] | head[1] | head[2] | head[3] | head[4]) != 0 || head[5] != 1
                        || len <= 0 || len > 2048000) {
                    continue;
                }
                PicDataInfo info = ObjectPool.allocatePicDataInfo();
                if (info == null) {
                    in.readFully(new byte[len]);
                    continue;
                }
                in.readFully(info.picData.array(), 0, len);
                info.data_start = 0;
                info.data_len = len;
                if (!hardVideoPlay.picQueue.offer(info)) {
                    ObjectPool.freePicDataInfo(info);
                }
            }
        } catch (IOException e) {
            TFFLogUtil.e(TAG, "receive() ended: " + e);
        } finally {
            closeQuietly(s);
        }
        if (playing) {
            // The stream was lost while playing: the app hears of it as a failed play.
            playing = false;
            Message msg = Message.obtain();
            msg.what = What.MSG_OPEN_SOCKET_FAILED;
            msg.arg1 = segId;
            HandlerManager.getInstance().sendMessage(msg);
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            if (s != null) {
                s.close();
            }
        } catch (IOException ignored) {
        }
    }

    /** The marking pen: lines drawn by touch over the video while the pen is on. */
    class PenView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        boolean hasLine;

        PenView(Context context) {
            super(context);
            paint.setStyle(Paint.Style.STROKE);
            applyPen();
        }

        void applyPen() {
            paint.setStrokeWidth(penSize);
            paint.setColor(penColor);
            invalidate();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            if (penSize <= 0) {
                return false;
            }
            if (e.getAction() == MotionEvent.ACTION_DOWN) {
                path.moveTo(e.getX(), e.getY());
            } else {
                path.lineTo(e.getX(), e.getY());
                hasLine = true;
            }
            invalidate();
            return true;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawPath(path, paint);
        }
    }
}
