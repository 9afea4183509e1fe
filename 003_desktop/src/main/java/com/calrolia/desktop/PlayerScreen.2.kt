package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpPress
import com.calrolia.tv.data.NextUpSurface
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.StarvationRule

private fun currentPosMs(playerState: CalroliaVideoPlayerState, runtimeMs: Long): Long {
    // The slider runs 0..1000, so 250 on a 60000 ms runtime gives 15000 ms.
    val frac = (playerState.sliderPos / 1000f).coerceIn(0f, 1f)
    return if (runtimeMs > 0) (frac * runtimeMs).toLong() else 0L
}

/**
 * A pending seek target wins over the slider until it is cleared.
 */
private fun viewerPositionMs(
    seekAnchorMs: MutableState<Long?>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
): Long =
    seekAnchorMs.value ?: currentPosMs(playerState, runtimeMs)

// Held resume position first, then the live position, then what the viewer sees.
private fun handUpPositionMs(
    livePosition: LivePlaybackPosition,
    resumeHoldMs: MutableState<Long?>,
    seekAnchorMs: MutableState<Long?>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
): Long = resumeHoldMs.value
    ?: livePosition.nowMs()
    ?: viewerPositionMs(seekAnchorMs, playerState, runtimeMs)

private fun seekByMs(
    runtimeMs: Long,
    playerState: CalroliaVideoPlayerState,
    seekAnchorMs: MutableState<Long?>,
    seekAnchorForward: MutableState<Boolean>,
    stallDetector: PlayheadStallDetector,
    starvation: StarvationRule,
    deltaMs: Long,
) {
    // Without a runtime, the slider mapping below would divide by zero.
    if (runtimeMs <= 0L) return
    val livePos = currentPosMs(playerState, runtimeMs)
    // Builds on any pending seek target rather than the slider, so repeated presses add up before
    // the player catches up; e.g. anchor 30000 + 10000 on a 35000 runtime clamps to 35000.
    val targetMs = ((seekAnchorMs.value ?: livePos) + deltaMs).coerceIn(0L, runtimeMs)
    // Direction is judged against the live slider position, not the previous anchor.
    seekAnchorForward.value = targetMs >= livePos
    seekAnchorMs.value = targetMs
    // Position on the player's 0..1000 slider scale.
    playerState.seekTo((targetMs.toFloat() / runtimeMs * 1000f).coerceIn(0f, 1000f))
    noteSeek(stallDetector, starvation)
}

private fun noteSeek(stallDetector: PlayheadStallDetector, starvation: StarvationRule) {
    // Both detectors get the same monotonic millisecond timestamp for this seek.
    val now = System.nanoTime() / 1_000_000L
    stallDetector.onSeek(now)
    starvation.onSeek(now)
}

/**
 * Acts on a press of the next-up chip as decided by [NextUpChain.press]: arming or cancelling
 * reports the decision, play-now starts the next episode. Returns false when the press is ignored.
 */
private fun takeNextUp(
    nextUpChip: NextUpSurface,
    onDecide: (NextUpDecision) -> Unit,
    onPlayNext: (NextEpisode) -> Unit,
): Boolean =
    when (val press = NextUpChain.press(nextUpChip)) {
        NextUpPress.Ignore -> false
        NextUpPress.Arm -> { onDecide(NextUpDecision.ARMED); true }
        NextUpPress.Cancel -> { onDecide(NextUpDecision.CANCELLED); true }
        is NextUpPress.PlayNow -> { onPlayNext(press.next); true }
    }
