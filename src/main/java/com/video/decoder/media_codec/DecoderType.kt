package com.video.decoder.media_codec

/** The codec of a stream's frames. */
enum class DecoderType {
    H264,
    H265
}
