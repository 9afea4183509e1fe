package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Safety net: clears the seek anchor after 8 s, even if the seek never landed.
 */
suspend fun clearSeekAnchorAfterDelay(seekAnchorMs: MutableState<Long?>) {
    // If the caller is cancelled during the wait, the anchor is left unchanged.
    delay(8000L)
    setSeekAnchorMs(seekAnchorMs, null)
}
