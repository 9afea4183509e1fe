package com.calrolia.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.player.SubtitleCue
import com.calrolia.tv.data.AwayOrigin
import com.calrolia.tv.data.AwayStep
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.SkipPrompt
import com.calrolia.tv.data.SkipSegment
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.player.AudioChoiceMemo
import com.calrolia.tv.player.SubtitleFinder
import com.calrolia.tv.player.SubtitleOption
import com.calrolia.tv.player.SubtitlePress
import com.calrolia.tv.player.SubtitleSelection
import com.calrolia.tv.player.subtitlePress
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun playerScreenLambda71(engineFailed: MutableState<Boolean>): Boolean {
    return engineFailed.value
}

internal fun playerScreenLambda72(engineFailed: MutableState<Boolean>, z: Boolean) {
    engineFailed.value = z
}

private fun playerScreenLambda74(proxyRefusedToBind: MutableState<Boolean>): Boolean {
    return proxyRefusedToBind.value
}

internal fun playerScreenLambda75(proxyRefusedToBind: MutableState<Boolean>, z: Boolean) {
    proxyRefusedToBind.value = z
}

internal fun playerScreenLambda77(resumeMissed: MutableState<Boolean>): Boolean {
    return resumeMissed.value
}

internal fun playerScreenLambda78(resumeMissed: MutableState<Boolean>, z: Boolean) {
    resumeMissed.value = z
}

internal fun playerScreenLambda82(speedTouched: MutableState<Boolean>): Boolean {
    return speedTouched.value
}

internal fun playerScreenLambda83(speedTouched: MutableState<Boolean>, z: Boolean) {
    speedTouched.value = z
}

private fun playerFlowLambda1_0(l: Long, origin: AwayOrigin) {
}

private fun playerFlowLambda2_0(stepped: Long?, l: Long?): Long? {
    return stepped
}

private fun playerFlowLambda71_0_0(
    subtitleScope: CoroutineScope,
    subtitleSearchAtMs: MutableState<Long>,
    subtitleUi: MutableState<SubtitleSearchUi>,
    subtitles: SubtitleFinder,
    subtitleLanguage: String,
    playingId: MutableState<String>,
    positionMs: Long,
) {
    // The position is recorded before the UI flips to Searching, so the search is tied to where
    // the viewer was.
    playerFlowLambda70(subtitleSearchAtMs, positionMs)
    playerFlowLambda67(subtitleUi, SubtitleSearchUi.Searching)
    subtitleScope.launch(block = PlayerFlow8_1_1_1(subtitles, subtitleLanguage, playingId, subtitleUi))
}

private fun playerFlowLambda71_1_0(
    resumeFromMs: MutableState<Long>,
    showBurnInNotice: MutableState<Boolean>,
    selection: MutableState<SubtitleSelection>,
    picked: SubtitleSelection,
    positionMs: Long,
) {
    // Saves the position before the selection changes so the new track can pick up from here.
    playerFlowLambda27(resumeFromMs, positionMs)
    // The burn-in notice is shown only the first time a burn-in track is picked.
    if (picked.burnInIndex != null && !BurnInNotice.shown) {
        // The flag is set before the notice shows, so later burn-in picks skip it.
        BurnInNotice.shown = true
        playerFlowLambda31(showBurnInNotice, true)
    }
    // The selection is applied whether or not the notice was shown.
    playerFlowLambda24(selection, picked)
}

private fun playerFlowLambda71_2_0(speed: MutableState<Float>, rate: Float) {
    playerFlowLambda60(speed, rate)
}

private fun playerFlowLambda71_3_0(decision: MutableState<NextUpDecision>, value: NextUpDecision) {
    playerFlowLambda8(decision, value)
}

private fun playerFlowLambda71_4_0(
    resumeFromMs: MutableState<Long>,
    playingId: MutableState<String>,
    next: NextEpisode,
) {
    // The start position first, then the item id.
    playerFlowLambda27(resumeFromMs, NextUpChain.startPositionMsFor(next))
    playerFlowLambda5(playingId, next.itemId)
}

private fun playerFlowLambda71_6_0(
    target: PlaybackTarget,
    onSteppedDown: (Long, AwayOrigin) -> Unit,
    stepFromBps: MutableState<Long>,
    resumeFromMs: MutableState<Long>,
    steppedCapBps: MutableState<Long>,
    step: StarvationRule.StepDown,
    positionMs: Long,
) {
    // Only the first step records the bitrate the ladder started from.
    if (playerFlowLambda49(stepFromBps) == null) {
        playerFlowLambda50(
            stepFromBps,
            AwayStep.carriedBps(target.isTranscode, target.capBps, target.sourceBitrateBps),
        )
    }
    // The current position is saved before the cap changes, so playback at the new cap can resume
    // from it.
    playerFlowLambda27(resumeFromMs, positionMs)
    playerFlowLambda41(steppedCapBps, step.toCapBps)
    // Callers get the new cap and the target's away origin, not the starting bitrate.
    onSteppedDown(step.toCapBps, target.awayOrigin)
}

private fun playerFlowLambda71_7_0(awayPaused: MutableState<Boolean>, value: Boolean) {
    playerFlowLambda53(awayPaused, value)
}

private fun playerFlowLambda71_8_0(
    subtitleScope: CoroutineScope,
    subtitleUi: MutableState<SubtitleSearchUi>,
    subtitles: SubtitleFinder,
    livePosition: LivePlaybackPosition,
    playingId: MutableState<String>,
    subtitleSearchAtMs: MutableState<Long>,
    resumeFromMs: MutableState<Long>,
    subtitleReloads: MutableState<Int>,
    option: SubtitleOption,
) {
    // The UI moves to Fetching before the coroutine starts, so the fetch shows as busy right away.
    playerFlowLambda67(subtitleUi, SubtitleSearchUi.Fetching)
    subtitleScope.launch(
        block =
            PlayerFlow8_9_1_1(
                subtitles,
                option,
                livePosition,
                playingId,
                subtitleUi,
                subtitleSearchAtMs,
                resumeFromMs,
                subtitleReloads,
            )
    )
}

private fun playerScreenLambda0_0(selection: SubtitleSelection, l: Long) {
}

private fun playerScreenLambda1_0(value: Float) {
}

private fun playerScreenLambda2_0(decision: NextUpDecision) {
}

private fun playerScreenLambda3_0(next: NextEpisode) {
}

private fun playerScreenLambda5_0(down: StarvationRule.StepDown, l: Long) {
}

private fun playerScreenLambda6_0(value: Boolean) {
}

private fun playerScreenLambda24_0(
    livePosition: LivePlaybackPosition,
    resumeHoldMs: MutableState<Long>,
    seekAnchorMs: MutableState<Long>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // A held resume position wins over the viewer's current position.
    val read: () -> Long = {
        val l = playerScreenLambda19(resumeHoldMs)
        if (l != null) l else playerScreenViewerPositionMs(seekAnchorMs, playerState, runtimeMs)
    }
    // The same read lambda goes to bind and to the dispose handler, so dispose works on the very
    // instance that was bound.
    livePosition.bind(read)
    return PlayerScreenLambda24_0OnDispose1(livePosition, read)
}

private fun playerScreenLambda88_0(
    proxyHandle: AtomicReference<*>,
    teardownScope: CoroutineScope,
    resumeHoldMs: MutableState<Long>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    onStopReported: () -> Unit,
    repo: PlaybackRepository,
    target: PlaybackTarget,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // All teardown work is deferred to dispose; creating the effect itself does nothing.
    return PlayerScreenLambda88_0OnDispose1(
        proxyHandle,
        teardownScope,
        resumeHoldMs,
        playerState,
        runtimeMs,
        onStopReported,
        repo,
        target,
    )
}

private fun playerScreenLambda90_0_0(it: SubtitleCue) = it.text

private fun playerScreenLambda90_10_0_0(
    prompt: SkipPrompt,
    skippedSegment: MutableState<SkipSegment>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    seekAnchorMs: MutableState<Long>,
    seekAnchorForward: MutableState<Long>,
    stallDetector: PlayheadStallDetector,
    starvation: StarvationRule,
) {
    // The segment is recorded before the seek so the prompt for it is not raised again.
    playerScreenLambda39(skippedSegment, prompt.segment)
    // Jump straight to the prompt's resume point.
    playerScreenSeekByMs(
        runtimeMs,
        playerState,
        seekAnchorMs,
        seekAnchorForward,
        stallDetector,
        starvation,
        prompt.resumeMs - playerScreenCurrentPosMs(playerState, runtimeMs),
    )
}

private fun playerScreenLambda90_14_0(
    playerState: CalroliaVideoPlayerState,
    seekAnchorMs: MutableState<Long>,
    stallDetector: PlayheadStallDetector,
    starvation: StarvationRule,
    f: Float,
) {
    // Clears the seek anchor first so an absolute seek is not offset by an earlier relative one.
    playerScreenLambda14(seekAnchorMs, null)
    // f is in seconds and seekTo takes milliseconds, so 12.5 becomes 12500.
    playerState.seekTo(f * 1000f)
    // Runs after the seek so the stall detector and starvation rule treat the jump as a seek, not
    // a stalled playhead.
    playerScreenNoteSeek(stallDetector, starvation)
}

private fun playerScreenLambda90_15_0(
    onSearchSubtitles: ((Long) -> Unit)?,
    target: PlaybackTarget,
    onSelectSubtitleStream: (SubtitleSelection, Long) -> Unit,
    livePosition: LivePlaybackPosition,
    resumeHoldMs: MutableState<Long>,
    seekAnchorMs: MutableState<Long>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    selectedSubId: MutableState<String>,
    id: String?,
) {
    // The search entry is a pseudo-id, not a real subtitle stream.
    if (id == "calrolia:search-subtitles") {
        // With no search handler the press does nothing, yet it still returns before
        // subtitlePress.
        onSearchSubtitles?.invoke(
            playerScreenHandUpPositionMs(livePosition, resumeHoldMs, seekAnchorMs, playerState, runtimeMs)
        )
        return
    }
    // Only AskTheServer carries a position; DrawItHere only switches the locally drawn text track.
    when (val press = subtitlePress(target, id)) {
        is SubtitlePress.AskTheServer ->
            onSelectSubtitleStream(
                press.selection,
                playerScreenHandUpPositionMs(livePosition, resumeHoldMs, seekAnchorMs, playerState, runtimeMs),
            )
        is SubtitlePress.DrawItHere -> playerScreenLambda57(selectedSubId, press.textSubtitleId)
    }
}

private fun playerScreenLambda90_16_0(target: PlaybackTarget, playerState: CalroliaVideoPlayerState, id: String) {
    // A non-numeric id is ignored, so nothing is remembered or selected.
    val ordinal = (id.toIntOrNull() ?: return)
    // Remember the audio choice for this title.
    AudioChoiceMemo.remember(target.itemId, ordinal)
    playerState.selectAudioOrdinal(ordinal)
}

private fun playerScreenLambda90_17_0(
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    seekAnchorMs: MutableState<Long>,
    seekAnchorForward: MutableState<Long>,
    stallDetector: PlayheadStallDetector,
    starvation: StarvationRule,
    ms: Long,
) {
    // Turns the absolute target into a delta from the current position: target 120000 at 100000
    // becomes +20000, and target 90000 becomes -10000.
    playerScreenSeekByMs(
        runtimeMs,
        playerState,
        seekAnchorMs,
        seekAnchorForward,
        stallDetector,
        starvation,
        ms - playerScreenCurrentPosMs(playerState, runtimeMs),
    )
}
