package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.player.SubtitleCues
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpSurface
import com.calrolia.tv.data.SkipSegment
import com.calrolia.tv.model.Chapter

internal fun getSubtitleReloads(subtitleReloads: MutableState<Int>): Int { return subtitleReloads.value }

/** @see getSubtitleReloads */
internal fun setSubtitleReloads(subtitleReloads: MutableState<Int>, value: Int) { subtitleReloads.value = value }

internal fun getNegotiatedForReload(negotiatedForReload: MutableState<Int>): Int { return negotiatedForReload.value }

/** @see getNegotiatedForReload */
internal fun setNegotiatedForReload(negotiatedForReload: MutableState<Int>, value: Int) { negotiatedForReload.value = value }

private fun getSpeed(speed: MutableState<Float>): Float { return speed.value }

/** @see getSpeed */
private fun setSpeed(speed: MutableState<Float>, value: Float) { speed.value = value }

private fun getChapters(chapters: MutableState<List<Chapter>>): List<Chapter> { return chapters.value }

/** @see getChapters */
private fun setChapters(chapters: MutableState<List<Chapter>>, list: List<Chapter>) { chapters.value = list }

private fun getSubtitleUi(subtitleUi: MutableState<SubtitleSearchUi>): SubtitleSearchUi { return subtitleUi.value }

/** @see getSubtitleUi */
internal fun setSubtitleUi(subtitleUi: MutableState<SubtitleSearchUi>, ui: SubtitleSearchUi) { subtitleUi.value = ui }

internal fun getSubtitleSearchAtMs(subtitleSearchAtMs: MutableState<Long>): Long { return subtitleSearchAtMs.value }

/** @see getSubtitleSearchAtMs */
private fun setSubtitleSearchAtMs(subtitleSearchAtMs: MutableState<Long>, value: Long) { subtitleSearchAtMs.value = value }

private fun getBusyWaitedMs(busyWaitedMs: MutableState<Long>): Long { return busyWaitedMs.value }

/** @see getBusyWaitedMs */
internal fun setBusyWaitedMs(busyWaitedMs: MutableState<Long>, value: Long) { busyWaitedMs.value = value }

/** Live playback position in ms, derived from the slider position (0..1000) over the runtime. */
internal fun currentPosMs(playerState: CalroliaVideoPlayerState, runtimeMs: Long): Long {
    // sliderPos is on a 0..1000 scale; values outside it are clamped so the result never leaves
    // 0..runtimeMs. For example, sliderPos 250 over a runtime of 1,200,000 gives 300,000 ms.
    val frac = (playerState.sliderPos / 1000f).coerceIn(0f, 1f)
    // A zero or negative runtime yields 0 rather than a negative or meaningless position.
    return if (runtimeMs > 0L) (frac * runtimeMs).toLong() else 0L
}

internal fun getOverlayTick(overlayTick: MutableState<Int>): Int { return overlayTick.value }

/** @see getOverlayTick */
internal fun setOverlayTick(overlayTick: MutableState<Int>, value: Int) { overlayTick.value = value }

private fun getSeekAnchorMs(seekAnchorMs: MutableState<Long?>): Long? { return seekAnchorMs.value }

/** @see getSeekAnchorMs */
internal fun setSeekAnchorMs(seekAnchorMs: MutableState<Long?>, value: Long?) { seekAnchorMs.value = value }

internal fun getSeekAnchorForward(seekAnchorForward: MutableState<Boolean>): Boolean { return seekAnchorForward.value }

/** @see getSeekAnchorForward */
private fun setSeekAnchorForward(seekAnchorForward: MutableState<Boolean>, value: Boolean) { seekAnchorForward.value = value }

/** Position the viewer sees: the held seek anchor if there is one, else the live position. */
private fun viewerPositionMs(
    seekAnchorMs: MutableState<Long?>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
): Long = getSeekAnchorMs(seekAnchorMs) ?: currentPosMs(playerState, runtimeMs)

/** The live playback position, falling back to the viewer's position when no live position is known. */
private fun handUpPositionMs(
    livePosition: LivePlaybackPosition,
    seekAnchorMs: MutableState<Long?>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
): Long = livePosition.nowMs() ?: viewerPositionMs(seekAnchorMs, playerState, runtimeMs)

/** Seeks by [deltaMs] from the viewer's position, clamped to the runtime, and records the
 *  target (and whether it lies ahead of the live position) as the seek anchor. */
internal fun seekByMs(
    runtimeMs: Long,
    playerState: CalroliaVideoPlayerState,
    seekAnchorMs: MutableState<Long?>,
    seekAnchorForward: MutableState<Boolean>,
    deltaMs: Long,
) {
    // Without a known runtime there is nothing to clamp against, and the slider conversion below
    // would divide by zero, so the seek is dropped.
    if (runtimeMs <= 0) return
    val livePos = currentPosMs(playerState, runtimeMs)
    // A held anchor takes priority, so repeated presses build on the last target instead of
    // restarting from the live position. With an anchor of 60,000 and two +10,000 presses, the
    // target is 80,000.
    val from = getSeekAnchorMs(seekAnchorMs) ?: livePos
    // Seeking past either end stops at the boundary. From 5,000 with a delta of -10,000, the
    // target is 0.
    val targetMs = (from + deltaMs).coerceIn(0L, runtimeMs)
    // Direction is measured against the live position, not against the anchor, and a target equal
    // to the live position counts as forward.
    setSeekAnchorForward(seekAnchorForward, targetMs >= livePos)
    // The anchor is recorded before the seek is issued, so viewerPositionMs reports the target
    // rather than the live position.
    setSeekAnchorMs(seekAnchorMs, targetMs)
    // This converts back to the 0..1000 slider scale. A target of 300,000 over 1,200,000 gives
    // 250.
    playerState.seekTo(
        (targetMs.toFloat() / runtimeMs * 1000f).coerceIn(0f, 1000f),
    )
}

private fun getSkippedSegment(skippedSegment: MutableState<SkipSegment?>): SkipSegment? { return skippedSegment.value }

/** @see getSkippedSegment */
private fun setSkippedSegment(skippedSegment: MutableState<SkipSegment?>, segment: SkipSegment?) { skippedSegment.value = segment }

internal fun getEndCardSeconds(endCardSeconds: MutableState<Int?>): Int? { return endCardSeconds.value }

/** @see getEndCardSeconds */
internal fun setEndCardSeconds(endCardSeconds: MutableState<Int?>, value: Int?) { endCardSeconds.value = value }

/**
 * Routes a press on the next-up chip: Arm and Cancel report their decision, PlayNow hands
 * the successor to [onPlayNext]. Returns whether the press was handled.
 */
internal fun takeNextUp(
    nextUpChip: NextUpSurface,
    onDecide: (NextUpDecision) -> Unit,
    onPlayNext: (com.calrolia.tv.data.NextEpisode) -> Unit,
): Boolean = when (val press = com.calrolia.tv.data.NextUpChain.press(
    nextUpChip,
)) {
    // Ignore reports the press as unhandled, leaving the caller free to treat it as an ordinary
    // key press.
    com.calrolia.tv.data.NextUpPress.Ignore -> false
    com.calrolia.tv.data.NextUpPress.Arm -> {
        onDecide(NextUpDecision.ARMED); true
    }
    com.calrolia.tv.data.NextUpPress.Cancel -> {
        onDecide(NextUpDecision.CANCELLED); true
    }
    is com.calrolia.tv.data.NextUpPress.PlayNow -> { onPlayNext(press.next); true }
}

internal fun getAudioStartDone(audioStartDone: MutableState<Boolean>): Boolean { return audioStartDone.value }

/** @see getAudioStartDone */
internal fun setAudioStartDone(audioStartDone: MutableState<Boolean>, value: Boolean) { audioStartDone.value = value }

private fun getActiveCues(activeCues: MutableState<SubtitleCues?>): SubtitleCues? { return activeCues.value }

/** @see getActiveCues */
internal fun setActiveCues(activeCues: MutableState<SubtitleCues?>, cues: SubtitleCues?) { activeCues.value = cues }

internal fun getSelectedSubId(selectedSubId: MutableState<String?>): String? { return selectedSubId.value }

/** @see getSelectedSubId */
private fun setSelectedSubId(selectedSubId: MutableState<String?>, s: String?) { selectedSubId.value = s }

internal fun getPlaybackEnded(playbackEnded: MutableState<Boolean>): Boolean { return playbackEnded.value }

/** @see getPlaybackEnded */
internal fun setPlaybackEnded(playbackEnded: MutableState<Boolean>, value: Boolean) { playbackEnded.value = value }

private fun getUpstreamRefusal(upstreamRefusal: MutableState<Int?>): Int? { return upstreamRefusal.value }

/** @see getUpstreamRefusal */
internal fun setUpstreamRefusal(upstreamRefusal: MutableState<Int?>, code: Int?) { upstreamRefusal.value = code }

internal fun getServerBusy(serverBusy: MutableState<com.calrolia.tv.player.ServerBusy.Refusal?>): com.calrolia.tv.player.ServerBusy.Refusal? { return serverBusy.value }

/** @see getServerBusy */
internal fun setServerBusy(
    serverBusy: MutableState<com.calrolia.tv.player.ServerBusy.Refusal?>,
    value: com.calrolia.tv.player.ServerBusy.Refusal?,
) { serverBusy.value = value }
