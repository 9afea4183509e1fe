/*
 * Hosts playback of one item and swaps in the next episode in place. Most per-title state is
 * remembered against the playing id, so changing that id resets it. A launched effect asks the
 * repository for a playback target; it runs again when the playing id, start position, burned-in
 * subtitle request, subtitle reload count or retry count changes. The screen shows PlayerScreen
 * once a target exists, otherwise the error text or a loading line. On top of that sit the
 * subtitle search overlay and a timed burn-in notice. Callbacks from the player write the resume
 * position first and then change one of the effect's keys, which triggers a new resolve.
 */
package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.model.Chapter
import com.calrolia.tv.player.PlaybackSpeed
import com.calrolia.tv.player.SubtitleFinder
import com.calrolia.tv.player.SubtitleOption
import com.calrolia.tv.player.SubtitleSelection
import com.calrolia.tv.source.MediaSessionProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private const val SeekLatchToleranceMs = 2000L
private const val SeekLatchTimeoutMs = 8_000L

// Id of the subtitle menu's search entry.
private const val SearchChoiceId = "calrolia:search-subtitles"

// How long the burn-in explanation stays on screen.
private const val BurnInNoticeMs = 3_500L

private const val ResumeMissedNoticeMs = 6_000L

// Subtitle codecs treated as plain SRT text.
private val nativeSrtCodecs = setOf("srt", "subrip")

private val StreamCouldNotBeFetched = IllegalStateException("the stream could not be fetched")

private const val ServerBusyTickMs = 500L

private const val PlayerErrorPollMs = 1_000L

private const val SubtitleConnectTimeoutMs = 10_000

private const val SubtitleReadTimeoutMs = 20_000

// Cap on subtitle body size.
internal const val SubtitleMaxBytes = 16 * 1024 * 1024 // 16 MiB

/**
 * The default livePosition is remembered per itemId, so it is not replaced when the flow moves to
 * the next episode.
 */
@Composable
fun PlayerFlow(
    itemId: String,
    repo: PlaybackRepository,
    sessions: MediaSessionProvider,
    onBack: () -> Unit,
    startPositionMs: Long = 0L,
    teardownScope: CoroutineScope,
    isWindowFullscreen: Boolean = false,
    onToggleWindowFullscreen: (() -> Unit)? = null,
    onStopReported: (() -> Unit)? = null,
    // Null disables the subtitle search.
    subtitles: SubtitleFinder? = null,
    // Preferred language for subtitle search results.
    subtitleLanguage: String? = "eng",
    livePosition: LivePlaybackPosition? = remember(itemId) { LivePlaybackPosition() },
) {
    // The item currently playing; changes in place when the next episode is started.
    val playingId = remember(itemId) { mutableStateOf(itemId) }
    // Keyed on the playing id, so starting another episode sets the decision back to UNDECIDED.
    val nextUpDecision = remember(playingId.value) {
        mutableStateOf(NextUpDecision.UNDECIDED)
    }
    val nextUp = remember(playingId.value) {
        mutableStateOf(NextUpInfo.NONE)
    }
    // Any failure other than cancellation leaves NONE. Cancellation is rethrown so the lookup
    // stops cleanly when the playing id changes.
    LaunchedEffect(playingId.value) {
        nextUp.value = try {
            repo.nextUp(playingId.value)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            NextUpInfo.NONE
        }
    }
    // Keyed on both the playing id and the start position, so a new caller position drops the old
    // target and error.
    val target = remember(playingId.value, startPositionMs) { mutableStateOf<PlaybackTarget?>(null) }
    val error = remember(playingId.value, startPositionMs) { mutableStateOf<String?>(null) }
    // Bumped to re-request the current target.
    val retryBusy = remember(playingId.value, startPositionMs) { mutableStateOf(0) }
    val selection = remember(playingId.value, startPositionMs) {
        mutableStateOf<SubtitleSelection?>(null)
    }
    // Where the next load of the stream starts.
    val resumeFromMs = remember(itemId, startPositionMs) { mutableStateOf(startPositionMs) }
    // Burned-in track to request: null before any pick, -1 for none.
    val subtitleRequest: Int? = selection.value?.let { it.burnInIndex ?: -1 }
    val showBurnInNotice = remember { mutableStateOf(false) }
    // Setting the flag to true starts the timer. Setting it true again while it is already true
    // does not change the key, so the 3.5 s countdown does not restart.
    LaunchedEffect(showBurnInNotice.value) {
        if (showBurnInNotice.value) {
            delay(BurnInNoticeMs)
            showBurnInNotice.value = false
        }
    }
    // Bumped to re-request the current item, e.g. after a subtitle was fetched.
    val subtitleReloads = remember(playingId.value, startPositionMs) { mutableStateOf(0) }
    // The reload count the current target was negotiated for; -1 = not yet.
    val negotiatedForReload = remember(playingId.value, startPositionMs) { mutableStateOf(-1) }
    // resumeFromMs is read when the effect starts but is not a key. Changing it alone reloads
    // nothing, so callers write it before bumping a key. The old target is not cleared here and
    // stays on screen until a new one resolves.
    LaunchedEffect(playingId.value, startPositionMs, subtitleRequest, subtitleReloads.value, retryBusy.value) {
        error.value = null
        try {
            val resolved = repo.resolve(playingId.value, resumeFromMs.value, subtitleRequest)
            // Records which subtitle reload this target answers.
            negotiatedForReload.value = subtitleReloads.value
            target.value = resolved
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            target.value = null
            // The exception's toString becomes the text shown in place of the player.
            error.value = cause.toString()
        }
    }
    // Each new title gets the speed from PlaybackSpeed.forNewTitle rather than keeping the
    // previous title's speed.
    val speed = remember(playingId.value) {
        mutableStateOf(PlaybackSpeed.forNewTitle())
    }
    val chapters = remember(playingId.value) {
        mutableStateOf<List<Chapter>>(emptyList())
    }
    // A failed chapter lookup gives an empty list rather than an error.
    LaunchedEffect(playingId.value) {
        chapters.value = try {
            repo.chapters(playingId.value)
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Throwable) {
            emptyList()
        }
    }
    // Jobs launched here outlive playing-id changes but are cancelled when PlayerFlow leaves the
    // composition.
    val subtitleScope = rememberCoroutineScope()
    // The subtitle search shown over the player, if any.
    val subtitleSearch = remember(playingId.value) {
        mutableStateOf<SubtitleSearchUi?>(null)
    }
    // Playback position when the subtitle search was opened.
    val subtitleSearchAtMs = remember(playingId.value) { mutableStateOf(0L) }

    val ui = subtitleSearch.value
    Box(Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val t = target.value
        if (t != null) {
            // A new stream URL recreates the player.
            key(t.streamUrl) {
                PlayerScreen(
                    target = t,
                    repo = repo,
                    sessions = sessions,
                    onClose = onBack,
                    teardownScope = teardownScope,
                    isWindowFullscreen = isWindowFullscreen,
                    onToggleWindowFullscreen = onToggleWindowFullscreen,
                    selection = selection.value,
                    onSelectionChange = { picked: SubtitleSelection, positionMs: Long ->
                        resumeFromMs.value = positionMs
                        if (picked.burnInIndex != selection.value?.burnInIndex) {
                            // The notice appears only when the burned-in index differs. Switching
                            // between two tracks whose burnInIndex is null shows nothing.
                            showBurnInNotice.value = true
                        }
                        selection.value = picked
                    },
                    onSearchSubtitles = if (subtitles == null) {
                        // A null callback disables the search entry in the player.
                        null
                    } else {
                        { atMs: Long ->
                            subtitleSearchAtMs.value = atMs
                            // The overlay switches to Searching at once, before results arrive.
                            subtitleSearch.value = SubtitleSearchUi.Searching
                            subtitleScope.launch {
                                val options = try {
                                    subtitles.search(playingId.value, subtitleLanguage)
                                } catch (cause: CancellationException) {
                                    throw cause
                                } catch (cause: Throwable) {
                                    // A failed search shows an empty result list.
                                    emptyList()
                                }
                                // Results of an older search are dropped.
                                if (subtitleSearchAtMs.value == atMs && subtitleSearch.value != null) {
                                    // Results are also dropped if the overlay was dismissed
                                    // meanwhile. Two searches opened at the same position both
                                    // pass this check.
                                    subtitleSearch.value = SubtitleSearchUi.Results(options)
                                }
                            }
                        }
                    },
                    livePosition = livePosition,
                    chapters = chapters.value,
                    speed = speed.value,
                    onSpeedChange = { value: Float -> speed.value = value },
                    nextUp = nextUp.value,
                    nextUpDecision = nextUpDecision.value,
                    onNextUpDecision = { value: NextUpDecision -> nextUpDecision.value = value },
                    onRequestNextEpisode = { episode: NextEpisode ->
                        // The next episode starts from the beginning.
                        resumeFromMs.value = 0L
                        playingId.value = episode.itemId
                    },
                    onStopReported = onStopReported,
                    onRetry = { retryBusy.value = retryBusy.value + 1 },
                )
            }
        } else if (error.value != null) {
            // Shown only while no target has resolved.
            Text(error.value!!, color = Color.White)
        } else {
            Text("Loading...", color = Color.White)
        }
        // Always composed; the ui value it receives may be null.
        SubtitleSearchOverlay(
            ui,
            onPick = { option: SubtitleOption ->
                subtitleSearch.value = null
                subtitleScope.launch {
                    try {
                        // With no finder this does nothing, and the reload below still happens.
                        subtitles?.fetch(playingId.value, option)
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Throwable) {
                        // A failed fetch returns without reloading, so the current stream keeps
                        // playing.
                        return@launch
                    }
                    // Prefers the live position. It falls back to where the search was opened when
                    // no live position is supplied.
                    resumeFromMs.value = livePosition?.positionMs ?: subtitleSearchAtMs.value
                    // Bumping this key re-runs the resolve effect so the fetched subtitle is
                    // included.
                    subtitleReloads.value = subtitleReloads.value + 1
                }
            },
            onDismiss = {
                subtitleSearch.value = null
            },
            modifier = Modifier.align(Alignment.Center),
        )
        // Drawn below the top edge, above the player; the timed effect above clears it.
        if (showBurnInNotice.value) {
            Text(
                "Burned-in subtitles: video restarts for a moment",
                color = Color.White,
                fontSize = 20.sp,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 104.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xF0141414))
                    .padding(horizontal = 24.dp, vertical = 14.dp),
            )
        }
    }
}
