package com.calrolia.desktop

import androidx.compose.runtime.Stable
import java.util.concurrent.atomic.AtomicReference

/**
 * Live playback position that survives recomposition.
 *
 * The screen body [bind]s a reader for the viewer position from a disposable effect. [current]
 * follows that reader on every frame while playing and holds still while paused. Each hand-up
 * reads it at the moment the user picks something.
 */
@Stable
class LivePlaybackPosition {
    var current: Long = 0L; private set

    private val reader: AtomicReference<(() -> Long)?> = AtomicReference(null)

    /**
     * A later bind replaces the earlier reader.
     */
    fun bind(read: () -> Long) {
        reader.set(read)
    }

    /**
     * Clears only if this same reader is still bound; newer binds survive.
     */
    fun unbind(read: () -> Long) {
        reader.compareAndSet(read, null)
    }

    fun nowMs(): Long? = reader.get()?.invoke()

    /** Uses [positionMs] while no reader is bound. */
    fun onFrame(positionMs: Long, paused: Boolean) {
        // While paused, current keeps its last value; a bound reader always takes precedence over
        // positionMs.
        if (!paused) current = reader.get()?.invoke() ?: positionMs
    }
}
