package com.calrolia.desktop.vlc

import kotlin.math.roundToInt

/**
 * Converts between a 0..1 volume fraction and the engine's integer percent
 * (0 is mute, [MAX] is full), clamping in both directions.
 */
internal object VlcVolume {

    /** Engine volume at full scale, in percent. */
    const val MAX = 100

    /**
     * For example, 0.456 rounds to 46; 1.3 clamps to 100 and -0.2 to 0.
     */
    fun toEngine(fraction: Float): Int = (fraction.coerceIn(0f, 1f) * MAX).roundToInt()

    fun toFraction(engine: Int): Float = engine.coerceIn(0, MAX) / MAX.toFloat()
}
