package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.tv.player.PlaybackSpeed

/**
 * Apply a speed to the engine only once a non-unity speed has been seen. From then on every
 * speed, unity included, is applied. A failed call is ignored.
 */
fun applyPlaybackSpeed(
    speed: Float,
    speedTouched: MutableState<Boolean>,
    playerState: CalroliaVideoPlayerState,
) {
    // Until a non-unity speed is seen, unity speeds are never sent, so the engine keeps its own
    // default.
    if (!PlaybackSpeed.isUnity(speed)) {
        setSpeedTouched(speedTouched, true)
    }
    // Once touched, returning to unity is sent too, so the engine goes back to normal speed.
    if (speedTouchedOf(speedTouched)) {
        runCatching { playerState.setPlaybackSpeed(speed) }
    }
}
