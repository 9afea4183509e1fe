/*
 * Sends a progress report every ten seconds while the coroutine scope stays active, so the first
 * report goes out only after the first wait.
 */
package com.calrolia.desktop

import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import io.github.kdroidfilter.composemediaplayer.VideoPlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** 10초마다 재생 진행 상황 보고 */
internal suspend fun CoroutineScope.ProgressReportEffect(
    repo: PlaybackRepository,
    target: PlaybackTarget,
    playerState: VideoPlayerState,
    runtimeMs: Long,
) {
    while (isActive) {
        delay(10_000)
        // A failed report is swallowed, so the loop carries on to the next tick; paused is sent as
        // the inverse of isPlaying.
        runCatching {
            repo.reportProgress(target, currentPosMs(playerState, runtimeMs), !playerState.isPlaying)
        }
    }
}
