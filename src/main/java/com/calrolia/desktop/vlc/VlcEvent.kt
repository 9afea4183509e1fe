package com.calrolia.desktop.vlc

/**
 * Subset of libvlc event types used by this wrapper.
 */
object VlcEvent {
    /**
     * These values must match libvlc's event type numbers, because they are passed unchanged to
     * libvlc_event_attach. ATTACHED leaves out the time, position and length events, so those are
     * not attached through it.
     */
    const val MediaPlayerOpening: Int = 0x102
    const val MediaPlayerBuffering: Int = 0x103
    const val MediaPlayerPlaying: Int = 0x104
    const val MediaPlayerPaused: Int = 0x105
    const val MediaPlayerStopped: Int = 0x106
    const val MediaPlayerEndReached: Int = 0x109
    const val MediaPlayerEncounteredError: Int = 0x10a

    /**
     * Playback position in **milliseconds** — passed as an int64 in the
     * event union (`media_player_time_changed.new_time`).
     */
    const val MediaPlayerTimeChanged: Int = 0x10b

    /**
     * Normalized position `[0,1]` — **float**
     * (`media_player_position_changed.new_position`).
     */
    const val MediaPlayerPositionChanged: Int = 0x10c

    /**
     * Media length in ms, int64 (`media_player_length_changed.new_length`).
     */
    const val MediaPlayerLengthChanged: Int = 0x111

    /**
     * Event types the media player attaches to.
     */
    val ATTACHED: List<Int> = listOf(
        MediaPlayerOpening,
        MediaPlayerBuffering,
        MediaPlayerPlaying,
        MediaPlayerPaused,
        MediaPlayerStopped,
        MediaPlayerEndReached,
        MediaPlayerEncounteredError,
    )
}
