package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.player.SubtitleCue
import com.calrolia.desktop.player.SubtitleCues
import com.calrolia.desktop.stream.LoopbackStreamProxy
import com.calrolia.tv.data.AwayOrigin
import com.calrolia.tv.data.AwayStart
import com.calrolia.tv.data.AwayStep
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.NextUpPress
import com.calrolia.tv.data.NextUpSurface
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.SkipPrompt
import com.calrolia.tv.data.SkipSegment
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.data.SubtitleTrack
import com.calrolia.tv.data.headersForSameOrigin
import com.calrolia.tv.model.Chapter
import com.calrolia.tv.offline.OfflinePlaybackRepository
import com.calrolia.tv.player.AudioChoiceMemo
import com.calrolia.tv.player.AwayPlaybackCopy
import com.calrolia.tv.player.PlaybackSpeed
import com.calrolia.tv.player.SubtitleChoice
import com.calrolia.tv.player.SubtitleFinder
import com.calrolia.tv.player.SubtitleOption
import com.calrolia.tv.player.SubtitlePress
import com.calrolia.tv.player.SubtitleSelection
import com.calrolia.tv.player.burnInSubtitleChoices
import com.calrolia.tv.player.subtitlePress
import com.calrolia.tv.source.MediaSessionProvider
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private const val SeekLatchToleranceMs = 2_000L

/** Give up waiting for a seek that never lands, so a bogus target can't stick forever. */
private const val SeekLatchTimeoutMs = 8_000L

/** Interval between stall samples. */
private const val StallSampleMs = 250L

/** Id of the menu entry that opens subtitle search. */
private const val SearchChoiceId = "calrolia:search-subtitles"

/** How long the burned-in subtitle notice stays up. */
private const val BurnInNoticeMs = 3_500L

/** How long the missed-resume notice stays up. */
private const val ResumeMissedNoticeMs = 6_000L

/** Codec names that mean an SRT subtitle. */
private val nativeSrtCodecs = setOf("srt", "subrip")

/**
 * One shared instance: its stack trace is the one captured when it was built, not where it is
 * later thrown.
 */
private val StreamCouldNotBeFetched = IllegalStateException("the stream could not be fetched")

private const val ServerBusyTickMs = 500L

private const val PlayerErrorPollMs = 1_000L

/** Timeouts for subtitle downloads. */
private const val SubtitleConnectTimeoutMs = 10_000
private const val SubtitleReadTimeoutMs = 20_000

/** Largest subtitle file accepted, 16 MiB. */
const val SubtitleMaxBytes = 16_777_216

/**
 * Resolves the title behind [itemId] to a playable stream and plays it, carrying playback on to the
 * next episode and offering subtitle search when [subtitles] is set.
 */
@Composable
fun PlayerFlow(
    itemId: String,
    repo: PlaybackRepository,
    sessions: MediaSessionProvider,
    onBack: () -> Unit,
    /** Where playback starts, in milliseconds. */
    startPositionMs: Long = 0L,
    /**
     * Outlives the route: the final stop report needs a live scope even once this composable has
     * left the composition.
     */
    teardownScope: kotlinx.coroutines.CoroutineScope,
    isWindowFullscreen: Boolean = false,
    onToggleWindowFullscreen: (() -> Unit)? = null,
    /** Fires once the final stop report has been acknowledged. */
    onStopReported: (() -> Unit)? = null,
    /** Subtitle search. Nothing offers it when this is null. */
    subtitles: SubtitleFinder? = null,
    /** The viewer's preferred subtitle language, handed to every search. */
    subtitleLanguage: String? = "eng",
    /** The live playback position shared with the rest of the app. */
    livePosition: LivePlaybackPosition = remember(itemId) { LivePlaybackPosition() },
    /** Called when Away steps this title down. */
    onSteppedDown: ((reportedSeconds: Long, origin: AwayOrigin) -> Unit)? = remember<(Long, AwayOrigin) -> Unit> { { _, _ -> } },
    /** The per-title cap for the live effective window. */
    awayCapNow: ((effectiveWindowSeconds: Long?, configuredSeconds: Long?) -> Long?)? = remember<(Long?, Long?) -> Long?> { MidFilmCapFunction(deps.classifier) },
) {
    // The episode playing right now. Seeded from the route, moved forward when playback carries on
    // to the episode that follows.
    val playingIdState = remember(itemId) { mutableStateOf(itemId) }
    var playingId by playingIdState
    // The next-up decision, made once per episode. It lives outside the playback target so it
    // outlives the stream it describes.
    val decision = remember(playingId) { mutableStateOf(NextUpDecision.UNDECIDED) }
    // What follows this episode, looked up again whenever the playing episode changes.
    val nextUp = remember(playingId) { mutableStateOf(NextUpInfo.NONE) }
    LaunchedEffect(playingId) {
        nextUp.value = try {
            repo.nextUp(playingId)
        } catch (e: CancellationException) {
            // Rethrown so that leaving the composition or switching episodes cancels the lookup
            // instead of turning the cancellation into NONE.
            throw e
        } catch (_: Throwable) {
            // A failed lookup only means no next-up offer.
            NextUpInfo.NONE
        }
    }
    // Keyed on episode and start position, so either change clears the target (showing Loading)
    // and the error.
    val target = remember(playingId, startPositionMs) { mutableStateOf<PlaybackTarget?>(null) }
    val loadError = remember(playingId, startPositionMs) { mutableStateOf<String?>(null) }
    // The subtitle picked for the open stream, or null until one is chosen.
    val subtitleSelection = remember(playingId, startPositionMs) { mutableStateOf<SubtitleSelection?>(null) }
    // Keyed on itemId rather than playingId, so it survives carrying on to the next episode. That
    // is why the next-episode callback resets it to 0 itself.
    val resumeFromMs = remember(itemId, startPositionMs) { mutableStateOf(startPositionMs) }
    // The burned-in track the stream is asked for: -1 for none, null while nothing is chosen.
    val subtitleRequest = subtitleSelection.value?.let { it.burnInIndex ?: -1 }
    // Burned-in subtitles are drawn into the picture, so choosing one restarts the video; the
    // notice says so and hides itself after BurnInNoticeMs.
    val showBurnInNotice = remember { mutableStateOf(false) }
    // Keyed on the flag's value, so setting it true while already true does not restart the timer.
    // Setting it false cancels the pending delay.
    LaunchedEffect(showBurnInNotice.value) {
        if (showBurnInNotice.value) {
            delay(BurnInNoticeMs)
            showBurnInNotice.value = false
        }
    }
    // Bumped to reload the open stream with another subtitle.
    val subtitleReloads = remember(playingId, startPositionMs) { mutableStateOf(0) }
    val negotiatedForReload = remember(playingId, startPositionMs) { mutableStateOf(-1) }
    // Away's step-down: the cap the title was stepped down to, or null while it has not been.
    val steppedCapBps = remember(playingId) { mutableStateOf<Long?>(null) }
    val stepApplied = remember(playingId) { mutableStateOf<Long?>(null) }
    val stepFailures = remember(playingId) { mutableStateOf(0) }
    // The rate carried before the step, to judge whether the step really went lower.
    val stepFromBps = remember(playingId) { mutableStateOf<Long?>(null) }
    val egressPaused = remember(playingId) { mutableStateOf(false) }
    // Whether the title started lowered, and at which cap.
    val startLowered = remember(playingId) { mutableStateOf<Pair<Boolean, Long?>?>(null) }
    // Resolves the stream again for a new title, start position, subtitle reload, retry or step-down.
    LaunchedEffect(
        playingId,
        startPositionMs,
        subtitleRequest,
        subtitleReloads.value,
        steppedCapBps.value,
    ) {
        // A change to any key cancels the running resolve before the next one starts. Choosing no
        // subtitle gives -1 rather than null, so switching from a burned-in track to none still
        // changes the key and reloads.
        playerFlowNegotiation(
            subtitleRequest,
            repo,
            awayCapNow ?: ::keepSteppedCap,
            target,
            steppedCapBps,
            negotiatedForReload,
            subtitleReloads,
            playingIdState,
            resumeFromMs,
            stepApplied,
            startLowered,
            loadError,
            subtitleSelection,
            stepFailures,
        )
    }
    // Each new episode takes the speed from PlaybackSpeed.forNewTitle again rather than keeping
    // the previous episode's choice.
    val speedPreference = remember(playingId) { mutableStateOf(PlaybackSpeed.forNewTitle()) }
    val chapters = remember(playingId) { mutableStateOf<List<Chapter>>(emptyList()) }
    LaunchedEffect(playingId) {
        chapters.value = try {
            repo.chapters(playingId)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            // Markerless timeline, not a failed title; chapters are enrichment.
            emptyList()
        }
    }
    // Runs subtitle searches and downloads.
    val subtitleScope = rememberCoroutineScope()
    // Keyed on playingId, so an open search overlay closes when playback moves to the next
    // episode.
    val subtitleSearch = remember(playingId) { mutableStateOf<SubtitleSearchUi?>(null) }
    val subtitleSearchAtMs = remember(playingId) { mutableStateOf(0L) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val playing = target.value
        when {
            // Keyed on the stream URL, so a reload with a new URL drops this player and all its
            // remembered state and builds a fresh one. The same URL keeps the existing player.
            playing != null -> key(playing.streamUrl) {
                val awayCopy = AwayPlaybackCopy
                // The status counts as stepped only when a cap was applied and the stream now
                // carries less than the rate recorded at the moment of the step. A cap that leaves
                // the rate unchanged does not count.
                val awayStepped = steppedCapBps.value != null &&
                    AwayStep.reallyLower(
                        stepFromBps.value,
                        AwayStep.carriedBps(
                            playing.isTranscode,
                            playing.capBps,
                            playing.sourceBitrateBps,
                        ),
                    )
                val stillLowered = AwayStart.stillLowered(
                    startLowered.value?.first ?: false,
                    startLowered.value?.second,
                    playing.capBps,
                    playing.loweredAtStart,
                )
                PlayerScreen(
                    playing,
                    repo,
                    sessions,
                    onBack,
                    teardownScope,
                    isWindowFullscreen,
                    onToggleWindowFullscreen,
                    subtitleSelection.value,
                    { chosen: SubtitleSelection, atMs: Long ->
                        resumeFromMs.value = atMs
                        // A non-burned-in choice sets this false, which cancels any running notice
                        // timer.
                        showBurnInNotice.value = chosen.burnInIndex != null
                        // The new selection changes subtitleRequest, a resolve key, when the
                        // burned-in index differs. resumeFromMs is set in the same callback so
                        // that reload resumes at atMs.
                        subtitleSelection.value = chosen
                    },
                    if (subtitles == null) {
                        null
                    } else {
                        subtitleSearchCallback(
                            subtitleScope,
                            subtitleSearch,
                            subtitles,
                            subtitleLanguage,
                            playingIdState,
                            subtitleSearchAtMs,
                        )
                    },
                    livePosition,
                    chapters.value,
                    speedPreference.value,
                    { speedPreference.value = it },
                    nextUp.value,
                    decision.value,
                    { decision.value = it },
                    { next: NextEpisode ->
                        resumeFromMs.value = 0L
                        // Changing playingId resets every holder keyed on it: target, decision,
                        // nextUp, chapters, speed, step-down and search state. It also restarts
                        // the lookups keyed on it.
                        playingId = next.itemId
                    },
                    onStopReported,
                    { retryStream(livePosition, resumeFromMs, subtitleReloads) },
                    awayCopy.statusLine(awayStepped, stillLowered, playing.remoteViewers),
                    { step: StarvationRule.StepDown, atMs: Long ->
                        stepFromBps.value = AwayStep.carriedBps(
                            playing.isTranscode,
                            playing.capBps,
                            playing.sourceBitrateBps,
                        )
                        // stepFromBps is read from the stream still playing before the cap
                        // changes, so the later comparison uses the pre-step rate.
                        resumeFromMs.value = atMs
                        // steppedCapBps is a key of the resolve effect, so setting it re-resolves
                        // the stream under the new cap. The resolve resumes from the resumeFromMs
                        // set just above.
                        steppedCapBps.value = step.capBps
                        onSteppedDown?.invoke(step.reportedSeconds, step.origin)
                    },
                    egressPaused.value && playing.capBps != null,
                    stepFailures.value,
                    { egressPaused.value = it },
                )
            }
            loadError.value != null -> Text(loadError.value!!, color = Color.White)
            else -> Text("Loading...", color = Color.White)
        }
        // Drawn over every state above.
        SubtitleSearchOverlay(
            state = subtitleSearch.value,
            onPick = subtitleChoiceCallback(
                subtitleScope,
                subtitleSearch,
                subtitles,
                livePosition,
                playingIdState,
                subtitleSearchAtMs,
                resumeFromMs,
                subtitleReloads,
            ),
            onDismiss = { subtitleSearch.value = null },
            modifier = Modifier.align(Alignment.Center),
        )
        // Drawn after the search overlay, so in this Box it sits above it.
        if (showBurnInNotice.value) {
            Text(
                "Burned-in subtitles: video restarts for a moment",
                modifier = Modifier.align(Alignment.TopCenter).padding(top = 104.dp)
                    .clip(RoundedCornerShape(10.dp)).background(Color(0xF0141414))
                    .padding(horizontal = 24.dp, vertical = 14.dp),
                color = Color.White,
                fontSize = 20.sp,
            )
        }
    }
}

/**
 * The subtitle search handed to the player: records where the search was opened, shows the
 * overlay as searching, and fills it with the options found for [playingId], or the finder's message.
 */
private fun subtitleSearchCallback(
    subtitleScope: CoroutineScope,
    subtitleSearch: MutableState<SubtitleSearchUi?>,
    subtitles: SubtitleFinder,
    subtitleLanguage: String?,
    playingId: MutableState<String>,
    subtitleSearchAtMs: MutableState<Long>,
): (Long) -> Unit = { atMs: Long ->
    startSubtitleSearch(subtitleScope, subtitleSearchAtMs, subtitleSearch, subtitles, subtitleLanguage, playingId, atMs)
}

/**
 * The pick from the search overlay: shows the fetch as busy, fetches the chosen subtitle and, once it arrived,
 * reloads the stream from the current position.
 */
private fun subtitleChoiceCallback(
    subtitleScope: CoroutineScope,
    subtitleSearch: MutableState<SubtitleSearchUi?>,
    subtitles: SubtitleFinder?,
    livePosition: LivePlaybackPosition,
    playingId: MutableState<String>,
    subtitleSearchAtMs: MutableState<Long>,
    resumeFromMs: MutableState<Long>,
    subtitleReloads: MutableState<Int>,
): (SubtitleOption) -> Unit = { option: SubtitleOption ->
    fetchChosenSubtitle(
        subtitleScope,
        subtitleSearch,
        subtitles,
        livePosition,
        playingId,
        subtitleSearchAtMs,
        resumeFromMs,
        subtitleReloads,
        option,
    )
}

// Held resume position first, then the live position, then what the viewer sees.
internal fun handUpPositionMs(
    livePosition: LivePlaybackPosition,
    resumeHoldMs: MutableState<Long?>,
    seekAnchorMs: MutableState<Long?>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
): Long = resumeHoldMs.value
    ?: livePosition.nowMs()
    ?: viewerPositionMs(seekAnchorMs, playerState, runtimeMs)

internal fun seekByMs(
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

internal fun noteSeek(stallDetector: PlayheadStallDetector, starvation: StarvationRule) {
    // Both detectors get the same monotonic millisecond timestamp for this seek.
    val now = System.nanoTime() / 1_000_000L
    stallDetector.onSeek(now)
    starvation.onSeek(now)
}

private fun isEngineFailed(engineFailed: MutableState<Boolean>): Boolean {
    return engineFailed.value
}

internal fun setEngineFailed(engineFailed: MutableState<Boolean>, value: Boolean) {
    engineFailed.value = value
}

private fun isProxyRefusedToBind(proxyRefusedToBind: MutableState<Boolean>): Boolean {
    return proxyRefusedToBind.value
}

internal fun setProxyRefusedToBind(proxyRefusedToBind: MutableState<Boolean>, value: Boolean) {
    proxyRefusedToBind.value = value
}

internal fun isResumeMissed(resumeMissed: MutableState<Boolean>): Boolean {
    return resumeMissed.value
}

internal fun setResumeMissed(resumeMissed: MutableState<Boolean>, value: Boolean) {
    resumeMissed.value = value
}

internal fun isSpeedTouched(speedTouched: MutableState<Boolean>): Boolean {
    return speedTouched.value
}

internal fun setSpeedTouched(speedTouched: MutableState<Boolean>, value: Boolean) {
    speedTouched.value = value
}

private fun ignoreSteppedDown(capBps: Long, origin: AwayOrigin) {
}

/** Try again after a busy server: the stream is resolved afresh from where the viewer is. */
internal fun retryStream(livePosition: LivePlaybackPosition, resumeFromMs: MutableState<Long>, subtitleReloads: MutableState<Int>) {
    livePosition.nowMs()?.takeIf { it > 0L }?.let { resumeFromMs.value = it }
    // The count the negotiation checks, so it resolves again even though the target still matches.
    subtitleReloads.value += 1
}

private fun keepSteppedCap(stepped: Long?, target: Long?): Long? {
    return stepped
}

private fun startSubtitleSearch(
    subtitleScope: CoroutineScope,
    subtitleSearchAtMs: MutableState<Long>,
    subtitleUi: MutableState<SubtitleSearchUi?>,
    subtitles: SubtitleFinder,
    subtitleLanguage: String?,
    playingId: MutableState<String>,
    positionMs: Long,
) {
    // The position is recorded before the UI flips to Searching, so the search is tied to where
    // the viewer was.
    setSubtitleSearchAtMs(subtitleSearchAtMs, positionMs)
    setSubtitleUi(subtitleUi, SubtitleSearchUi.Searching)
    subtitleScope.launch { searchSubtitles(subtitles, subtitleLanguage, playingId, subtitleUi) }
}

private fun applySubtitlePick(
    resumeFromMs: MutableState<Long>,
    showBurnInNotice: MutableState<Boolean>,
    selection: MutableState<SubtitleSelection?>,
    picked: SubtitleSelection,
    positionMs: Long,
) {
    // Saves the position before the selection changes so the new track can pick up from here.
    resumeFromMs.writeResumeFromMs(positionMs)
    // The burn-in notice is shown only the first time a burn-in track is picked.
    if (picked.burnInIndex != null && !BurnInNotice.shown) {
        // The flag is set before the notice shows, so later burn-in picks skip it.
        BurnInNotice.shown = true
        showBurnInNotice.writeShowBurnInNotice(true)
    }
    // The selection is applied whether or not the notice was shown.
    selection.writeSelection(picked)
}

private fun pickSpeed(speed: MutableState<Float>, rate: Float) {
    setSpeed(speed, rate)
}

private fun pickNextUpDecision(decision: MutableState<NextUpDecision>, value: NextUpDecision) {
    decision.writeDecision(value)
}

private fun playNextEpisode(
    resumeFromMs: MutableState<Long>,
    playingId: MutableState<String>,
    next: NextEpisode,
) {
    // The start position first, then the item id.
    resumeFromMs.writeResumeFromMs(NextUpChain.startPositionMsFor(next))
    playingId.value = next.itemId
}

private fun stepDownCap(
    target: PlaybackTarget,
    onSteppedDown: (Long, AwayOrigin) -> Unit,
    stepFromBps: MutableState<Long?>,
    resumeFromMs: MutableState<Long>,
    steppedCapBps: MutableState<Long?>,
    step: StarvationRule.StepDown,
    positionMs: Long,
) {
    // Only the first step records the bitrate the ladder started from.
    if (stepFromBps.value == null) {
        stepFromBps.value =
            AwayStep.carriedBps(target.isTranscode, target.capBps, target.sourceBitrateBps)
    }
    // The current position is saved before the cap changes, so playback at the new cap can resume
    // from it.
    resumeFromMs.writeResumeFromMs(positionMs)
    steppedCapBps.value = step.toCapBps
    // Callers get the new cap and the target's away origin, not the starting bitrate.
    onSteppedDown(step.toCapBps, target.awayOrigin)
}

private fun setAwayPaused(awayPaused: MutableState<Boolean>, value: Boolean) {
    awayPaused.value = value
}

private fun fetchChosenSubtitle(
    subtitleScope: CoroutineScope,
    subtitleUi: MutableState<SubtitleSearchUi?>,
    subtitles: SubtitleFinder?,
    livePosition: LivePlaybackPosition,
    playingId: MutableState<String>,
    subtitleSearchAtMs: MutableState<Long>,
    resumeFromMs: MutableState<Long>,
    subtitleReloads: MutableState<Int>,
    option: SubtitleOption,
) {
    // The UI moves to Fetching before the coroutine starts, so the fetch shows as busy right away.
    setSubtitleUi(subtitleUi, SubtitleSearchUi.Fetching)
    subtitleScope.launch {
        fetchSubtitle(
            subtitles,
            option,
            livePosition,
            playingId,
            subtitleUi,
            subtitleSearchAtMs,
            resumeFromMs,
            subtitleReloads,
        )
    }
}

private fun ignoreSubtitlePick(selection: SubtitleSelection, positionMs: Long) {
}

private fun ignoreSpeedPick(value: Float) {
}

private fun ignoreNextUpDecision(decision: NextUpDecision) {
}

private fun ignoreNextEpisode(next: NextEpisode) {
}

private fun ignoreStepDown(down: StarvationRule.StepDown, positionMs: Long) {
}

private fun ignoreAwayPaused(value: Boolean) {
}

internal fun publishLivePosition(
    livePosition: LivePlaybackPosition,
    resumeHoldMs: MutableState<Long?>,
    seekAnchorMs: MutableState<Long?>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // A held resume position wins over the viewer's current position.
    val read: () -> Long = { resumeHoldMs.value ?: viewerPositionMs(seekAnchorMs, playerState, runtimeMs) }
    // The same read lambda goes to bind and to the dispose handler, so dispose works on the very
    // instance that was bound.
    livePosition.bind(read)
    return LivePositionUnbinder(livePosition, read)
}

internal fun stopOnDispose(
    proxyHandle: AtomicReference<LoopbackStreamProxy?>,
    teardownScope: CoroutineScope,
    resumeHoldMs: MutableState<Long?>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    onStopReported: () -> Unit,
    repo: PlaybackRepository,
    target: PlaybackTarget,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // All teardown work is deferred to dispose; creating the effect itself does nothing.
    return PlayerTeardownEffect(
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

private fun cueText(cue: SubtitleCue) = cue.text

internal fun skipSegment(
    prompt: SkipPrompt,
    skippedSegment: MutableState<SkipPrompt?>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    seekAnchorMs: MutableState<Long?>,
    seekAnchorForward: MutableState<Boolean>,
    stallDetector: PlayheadStallDetector,
    starvation: StarvationRule,
) {
    // The prompt is recorded before the seek so the prompt for its segment is not raised again.
    skippedSegment.value = prompt
    // Jump straight to the prompt's resume point.
    seekByMs(
        runtimeMs,
        playerState,
        seekAnchorMs,
        seekAnchorForward,
        stallDetector,
        starvation,
        prompt.resumeMs - (seekAnchorMs.value ?: currentPosMs(playerState, runtimeMs)),
    )
}

internal fun seekToFraction(
    playerState: CalroliaVideoPlayerState,
    seekAnchorMs: MutableState<Long?>,
    stallDetector: PlayheadStallDetector,
    starvation: StarvationRule,
    f: Float,
) {
    // Clears the seek anchor first so an absolute seek is not offset by an earlier relative one.
    setSeekAnchorMs(seekAnchorMs, null)
    // f is the seek bar's 0..1 fraction and seekTo takes the 0..1000 slider scale, so 0.25 becomes 250.
    playerState.seekTo(f * 1000f)
    // Runs after the seek so the stall detector and starvation rule treat the jump as a seek, not
    // a stalled playhead.
    noteSeek(stallDetector, starvation)
}

internal fun pickSubtitle(
    onSearchSubtitles: ((Long) -> Unit)?,
    target: PlaybackTarget,
    onSelectSubtitleStream: (SubtitleSelection, Long) -> Unit,
    livePosition: LivePlaybackPosition,
    resumeHoldMs: MutableState<Long?>,
    seekAnchorMs: MutableState<Long?>,
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    selectedSubId: MutableState<String?>,
    id: String?,
) {
    // The search entry is a pseudo-id, not a real subtitle stream.
    if (id == "calrolia:search-subtitles") {
        // With no search handler the press does nothing, yet it still returns before
        // subtitlePress.
        onSearchSubtitles?.invoke(
            handUpPositionMs(livePosition, resumeHoldMs, seekAnchorMs, playerState, runtimeMs)
        )
        return
    }
    // Only AskTheServer carries a position; DrawItHere only switches the locally drawn text track.
    when (val press = subtitlePress(target, id)) {
        is SubtitlePress.AskTheServer ->
            onSelectSubtitleStream(
                press.selection,
                handUpPositionMs(livePosition, resumeHoldMs, seekAnchorMs, playerState, runtimeMs),
            )
        is SubtitlePress.DrawItHere -> setSelectedSubId(selectedSubId, press.textSubtitleId)
    }
}

internal fun pickAudio(target: PlaybackTarget, playerState: CalroliaVideoPlayerState, id: String) {
    // A non-numeric id is ignored, so nothing is remembered or selected.
    val ordinal = (id.toIntOrNull() ?: return)
    // Remember the audio choice for this title.
    AudioChoiceMemo.remember(target.itemId, ordinal)
    playerState.selectAudioOrdinal(ordinal)
}

internal fun seekToMs(
    playerState: CalroliaVideoPlayerState,
    runtimeMs: Long,
    seekAnchorMs: MutableState<Long?>,
    seekAnchorForward: MutableState<Boolean>,
    stallDetector: PlayheadStallDetector,
    starvation: StarvationRule,
    ms: Long,
) {
    // Turns the absolute target into a delta from the position the seek builds on (a held anchor,
    // else the live position): target 120000 at 100000 becomes +20000, and target 90000 becomes -10000.
    seekByMs(
        runtimeMs,
        playerState,
        seekAnchorMs,
        seekAnchorForward,
        stallDetector,
        starvation,
        ms - (seekAnchorMs.value ?: currentPosMs(playerState, runtimeMs)),
    )
}

/**
 * The desktop subtitle menu: the target's sidecar tracks, then the choices from
 * [burnInSubtitleChoices], then a "Search for subtitles..." row when [canSearch].
 */
fun desktopSubtitleChoices(target: PlaybackTarget, canSearch: Boolean): List<SubtitleChoice> {
    // Sidecar rows use the server index as their id, and the search row uses a fixed id. The order
    // is sidecars, then burn-in choices, then search.
    val choices = target.subtitles.map { SubtitleChoice(it.serverIndex.toString(), it.label) } +
        burnInSubtitleChoices(target) +
        if (canSearch) {
            listOf(SubtitleChoice("calrolia:search-subtitles", "Search for subtitles..."))
        } else {
            emptyList()
        }

    return choices
}

/**
 * Proxy everything that is not a local file through [LoopbackStreamProxy], so its URL never
 * meets libVLC whole.
 */
fun shouldProxy(target: PlaybackTarget): Boolean =
    !OfflinePlaybackRepository.isLocal(target)

/**
 * The bare file path of a LOCAL target. Precondition: [OfflinePlaybackRepository.isLocal]; a
 * violation fails loudly rather than handing libVLC a remote URL.
 */
fun localFileUri(target: PlaybackTarget): String {
    // The message shows only the URL scheme, so the rest of the remote URL stays out of the
    // exception text.
    check(OfflinePlaybackRepository.isLocal(target)) {
        "localFileUri was handed a REMOTE target (${target.streamUrl.substringBefore("://")}...). " +
            "That URL must go through LoopbackStreamProxy so its credential rides a header."
    }
    return target.streamUrl
}

/** Whether a subtitle URL is a local file (offline download) rather than a server URL. */
fun isLocalSubtitle(url: String): Boolean = url.startsWith("file:", ignoreCase = true)

/**
 * Fetch a subtitle track as SRT text for libVLC: a server track whose codec is not in
 * [nativeSrtCodecs] comes down as the server's Stream.srt conversion, a UTF-8 BOM is skipped,
 * and ASS/SSA text is converted to SRT.
 */
suspend fun fetchSanitizedSrt(sub: SubtitleTrack, headers: Map<String, String>): String =
    withContext(Dispatchers.IO) {
        // Local files and codecs in [nativeSrtCodecs] are read as-is; every other server
        // track goes through its Stream.srt sidecar.
        val url = when {
            // The codec is lowercased before the lookup.
            !isLocalSubtitle(sub.url) && sub.codec.lowercase() !in nativeSrtCodecs -> srtSidecarUrl(sub.url)
            else -> sub.url
        }
        val raw = fetchSubtitleBytes(
            url,
            // Credentials are only sent to the track's own origin.
            headers = headersForSameOrigin(url, sub.url, headers),
        )
        // Skip a UTF-8 BOM (0xEF 0xBB 0xBF) before decoding.
        val bom = raw.size >= 3 && raw[0] == 0xEF.toByte() && raw[1] == 0xBB.toByte() && raw[2] == 0xBF.toByte()
        // Kotlin's decodeToString replaces invalid UTF-8 with U+FFFD rather than throwing.
        val text = raw.decodeToString(if (bom) 3 else 0, raw.size)
        // The ASS check sees the text with any BOM already removed.
        if (looksLikeAdvancedSubStation(text)) assToSrt(text) else text
    }

/**
 * Fetch a subtitle's bytes with connect and read timeouts, capped at 16 MiB.
 */
fun fetchSubtitleBytes(
    url: String,
    connectTimeoutMs: Int = 10_000,
    readTimeoutMs: Int = 20_000,
    headers: Map<String, String> = emptyMap(),
): ByteArray {
    val conn = URL(url).openConnection().apply {
        this.connectTimeout = connectTimeoutMs
        this.readTimeout = readTimeoutMs
        // Request properties must be set before the connection opens. Reading inputStream below
        // opens it.
        headers.forEach { (name, value) -> setRequestProperty(name, value) }
    }
    // use closes the stream even when readAtMost throws at the cap.
    return conn.inputStream.use { readAtMost(it, 16 * 1024 * 1024) }
}

/** Read a stream fully, failing with an [IOException] once more than [cap] bytes arrive. */
fun readAtMost(stream: InputStream, cap: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(65536)
    while (true) {
        val n = stream.read(buffer)
        if (n < 0) break
        // The size is checked before writing, so the buffer never holds more than cap bytes, and a
        // stream of exactly cap bytes is accepted. With cap 16,777,216, a read bringing the total
        // to 16,777,217 throws.
        if (out.size() + n > cap) throw IOException("the subtitle is larger than $cap bytes")
        out.write(buffer, 0, n)
    }
    return out.toByteArray()
}

/** The subtitle fetch's connect and read timeouts in milliseconds. */
fun shippedSubtitleTimeoutsMs(): Pair<Int, Int> = 10_000 to 20_000

/** Rewrites a `.../Stream.<ext>` subtitle URL to `.../Stream.srt`, keeping its query. */
fun srtSidecarUrl(url: String): String {
    // The query is split off first, so a "/Stream." inside it is never matched.
    val q = url.indexOf('?')
    val path = if (q >= 0) url.substring(0, q) else url
    val idx = path.lastIndexOf("/Stream.")
    if (idx < 0) return url  // not a sidecar subtitle
    // Only the last "/Stream." in the path is replaced. For example, ".../Stream.ass?x=1" becomes
    // ".../Stream.srt?x=1".
    return path.substring(0, idx) + "/Stream.srt" + if (q >= 0) url.substring(q) else ""
}
internal fun readPlayingId(state: MutableState<String?>): String? = state.value

private fun MutableState<String?>.writePlayingId(value: String?) {
    this.value = value
}
private fun readDecision(state: MutableState<NextUpDecision>): NextUpDecision = state.value

private fun MutableState<NextUpDecision>.writeDecision(value: NextUpDecision) {
    this.value = value
}
private fun readNextUp(state: MutableState<NextUpInfo?>): NextUpInfo? = state.value

private fun MutableState<NextUpInfo?>.writeNextUp(value: NextUpInfo?) {
    this.value = value
}
internal fun readTarget(state: MutableState<PlaybackTarget?>): PlaybackTarget? = state.value

internal fun MutableState<PlaybackTarget?>.writeTarget(value: PlaybackTarget?) {
    this.value = value
}
private fun readError(state: MutableState<String?>): String? = state.value

internal fun MutableState<String?>.writeError(value: String?) {
    this.value = value
}
private fun readRetries(state: MutableState<Int>): Int = state.value

private fun MutableState<Int>.writeRetries(value: Int) {
    this.value = value
}
internal fun readSelection(state: MutableState<SubtitleSelection?>): SubtitleSelection? = state.value

internal fun MutableState<SubtitleSelection?>.writeSelection(value: SubtitleSelection?) {
    this.value = value
}
internal fun readResumeFromMs(state: MutableState<Long>): Long = state.value

internal fun MutableState<Long>.writeResumeFromMs(value: Long) {
    this.value = value
}
private fun readShowBurnInNotice(state: MutableState<Boolean>): Boolean = state.value

private fun MutableState<Boolean>.writeShowBurnInNotice(value: Boolean) {
    this.value = value
}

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

private fun getSubtitleUi(subtitleUi: MutableState<SubtitleSearchUi?>): SubtitleSearchUi? { return subtitleUi.value }

/** @see getSubtitleUi */
internal fun setSubtitleUi(subtitleUi: MutableState<SubtitleSearchUi?>, ui: SubtitleSearchUi?) { subtitleUi.value = ui }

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

internal fun getSeekAnchorMs(seekAnchorMs: MutableState<Long?>): Long? { return seekAnchorMs.value }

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
    nextUpChip: NextUpSurface?,
    onDecide: (NextUpDecision) -> Unit,
    onPlayNext: (com.calrolia.tv.data.NextEpisode) -> Unit,
): Boolean = when (val press = com.calrolia.tv.data.NextUpChain.press(
    nextUpChip ?: return false,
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
