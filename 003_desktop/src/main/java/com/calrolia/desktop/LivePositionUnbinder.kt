package com.calrolia.desktop

import androidx.compose.runtime.DisposableEffectResult

// Unbinds the live position reader when the effect leaves the composition.
internal class LivePositionUnbinder(
    private val livePosition: LivePlaybackPosition,
    private val read: () -> Any?,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves or its keys change.
     */
    override fun dispose() {
        livePosition.unbind(read)
    }
}
