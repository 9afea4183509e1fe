package com.calrolia.tv.player

import kotlin.math.pow

/** Loudness normalization of music from the server's per-track and per-album gains. */
object VolumeNormalization {
    /** No boost beyond this, so quiet tracks are not driven into clipping. */
    private const val MAX_BOOST_DB = 6f

    /**
     * The linear gain for a track: its own gain, else its album's, in dB. Exactly 1.0 (normalization off or no gain
     * known) means no filter.
     */
    fun linearGainForItem(enabled: Boolean, trackGainDb: Float?, albumGainDb: Float?): Float {
        if (!enabled) return 1f
        val db = (trackGainDb ?: albumGainDb)?.takeIf { it.isFinite() } ?: return 1f
        if (db == 0f) return 1f
        return 10.0.pow(minOf(db, MAX_BOOST_DB) / 20.0).toFloat()
    }
}
