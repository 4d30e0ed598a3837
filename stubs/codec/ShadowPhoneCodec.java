// Stand-in for the phone's video codecs behind android.media.MediaCodec, which Robolectric lacks: a
// Robolectric shadow (src/test/resources/robolectric.properties: shadows=codec.ShadowPhoneCodec), in
// synchronous mode, for H.264 ("video/avc"); codec.ShadowPhoneCodecList lists it.
// - Decoder: each queued buffer is read by codec.AvcReader (SPS, PPS, I_PCM pictures as h264.PcmH264
//   writes them; a unit it can't read is dropped). A picture comes out semi-planar, as a phone's
//   hardware decoder gives it: the Y plane, then V and U interleaved (NV21), announced as
//   COLOR_FormatYUV420SemiPlanar, of the SPS's size, by INFO_OUTPUT_FORMAT_CHANGED when the size
//   changes; getOutputImage gives the same bytes as three planes (Y with pixel stride 1; U and V over
//   the interleaved bytes, pixel stride 2, row stride the width); releaseOutputBuffer(index, true)
//   draws it, scaled, on the Surface given to configure. csd-0 and csd-1 of the format are read as
//   the stream's first units.
// - Encoder (configured with CONFIGURE_FLAG_ENCODE, fed through createInputSurface, which nothing
//   draws on here): gives SPS and PPS as a BUFFER_FLAG_CODEC_CONFIG buffer, then at the format's frame
//   rate one black I_PCM picture (h264.PcmH264) of the configured size.
package codec;

import static java.util.concurrent.TimeUnit.MICROSECONDS;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import h264.PcmH264;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(MediaCodec.class)
public class ShadowPhoneCodec extends ShadowMediaCodec {
    static final String DECODER = "stub.avc.decoder";
    static final String ENCODER = "stub.avc.encoder";
    private static final int SLOTS = 4;

    private String name;
    private boolean encoding;
    private Surface surface;
    private volatile MediaFormat format = new MediaFormat();
    private volatile boolean formatChanged;
    private final AvcReader reader = new AvcReader();
    /** A buffer slot is free, or holds an input being filled, or the output made from it. */
    private final LinkedBlockingQueue<Integer> free = new LinkedBlockingQueue<>();
    private final LinkedBlockingQueue<Integer> ready = new LinkedBlockingQueue<>();
    private final ByteBuffer[] inputs = new ByteBuffer[SLOTS];
    private final ByteBuffer[] outputs = new ByteBuffer[SLOTS];
    private final BufferInfo[] infos = new BufferInfo[SLOTS];
    private final MediaFormat[] formats = new MediaFormat[SLOTS];
    private long frameNs;
    private long nextFrameNs;
    private int frames;

    @Implementation
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        super.__constructor__(name, nameIsType, encoder);
        this.name = !nameIsType ? name : encoder ? ENCODER : DECODER;
    }

    @Implementation
    protected String getCanonicalName() {
        return name;
    }

    @Implementation(minSdk = 27)
    protected void native_configure(String[] keys, Object[] values, Surface surface, MediaCrypto crypto,
                                    @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
        Map<String, Object> config = new HashMap<>();
        for (int i = 0; i < keys.length; i++) {
            config.put(keys[i], values[i]);
        }
        int w = (Integer) config.get(MediaFormat.KEY_WIDTH), h = (Integer) config.get(MediaFormat.KEY_HEIGHT);
        this.surface = surface;
        encoding = (flags & MediaCodec.CONFIGURE_FLAG_ENCODE) != 0;
        format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h);
        if (encoding) {
            format.setByteBuffer("csd-0", ByteBuffer.wrap(PcmH264.sps(w, h)));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(PcmH264.pps()));
            Object rate = config.get(MediaFormat.KEY_FRAME_RATE);
            frameNs = 1_000_000_000L / (rate instanceof Number ? ((Number) rate).intValue() : 30);
            return;
        }
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Room for a picture of the configured size in raw I_PCM macroblocks.
        Object max = config.get(MediaFormat.KEY_MAX_INPUT_SIZE);
        int size = Math.max(max instanceof Integer ? (Integer) max : 0, (w + 15) / 16 * ((h + 15) / 16) * 400 + 4096);
        for (int i = 0; i < SLOTS; i++) {
            inputs[i] = ByteBuffer.allocate(size);
        }
        for (String csd : new String[]{"csd-0", "csd-1"}) {
            if (config.get(csd) instanceof ByteBuffer) {
                reader.read(((ByteBuffer) config.get(csd)).duplicate());
            }
        }
    }

    @Implementation
    protected void native_start() {
        free.clear();
        ready.clear();
        for (int i = 0; i < SLOTS; i++) {
            free.add(i);
        }
        formatChanged = encoding;
        frames = 0;
        nextFrameNs = System.nanoTime();
    }

    @Implementation
    protected void native_flush() {
        native_start();
    }

    @Implementation
    protected ByteBuffer getBuffer(boolean input, int index) {
        return input ? inputs[index] : outputs[index];
    }

    @Implementation
    protected int native_dequeueInputBuffer(long timeoutUs) {
        Integer index = poll(free, timeoutUs);
        if (index == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        inputs[index].clear();
        return index;
    }

    @Implementation
    protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
        ByteBuffer data = inputs[index].duplicate();
        data.limit(offset + size).position(offset);
        byte[] picture = reader.read(data);
        if (picture == null) {
            free.add(index);
            return;
        }
        if (reader.width != format.getInteger(MediaFormat.KEY_WIDTH) || reader.height != format.getInteger(MediaFormat.KEY_HEIGHT)) {
            MediaFormat changed = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, reader.width, reader.height);
            changed.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            format = changed;
            formatChanged = true;
        }
        output(index, picture, presentationTimeUs, 0);
        ready.add(index);
    }

    @Implementation
    protected int native_dequeueOutputBuffer(BufferInfo info, long timeoutUs) {
        if (formatChanged) {
            formatChanged = false;
            return MediaCodec.INFO_OUTPUT_FORMAT_CHANGED;
        }
        Integer index = encoding ? encode(timeoutUs) : poll(ready, timeoutUs);
        if (index == null) {
            return MediaCodec.INFO_TRY_AGAIN_LATER;
        }
        info.set(infos[index].offset, infos[index].size, infos[index].presentationTimeUs, infos[index].flags);
        return index;
    }

    /** The encoder's next unit once it is due: SPS and PPS first, then a picture a frame. */
    private Integer encode(long timeoutUs) {
        long wait = nextFrameNs - System.nanoTime();
        if (wait > 0) {
            try {
                TimeUnit.NANOSECONDS.sleep(timeoutUs < 0 ? wait : Math.min(wait, timeoutUs * 1000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (nextFrameNs > System.nanoTime()) {
                return null;
            }
        }
        Integer index = free.poll();
        if (index == null) {
            return null;
        }
        int w = format.getInteger(MediaFormat.KEY_WIDTH), h = format.getInteger(MediaFormat.KEY_HEIGHT);
        long pts = frames * frameNs / 1000;
        if (frames++ == 0) {
            byte[] sps = PcmH264.sps(w, h), pps = PcmH264.pps(), config = Arrays.copyOf(sps, sps.length + pps.length);
            System.arraycopy(pps, 0, config, sps.length, pps.length);
            output(index, config, pts, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        } else {
            output(index, PcmH264.idr(w, h, 0xff000000, frames), pts, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            nextFrameNs += frameNs;
        }
        return index;
    }

    private void output(int index, byte[] data, long pts, int flags) {
        outputs[index] = ByteBuffer.wrap(data);
        infos[index] = new BufferInfo();
        infos[index].set(0, data.length, pts, flags);
        formats[index] = format;
    }

    @Implementation
    protected MediaFormat getOutputFormat() {
        return format;
    }

    @Implementation
    protected MediaFormat getOutputFormat(int index) {
        return formats[index];
    }

    @Implementation
    protected void releaseOutputBuffer(int index, boolean render) {
        if (render && surface != null && !encoding) {
            draw(index);
        }
        free.add(index);
    }

    @Implementation
    protected void releaseOutputBuffer(int index, long renderTimestampNs) {
        releaseOutputBuffer(index, true);
    }

    /** The picture, scaled to the surface. */
    private void draw(int index) {
        int w = formats[index].getInteger(MediaFormat.KEY_WIDTH), h = formats[index].getInteger(MediaFormat.KEY_HEIGHT);
        byte[] yuv = outputs[index].array();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int vu = w * h + (y / 2) * w + x / 2 * 2;
                argb[y * w + x] = argb(yuv[y * w + x], yuv[vu + 1], yuv[vu]);
            }
        }
        Canvas canvas = surface.lockHardwareCanvas();
        canvas.drawBitmap(Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888), null,
                new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
        surface.unlockCanvasAndPost(canvas);
    }

    /** BT.601 (studio range) YUV to an opaque ARGB colour. */
    static int argb(byte y, byte u, byte v) {
        int c = 298 * ((y & 0xff) - 16), d = (u & 0xff) - 128, e = (v & 0xff) - 128;
        return 0xff000000 | clamp((c + 409 * e + 128) >> 8) << 16 | clamp((c - 100 * d - 208 * e + 128) >> 8) << 8
                | clamp((c + 516 * d + 128) >> 8);
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    /** The output picture's planes: Y a sample a byte; U and V over the interleaved VU bytes, a sample every 2. */
    @Implementation
    protected Image getImage(boolean input, int index) {
        int w = formats[index].getInteger(MediaFormat.KEY_WIDTH), h = formats[index].getInteger(MediaFormat.KEY_HEIGHT);
        long timestamp = infos[index].presentationTimeUs * 1000;
        int[] starts = {0, w * h + 1, w * h};
        Image.Plane[] planes = new Image.Plane[3];
        for (int i = 0; i < 3; i++) {
            int size = i == 0 ? w * h : w * h / 2 - 1, pixelStride = i == 0 ? 1 : 2;
            ByteBuffer plane = ByteBuffer.wrap(outputs[index].array(), starts[i], size).slice();
            planes[i] = new Image.Plane() {
                public int getRowStride() {
                    return w;
                }

                public int getPixelStride() {
                    return pixelStride;
                }

                public ByteBuffer getBuffer() {
                    return plane;
                }
            };
        }
        return new Image() {
            public int getFormat() {
                return ImageFormat.YUV_420_888;
            }

            public int getWidth() {
                return w;
            }

            public int getHeight() {
                return h;
            }

            public long getTimestamp() {
                return timestamp;
            }

            public int getTransform() {
                return 0;
            }

            public int getScalingMode() {
                return 0;
            }

            public Image.Plane[] getPlanes() {
                return planes;
            }

            public void close() {
            }
        };
    }

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }

    private static Integer poll(LinkedBlockingQueue<Integer> queue, long timeoutUs) {
        try {
            return timeoutUs < 0 ? queue.take() : queue.poll(timeoutUs, MICROSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
