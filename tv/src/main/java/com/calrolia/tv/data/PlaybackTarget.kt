package com.calrolia.tv.data

import com.calrolia.tv.player.AudioStreamTrack

/**
 * One resolved stream of a title. A server stream is opened through the loopback proxy with [authHeaders]; a
 * local (offline) one opens as a file. [capBps] is the bitrate cap the stream was asked for: null means
 * uncapped, with nothing to step down from.
 */
data class PlaybackTarget(
    val itemId: String,
    val streamUrl: String,
    val startPositionMs: Long = 0L,
    val runtimeMs: Long = 0L,
    val isTranscode: Boolean = false,
    /** Text tracks drawn by the app. */
    val subtitles: List<SubtitleTrack> = emptyList(),
    /** Tracks the server can only draw into the picture. */
    val burnInSubtitles: List<SubtitleTrack> = emptyList(),
    /** The track this stream has burned in, or null. */
    val burnedInSubtitleIndex: Int? = null,
    val authHeaders: Map<String, String> = emptyMap(),
    val skipSegments: List<SkipSegment> = emptyList(),
    val audioTracks: List<AudioStreamTrack> = emptyList(),
    val capBps: Long? = null,
    val sourceBitrateBps: Long? = null,
    /** Whether this stream plays below the source's rate because of its cap. */
    val loweredAtStart: Boolean = false,
    val awayOrigin: AwayOrigin = AwayOrigin.HOME,
    /** Other sessions playing from the server while this one plays away from home. */
    val remoteViewers: Int = 0,
    /** The server's media source and play session, carried into the playback reports. */
    val mediaSourceId: String? = null,
    val playSessionId: String? = null,
)
