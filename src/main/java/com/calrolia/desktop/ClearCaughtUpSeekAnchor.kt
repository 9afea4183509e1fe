package com.calrolia.desktop

import androidx.compose.runtime.MutableState

/**
 * Drops the seek anchor once the live position has reached the pending seek target,
 * allowing 2 s of slack in the direction of the seek.
 */
fun clearCaughtUpSeekAnchor(livePositionMs: Long, pendingSeekMs: Long, seekAnchorForward: MutableState<Boolean>, seekAnchorMs: MutableState<Long?>) {
    // A forward seek to 60 000 ms clears at 58 000 or later; a backward one at 62 000 or earlier.
    val caughtUp = if (getSeekAnchorForward(seekAnchorForward)) livePositionMs >= pendingSeekMs - 2000L
    else livePositionMs <= pendingSeekMs + 2000L
    if (caughtUp) setSeekAnchorMs(seekAnchorMs, null)
}
