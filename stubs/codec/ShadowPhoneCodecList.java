// Part of the stand-in for the phone's video codecs: android.media.MediaCodecList, which Robolectric
// leaves empty, lists codec.ShadowPhoneCodec's H.264 decoder (YUV 4:2:0 semi-planar out) and encoder
// (src/test/resources/robolectric.properties: shadows=codec.ShadowPhoneCodecList).
package codec;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@Implements(MediaCodecList.class)
public class ShadowPhoneCodecList extends ShadowMediaCodecList {
    @Implementation
    protected static int native_getCodecCount() {
        // This stub always reports two codecs, the decoder at index 0 and the encoder at 1, with a
        // fixed 1920x1080 format, where Android lists the device's own codecs.
        return 2;
    }

    @Implementation
    protected static MediaCodecInfo getNewCodecInfoAt(int index) {
        boolean encoder = index == 1;
        return MediaCodecInfoBuilder.newBuilder()
                .setName(encoder ? ShadowPhoneCodec.ENCODER : ShadowPhoneCodec.DECODER)
                .setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080))
                        .setIsEncoder(encoder)
                        .setColorFormats(new int[]{encoder ? CodecCapabilities.COLOR_FormatSurface
                                : CodecCapabilities.COLOR_FormatYUV420SemiPlanar})
                        .build())
                .build();
    }
}
