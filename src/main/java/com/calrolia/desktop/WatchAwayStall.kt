package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.StarvationRule

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Samples the playhead every 250 ms while a capped stream plays. On a stall onset it asks the
 * starvation rule for a step-down and hands it up once, together with the hand-up position.
 * Also mirrors the detector's stall flag into `awayStalled`.
 */
@Suppress("LongParameterList")
suspend fun CoroutineScope.watchAwayStall(target: PlaybackTarget, playerState: CalroliaVideoPlayerState, stallDetector: PlayheadStallDetector, stepFired: AtomicBoolean, starvation: StarvationRule, runtimeMs: Long, awayStalled: MutableState<Boolean>, stepDown: State<(StarvationRule.StepDown, Long) -> Unit>, livePosition: LivePlaybackPosition, resumeHoldMs: MutableState<Long?>, seekAnchorMs: MutableState<Long?>) {
    if (target.capBps == null) return // uncapped: nothing to step down from
    while (isActive) {
        delay(250L)
        // nanoTime is monotonic, so wall-clock changes cannot fake or hide a stall.
        val now = System.nanoTime() / 1_000_000L
        // Loading counts as wanting to play, so buffering with a frozen playhead still counts
        // toward a stall.
        val wantsToPlay = playerState.hasMedia && (playerState.isPlaying || playerState.isLoading)
        val stallOnset = stallDetector.sample(now, currentPosMs(playerState, runtimeMs), wantsToPlay)
        // Mirrored on every tick, not only at onset, so the flag also clears on recovery.
        setAwayStalled(awayStalled, stallDetector.stalled)
        if (stallOnset && !stepFired.get()) {
            println("[away] stall at ${currentPosMs(playerState, runtimeMs)} ms (cap ${target.capBps})")
            // The rule may decline with null; stepFired then stays false and a later onset can try
            // again.
            val drop = starvation.onStall(now)
            if (drop != null) {
                // Set before handing up, so at most one step-down fires across ticks.
                stepFired.set(true)
                println("[away] step-down ${drop.reason}: ${target.capBps} -> ${drop.toCapBps} bps")
                stepDown.value(drop, handUpPositionMs(livePosition, resumeHoldMs, seekAnchorMs, playerState, runtimeMs))
            }
        }
    }
}

private fun setAwayStalled(awayStalled: MutableState<Boolean>, value: Boolean) { awayStalled.value = value }
