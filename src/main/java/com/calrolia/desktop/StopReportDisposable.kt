package com.calrolia.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.stream.LoopbackStreamProxy
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Runs when the player screen leaves composition: stops the stream proxy and
 * reports the stopped position, with the report tracked by the exit barrier.
 */
internal class StopReportDisposable(
    private val proxyHandle: AtomicReference<LoopbackStreamProxy?>,
    private val teardownScope: CoroutineScope,
    private val playerState: CalroliaVideoPlayerState,
    private val runtimeMs: Long,
    private val onStopReported: () -> Unit,
    private val repo: PlaybackRepository,
    private val target: PlaybackTarget,
) : DisposableEffectResult {
    override fun dispose() {
        // Stop the proxy first, then report the position measured now from a
        // scope that outlives this composition.
        val lastProxy = proxyHandle.getAndSet(null)
        // getAndSet(null) means only the first dispose stops the proxy, and a repeat call finds
        // null.
        lastProxy?.stop()
        // The position is read here, before launching, so the report carries the position at
        // dispose time rather than whenever the coroutine runs.
        val stopMs = currentPosMs(playerState, runtimeMs)
        // Tracking lets the exit barrier wait for this report before the app exits.
        ExitBarrier.track(
            "the player's Stopped report",
            teardownScope.launch { reportStopAndNotify(onStopReported, repo, target, stopMs) },
        )
    }
}
