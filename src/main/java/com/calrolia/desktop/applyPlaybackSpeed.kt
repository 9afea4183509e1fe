/*
 * Forwards a speed to the player only after the touched flag is set, which any non-unity speed
 * does.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.tv.player.PlaybackSpeed

internal fun applyPlaybackSpeed(
    speed: Float,
    speedTouchedState: MutableState<Boolean>,
    playerState: CalroliaVideoPlayerState,
) {
    if (!PlaybackSpeed.isUnity(speed)) setSpeedTouched(speedTouchedState, true)
    // Failures from the setter are swallowed.
    if (isSpeedTouched(speedTouchedState)) runCatching { playerState.playbackSpeed = speed }
}
