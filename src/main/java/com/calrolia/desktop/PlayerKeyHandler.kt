/*
 * Routes the player's key events, as a function from KeyEvent to consumed-or-not, to playback,
 * seek and Next-Up actions. The screensaver controller sees every event first, then only key-down
 * events reach the key dispatch. All seek keys go through seekByMs with the same shared anchor,
 * direction, stall-detector and starvation state, so their effects build on one another. Every
 * branch that returns true also increments overlayTick. Returning false leaves the event to other
 * key handlers.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpSurface
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.player.PauseScreensaverController

// Player key handler: the bool-returning `(KeyEvent) -> Boolean` used for the player's
// key events. Handled keys bump the overlay tick:
//   - Escape / Backspace → cancel the Next-Up countdown when present, otherwise unhandled.
//   - Space / K          → toggle play/pause.
//   - →                  → seek forward 10s (shift +30s).
//   - ←                  → seek backward 10s (shift −30s).
//   - L / J              → seek +30s / −30s.
//   - Home               → seek back to media start.
//   - N                  → take the Next-Up surface when available.
class PlayerKeyHandler(
    private val screensaver: PauseScreensaverController,
    private val playerState: CalroliaVideoPlayerState,
    private val runtimeMs: Long,
    private val nextUpChip: NextUpSurface?,
    private val onDecide: (NextUpDecision) -> Unit,
    private val overlayTick: MutableState<Int>,
    private val seekAnchorMs: MutableState<Long?>,
    private val seekAnchorForward: MutableState<Boolean>,
    private val stallDetector: PlayheadStallDetector,
    private val starvation: StarvationRule,
    private val onPlayNext: (NextEpisode) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // The screensaver gets the first chance to consume any event type.
        if (screensaver.interceptKeyEvent(event.type)) return true
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Escape, Key.Backspace -> {
                // Cancelling applies only while the surface is a Countdown; any other surface, or
                // null, returns false so the key falls through.
                if (nextUpChip is NextUpSurface.Countdown) {
                    onDecide(NextUpDecision.CANCELLED)
                    // Writing overlayTick + 1 always produces a new value, so anything reading
                    // that state sees a change on every handled key.
                    overlayTick.value = overlayTick.value + 1
                    true
                } else {
                    false
                }
            }
            Key.Spacebar, Key.K -> {
                // The toggle is chosen from isPlaying at the moment of the key press.
                if (playerState.isPlaying) playerState.pause() else playerState.play()
                overlayTick.value = overlayTick.value + 1
                true
            }
            Key.DirectionRight -> {
                // Shift triples the step, from 10 000 ms to 30 000 ms; the left arrow mirrors this
                // with negative deltas.
                seekByMs(
                    runtimeMs,
                    playerState,
                    seekAnchorMs,
                    seekAnchorForward,
                    stallDetector,
                    starvation,
                    deltaMs = if (event.isShiftPressed) 30_000L else 10_000L,
                )
                overlayTick.value = overlayTick.value + 1
                true
            }
            Key.DirectionLeft -> {
                seekByMs(
                    runtimeMs,
                    playerState,
                    seekAnchorMs,
                    seekAnchorForward,
                    stallDetector,
                    starvation,
                    deltaMs = if (event.isShiftPressed) -30_000L else -10_000L,
                )
                overlayTick.value = overlayTick.value + 1
                true
            }
            Key.L -> {
                seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, stallDetector, starvation, deltaMs = 30_000L)
                overlayTick.value = overlayTick.value + 1
                true
            }
            Key.J -> {
                seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, stallDetector, starvation, deltaMs = -30_000L)
                overlayTick.value = overlayTick.value + 1
                true
            }
            Key.MoveHome -> {
                // Subtracting the whole runtime puts the target at or below zero for any playhead
                // within the media, for example 600 000 − 1 800 000 = −1 200 000 with an 1 800 000
                // ms runtime.
                seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, stallDetector, starvation, deltaMs = -runtimeMs)
                overlayTick.value = overlayTick.value + 1
                true
            }
            Key.N -> {
                // takeNextUp reports whether it acted, and only then is the overlay ticked and the
                // event consumed; with nothing to take, N passes through.
                val handled = takeNextUp(nextUpChip, onDecide, onPlayNext)
                if (handled) {
                    overlayTick.value = overlayTick.value + 1
                }
                handled
            }
            else -> false
        }
    }
}
