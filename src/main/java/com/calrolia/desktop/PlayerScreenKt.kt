/*
 * PlayerScreen builds the playback screen for one PlaybackTarget and keeps most per-stream state
 * in holders remembered on the stream URL, so a new streamUrl resets them and restarts every
 * effect keyed on it. Effects hand these holders to helpers that start playback, report progress,
 * load subtitle cues, watch for Away stalls and drive next-up. Composition reads the same holders
 * back to draw the video surface, cue text, error panels and the TransportOverlay. Seeks from
 * keys, the overlay and skip prompts all write pendingSeekMs, whose value is shown in place of the
 * engine position while it is set.
 */
package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.desktop.player.HubAudioTracks
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.player.SubtitleCue
import com.calrolia.desktop.player.SubtitleCues
import com.calrolia.desktop.player.rememberCalroliaVideoPlayerState
import com.calrolia.desktop.stream.LoopbackStreamProxy
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.NextUpSurface
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.SkipPrompt
import com.calrolia.tv.data.SkipSegments
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.data.SubtitleTrack
import com.calrolia.tv.model.Chapter
import com.calrolia.tv.player.AudioPick
import com.calrolia.tv.player.PauseScreensaverController
import com.calrolia.tv.player.PauseScreensaverOverlay
import com.calrolia.tv.player.ServerBusy
import com.calrolia.tv.player.ServerBusyCopy
import com.calrolia.tv.player.ServerBusyWait
import com.calrolia.tv.player.SubtitleSelection
import com.calrolia.tv.player.TransportOverlay
import com.calrolia.tv.player.TransportState
import com.calrolia.tv.player.activeSubtitleId
import com.calrolia.tv.player.pauseScreensaverPointerActivity
import com.calrolia.tv.source.ErrorRecovery
import com.calrolia.tv.source.MediaSessionProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jellyfin.sdk.api.client.exception.InvalidStatusException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * One shared exception with no message, never thrown here; it is only passed to
 * connectionErrorMessage when the proxy bind was refused or the engine reported an error.
 */
private val StreamCouldNotBeFetched: IllegalStateException = IllegalStateException()

/**
 * A null decision is treated as UNDECIDED when deciding what follows the end of playback.
 * Callbacks that long-running effects use, such as onStepDown and onPausedChanged, are read
 * through updated state, so passing new lambdas does not restart those effects.
 */
@Composable
internal fun PlayerScreen(
target: PlaybackTarget,
repo: PlaybackRepository,
sessions: MediaSessionProvider,
onBack: () -> Unit,
teardownScope: CoroutineScope,
isWindowFullscreen: Boolean = false,
onToggleWindowFullscreen: (() -> Unit)? = null,
selection: SubtitleSelection? = null,
onSelectSubtitleStream: (SubtitleSelection, Long) -> Unit = { _, _ -> },
onSearchSubtitles: ((Long) -> Unit)? = null,
livePosition: LivePlaybackPosition,
chapters: List<Chapter> = emptyList(),
speed: Float = 1f,
onSetSpeed: (Float) -> Unit = {},
nextUp: NextUpInfo = NextUpInfo.NONE,
decision: NextUpDecision? = NextUpDecision.UNDECIDED,
onDecide: (NextUpDecision) -> Unit = {},
onPlayNext: (NextEpisode) -> Unit = {},
onStopReported: (() -> Unit)? = null,
onRetryStream: () -> Unit = {},
/** The Away status line, shown under the top bar; null when there is nothing to say. */
awayStatus: String? = null,
/** Hands up an Away step-down with the position to resume from. */
onStepDown: (StarvationRule.StepDown, Long) -> Unit = { _, _ -> },
/** Whether this stream starts paused, because the viewer had paused a capped stream before it. */
startPaused: Boolean = false,
/** Failed step-down swaps so far; each new one re-arms the starvation rule. */
stepRearms: Int = 0,
/** Told whether the player holds media but is neither playing nor loading. */
onPausedChanged: (Boolean) -> Unit = {},
) {
val player: CalroliaVideoPlayerState = rememberCalroliaVideoPlayerState()
val scope = rememberCoroutineScope()
val runtimeMs: Long = target.runtimeMs
// focus, keyBump and screensaver are remembered without a key, so they carry over when the stream
// URL changes.
val focus = remember { FocusRequester() }
// A counter that PlayerKeyHandler bumps and TransportOverlay receives as overlayTick.
val keyBump: MutableState<Int> = remember { mutableStateOf(value = 0) }
val screensaver = remember { PauseScreensaverController() }
val streamUrl = target.streamUrl
// Holds the target of a seek still in flight; null means the overlay follows the engine position.
// pendingSeekForward records the direction, which is passed along when checking whether the engine
// has caught up.
val pendingSeekMs: MutableState<Long?> = remember(streamUrl) { mutableStateOf<Long?>(value = null) }
val pendingSeekForward = remember(streamUrl) { mutableStateOf(value = true) }
// Keyed on the stream URL: the held resume position is the new stream's start until its resume seek has landed.
val resumeHoldMs: MutableState<Long?> = remember(streamUrl) { mutableStateOf(target.startPositionMs.takeIf { it > 0L }) }
// Away step-down: one stall detector and starvation rule per stream, stepping down from its cap.
val stallDetector = remember(streamUrl) { PlayheadStallDetector() }
// The rule is built from this stream's cap and Away origin, so a stepped-down stream starts a
// fresh rule from its lower cap.
val starvation = remember(streamUrl) { StarvationRule(target.capBps, target.awayOrigin) }
// stepFired is shared by watchAwayStall and rearmStarvation.
val stepFired = remember(streamUrl) { AtomicBoolean(false) }
val awayStalled: MutableState<Boolean> = remember(streamUrl) { mutableStateOf(value = false) }
// A one-element array holding the stepRearms count seen for this stream; rearmStarvation can
// update it in place without triggering recomposition.
val rearmsSeen = remember(streamUrl) { intArrayOf(stepRearms) }
val appPaused: MutableState<Boolean> = remember(streamUrl) { mutableStateOf(value = false) }
// rememberUpdatedState lets effects keyed on the stream URL call the caller's latest callback
// without being relaunched.
val stepDown = rememberUpdatedState(onStepDown)
val pausedChanged = rememberUpdatedState(onPausedChanged)
// Restarts when either the livePosition sink or the stream changes; the effect scope is passed so
// the helper can return its own onDispose.
DisposableEffect(livePosition, streamUrl) { publishLivePosition(livePosition, resumeHoldMs, pendingSeekMs, player, runtimeMs, this) }
// Read during composition, so each recomposition picks up the engine's current position.
val livePositionMs: Long = currentPosMs(player, runtimeMs)
val seekAnchorMs: Long? = pendingSeekMs.value
// While a seek is pending, the overlay shows its target instead of the engine position.
val positionMs: Long = seekAnchorMs ?: livePositionMs
// These effects exist only while an anchor is set. The first relaunches with every new engine
// position. The second is keyed on the anchor alone, so a new seek target restarts it and position
// updates do not.
if (seekAnchorMs != null) {
LaunchedEffect(seekAnchorMs, livePositionMs) { clearCaughtUpSeekAnchor(livePositionMs, seekAnchorMs, pendingSeekForward, pendingSeekMs) }
LaunchedEffect(seekAnchorMs) { clearSeekAnchorAfterDelay(pendingSeekMs) }
}
// Reset per stream and handed back to promptAt, with skipSegment writing to it when a prompt is
// taken.
val skipDismissedStart: MutableState<SkipPrompt?> = remember(target.streamUrl) { mutableStateOf<SkipPrompt?>(value = null) }
val skipPrompt: SkipPrompt? = SkipSegments.promptAt(livePositionMs, target.skipSegments, runtimeMs, skipDismissedStart.value)
val endCardPosterMs: MutableState<Int?> = remember(target.streamUrl) { mutableStateOf<Int?>(value = null) }
val endCard: Int? = endCardPosterMs.value
// Once an end-card poster time is set, the end-card surface replaces the position-based one. With
// endCard null, the chip comes from surfaceAt at the live position.
val chip: NextUpSurface? = endCard?.let { NextUpChain.endCard(nextUp, it) } ?: NextUpChain.surfaceAt(livePositionMs, runtimeMs, nextUp, target.skipSegments, runtimeMs, decision)
// Each change to the chip or end card cancels the running advanceNextUp and starts a new one.
LaunchedEffect(chip, endCard) { chip?.let { advanceNextUp(it, endCardPosterMs, onPlayNext) } }
// Keyed on whether a search callback exists, so the choices are rebuilt when search becomes
// available or goes away.
val subtitleChoices = remember(target.streamUrl, onSearchSubtitles != null) { desktopSubtitleChoices(target, onSearchSubtitles != null) }
val engineAudio: List<String> = player.audioTrackNames
// The hub's track list is realigned whenever the engine reports a different set of audio track
// names.
val audioTracks = remember(engineAudio) { HubAudioTracks.align(target.audioTracks, engineAudio) }
val audioFirstPlay: MutableState<Boolean> = remember { mutableStateOf(value = false) }
// Keyed on a Boolean, so this runs on the first composition and again each time the aligned list
// flips between empty and non-empty. audioFirstPlay is not keyed on the stream.
LaunchedEffect(audioTracks.isNotEmpty()) { playerScreenAudioStart(audioTracks, player, target, audioFirstPlay) }
val subtitleCache = remember(target.streamUrl) { mutableMapOf<String, SubtitleCues>() }
val activeCues: MutableState<SubtitleCues?> = remember(target.streamUrl) { mutableStateOf<SubtitleCues?>(value = null) }
// For example, with no selection, no forced track and CALROLIA_DEV_AUTOSUB unset, no text subtitle
// starts selected.
val selectedSubId: MutableState<String?> = remember(target.streamUrl) { mutableStateOf<String?>(value = when {
// Burned-in subtitles come with the stream, so no text track starts selected.
target.burnedInSubtitleIndex != null -> null
// With no explicit selection, a forced track wins; otherwise the first track is picked only when
// CALROLIA_DEV_AUTOSUB is set, whatever its value.
selection == null -> {
val forced: SubtitleTrack? = target.subtitles.firstOrNull { it.isForced }
val initial: String? = forced?.serverIndex?.toString()
?: if (System.getenv("CALROLIA_DEV_AUTOSUB") != null) {
target.subtitles.firstOrNull()?.serverIndex?.toString()
} else {
null
}
initial
}
else -> selection.textSubtitleId
}) }
// Cues reload whenever the selected id changes. The cache map is created per stream and passed to
// every load.
LaunchedEffect(selectedSubId.value) { loadSubtitleCues(selectedSubId, target, activeCues, subtitleCache) }
// Not keyed on the stream URL, unlike most holders here.
val playbackDone: MutableState<Boolean> = remember { mutableStateOf(value = false) }
// Relaunches when playback finishes or the next-up decision changes.
LaunchedEffect(playbackDone.value, decision) { playNextUpAfterEnd(runtimeMs, nextUp, target, decision ?: NextUpDecision.UNDECIDED, onBack, onPlayNext, endCardPosterMs, playbackDone) }
// The proxy reference is shared by startPlayback, monitorEngineState and stopOnDispose, and is
// recreated per stream.
val beacon = remember(target.streamUrl) { AtomicReference<LoopbackStreamProxy?>() }
// The error holders from here on all reset per stream, so a new stream URL clears any panel left
// by the last one.
val loadError: MutableState<Int?> = remember(target.streamUrl) { mutableStateOf<Int?>(value = null) }
val serverBusy: MutableState<ServerBusy.Refusal?> = remember(target.streamUrl) { mutableStateOf<ServerBusy.Refusal?>(value = null) }
val playerError: MutableState<Boolean> = remember(target.streamUrl) { mutableStateOf(value = false) }
val proxyBindRefused: MutableState<Boolean> = remember(target.streamUrl) { mutableStateOf(value = false) }
val resumeMissed: MutableState<Boolean> = remember(target.streamUrl) { mutableStateOf(value = false) }
// Keyed on the flag's value, so every flip relaunches pulseResumeMissed.
LaunchedEffect(resumeMissed.value) { pulseResumeMissed(resumeMissed) }
LaunchedEffect(target.streamUrl) { monitorEngineState(player, beacon, playerError, serverBusy) }
val speedTouched: MutableState<Boolean> = remember { mutableStateOf(value = false) }
// Reapplied on a speed change and on every new stream. speedTouched persists across streams.
LaunchedEffect(speed, target.streamUrl) { applyPlaybackSpeed(speed, speedTouched, player) }
// Starting playback gets the per-stream stall detector, starvation rule and resume hold, so it
// writes to the same state the watchers read.
LaunchedEffect(target.streamUrl) { startPlayback(player, target, beacon, runtimeMs, playbackDone, loadError, proxyBindRefused, stallDetector, starvation, repo, appPaused, resumeMissed, resumeHoldMs) }
LaunchedEffect(target.streamUrl) { autoPauseOnStart(startPaused, player, appPaused) }
LaunchedEffect(target.streamUrl) { watchAwayStall(target, player, stallDetector, stepFired, starvation, runtimeMs, awayStalled, stepDown, livePosition, resumeHoldMs, pendingSeekMs) }
// Keyed on stepRearms, so each failed step-down swap reported by the caller relaunches
// rearmStarvation with the per-stream seen count.
LaunchedEffect(stepRearms) { rearmStarvation(stepRearms, rearmsSeen, starvation, stepFired, target) }
LaunchedEffect(player) { collectPausedChanged(player, pausedChanged) }
LaunchedEffect(Unit) { requestKeyFocus(focus) }
LaunchedEffect(target.streamUrl) { reportPlaybackProgress(repo, target, player, runtimeMs, resumeHoldMs) }
// Stop reporting is given teardownScope rather than scope, because the rememberCoroutineScope
// scope is cancelled when this composable leaves the composition. A null onStopReported becomes a
// no-op.
DisposableEffect(target.streamUrl) { stopOnDispose(beacon, teardownScope, resumeHoldMs, player, runtimeMs, { onStopReported?.invoke() }, repo, target, this) }
// focusRequester comes before focusable so requestKeyFocus can focus this box. onPreviewKeyEvent
// sees keys before children, and a handler is built per event with the current chip.
Box(modifier = Modifier.fillMaxSize().background(color = Color.Black).focusRequester(focus).focusable().pauseScreensaverPointerActivity(screensaver).onPreviewKeyEvent { event ->
PlayerKeyHandler(screensaver, player, runtimeMs, chip, onDecide, keyBump, pendingSeekMs, pendingSeekForward, stallDetector, starvation, onPlayNext)(event)
}, contentAlignment = Alignment.TopStart) {
player.Surface(Modifier.fillMaxSize())
// Cues are matched against the engine position, not the pending seek target. Several active cues
// are joined with newlines, and an empty result draws no text.
val plainCueText: String? = activeCues.value?.activeAt(currentPosMs(player, runtimeMs))?.joinToString(separator = "\n") { it.text }?.let { plainCueText(it) }?.takeIf { it.isNotEmpty() }
if (plainCueText != null) {
Text(
text = plainCueText,
modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 64.dp).padding(bottom = 56.dp),
color = Color.White,
textAlign = TextAlign.Center,
style = TextStyle(
fontSize = 30.sp,
fontWeight = FontWeight.Medium,
shadow = Shadow(color = Color.Black, offset = Offset(x = 0f, y = 2f), blurRadius = 8f),
),
)
}
val busy: ServerBusy.Refusal? = serverBusy.value
val proxyRefused: Boolean = proxyBindRefused.value
val upstream: Int? = loadError.value
val engineDown: Boolean = playerError.value
// A busy refusal wins over an upstream HTTP status, which wins over proxy or engine failures. For
// example, a busy refusal alongside upstream 503 shows only the busy sentence.
val message: String? = remember(proxyRefused, upstream, engineDown, busy, sessions) {
when {
busy != null -> busy.sentence
upstream != null -> sessions.connectionErrorMessage(InvalidStatusException(upstream), ErrorRecovery.ReconnectRow)
proxyRefused || engineDown -> sessions.connectionErrorMessage(StreamCouldNotBeFetched, ErrorRecovery.ReconnectRow)
else -> null
}
}
// Keyed on the refusal, so the waited time starts again at 0 for each new refusal.
val busyWaitedMs: MutableState<Long> = remember(busy) { mutableStateOf(value = 0L) }
LaunchedEffect(busy) { waitForBusyRetry(busy, busyWaitedMs) }
// Shares the error panel's position, so it is hidden while an error message shows.
if (resumeMissed.value && message == null) {
androidx.compose.material3.Text("Could not jump to where you left off - playing from the start", color = Color.White, fontSize = 20.sp, modifier = Modifier.align(Alignment.TopCenter).padding(top = 104.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xF0141414)).padding(horizontal = 24.dp, vertical = 14.dp), textAlign = TextAlign.Center)
}
if (message != null) {
Column(modifier = Modifier.align(Alignment.TopCenter).padding(top = 104.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xF0141414)).padding(horizontal = 24.dp, vertical = 14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
androidx.compose.material3.Text(message, color = Color.White, fontSize = 20.sp, textAlign = TextAlign.Center)
if (busy != null) {
val secondsLeft = ServerBusyWait.secondsLeft(busy, busyWaitedMs.value)
androidx.compose.material3.Text(text = ServerBusyCopy.waitLine(secondsLeft), color = Color(0xFFBFBFBF), fontSize = 16.sp, modifier = Modifier.padding(top = 10.dp), textAlign = TextAlign.Center)
// The Try again button appears only once mayRetry allows it for the time waited so far.
val canRetry: Boolean = ServerBusyWait.mayRetry(busy, busyWaitedMs.value)
if (canRetry) {
androidx.compose.material3.Text("Try again", color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(top = 12.dp).clip(RoundedCornerShape(8.dp)).clickable(onClick = onRetryStream).background(Color(0xFF7A1020)).padding(horizontal = 22.dp, vertical = 8.dp), textAlign = TextAlign.Center)
}
}
}
}
if (awayStatus != null) {
androidx.compose.material3.Text(awayStatus, color = Color(0xFFBFBFBF), fontSize = 15.sp, modifier = Modifier.align(Alignment.TopCenter).padding(top = 64.dp).padding(horizontal = 24.dp), textAlign = TextAlign.Center)
}
// A stalled playhead away from home shows as loading.
val state: TransportState = TransportState(isPlaying = player.isPlaying, isLoading = player.isLoading || awayStalled.value, positionMs = positionMs, runtimeMs = runtimeMs, isTranscode = target.isTranscode, isWindowFullscreen = isWindowFullscreen)
// Without PiP support the overlay gets a null action. Otherwise the lambda is remembered per scope
// and player, so it keeps the same identity across recompositions.
val onPipAction: (() -> Unit)? = if (player.isPipSupported) {
remember<() -> Unit>(scope, player) { { scope.launch { player.enterPip() } } }
} else {
null
}
// Setting CALROLIA_DEV_PIN_CONTROLS to any value keeps the controls from auto-hiding; each key bump
// retriggers the overlay.
TransportOverlay(state = state, onTogglePlay = { if (player.isPlaying) player.pause() else player.play() }, onSeek = { seekToFraction(player, pendingSeekMs, stallDetector, starvation, it) }, onBack = onBack, onPipAction = onPipAction, onToggleFullscreen = onToggleWindowFullscreen, autoHideControls = System.getenv("CALROLIA_DEV_PIN_CONTROLS") == null, overlayTick = keyBump.value, subtitleChoices = subtitleChoices, subtitleId = activeSubtitleId(target, selectedSubId.value), onSubtitlePick = { choice ->
pickSubtitle(onSearchSubtitles, target, onSelectSubtitleStream, livePosition, resumeHoldMs, pendingSeekMs, player, runtimeMs, selectedSubId, choice)
}, audioChoices = AudioPick.choices(audioTracks), selectedAudio = player.selectedAudioOrdinal?.toString(), onAudioPick = { pickAudio(target, player, it) }, skipLabel = skipPrompt?.label, skipAction = skipPrompt?.let { prompt ->
{ skipSegment(prompt, skipDismissedStart, player, runtimeMs, pendingSeekMs, pendingSeekForward, stallDetector, starvation) }
}, nextLabel = chip?.let {
// An Armed chip shows its caption and gets no detail or N key hint; Offer and Countdown chips show
// their label and detail.
when (it) {
is NextUpSurface.Offer -> it.label
is NextUpSurface.Armed -> it.caption
is NextUpSurface.Countdown -> it.label
}
}, nextDetail = chip?.let {
when (it) {
is NextUpSurface.Offer -> it.detail
is NextUpSurface.Countdown -> it.detail
is NextUpSurface.Armed -> null
}
}, offerAction = (chip as? NextUpSurface.Offer)?.let {
{ takeNextUp(it, onDecide, onPlayNext) }
}, nextKeyHint = if (chip != null && chip !is NextUpSurface.Armed) "N" else null, nextArmed = chip is NextUpSurface.Armed, countdownCancel = (chip as? NextUpSurface.Countdown)?.cancelLabel, countdownAction = (chip as? NextUpSurface.Countdown)?.let {
{ takeNextUp(it, onDecide, onPlayNext) }
}, speed = speed, onSetSpeed = onSetSpeed, chapters = chapters, onSeekTo = { seekToMs(player, runtimeMs, pendingSeekMs, pendingSeekForward, stallDetector, starvation, it) }, onPositionProbe = { currentPosMs(player, runtimeMs) })
// The screensaver overlay may show only while media is neither playing nor loading.
PauseScreensaverOverlay(!player.isPlaying && !player.isLoading, screensaver)
}
}
