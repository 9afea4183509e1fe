package com.calrolia.desktop

import com.calrolia.desktop.player.CalroliaVideoPlayerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Enters picture-in-picture on [scope]; a failure of [CalroliaVideoPlayerState.enterPip] is
 * swallowed.
 */
fun PipEntry(scope: CoroutineScope, playerState: CalroliaVideoPlayerState) {
    // runCatching drops any throwable from enterPip, so it never reaches the scope.
    scope.launch { runCatching { playerState.enterPip() } }
}

// Requests picture-in-picture; any failure of the request is ignored.
internal suspend fun enterPipIgnoringErrors(state: CalroliaVideoPlayerState) {
    // Failures are dropped silently, so callers cannot tell whether PiP was entered.
    runCatching { state.enterPip() }
}
