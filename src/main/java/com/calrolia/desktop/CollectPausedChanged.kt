package com.calrolia.desktop

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import com.calrolia.desktop.player.CalroliaVideoPlayerState

/**
 * Reports to `pausedChanged` whether the player holds media but is neither playing nor loading.
 */
suspend fun collectPausedChanged(playerState: CalroliaVideoPlayerState, pausedChanged: State<(Boolean) -> Unit>) {
    // snapshotFlow emits only when this value changes, so buffering alone never reports a pause.
    snapshotFlow { playerState.hasMedia && !playerState.isPlaying && !playerState.isLoading }
        .collect(PausedChangeCollector<Boolean>(pausedChanged))
}
