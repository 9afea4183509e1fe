package com.calrolia.desktop

import androidx.compose.runtime.DisposableEffectResult

/** Unbinds the live position source when the player screen's effect is disposed. */
internal class LivePositionUnbinder(private val livePosition: LivePlaybackPosition, private val read: () -> Long) : DisposableEffectResult {
    /**
     * Hands back the same reader this unbinder was built with.
     */
    override fun dispose() = livePosition.unbind(read)
}
