/*
 * Runs one decoding thread that pulls encoded frames from a FrameDataProvider, queues them into a
 * MediaCodec and drains every ready output buffer. Each buffer is converted to I420 through
 * YuvUtil and handed to each consumer of the provider as its own copy. run() calls the subclass's
 * initMediaCodec and loops in decodeSplitNalu until stopDecode sets the flag or an output error
 * stops the provider. It then stops and releases the codec on the same thread. When more than 100
 * frames are waiting, the codec is flushed and the provider queue cleared, and DecoderManager
 * calls stopDecode then join before replacing or discarding a decoder.
 */
package com.video.decoder.media_codec

import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaFormat
import android.util.Log
import com.video.decoder.DecodeFrameConsumer
import com.video.decoder.FrameDataProvider
import com.video.util.YuvUtil
import java.nio.ByteBuffer

/**
 * 解码器线程
 */
abstract class Decoder(private val mediaCodec: MediaCodec, private val dataProvider: FrameDataProvider) :
    Thread() {
    /**
     * Set to the runtime class name, so log lines show the concrete subclass.
     */
    protected var tag: String = ""

    /**
     * Refreshed from each output buffer's format and sent to every consumer with the frame, so a
     * resolution change reaches consumers with the next decoded frame.
     */
    private var frameWidth: Int = 0
    private var frameHeight: Int = 0

    //  解码器中止，一旦切换数据源，说明当前解码器解码的不是最新数据，需要重新创建
    private var stopped = false

    //  切换数据源的时间戳
    private var lastSwitchProviderTimestamp: Long = 0

    //  解码类型
    protected var decodeType: DecoderType? = null

    init {
        tag = javaClass.name
    }

    /***
     * 销毁解码器
     */
    private fun stopMediaCodec() {
        try {
            mediaCodec.stop()
            mediaCodec.release()
        } catch (e: Exception) {
            Log.d(tag, "stop or release has error:$e")
        }
    }

    /**
     * Runs on the decoder thread before the loop. The loop expects the codec to be configured and
     * started; otherwise dequeueOutputBuffer throws IllegalStateException and the provider is
     * stopped.
     */
    protected abstract fun initMediaCodec()

    /**
     * The whole codec lifecycle stays on this thread. The codec is released only after
     * decodeSplitNalu returns, whether that came from stopDecode or from an error.
     */
    override fun run() {
        initMediaCodec()
        decodeSplitNalu()
        stopMediaCodec()
        Log.i(tag, "decoder thread thread was died!")
    }

    private fun decodeSplitNalu() {
        lastSwitchProviderTimestamp = System.currentTimeMillis()
        val bufferInfo = MediaCodec.BufferInfo()
        // inIndex survives across passes: a dequeued input buffer is held until a frame arrives to
        // fill it, and -1 means a new one must be dequeued. Each dequeue call waits at most 10000
        // microseconds.
        var inIndex = -1
        var outIndex: Int
        while (true) {
            // This is the only place the flag is read, so after stopDecode the thread finishes the
            // current pass, including the output drain, before returning.
            if (stopped) {
                return
            }
            if (inIndex < 0) {
                // A failed dequeue counts as no buffer available and is retried on the next pass.
                inIndex = try {
                    mediaCodec.dequeueInputBuffer(10000)
                } catch (e: Exception) {
                    Log.d(tag, "dequeueInputBuffer has error:$e")
                    -1
                }
            }
            //  本轮使用的输入缓冲区索引，没有取到数据时保留到下一轮继续使用
            val currInIndex = inIndex
            if (inIndex >= 0) {
                val byteBuffer = try {
                    mediaCodec.getInputBuffer(inIndex)
                } catch (e: Exception) {
                    Log.d(tag, "getInputBuffer has error:$e")
                    null
                }
                val nextFrameByteArray = dataProvider.getNextFrame()
                ("nextFrameByteArray=$nextFrameByteArray!!!").log(tag)
                if (nextFrameByteArray == null) {
                    ("nextFrameByteArray is null!!!").log(tag)
                } else {
                    ("nextFrameByteArray=${nextFrameByteArray.limit()}").log(tag)
                    // clear resets position and limit so the frame is written from offset 0. This
                    // matches the offset 0 and size limit() given to queueInputBuffer, and the
                    // timestamp and flags are both 0.
                    byteBuffer?.clear()
                    byteBuffer?.put(nextFrameByteArray)
                    try {
                        mediaCodec.queueInputBuffer(
                            inIndex,
                            0,
                            nextFrameByteArray.limit(), 0, 0
                        )
                    } catch (e: Exception) {
                        Log.d(tag, "queueInputBuffer has error:$e")
                    }
                    // The index is given up whether or not queueing succeeded, so the next pass
                    // dequeues a fresh one.
                    inIndex = -1
                }
            }
            val startTimestamp = System.currentTimeMillis()
            try {
                outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
                Log.d(
                    tag,
                    "dequeueOutputBuffer has IllegalStateException:$e"
                )
                //  释放数据提供者
                val rebuild = e.stackTrace.find { trace ->
                    trace.methodName == "native_dequeueOutputBuffer"
                } != null
                // rebuild is true only when the stack trace contains native_dequeueOutputBuffer.
                // Returning lets run() release this codec.
                dataProvider.stop(rebuild)
                return
            } catch (e: Exception) {
                e.printStackTrace()
                Log.d(tag, "dequeueOutputBuffer has error:$e")
                dataProvider.stop(false)
                return
            }
            val endTimestamp = System.currentTimeMillis()
            ("video index=" + this.id + ",inIndex=" + currInIndex + ",outIndex=" + outIndex).log(
                tag
            )
            // Drains every ready output buffer: each pass converts, dispatches and releases one
            // buffer, then dequeues the next. A negative index, which includes the codec's
            // try-again and format-changed codes, ends the drain.
            while (outIndex >= 0) {
                var format: MediaFormat? = null
                try {
                    format = mediaCodec.getOutputFormat(outIndex)
                } catch (e: Exception) {
                    Log.d(tag, "getOutputFormat has error:$e")
                }
                // Without a format, the width, height and color format are unknown, so the drain
                // stops and the loop goes back to feeding input.
                if (format == null) {
                    break
                }
                var outputBuffer: ByteBuffer? = null
                try {
                    val start = System.currentTimeMillis()

                    outputBuffer =
                        mediaCodec.getOutputBuffer(outIndex)
                    val end = System.currentTimeMillis()
                } catch (e: Exception) {
                    Log.d(tag, "getOutputBuffer has error:$e")
                }
                ("outIndex=" + outIndex + ",format:" + format).log(
                    tag
                )
                frameWidth = format.getInteger(MediaFormat.KEY_WIDTH)
                frameHeight = format.getInteger(MediaFormat.KEY_HEIGHT)
                ("frameWidth=$frameWidth,frameHeight=$frameHeight").log(tag)

                outputBuffer?.position(0)
                val startTimestamp = System.currentTimeMillis()
                // Semi-planar output goes through swapNV21toI420 and planar output through
                // swapYV21toI420. Any other color format is handled as semi-planar.
                when (format.getInteger(MediaFormat.KEY_COLOR_FORMAT)) {
                    CodecCapabilities.COLOR_FormatYUV420SemiPlanar -> {
                        dispatchDecodeBuffer(
                            YuvUtil.swapNV21toI420(
                                outputBuffer,
                                frameWidth,
                                frameHeight
                            )
                        )
                    }

                    CodecCapabilities.COLOR_FormatYUV420Planar -> {
                        dispatchDecodeBuffer(
                            YuvUtil.swapYV21toI420(
                                outputBuffer,
                                frameWidth,
                                frameHeight
                            )
                        )
                    }

                    else -> {
                        dispatchDecodeBuffer(
                            YuvUtil.swapNV21toI420(
                                outputBuffer,
                                frameWidth,
                                frameHeight
                            )
                        )
                    }
                }
                val dataPostTimestamp = System.currentTimeMillis()
                try {
                    // render is false because frames leave as byte copies, not through a surface.
                    mediaCodec.releaseOutputBuffer(outIndex, false)
                    outIndex = mediaCodec.dequeueOutputBuffer(bufferInfo, 10000)
                } catch (e: Exception) {
                    // As for the dequeue above: the provider is stopped (rebuilt when the codec failed
                    // in native_dequeueOutputBuffer) and run() releases the codec.
                    Log.d(tag, "releaseOutputBuffer or dequeueOutputBuffer has error:$e")
                    dataProvider.stop(e is IllegalStateException && e.stackTrace.any { it.methodName == "native_dequeueOutputBuffer" })
                    return
                }
                ("render used time=" + (dataPostTimestamp - startTimestamp) + ",").log(
                    tag
                )
            }
            // 剩余帧过多时清空解码器和数据队列，丢弃积压的帧
            val remainFrameCount: Int = dataProvider.getRemainFrameCount()
            // With 101 frames waiting the flush runs, and with 100 it does not. After a flush
            // every input index the codec handed out is invalid, so inIndex is reset and the next
            // pass dequeues again.
            if (remainFrameCount > 100) {
                Log.i(
                    tag,
                    "解码性能不足,无法处理剩余的帧,未处理帧数=$remainFrameCount"
                )
                try {
                    mediaCodec.flush();
                } catch (e: Exception) {
                    Log.d(tag, "flush has error:$e")
                }
                dataProvider.clear()
                inIndex = -1
            }
        }
    }

    // 拓展函数（带接收者的函数），接收者类型相关的方法和属性
    // 作用: 相当于给String增加一个log方法（String就是接收者，相当于要拓展的类）
    fun String.log(tag: String): String {
        Log.i(tag, this)
        // 因为是前置增强，不影响原有逻辑的，最终return原来的this
        return this
    }

    /**
     * A null result from the conversion is skipped. Each consumer gets its own array copy.
     * position is reset before every copy because get advances it to the limit; without the reset,
     * the second consumer would receive an empty array.
     */
    private fun dispatchDecodeBuffer(frame: ByteBuffer?) {
        if (frame == null) {
            return
        }
        for (frameConsumer: DecodeFrameConsumer in dataProvider.consumerList) {
            frame.position(0)
            val newBuffer = ByteArray(frame.remaining())
            frame.get(newBuffer)
            Log.d(tag, "dispatchDecodeBuffer:${frame.limit()}")
            frameConsumer.onData(ByteBuffer.wrap(newBuffer), frameWidth, frameHeight)
        }
    }

    /***
     * 停止解码线程
     */
    fun stopDecode() {
        // Only sets the flag, and the thread leaves at the next check at the top of the loop.
        // Callers use join to wait until run() has released the codec.
        this.stopped = true
    }
}
