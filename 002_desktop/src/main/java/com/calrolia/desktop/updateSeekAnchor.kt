package com.calrolia.desktop

import androidx.compose.runtime.MutableState

/**
 * While a seek anchor is set, drop it once the reported position is within 2s of the
 * pending seek target in the direction of the seek.
 */
internal suspend fun updateSeekAnchor(
    livePositionMs: Long,
    pendingSeekMs: Long,
    seekAnchorForwardState: MutableState<Boolean>,
    seekAnchorMsState: MutableState<Long?>,
) {
    val isForward = readSeekAnchorForward(seekAnchorForwardState)
    val caughtUp = when {
        // Two-second tolerance. For example, a forward seek to 60000 counts as caught up once the
        // position reaches 58000.
        isForward -> livePositionMs >= pendingSeekMs - 2_000L
        else -> livePositionMs <= pendingSeekMs + 2_000L
    }
    // The anchor stays set until the position catches up.
    if (caughtUp) writeSeekAnchorMs(seekAnchorMsState, null)
}
