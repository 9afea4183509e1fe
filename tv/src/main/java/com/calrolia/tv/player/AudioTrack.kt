package com.calrolia.tv.player

/** One music track or audiobook as the queue holds it. */
data class AudioTrack(
    val id: String,
    val title: String,
    val artist: String?,
    val imageUrl: String?,
    val durationMs: Long,
)
