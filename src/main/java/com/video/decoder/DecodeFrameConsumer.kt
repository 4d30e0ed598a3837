package com.video.decoder

import java.nio.ByteBuffer

/**
 * Takes the frames a decoder gives (I420, w x h) for the stream it names by muxId or url.
 */
interface DecodeFrameConsumer {
    val muxId: String?
    val url: String
    fun onData(buffer: ByteBuffer?, w: Int, h: Int)
}
