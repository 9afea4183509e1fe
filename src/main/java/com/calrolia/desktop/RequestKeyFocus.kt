package com.calrolia.desktop

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/** Request focus on the key anchor after a frame. */
internal suspend fun requestKeyFocus(keyFocus: FocusRequester) {
    // One frame passes so the requester can attach before focus is asked for.
    withFrameNanos {}
    runCatching { keyFocus.requestFocus() }
}
