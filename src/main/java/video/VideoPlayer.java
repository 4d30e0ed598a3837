/*
 * Java side of a native RTSP video player loaded from the "VideoPlayer" library. A player is a
 * long handle from rtsp_player_create, and each public method passes that handle to a native
 * function. Use starts with CreateVideoPlayer, then the setters for URL, decoding, multicast,
 * tiling and output size, then Play; Stop halts capture and drops the direct buffer. Events reach
 * the registered ICallBack through onEvent, with the event number taken as a VideoEvent ordinal.
 * The native player is freed in finalize or through DestroyNativeRtspPlayer.
 */
package video;

import java.nio.ByteBuffer;

public class VideoPlayer {

    public enum VideoEvent {
        /**
         * 视频连接成功
         */
        VideoEvenConnectSuccess,
        /**
         * 视频连接失败
         */
        VideoEvenConnectFailure,

        /**
         * 数据回调
         */
        VideoEvenRecvData,
        /**
         * 视频循环结束
         */
        VideoEvenLoopEnd
    }

    public enum State {
        StateInit,
        StatePlay,
        StateStop
    }

    /**
     * Static flag, so System.loadLibrary runs only once for the class; both Init and
     * CreateNativeRtspPlayer test it.
     */
    static boolean mIsInit = false;
    /**
     * Native handle, fixed at construction; CreateVideoPlayer never builds an object from a zero
     * handle.
     */
    protected final long m_cVideoPlayer;
    protected ICallBack mCb;
    /**
     * 在Stop函数被调用后不能再这个Buffer上进行任何操作。
     */
    public ByteBuffer buffer;


    // to load JNI
    public static void Init() {
        if (!mIsInit) {
            // On Android this loads libVideoPlayer.so from the app's native library directory.
            System.loadLibrary("VideoPlayer");
            mIsInit = true;
        }
    }

    protected VideoPlayer(long player) {
        m_cVideoPlayer = player;
        mCb = null;
    }

    /**
     * 获得当前的状态
     *
     * @return 当前视频播放器的状态
     */
    public State State() {
        // Native codes 0, 1 and 2 map to Init, Play and Stop; any other code falls back to
        // StateInit from the initial assignment.
        int state = rtsp_player_state(m_cVideoPlayer);
        State ret = State.StateInit;
        switch (state) {
            case 0:
                ret = State.StateInit;
                break;
            case 1:
                ret = State.StatePlay;
                break;
            case 2:
                ret = State.StateStop;
                break;
        }
        return ret;
    }

    private void onEvent(int event, Object ptr) {
        // The event number indexes VideoEvent in declaration order, e.g. 2 gives
        // VideoEvenRecvData; a number outside 0 to 3 throws ArrayIndexOutOfBoundsException. Events
        // that arrive with no callback set are dropped.
        VideoEvent eventName = VideoEvent.values()[event];
        if (mCb != null) {
            mCb.OnEvent(this, eventName, ptr);

        }
    }

    public Object onCreateDirectBuffer(int length) {
        // Each call replaces the previous buffer in the field; the object returned is the same
        // buffer stored here, which Stop later clears.
        buffer = ByteBuffer.allocateDirect(length);
        return buffer;
    }

    /**
     * 用接口设置保持接口风格，这样也便于测试
     */
    public interface ICallBack {
        void OnEvent(VideoPlayer sender, VideoEvent event, Object ptr);
    }

    /**
     * 获取多帧图片
     *
     * @param buffer 用于存储数据的缓冲区
     * @return 是否成功获取数据
     */
    @Deprecated
    public boolean TakeFrames(byte[] buffer) {
        // Minimum size is 4 * 54 + 1920 * 1080 * 4 = 216 + 8,294,400 = 8,294,616 bytes; a smaller
        // array returns false without calling native code.
        if (buffer.length < 4 * 54 + 1920 * 1080 * 4) {
            System.out.println("buffer size is too small,should be 54*64+1920*1080*4");
            return false;
        }
        return rtsp_player_get_raw_data(m_cVideoPlayer, buffer);
    }

    /*
        !!!!!!!!!一定手动调用 Destroy 函数，虽然写了Finalize,但是并不保证这个函数一定会被执行
    */
    @Deprecated
    protected static void DestroyNativeRtspPlayer(long player) {
        rtsp_player_destroy(player);
    }

    protected static long CreateNativeRtspPlayer() {
        if (!mIsInit) {
            Init();
        }
        return rtsp_player_create();
    }

    /**
     * 创建一个对象,不能通过Java来创建，必须先调用这个函数来创建对象。
     *
     * @return 视频播放器
     */
    public static VideoPlayer CreateVideoPlayer() {
        long p = CreateNativeRtspPlayer();
        // A zero handle means the native side could not create a player, so null is returned
        // instead of an object.
        if (p == 0) return null;
        return new VideoPlayer(p);
    }

    /**
     * 设配网址
     *
     * @param url 视频流地址
     */
    public void SetUrl(String url) {
        rtsp_player_set_url(m_cVideoPlayer, url);
    }

    /**
     * 设置是否使用硬件解码
     *
     * @param isUse true 使用，否则为FALSE
     */
    public void SetUseHwDecode(boolean isUse) {
        // The native side takes the flag as an int, 1 for true and 0 for false; SetMulticast does
        // the same.
        if (isUse)
            rtsp_player_set_use_hw_decode(m_cVideoPlayer, 1);
        else
            rtsp_player_set_use_hw_decode(m_cVideoPlayer, 0);
    }

    /**
     * 设置是否使用组播模式
     *
     * @param isMulticast 是的话填True,否则填False
     */
    public void SetMulticast(boolean isMulticast) {
        if (isMulticast)
            rtsp_player_set_multicast(m_cVideoPlayer, 1);
        else
            rtsp_player_set_multicast(m_cVideoPlayer, 0);
    }

    /**
     * 设置多图显示
     *
     * @param row 行数量
     * @param col 列数量
     */
    public void SetRowCol(int row, int col) {
        rtsp_player_set_use_row_col(m_cVideoPlayer, row, col);
    }

    /**
     * 停止视频流的捕获,停止之后在Stop函数返回之后buffer就不能再用了，在停止之前需要拷贝出数据
     */
    public void Stop() {
        // The native player is stopped before the buffer field is cleared and set to null; buffer
        // then stays null until onCreateDirectBuffer runs again.
        rtsp_player_stop(m_cVideoPlayer);
        if (buffer != null) {
            buffer.clear();
            buffer = null;
        }
    }

    /**
     * 设置回调地址
     *
     * @param cb 回调接口
     */
    public void SetEventCallBack(ICallBack cb) {
        mCb = cb;
    }

    /**
     * 单幅多图的分辨率
     *
     * @param w 设置多图的W
     * @param h 设置多图的H
     */
    public void SetOutSize(int w, int h) {
        rtsp_player_set_out_size(m_cVideoPlayer, w, h);
    }

    /**
     * 开始接收
     *
     * @return 返回是否成功
     */
    public int Play() {
        return rtsp_player_play(m_cVideoPlayer);
    }

// native function

    private static native long rtsp_player_create();

    private static native void rtsp_player_destroy(long p);


    private static native void rtsp_player_set_url(long p, String url);

    private static native void rtsp_player_enable_decode(long p);

    protected static native void rtsp_player_disable_decode(long p);

    protected static native boolean rtsp_player_get_raw_data(long p, byte[] data);

    private static native int rtsp_player_state(long p);

    private native int rtsp_player_play(long p);

    private static native void rtsp_player_stop(long p);

    private static native void rtsp_player_set_use_hw_decode(long p, int enable);

    private static native void rtsp_player_set_out_size(long p, int w, int h);

    private static native void rtsp_player_set_use_row_col(long p, int row, int col);

    private static native void rtsp_player_set_multicast(long p, int enable);

    /*
     * 由程序销毁
     * */
    @Override
    public void finalize() {
        // Skips the destroy call for a zero handle; finalize runs only if the garbage collector
        // collects the object, so it may never run.
        if (m_cVideoPlayer != 0) {
            rtsp_player_destroy(m_cVideoPlayer);
        }
    }
}
