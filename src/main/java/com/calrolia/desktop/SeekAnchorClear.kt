package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Releases the seek anchor 8 s after it was last set, so a stale anchor does not outlive the
 * seeking that created it.
 */
@Composable
fun SeekAnchorClear(seekAnchorMs: MutableState<Long?>) {
    // Keyed on the anchor value, so each new value cancels and restarts the 8 s wait.
    LaunchedEffect(getSeekAnchorMs(seekAnchorMs)) {
        delay(8_000)
        setSeekAnchorMs(seekAnchorMs, null)
    }
}
