/*
 * Ties the player's lifetime to the playback repository, with the owning Compose effect calling
 * dispose, which passes repo, target and callback to reportStop.
 */
package com.calrolia.desktop

import androidx.compose.runtime.DisposableEffectResult

import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Disposable-effect handle that, on dispose, launches the stop report with the
 * current playback position.
 */
class PlayerTeardown(
    private val teardownScope: CoroutineScope,
    private val playerState: VideoPlayerState,
    private val runtimeMs: Long,
    private val onStopReported: () -> Unit,
    private val repo: PlaybackRepository,
    private val target: PlaybackTarget,
) : DisposableEffectResult {
    override fun dispose() {
        // The position is read before launch, so the report carries the value at dispose time, not
        // whenever the coroutine runs.
        val posMs = currentPosMs(playerState, runtimeMs)
        teardownScope.launch { reportStop(onStopReported, repo, target, posMs) }
    }
}
