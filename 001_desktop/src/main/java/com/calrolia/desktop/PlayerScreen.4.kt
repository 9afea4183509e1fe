package com.calrolia.desktop

/**
 * Live playback position that survives recomposition.
 *
 * The screen body [bind]s a reader for the viewer position from a disposable effect. [current]
 * follows that reader on every frame while playing and holds still while paused. Each hand-up
 * reads it at the moment the user picks something.
 */
class LivePlaybackPosition {
    var current: Long = 0L; private set

    /** Reader of the viewer position, bound from the screen body. */
    private var viewer: (() -> Long)? = null

    /**
     * A later bind replaces the earlier reader.
     */
    fun bind(viewer: () -> Long) {
        this.viewer = viewer
    }

    /** Uses [positionMs] while no reader is bound. */
    fun onFrame(positionMs: Long, paused: Boolean) {
        // While paused, current keeps its last value; a bound reader always takes precedence over
        // positionMs.
        if (!paused) current = viewer?.invoke() ?: positionMs
    }
}
