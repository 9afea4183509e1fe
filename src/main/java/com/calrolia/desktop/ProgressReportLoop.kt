package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Reports progress every 10 s while the scope is active. */
internal suspend fun CoroutineScope.progressReportLoop(
    repo: PlaybackRepository,
    target: PlaybackTarget,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
) {
    while (isActive) {
        // The delay comes first, so the first report goes out 10 s after the loop starts.
        delay(10_000L)
        // A failed report is dropped and the loop carries on to the next tick.
        runCatching {
            val posMs = currentPosMs(playerState, runtimeMs)
            val paused = !playerState.isPlaying
            repo.reportProgress(target, posMs, paused)
        }
    }
}

// Progress-reporting loop. Every 10s reports the current playhead (or the held resume
// position while one is set) together with the paused state. Each report is wrapped in
// `runCatching {}` so a failure is ignored and the loop continues.
suspend fun CoroutineScope.reportPlaybackProgress(
    repo: PlaybackRepository,
    target: PlaybackTarget,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    resumeHoldMs: MutableState<Long?>,
) {
    // runCatching also swallows cancellation raised inside the report, so this isActive check is
    // what ends the loop after a cancel.
    while (isActive) {
        // The delay comes first, so the first report is sent 10s after start rather than
        // immediately.
        delay(10_000)
        runCatching {
            val heldPosMs = resumeHoldMs.value
            // A non-null held position takes priority over the live playhead until it is reset to
            // null.
            val posMs = heldPosMs ?: currentPosMs(playerState, runtimeMs)
            val isPaused = !playerState.isPlaying
            repo.reportProgress(target, posMs, isPaused)
        }
    }
}
