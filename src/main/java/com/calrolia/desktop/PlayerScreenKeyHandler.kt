/*
 * Turns a raw key event into player actions and reports whether it consumed the event, so it can
 * be passed wherever a `(KeyEvent) -> Boolean` handler is expected. Seek keys hand the shared
 * seek-anchor states to `seekByMs`, and next-up keys route through `onDecide` or `takeNextUp`.
 * Each consumed key bumps `overlayTick` by one after its action.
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
import com.calrolia.tv.player.PauseScreensaverController

/**
 * Player key handling: the pause-screensaver `interceptKeyEvent` first, then on key-down the
 * space/K pause toggle, arrow seek (10 s, 30 s with Shift), J/L 30 s seek, Home back to the
 * start, N for the next-up episode, and Escape/Backspace cancelling a running next-up
 * countdown. Every handled key bumps the overlay tick; unhandled keys return false.
 */
class PlayerScreenKeyHandler(
    private val screensaver: PauseScreensaverController,
    private val playerState: CalroliaVideoPlayerState,
    private val runtimeMs: Long,
    private val nextUpChip: NextUpSurface?,
    private val onDecide: (NextUpDecision) -> Unit,
    private val overlayTick: MutableState<Int>,
    private val seekAnchorMs: MutableState<Long?>,
    private val seekAnchorForward: MutableState<Boolean>,
    private val onPlayNext: (NextEpisode) -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // The screensaver sees every event type, key-up included, because this check runs before
        // the key-down filter; when it returns true, the event is consumed and no player action
        // runs.
        if (screensaver.interceptKeyEvent(event.type)) return true
        // Key-up and other event types are left unhandled, so a press acts once rather than on
        // both down and up.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // The toggle reads `isPlaying` at the moment of the press: a playing video pauses, and
            // anything else starts playing.
            Key.Spacebar, Key.K -> { if (playerState.isPlaying) playerState.pause() else playerState.play(); setOverlayTick(overlayTick, getOverlayTick(overlayTick) + 1); true }
            // With Shift held, the step is 30 000 ms; without it, 10 000 ms. Left mirrors this
            // with negative steps.
            Key.DirectionRight -> { seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, if (event.isShiftPressed) 30_000L else 10_000L); setOverlayTick(overlayTick, getOverlayTick(overlayTick) + 1); true }
            Key.DirectionLeft -> { seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, if (event.isShiftPressed) -30_000L else -10_000L); setOverlayTick(overlayTick, getOverlayTick(overlayTick) + 1); true }
            Key.L -> { seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, 30_000L); setOverlayTick(overlayTick, getOverlayTick(overlayTick) + 1); true }
            Key.J -> { seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, -30_000L); setOverlayTick(overlayTick, getOverlayTick(overlayTick) + 1); true }
            // The relative step is minus the full runtime, so from any position up to `runtimeMs`
            // the target is zero or below.
            Key.MoveHome -> { seekByMs(runtimeMs, playerState, seekAnchorMs, seekAnchorForward, -runtimeMs); setOverlayTick(overlayTick, getOverlayTick(overlayTick) + 1); true }
            // N is consumed only when `takeNextUp` reports that it acted; otherwise it returns
            // false for other handlers.
            Key.N -> if (takeNextUp(nextUpChip, onDecide, onPlayNext)) { setOverlayTick(overlayTick, getOverlayTick(overlayTick) + 1); true } else false
            // Escape and Backspace count only during a countdown; any other surface, including
            // null, leaves them unhandled.
            Key.Escape, Key.Backspace -> if (nextUpChip is NextUpSurface.Countdown) { onDecide(NextUpDecision.CANCELLED); setOverlayTick(overlayTick, getOverlayTick(overlayTick) + 1); true } else false
            else -> false
        }
    }
}
