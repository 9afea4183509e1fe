package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * Clears the seek anchor once [livePositionMs] is within 2 s of [pendingSeekMs]: a forward
 * seek catches up from below, a rewind from above.
 */
@Composable
fun SeekCatchUpCheck(
    livePositionMs: Long,
    pendingSeekMs: Long,
    seekAnchorForward: MutableState<Boolean>,
    seekAnchorMs: MutableState<Long?>,
) {
    // Direction is read when position or target changes, not used as a key.
    LaunchedEffect(livePositionMs, pendingSeekMs) {
        val forward = getSeekAnchorForward(seekAnchorForward)
        // A forward seek to 60 000 ms is caught up from 58 000 ms; a rewind to 60 000 ms, at 62
        // 000 ms or below.
        val caughtUp = if (forward) livePositionMs >= pendingSeekMs - 2_000L else livePositionMs <= pendingSeekMs + 2_000L
        if (caughtUp) setSeekAnchorMs(seekAnchorMs, null)
    }
}
