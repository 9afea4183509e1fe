package com.calrolia.tv.player

/** One entry of an [AudioEngine]'s queue: the stream, the headers its origin wants and the server's loudness gains. */
data class AudioEngineItem(
    val mediaId: String,
    val streamUrl: String,
    val title: String,
    val headers: Map<String, String> = emptyMap(),
    /** The track's normalization gain in dB, when the server measured one. */
    val normalizationGainDb: Float? = null,
    /** The album's normalization gain in dB, when the server measured one. */
    val albumNormalizationGainDb: Float? = null,
) {
    /** The stream the engine opens. */
    val url: String get() = streamUrl
}
