package com.calrolia.desktop.player

/**
 * One timed line of subtitle text, starting at [startMs] and held until
 * [endMs]. [SrtCues] parses a `.srt` into these and [SubtitleCues] resolves
 * which are on screen at a playback position. Offsets are in milliseconds.
 */
data class SubtitleCue(
    val startMs: Long,
    val endMs: Long,
    val text: String,
)
