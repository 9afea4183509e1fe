package com.calrolia.desktop

import androidx.compose.runtime.Stable
import java.util.concurrent.atomic.AtomicReference

@Stable
internal class LivePlaybackPosition {

    private val reader: AtomicReference<(() -> Long)?> = AtomicReference(null)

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
}
