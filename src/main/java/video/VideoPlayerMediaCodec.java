/*
 * Decodes H.264 ("video/avc") with Android's MediaCodec instead of the native decoder, so the
 * native player only supplies raw packets. Each packet is read as a 4-byte little-endian length
 * followed by that many payload bytes. A connect-success event starts one background thread that
 * first polls packets until both the SPS and PPS are found and configures the codec. The same
 * thread then feeds each later packet to the codec and turns each decoded frame into a Bitmap sent
 * as a VideoEvenRecvData event. The volatile mState links the two phases and Stop: Init keeps the
 * thread configuring, Playing keeps it decoding, and Stop ends both loops, after which the codec
 * is released.
 */
package video;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoPlayerMediaCodec extends VideoPlayer {
    /**
     * Private to this class and separate from VideoPlayer.State, which reports the native player's
     * own state; inside this class the name State means this enum.
     */
    private enum State {
        Init,
        Playing,
        Stop
    }

    private MediaCodec mVideodecoder = null;
    private MediaFormat mFormat = null;
    /**
     * Default frame size used to build the format before decoding starts; KEY_MAX_INPUT_SIZE is
     * derived from it as 1920 * 1080 = 2,073,600 bytes.
     */
    private int mWidth = 1920;
    private int mHeight = 1080;
    private volatile State mState = State.Init;
    private ByteBuffer mSPS = null;
    private ByteBuffer mPPS = null;
    private int mFrameCount = 0;
    private int mDeltaTime = 0;
    /**
     * Reused by every dequeueOutputBuffer call; its flags are checked for end of stream after each
     * pass of the decode loop.
     */
    private MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();
    private Thread mDecodeThread = null;

    private VideoPlayerMediaCodec(long p, MediaCodec decoder) {
        super(p);
        mVideodecoder = decoder;
    }

    /**
     * Static, so it hides rather than overrides VideoPlayer.CreateVideoPlayer; callers must name
     * this class to get the MediaCodec variant.
     */
    public static VideoPlayer CreateVideoPlayer() {
        long p = CreateNativeRtspPlayer();
        if (p == 0) return null;
        // Native decoding is switched off so that rtsp_player_get_raw_data yields undecoded
        // packets for MediaCodec.
        rtsp_player_disable_decode(p);
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createDecoderByType("video/avc");
            System.out.println("video_decoder=" + codec.getCodecInfo().getName());

            // Logs the name of each decoder on the device, then each color format the chosen
            // decoder supports for "video/avc".
            for (int i = 0; i < MediaCodecList.getCodecCount(); ++i) {
                MediaCodecInfo cifo = MediaCodecList.getCodecInfoAt(i);
                if (!cifo.isEncoder()) {
                    System.out.println(cifo.getName());
                }
            }

            MediaCodecInfo.CodecCapabilities cc = codec.getCodecInfo().getCapabilitiesForType("video/avc");
            int colorcount = cc.colorFormats.length;
            for (int i = 0; i < colorcount; ++i) {
                System.out.println("color format=" + cc.colorFormats[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // codec is still null only when createDecoderByType threw; the native player is destroyed
        // here because no object will own it or finalize it.
        if (codec == null) {
            DestroyNativeRtspPlayer(p);
            return null;
        }
        return new VideoPlayerMediaCodec(p, codec);
    }

    /**
     * This private method is separate from the base class onEvent. It starts the decode thread on
     * a connect success, unless it is already running, before forwarding the event to the callback.
     */
    private void onEvent(int event, Object ptr) {
        // As in the base class, the event number indexes VideoEvent in declaration order.
        VideoEvent eventName = VideoEvent.values()[event];
        System.out.println("OnEvent " + eventName + " " + ptr);
        if (eventName == VideoEvent.VideoEvenConnectSuccess) {
            runDecodeVideoThread();
        }
        if (mCb != null) {
            mCb.OnEvent(this, eventName, ptr);
        }
    }

    /**
     * Little-endian, with the byte at pos as the lowest. Example: bytes 0x10, 0x02, 0x00, 0x00
     * with len 4 give 0x10 + (0x02 << 8) = 16 + 512 = 528. With len 4 and a top byte of 0x80 or
     * more, the result is negative.
     */
    public static int bytesToint(byte[] b, int pos, int len) {
        int ret = 0;
        for (int i = 0; i < len; ++i) {
            ret += (b[pos + i] & 0xff) << (8 * i);
        }
        return ret;
    }

    private void runConfigMediaCodec() {
        // One 1 MiB scratch array serves the whole loop; each successful read overwrites it from
        // index 0.
        byte[] data = new byte[1024 * 1024 * 1];
        System.out.println("config MediaCcodec");
        // Loops until both SPS and PPS are stored, or until Stop changes mState. A failed read
        // sleeps 15 ms and retries, and an interrupt during the sleep is only printed.
        while (mState == State.Init) {
            if (rtsp_player_get_raw_data(m_cVideoPlayer, data) == false) {
                System.out.println("not found h264 pkg");
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            System.out.println("found h264 pkg");
            int len = bytesToint(data, 0, 4);
            System.out.println("found h264 pkg len=" + len);
            // The format is created once and kept, so an SPS and a PPS that come in separate
            // packets collect in the same object.
            if (mFormat == null)
                mFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
            mFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            // Byte 8 is the fifth payload byte after the length header. A packet is kept as csd-0
            // when that byte is 0x67, or as csd-1 when it is 0x68, each only the first time;
            // repeats and other packets are skipped. The copy takes len bytes from index 4.
            if ((data[8] == 0x67) && (mSPS == null)) {
                mSPS = ByteBuffer.wrap(Arrays.copyOfRange(data, 4, 4 + len));
                mFormat.setByteBuffer("csd-0", mSPS);
                System.out.println("find sps");
            } else if (data[8] == 0x68 && (mPPS == null)) {
                mPPS = ByteBuffer.wrap(Arrays.copyOfRange(data, 4, 4 + len));
                mFormat.setByteBuffer("csd-1", mPPS);
                System.out.println("find pps");
            }

            // The codec is configured with no output surface, so decoded frames stay in codec
            // buffers and runDecode reads them as Image objects. Setting Playing ends this loop
            // and lets runDecode start.
            if ((mSPS != null) && (mPPS != null)) {
                mFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, mWidth * mHeight);
                mVideodecoder.configure(mFormat, null, null, 0);
                mVideodecoder.start();
                mFrameCount = 0;
                mDeltaTime = 0;
                mState = State.Playing;
                System.out.println("config MediaCcodec finished");
            }
        }
    }

    /**
     * YUV_420_888 planes are ordered Y, U, V, each with its own row and pixel stride. They are
     * copied here as the Y rows, then V and U interleaved.
     */
    private static byte[] YUV_420_888toNV21(Image image) {
        byte[] nv21;
        ByteBuffer yBuffer = image.getPlanes()[0].getBuffer();
        ByteBuffer uBuffer = image.getPlanes()[1].getBuffer();
        ByteBuffer vBuffer = image.getPlanes()[2].getBuffer();

        int width = image.getWidth();
        int height = image.getHeight();
        int yRowStride = image.getPlanes()[0].getRowStride();
        // U and V share their row and pixel strides
        int uvRowStride = image.getPlanes()[1].getRowStride();
        int uvPixelStride = image.getPlanes()[1].getPixelStride();

        // Y takes width * height bytes and the interleaved V/U pairs half as many again, e.g. 1920
        // x 1080 gives 2,073,600 + 1,036,800 = 3,110,400 bytes.
        nv21 = new byte[width * height * 3 / 2];

        // NV21 stores V before U
        for (int row = 0; row < height; ++row) {
            // Positioning at each row start skips any padding the row stride adds beyond width.
            yBuffer.position(row * yRowStride);
            yBuffer.get(nv21, row * width, width);
        }
        int pos = width * height;
        for (int row = 0; row < height / 2; ++row) {
            for (int col = 0; col < width / 2; ++col) {
                // Absolute get reads the sample at row * rowStride + col * pixelStride without
                // moving the buffer position. Chroma has half resolution both ways, so each V/U
                // pair covers a 2 x 2 block of luma.
                nv21[pos++] = vBuffer.get(row * uvRowStride + col * uvPixelStride);
                nv21[pos++] = uBuffer.get(row * uvRowStride + col * uvPixelStride);
            }
        }

        return nv21;
    }

    private void runDecode() {
        byte[] data = new byte[1024 * 1024 * 1];
        // Runs while mState is Playing; once Stop sets it to Stop, the loop ends at its next check
        // and the codec is released below.
        while (mState == State.Playing) {
            if (rtsp_player_get_raw_data(m_cVideoPlayer, data) == false) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }
            // feed input
            // wait for input buffer

            int index = -1;
            try {
                // A timeout of -1 blocks until the codec frees an input buffer; an exception here
                // ends the thread at once, before the release at the end of the method.
                index = mVideodecoder.dequeueInputBuffer(-1);
                System.out.println("2222222222222");
            } catch (Exception e) {
                System.out.println("3333333333333333");
                return;
            }
            try {

                if (index >= 0) {
                    ByteBuffer inputBuffer = mVideodecoder.getInputBuffer(index);
                    inputBuffer.clear();
                    // fill input buffer
                    int len = bytesToint(data, 0, 4);
                    inputBuffer.put(data, 4, len);
                    // Every packet gets the same presentation time, 1000 / 30 = 33 by integer
                    // division, which MediaCodec reads as microseconds.
                    mVideodecoder.queueInputBuffer(index, 0, len, 1000 / 30, 0);
                } else {
                    // signal end of stream
                    mVideodecoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                }

                // wait for output buffer
                int outIndex = mVideodecoder.dequeueOutputBuffer(mInfo, 0);
                // Timeout 0 polls without waiting, so at most one output buffer is taken per
                // packet fed; the three negative status codes are ignored and the loop goes on.
                if (outIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // MediaCodec.INFO_TRY_AGAIN_LATER == -1, no output yet
                } else if (outIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == -3, output buffers changed
                } else if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == -2, format changed
                } else {
                    // The decoded frame goes through NV21, then JPEG at quality 80, then back to a
                    // Bitmap, and leaves as event 2 (VideoEvenRecvData). This class's own onEvent
                    // handles it, so the callback receives the Bitmap.
                    Image outputImage = mVideodecoder.getOutputImage(outIndex);
                    byte[] nv21 = YUV_420_888toNV21(outputImage);
                    YuvImage image = new YuvImage(nv21, ImageFormat.NV21, outputImage.getWidth(), outputImage.getHeight(), null);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    image.compressToJpeg(new Rect(0, 0, outputImage.getWidth(), outputImage.getHeight()), 80, bos);

                    Bitmap bmp = BitmapFactory.decodeByteArray(bos.toByteArray(), 0, bos.size());
                    onEvent(2, bmp);
                    try {
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    System.out.println("image format=" + outputImage.getFormat());


                    // output buffer ready
                    ByteBuffer outputBuffer = mVideodecoder.getOutputBuffer(outIndex);
                    {
                        java.nio.ByteBuffer buf = ByteBuffer.allocate(outputBuffer.remaining());
                        outputBuffer.get(buf.array());
                    }
                    MediaFormat format = mVideodecoder.getOutputFormat();
                    int color_fmt = format.getInteger(MediaFormat.KEY_COLOR_FORMAT);


                    // Passing false returns the buffer to the codec without rendering; there is no
                    // surface to render to.
                    mVideodecoder.releaseOutputBuffer(outIndex, false);
                    System.out.println("releaseOutputBuffer index=" + outIndex);
                }
                // end of stream reached
                if ((mInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    Log.e("msg", "BUFFER_FLAG_END_OF_STREAM");
                }
            } catch (Exception e) {
                // Any exception within one pass is printed, and the loop moves on to the next
                // packet.
                e.printStackTrace();
            }
        }
        // The loop ends on Stop: the codec is released.
        mVideodecoder.release();
    }

    private void runDecodeVideoThread() {
        // Configuration and decoding run in sequence on one thread. runDecode starts only after
        // mState has become Playing. A second connect success (a reconnect) keeps the running one.
        if (mDecodeThread != null && mDecodeThread.isAlive()) {
            return;
        }
        mDecodeThread = new Thread() {
            public void run() {
                runConfigMediaCodec();
                runDecode();
            }
        };
        mDecodeThread.start();
    }

    /**
     * Ends the decode thread too, which then releases the codec.
     */
    @Override
    public void Stop() {
        // mState is volatile, so the decode thread sees Stop at its next loop check; super.Stop
        // then halts the native player and drops the direct buffer.
        mState = State.Stop;
        super.Stop();
    }

}
