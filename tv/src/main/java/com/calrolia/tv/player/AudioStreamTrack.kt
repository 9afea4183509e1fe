package com.calrolia.tv.player

/** A server-reported audio stream: [ordinal] is its engine ordinal, [language] an ISO 639-1 code when known. */
data class AudioStreamTrack(
    val ordinal: Int,
    val language: String?,
    val title: String?,
    val channels: Int?,
    val isDefault: Boolean,
)
