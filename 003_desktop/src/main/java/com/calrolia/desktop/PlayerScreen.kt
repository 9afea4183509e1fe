package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.calrolia.tv.data.AwayOrigin
import com.calrolia.tv.data.AwayStart
import com.calrolia.tv.data.AwayStep
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.model.Chapter
import com.calrolia.tv.player.AwayPlaybackCopy
import com.calrolia.tv.player.PlaybackSpeed
import com.calrolia.tv.player.SubtitleFinder
import com.calrolia.tv.player.SubtitleSelection
import com.calrolia.tv.source.MediaSessionProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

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
    livePosition: LivePlaybackPosition? = remember(itemId) { LivePlaybackPosition() },
    /** Called when Away steps this title down. */
    onSteppedDown: ((reportedSeconds: Long, origin: AwayOrigin) -> Unit)? = remember<(Long, AwayOrigin) -> Unit> { { _, _ -> } },
    /** The per-title cap for the live effective window. */
    awayCapNow: ((effectiveWindowSeconds: Long, configuredSeconds: Long) -> Long?)? = remember<(Long, Long) -> Long?> { { _, _ -> null } },
) {
    // The episode playing right now. Seeded from the route, moved forward when playback carries on
    // to the episode that follows.
    var playingId by remember(itemId) { mutableStateOf(itemId) }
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
    // Keyed on episode and start position, so either change clears the target (showing Loading),
    // the error and the retry count.
    val target = remember(playingId, startPositionMs) { mutableStateOf<PlaybackTarget?>(null) }
    val loadError = remember(playingId, startPositionMs) { mutableStateOf<String?>(null) }
    val retries = remember(playingId, startPositionMs) { mutableStateOf(0) }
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
    val stepApplied = remember(playingId) { mutableStateOf<Boolean?>(null) }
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
        retries.value,
        steppedCapBps.value,
    ) {
        // A change to any key cancels the running resolve before the next one starts. Choosing no
        // subtitle gives -1 rather than null, so switching from a burned-in track to none still
        // changes the key and reloads.
        resolvePlayback(
            repo,
            playingId,
            subtitleRequest,
            awayCapNow,
            target,
            steppedCapBps,
            negotiatedForReload,
            subtitleReloads,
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
                            playingId,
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
                        playingId = next.id
                    },
                    onStopReported,
                    { retries.value = retries.value + 1 },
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
            ui = subtitleSearch.value,
            onChoose = subtitleChoiceCallback(
                subtitleScope,
                subtitleSearch,
                subtitles,
                livePosition,
                playingId,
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
