package com.calrolia.tv.player

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A platform audio player over a queue. [playbackState] goes IDLE → BUFFERING → PLAYING/PAUSED → ENDED;
 * [endOfQueue] fires when playback runs out with repeat off. Volume normalization applies a per-track gain
 * on the next load and is removed at once when turned off. No call suspends.
 */
interface AudioEngine {
    val positionMs: StateFlow<Long>
    val playbackState: StateFlow<AudioPlaybackState>

    /** The queue index loaded, -1 when nothing is. */
    val currentIndex: StateFlow<Int>
    val endOfQueue: SharedFlow<Unit>

    /** Replaces the queue and loads [startIndex] paused at [startPositionMs]. */
    fun setQueue(items: List<AudioEngineItem>, startIndex: Int = 0, startPositionMs: Long = 0L)

    fun play()

    fun pause()

    fun seekTo(positionMs: Long)

    fun next()

    fun previous()

    fun skipTo(index: Int)

    fun setRepeatMode(mode: RepeatMode)

    fun release()

    fun setVolumeNormalization(enabled: Boolean)
}
