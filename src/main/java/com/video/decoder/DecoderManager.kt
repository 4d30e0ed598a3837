/*
 * Keeps one shared registry of frame data providers so that players asking for the same muxId or
 * url share one provider and one decoder thread. onNewPlayerInstance either attaches the player to
 * a matching provider or builds a WebSocketDataProvider, whose callback later calls createDecoder
 * to swap in a decoder of the requested type. onStopPlayerInstance detaches the player. Once the
 * provider has no consumers left, it stops the provider, stops and joins its decoder thread and
 * drops it from the list. Codec creation picks either a named software codec or a type-based
 * platform decoder from the device brand and model.
 */
package com.video.decoder

import android.annotation.SuppressLint
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.os.Build
import android.util.Log
import com.video.decoder.media_codec.Decoder
import com.video.decoder.media_codec.DecoderType
import com.video.decoder.media_codec.H264Decoder
import com.video.decoder.media_codec.H265Decoder
import com.video.decoder.media_codec.MediaCodecPlayerInstance
import com.video.decoder.media_codec.WebSocketDataProvider
import java.io.IOException

@SuppressLint("ObsoleteSdkInt")
class DecoderManager {
    companion object {
        /**
         * Logs how many providers are registered, then asks each one to log its own status.
         */
        fun logStatus() {
            Log.i(TAG, "decoders size:${sharedInstance.dataProviders.size}")
            sharedInstance.dataProviders.forEach {
                it.logStatus()
            }
        }

        const val reuseDecoder = false
        private const val TAG = "logStatus"
        private const val BRAND_XIAOMI = "Xiaomi"
        private const val BRAND_SAMSUNG = "samsung"
        private const val BRAND_HUAWEI = "HUAWEI"
        /**
         * Created eagerly with the companion, and instance always returns this same object, so
         * every caller shares one dataProviders list.
         */
        private val sharedInstance = DecoderManager()
        val instance: DecoderManager
            get() {
                return sharedInstance
            }

    }

    /**
     * Registered providers in creation order. Only the two synchronized methods below add or
     * remove entries, and a provider leaves the list only after its last consumer is removed.
     */
    private val dataProviders: MutableList<FrameDataProvider> = ArrayList()

    //  初始化播放器后调用此方法，持有MediaCodecPlayer引用
    @Synchronized
    fun onNewPlayerInstance(player: MediaCodecPlayerInstance) {
        // A provider matching either key is reused, so a second player with the same muxId or url
        // gets frames from the existing stream instead of opening another one.
        var findDataProvider = findProviderByMuxIdOrUrl(player.muxId, player.url)
        if (findDataProvider != null) {
            findDataProvider.addConsumer(player)
            Log.i(TAG, "findDecoder is true," + findDataProvider.hashCode())
        } else {
            //  创建数据提供者
            findDataProvider = WebSocketDataProvider(player.muxId, player.url) { t, u ->
                createDecoder(t, u)
            }
            findDataProvider.addConsumer(player)
            findDataProvider.start()
            dataProviders.add(findDataProvider)
        }
    }

    /**
     * Replaces the provider's decoder. The old thread is told to stop and is joined first, so its
     * run() has released its MediaCodec before a new codec is opened. Then the new Decoder thread
     * is registered with the provider and started.
     */
    private fun createDecoder(type: DecoderType, provider: FrameDataProvider) {
        var currDecoder = provider.decoder
        if (currDecoder != null) {
            Log.i(TAG, "destroy current Decoder! " + currDecoder.hashCode())
            currDecoder.stopDecode()
            currDecoder.join()
        }
        // DecoderType.H265 yields an HEVC codec wrapped in H265Decoder, and every other type falls
        // back to AVC and H264Decoder.
        currDecoder = matchDecoder(
            type,
            createMediaCodec(type),
            provider
        )
        provider.addDecoder(currDecoder)
        currDecoder.start()
        Log.i(TAG, "create a new Decoder:" + currDecoder.hashCode())
    }

    /***
     * 释放播放器时移除消费者，没有消费者时停止数据提供者并销毁解码器
     */
    @Synchronized
    @Throws(InterruptedException::class)
    fun onStopPlayerInstance(player: MediaCodecPlayerInstance) {
        val findProvider = findProviderByMuxIdOrUrl(player.muxId, player.url)
        Log.i(TAG, "onStopPlayerInstance:" + "findProvider：" + findProvider + " " + player.url)
        if (findProvider != null) {
            findProvider.removeConsumer(player)
            // The shared stream is torn down only when no consumers remain, so other players
            // attached to this provider keep receiving frames.
            if (findProvider.getConsumerSize(player.muxId, player.url) == 0) {
                Log.i(
                    TAG,
                    "onStopPlayerInstance:" + "findDataProvider.stop" + ", muxId " + player.muxId + ", url " + player.url
                )
                // The provider is stopped first, with the same false flag Decoder uses when no
                // rebuild is wanted. The join then blocks this synchronized call until the decoder
                // thread has left its loop and released its codec.
                findProvider.stop(false)
                //  销毁解码器
                val decoder = findProvider.decoder
                if (decoder != null) {
                    decoder.stopDecode()
                    decoder.join()
                }
                dataProviders.remove(findProvider)
            }
        } else {
            Log.i(TAG, "onStopPlayerInstance: not find Provider")
        }
    }

    /**
     * Linear scan that returns the first provider whose find accepts the muxId or url. It returns
     * null when the list is empty or nothing matches.
     */
    private fun findProviderByMuxIdOrUrl(muxId: String, url: String): FrameDataProvider? {
        for (provider in dataProviders) {
            val find = provider.find(muxId, url)
            Log.i(TAG, "findProviderByMuxIdOrUrl: find:" + find)
            if (find) {
                return provider
            }
        }
        return null
    }

    /***
     * 创建MediaCodec
     */
    @Throws(IOException::class)
    private fun createMediaCodec(type: DecoderType): MediaCodec {
        // H265 asks for video/hevc with the HEVC software codec name. Any other type uses
        // video/avc with the default AVC software name.
        return when (type) {
            DecoderType.H265 -> {
                getMediaCodecByBrand("video/hevc", "c2.android.hevc.decoder")
            }

            else -> {
                getMediaCodecByBrand("video/avc")
            }
        }
    }

    /**
     * 根据brand判断是否需要使用软解
     */
    @Throws(IOException::class)
    private fun getMediaCodecByBrand(
        hardName: String,
        softName: String = "c2.android.avc.decoder"
    ): MediaCodec {
        printCodecInfo()
        Log.i(TAG, "softName:${softName},hardName:${hardName}")
        // Brand and model decide between createByCodecName(softName), which opens that exact
        // codec, and createDecoderByType(hardName), which lets the platform choose a decoder for
        // the MIME type. One brand always gets the software codec, two others get it only for the
        // listed model prefixes or model string, and every other device gets the type-based
        // choice. Both calls can throw IOException.
        return when (Build.BRAND) {
            BRAND_SAMSUNG -> {
                MediaCodec.createByCodecName(softName)
            }

            BRAND_HUAWEI -> {
                if (Build.MODEL.startsWith("AGS6")) {
                    MediaCodec.createByCodecName(softName)
                } else if (Build.MODEL.startsWith("AGS5")) {
                    MediaCodec.createByCodecName(softName)
                } else if (Build.MODEL.startsWith("GOT")) {
                    MediaCodec.createByCodecName(softName)
                } else {
                    MediaCodec.createDecoderByType(hardName)
                }
            }

            BRAND_XIAOMI -> {
                if (Build.MODEL == "23046RP50C") {
                    MediaCodec.createByCodecName(softName)
                } else {
                    MediaCodec.createDecoderByType(hardName)
                }
            }

            else -> {
                MediaCodec.createDecoderByType(hardName)
            }
        }
    }

    private fun isHardDecoder(decoderName: String?): Boolean {
        return decoderName != null && decoderName.startsWith("OMX");
    }

    private fun matchDecoder(
        type: DecoderType,
        codec: MediaCodec,
        dataProvider: FrameDataProvider
    ): Decoder {
        return when (type) {
            DecoderType.H265 -> {
                H265Decoder(codec, dataProvider)
            }

            else -> {
                H264Decoder(codec, dataProvider)
            }
        }
    }

    /**
     * Logs every codec on the device with its supported MIME types. It is called on each codec
     * creation, so the list is printed again on every decoder switch.
     */
    private fun printCodecInfo() {
        Log.i(TAG, "codecs in this device:");
        val codecList = MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos
        for (codec in codecList) {
            if (codec.isEncoder) {
                Log.i(TAG, "Encoder: ${codec.name}");
            } else {
                Log.i(TAG, "Decoder: ${codec.name}");
            }
            for (format in codec.supportedTypes) {
                Log.d(TAG, "Supported format: $format");
            }
        }
    }
}
