/*
 * Turns desktop key presses into player commands. An instance serves directly as a (KeyEvent) ->
 * Boolean handler. Each event goes to the pause screensaver first. Key-down presses then map to
 * play/pause or to seekByMs calls that share the seek-anchor states, and each handled key bumps
 * overlayTick.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.calrolia.tv.player.PauseScreensaverController

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState

private class PlayerKeyHandler(
    private val screensaver: PauseScreensaverController,
    private val playerState: VideoPlayerState,
    private val runtimeMs: Long,
    private val overlayTick: MutableState<Int>,
    private val seekAnchorMs: MutableState<Long>,
    private val seekAnchorForward: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // This runs for every event type, so the screensaver also sees key-ups; when it returns
        // true, the event counts as consumed.
        if (screensaver.interceptKeyEvent(event.type)) return true

        // Only KeyDown events from here on.
        if (event.type != KeyEventType.KeyDown) return false
        // Returning true marks the event as consumed, while the else branch returns false and
        // leaves other keys to other handlers.
        return when (event.key) {
            Key.Spacebar, Key.K -> {
                if (playerState.isPlaying) playerState.pause() else playerState.play()
                overlayTick.value += 1
                true
            }
            Key.DirectionRight -> {
                // Shift widens the step: Shift+Right passes 30,000 ms and plain Right passes
                // 10,000 ms, and Left mirrors this with negative deltas.
                seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, if (event.isShiftPressed) 30_000L else 10_000L)
                overlayTick.value += 1
                true
            }
            Key.DirectionLeft -> {
                seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, if (event.isShiftPressed) -30_000L else -10_000L)
                overlayTick.value += 1
                true
            }
            Key.L -> { seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, 30_000L); overlayTick.value += 1; true }
            Key.J -> { seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, -30_000L); overlayTick.value += 1; true }
            // Home passes a backward delta as long as the whole runtime, for example -5,400,000
            // for a 90-minute title.
            Key.MoveHome -> { seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, -runtimeMs); overlayTick.value += 1; true }
            else -> false
        }
    }
}
