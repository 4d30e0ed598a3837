package com.video.decoder.media_codec

import android.media.MediaCodec
import android.media.MediaFormat
import com.video.decoder.FrameDataProvider

/**
 * Decodes an H.264 stream; its SPS and PPS come in band, so the format gives only the type.
 */
class H264Decoder(private val codec: MediaCodec, dataProvider: FrameDataProvider) :
    Decoder(codec, dataProvider) {
    override fun initMediaCodec() {
        decodeType = DecoderType.H264
        codec.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), null, null, 0)
        codec.start()
    }
}
