package com.calrolia.tv.player

import kotlin.math.abs

/** Playback speed rules. */
object PlaybackSpeed {
    /** The speeds the overlay offers. */
    internal val CHOICES = listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f)

    /** Every new title or episode starts at normal speed. */
    fun forNewTitle(): Float = 1f

    fun isUnity(speed: Float): Boolean = abs(speed - 1f) < 0.001f
}
