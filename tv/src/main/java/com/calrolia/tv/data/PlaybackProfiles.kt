/*
 * Builds the device profile the desktop player hands the Jellyfin server, so the server can choose
 * direct play when a file matches and otherwise convert it. The shared constants feed the video
 * direct-play entry, while audio files are matched by their own container list. When conversion is
 * needed, video is requested as HLS segments in a ts container with H.264 video and at most six
 * audio channels, and audio as an HTTP mp3 stream. Subtitles are declared only for the text
 * formats, each one delivered as an external file.
 */
package com.calrolia.tv.data

import org.jellyfin.sdk.model.api.DeviceProfile
import org.jellyfin.sdk.model.api.DirectPlayProfile
import org.jellyfin.sdk.model.api.DlnaProfileType
import org.jellyfin.sdk.model.api.EncodingContext
import org.jellyfin.sdk.model.api.MediaStreamProtocol
import org.jellyfin.sdk.model.api.SubtitleDeliveryMethod
import org.jellyfin.sdk.model.api.SubtitleProfile
import org.jellyfin.sdk.model.api.TranscodingProfile

/** What the players can take, told to the server so it streams directly when it can. */
object PlaybackProfiles {
    /**
     * Used for both the streaming and the static bitrate caps; 120_000_000 bits per second is 120
     * Mbit/s.
     */
    private const val MAX_BITRATE = 120_000_000

    /**
     * These are comma-separated strings because the profile fields take that form. The video
     * direct-play entry matches only when a source's container, video codec and audio codec each
     * appear in their list.
     */
    private const val VIDEO_CONTAINERS = "mkv,mp4,m4v,mov,webm,avi,ts,mpegts,m2ts,wmv,asf,flv,ogv,3gp"
    private const val VIDEO_CODECS = "h264,hevc,av1,vp8,vp9,mpeg2video,mpeg4,vc1,msmpeg4v3,wmv3"
    /**
     * These audio codecs apply inside video files only. The audio direct-play entry names no
     * codecs, so standalone audio files are matched by container alone.
     */
    private const val AUDIO_CODECS = "aac,mp3,mp2,ac3,eac3,dts,truehd,flac,opus,vorbis,alac,pcm_s16le,pcm_s24le,wmav2"

    /** Text subtitles the app draws itself; anything else (picture subtitles) can only be burned in. */
    private val TEXT_SUBTITLES = listOf("srt", "subrip", "ass", "ssa", "vtt", "webvtt", "mov_text")

    /** The desktop player (libVLC): nearly everything directly, HLS H.264 when the server must convert. */
    fun desktop(): DeviceProfile = DeviceProfile(
        name = "Calrolia desktop",
        maxStreamingBitrate = MAX_BITRATE,
        maxStaticBitrate = MAX_BITRATE,
        musicStreamingTranscodingBitrate = 320_000,
        directPlayProfiles = listOf(
            DirectPlayProfile(container = VIDEO_CONTAINERS, audioCodec = AUDIO_CODECS, videoCodec = VIDEO_CODECS, type = DlnaProfileType.VIDEO),
            DirectPlayProfile(container = "mp3,flac,m4a,aac,ogg,opus,wav,wma,alac", type = DlnaProfileType.AUDIO),
        ),
        transcodingProfiles = listOf(
            TranscodingProfile(
                container = "ts",
                type = DlnaProfileType.VIDEO,
                videoCodec = "h264",
                audioCodec = "aac,ac3,mp3",
                protocol = MediaStreamProtocol.HLS,
                context = EncodingContext.STREAMING,
                maxAudioChannels = "6",
                minSegments = 1,
                breakOnNonKeyFrames = true,
                conditions = emptyList(),
            ),
            TranscodingProfile(
                container = "mp3",
                type = DlnaProfileType.AUDIO,
                videoCodec = "",
                audioCodec = "mp3",
                protocol = MediaStreamProtocol.HTTP,
                context = EncodingContext.STREAMING,
                conditions = emptyList(),
            ),
        ),
        containerProfiles = emptyList(),
        codecProfiles = emptyList(),
        subtitleProfiles = TEXT_SUBTITLES.map { SubtitleProfile(format = it, method = SubtitleDeliveryMethod.EXTERNAL) },
    )
}
