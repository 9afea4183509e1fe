package com.calrolia.desktop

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
