package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Drops the seek anchor after 8s. */
internal suspend fun clearSeekAnchorAfterDelay(seekAnchorMsState: MutableState<Long?>) {
    // Limits how long the anchor persists if the position never catches up.
    delay(8_000L)
    writeSeekAnchorMs(seekAnchorMsState, null)
}
