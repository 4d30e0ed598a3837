package com.video.decoder

import com.video.decoder.media_codec.Decoder
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * A source of encoded frames for one stream (named by muxId or url), shared by its consumers and
 * drained by one decoder.
 */
abstract class FrameDataProvider(val muxId: String?, val url: String) {
    abstract var decoder: Decoder?
    abstract val consumerList: ConcurrentLinkedQueue<DecodeFrameConsumer>
    abstract fun addDecoder(decoder: Decoder)
    abstract fun addConsumer(consumer: DecodeFrameConsumer)
    abstract fun removeConsumer(consumer: DecodeFrameConsumer)
    abstract fun getConsumerSize(muxId: String?, url: String): Int
    abstract fun find(newMuxId: String?, newUrl: String): Boolean
    abstract fun start()
    abstract fun stop(rebuild: Boolean)
    abstract fun getNextFrame(): ByteBuffer?
    abstract fun getRemainFrameCount(): Int
    abstract fun clear()
    abstract fun logStatus()
}
