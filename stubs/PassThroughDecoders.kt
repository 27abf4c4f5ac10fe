/*
 * Registers decoders with Robolectric that do not decode, unlike a device's MediaCodec: the AVC
 * one copies input unchanged, and the AAC one discards input and emits up to 2048 zero bytes.
 */
package com.elvania.iptv

import android.media.MediaCodecInfo
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

/**
 * Stand-in for the device's decoders under Robolectric: video frames pass through unchanged and
 * audio comes out as 16-bit PCM silence, so the player reaches its playing states.
 */
object PassThroughDecoders {
    fun install() {
        MediaCodecUtil.clearDecoderInfoCache()
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
        add("video.passthrough.avc", MediaFormat.MIMETYPE_VIDEO_AVC, CodecProfileLevel.AVCProfileBaseline) { input, output ->
            output.put(input)
        }
        add("audio.passthrough.aac", MediaFormat.MIMETYPE_AUDIO_AAC, CodecProfileLevel.AACObjectLC) { input, output ->
            input.position(input.limit())
            output.put(ByteArray(minOf(output.remaining(), 2048)))
        }
    }

    private fun add(name: String, mime: String, profile: Int, codec: ShadowMediaCodec.CodecConfig.Codec) {
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
        val video = mime.startsWith("video")
        val level = CodecProfileLevel().apply {
            this.profile = profile
            this.level = if (video) CodecProfileLevel.AVCLevel4 else 0
        }
        ShadowMediaCodecList.addCodec(
            MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setProfileLevels(arrayOf(level))
                        .apply { if (video) setColorFormats(intArrayOf(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)) }
                        .build(),
                )
                .build(),
        )
        ShadowMediaCodec.addDecoder(name, ShadowMediaCodec.CodecConfig(64 * 1024, 64 * 1024, codec))
    }
}
