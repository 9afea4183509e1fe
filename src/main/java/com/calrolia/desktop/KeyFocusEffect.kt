package com.calrolia.desktop

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Give the player surface focus for keyboard shortcuts after waiting one frame. A failed
 * focus request is ignored.
 */
internal suspend fun requestKeyFocusAfterFrame(keyFocus: FocusRequester) {
    // Waits one frame so the focus target is attached before focus is requested.
    withFrameNanos { }
    runCatching { keyFocus.requestFocus() }
}
