package com.calrolia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.stream.LoopbackStreamProxy
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget

import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// On dispose: stops the loopback proxy (taken once via a swap), picks the held
// resume position or the player's current one, and sends the Stopped report
// on the teardown scope.
internal class PlayerTeardownEffect(
    private val proxyHandle: AtomicReference<LoopbackStreamProxy?>,
    private val teardownScope: CoroutineScope,
    private val resumeHoldMs: MutableState<Long?>,
    private val playerState: CalroliaVideoPlayerState,
    private val runtimeMs: Long,
    private val onStopReported: () -> Unit,
    private val repo: PlaybackRepository,
    private val target: PlaybackTarget,
) : DisposableEffectResult {
    override fun dispose() {
        // getAndSet hands the proxy to one caller only, so a repeated dispose never stops it
        // twice.
        proxyHandle.getAndSet(null)?.stop()
        // The position is read now, before the launched report runs, so later player changes are
        // not reported.
        val posMs = resumeHoldMs.value ?: currentPosMs(playerState, runtimeMs)
        // Launched rather than awaited, since dispose cannot suspend.
        val stopped = teardownScope.launch {
            repo.reportStopped(target.itemId, posMs)
            onStopReported()
        }
        // Tracked so that application exit waits for the report.
        ExitBarrier.track("the player's Stopped report", stopped)
    }
}
