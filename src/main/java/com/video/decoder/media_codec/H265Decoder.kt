package com.video.decoder.media_codec

import android.media.MediaCodec
import android.media.MediaFormat
import com.video.decoder.FrameDataProvider

/**
 * Decodes an H.265 stream; its VPS, SPS and PPS come in band, so the format gives only the type.
 */
class H265Decoder(private val codec: MediaCodec, dataProvider: FrameDataProvider) :
    Decoder(codec, dataProvider) {
    override fun initMediaCodec() {
        decodeType = DecoderType.H265
        codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1920, 1080), null, null, 0)
        codec.start()
    }
}
