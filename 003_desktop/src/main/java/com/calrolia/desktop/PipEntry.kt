package com.calrolia.desktop

import com.calrolia.desktop.player.CalroliaVideoPlayerState

// Requests picture-in-picture; any failure of the request is ignored.
internal suspend fun enterPipIgnoringErrors(state: CalroliaVideoPlayerState) {
    // Failures are dropped silently, so callers cannot tell whether PiP was entered.
    runCatching { state.enterPip() }
}
