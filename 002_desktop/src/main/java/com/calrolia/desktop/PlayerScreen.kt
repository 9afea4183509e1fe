package com.calrolia.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.SubtitleTrack
import com.calrolia.tv.player.PauseScreensaverController
import com.calrolia.tv.player.PauseScreensaverOverlay
import com.calrolia.tv.player.SubtitleChoice
import com.calrolia.tv.player.TransportOverlay
import com.calrolia.tv.player.TransportState
import com.calrolia.tv.player.pauseScreensaverPointerActivity

import io.github.kdroidfilter.composemediaplayer.VideoPlayerState
import io.github.kdroidfilter.composemediaplayer.VideoPlayerSurface
import io.github.kdroidfilter.composemediaplayer.rememberVideoPlayerState
import io.github.kdroidfilter.composemediaplayer.subtitle.SubtitleCueList

import java.net.URL
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun PlayerFlow(
    itemId: String,
    repo: PlaybackRepository,
    onBack: () -> Unit,
    startPositionMs: Long = 0L,
    teardownScope: CoroutineScope,
    isWindowFullscreen: Boolean = false,
    onToggleWindowFullscreen: (() -> Unit)? = null,
    onStopReported: (() -> Unit)? = null,
) {
    // These reset whenever the item or its start position changes, dropping any stream, error or
    // subtitle pick from the previous item.
    val target = remember(itemId, startPositionMs) { mutableStateOf<PlaybackTarget?>(null) }
    val loadError = remember(itemId, startPositionMs) { mutableStateOf<String?>(null) }
    val selection = remember(itemId, startPositionMs) { mutableStateOf<SubtitleSelection?>(null) }
    // Position the next resolved stream starts at; moved to the live cursor whenever a
    // subtitle switch asks for a new stream.
    val streamFromMs = remember(itemId, startPositionMs) { mutableStateOf(startPositionMs) }
    // Set when stepping into burn-in: the overlay shows the restart cost out loud.
    val burnInNotice = remember { mutableStateOf(false) }

    // Only the burn-in part of the selection drives a stream re-resolve.
    val burnedIn = selection.value?.burnInIndex
    // Keyed on the flag, so clearing it ends this effect, and a new notice starts a fresh 3.5 s
    // timer.
    LaunchedEffect(burnInNotice.value) {
        if (burnInNotice.value) {
            delay(BurnInNoticeMs)
            burnInNotice.value = false
        }
    }
    // Keyed on burnedIn alone among the selection fields, so a text-only pick never asks for a new
    // stream.
    LaunchedEffect(itemId, startPositionMs, burnedIn) {
        val current = target.value
        // Stepping onto the burn-in state we're already playing is a no-op instead
        // of a pointless close-reopen.
        if (current == null || current.burnedInSubtitleIndex != burnedIn) {
            try {
                val picked = repo.resolve(itemId, streamFromMs.value, null, burnedIn)
                if (System.getenv("CALROLIA_DEV_AUTOSUB") != null) {
                    println(
                        "[subs] resolved burnIn=${picked.burnedInSubtitleIndex} (asked $burnedIn) " +
                            "transcode=${picked.isTranscode} resumeMs=${streamFromMs.value} " +
                            "text=${picked.subtitles.map { it.serverIndex }} " +
                            "burnable=${picked.burnInSubtitles.map { it.serverIndex }}",
                    )
                }
                target.value = picked
            } catch (e: CancellationException) {
                // Cancellation from a key change must propagate, not count as a failed resolve.
                throw e
            } catch (t: Throwable) {
                // Only a first load shows an error. Re-syncing the selection to the playing
                // burn-in index restarts this effect, which then skips on the equality check
                // above.
                if (current == null) loadError.value = t.message ?: "Could not start playback"
                // A failed switch keeps playing; the menu re-syncs to what is actually on.
                else selection.value = SubtitleSelection(current.burnedInSubtitleIndex, selection.value?.textSubtitleId)
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
        val t = target.value
        if (t != null) {
            // A new stream URL gets a fresh player screen.
            key(t.streamUrl) {
                PlayerScreen(
                    target = t,
                    repo = repo,
                    onBack = onBack,
                    teardownScope = teardownScope,
                    isWindowFullscreen = isWindowFullscreen,
                    onToggleWindowFullscreen = onToggleWindowFullscreen,
                    selection = selection.value,
                    onSelectSubtitleStream = { sel, fromMs ->
                        streamFromMs.value = fromMs
                        if (sel.burnInIndex != null && !BurnInNotice.shown) {
                            // The notice appears only while BurnInNotice.shown is still false, and
                            // this sets it, so later burn-in picks skip it.
                            BurnInNotice.shown = true
                            burnInNotice.value = true
                        }
                        selection.value = sel
                    },
                    onStopReported = onStopReported,
                )
            }
        } else if (loadError.value != null) {
            Text("Playback error: ${loadError.value}", color = Color.White)
        } else {
            Text("Loading...", color = Color.White)
        }
        // Drawn after the player content, so the notice sits on top of it.
        if (burnInNotice.value) {
            Text(
                "Burned-in subtitles: video restarts for a moment",
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(top = 104.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color(0xF0141414))
                    .padding(horizontal = 24.dp, vertical = 14.dp),
                color = Color.White,
                fontSize = 20.sp,
            )
        }
    }
}

// Positions within this of a keyboard seek target count as landed.
private const val SeekLatchToleranceMs = 2_000L

// Give up clock-holding if the decoder never lands near the target: a silently
// denied seek must not leave the clock frozen forever.
private const val SeekLatchTimeoutMs = 8_000L

// Track-menu ids for burn-in choices share one space with text ids (stream indexes);
// "burn:N" never collides with them.
private const val BurnInIdPrefix = "burn:"

// How long the burn-in notice stays up once accepted.
private const val BurnInNoticeMs = 3_500L

/**
 * "burn:3" gives 3. "burn:x" and a plain text id such as "7" give null, and so does a null id.
 */
private fun burnInIndexOf(choiceId: String?): Int? {
    if (choiceId?.startsWith(BurnInIdPrefix) == true) {
        return choiceId.removePrefix(BurnInIdPrefix).toIntOrNull()
    }
    return null
}

@Composable
private fun PlayerScreen(
    target: PlaybackTarget,
    repo: PlaybackRepository,
    onBack: () -> Unit,
    teardownScope: CoroutineScope,
    isWindowFullscreen: Boolean = false,
    onToggleWindowFullscreen: (() -> Unit)? = null,
    selection: SubtitleSelection? = null,
    onSelectSubtitleStream: (SubtitleSelection, Long) -> Unit = { _, _ -> },
    onStopReported: (() -> Unit)? = null,
) {
    val player = rememberVideoPlayerState()
    val scope = rememberCoroutineScope()
    val runtimeMs = target.runtimeMs

    // Focus owner for key presses on the player root.
    val keyFocus = remember { FocusRequester() }
    // Bumped once per key press; the overlay observes it only to reset its idle fade.
    val overlayTick = remember { mutableStateOf(0) }
    // Dims a paused player to a screensaver; pointer and key activity wake it.
    val pauseScreensaver = remember { PauseScreensaverController() }
    // Scrub target held while a keyboard seek resolves (millis); the shown position reads it
    // so the bar locks to the target instead of animating to it. Cleared by the effects below.
    val seekAnchorMs = remember(target.streamUrl) { mutableStateOf<Long?>(null) }
    // The direction of the last keyboard seek. It only matters while an anchor is pending.
    val seekAnchorForward = remember(target.streamUrl) { mutableStateOf(true) }
    val livePosMs = currentPosMs(player, runtimeMs)
    // The bar and the overlay read posMs. The end check, reports and cue lookup read the live
    // position.
    val posMs = seekAnchorMs.value ?: livePosMs
    // Both effects exist only while an anchor is pending. Clearing it removes them from
    // composition and cancels the timeout.
    seekAnchorMs.value?.let { pendingSeekMs ->
        // Release the hold once the live position has landed near the target from the
        // direction the seek went.
        LaunchedEffect(pendingSeekMs, livePosMs) {
            // A forward seek to 600_000 releases the hold once the live position reaches 598_000.
            // A backward seek releases at 602_000 or below.
            val landed = if (seekAnchorForward.value) {
                livePosMs >= pendingSeekMs - SeekLatchToleranceMs
            } else {
                livePosMs <= pendingSeekMs + SeekLatchToleranceMs
            }
            if (landed) seekAnchorMs.value = null
        }
        // Failsafe: a seek that never lands must not leave the clock frozen forever.
        LaunchedEffect(pendingSeekMs) {
            delay(SeekLatchTimeoutMs)
            seekAnchorMs.value = null
        }
    }

    // The choice list is fixed for the life of one stream URL.
    val subtitleChoices = remember(target.streamUrl) {
        val burnable = target.burnInSubtitles
        val text = target.subtitles.map { SubtitleChoice(it.serverIndex.toString(), it.label) }
        // Text choices come first, then burn-in ones. Ids are the stream index, or the prefixed
        // index for burn-in.
        text + burnable.map { SubtitleChoice("${BurnInIdPrefix}${it.serverIndex}", "${it.label} (burned in)") }
    }
    val cueCache = remember(target.streamUrl) { mutableMapOf<String, SubtitleCueList>() }
    val subtitleCues = remember(target.streamUrl) { mutableStateOf<SubtitleCueList?>(null) }
    val selectedSubtitleId = remember(target.streamUrl) {
        // Pre-selection, in priority order:
        //  - a burned-in stream leaves text OFF, the cues would double up on the frames;
        //  - a selection carried over from a stream switch keeps its text pick;
        //  - a forced track is ON by default;
        //  - DEV-only: autosub falls back to the first text track.
        mutableStateOf<String?>(
            when {
                target.burnedInSubtitleIndex != null -> null
                selection != null -> selection.textSubtitleId
                else -> {
                    val firstForced = target.subtitles.firstOrNull { it.isForced }
                    firstForced?.serverIndex?.toString()
                        ?: if (System.getenv("CALROLIA_DEV_AUTOSUB") != null) {
                            target.subtitles.firstOrNull()?.serverIndex?.toString()
                        } else {
                            null
                        }
                }
            },
        )
    }

    LaunchedEffect(selectedSubtitleId.value) {
        val id = selectedSubtitleId.value
        if (id == null) {
            subtitleCues.value = null
            return@LaunchedEffect
        }
        // An id matching no text track returns early, leaving subtitleCues as it is.
        val track = target.subtitles.firstOrNull { it.serverIndex.toString() == id } ?: return@LaunchedEffect
        // Cues fetched once per id are reused for the life of this stream URL.
        cueCache[id]?.let { subtitleCues.value = it; return@LaunchedEffect }
        // A failed fetch or parse is neither cached nor shown, so picking the track again retries
        // the fetch.
        runCatching { SubtitleCueList.fromString(fetchSanitizedSrt(track)) }.onSuccess {
            cueCache[id] = it
            subtitleCues.value = it
        }
    }

    // This state is fresh per stream, because PlayerScreen sits inside key(streamUrl).
    var playbackEnded by remember { mutableStateOf(false) }
    LaunchedEffect(playbackEnded) {
        if (playbackEnded) onBack()
    }

    // Opens the stream, then watches for the natural end of playback.
    LaunchedEffect(target.streamUrl) {
        player.openUri(target.streamUrl)
        // The start report follows openUri, so it is sent only after the open call returns.
        repo.reportPlaybackStart(target)
        // End needs a known runtime, a stopped and not loading player, and a position at or past
        // runtime. A plain pause short of the end never matches.
        snapshotFlow {
            runtimeMs > 0 && !player.isPlaying && !player.isLoading &&
                currentPosMs(player, runtimeMs) >= runtimeMs
        }.first { it }
        playbackEnded = true
    }

    LaunchedEffect(Unit) {
        keyFocus.requestFocus()
    }

    // Periodic progress reports while this stream is alive.
    LaunchedEffect(target.streamUrl) {
        while (true) {
            // The first report comes 10 s after the stream opens. The paused flag is simply
            // !isPlaying, so loading counts as paused.
            delay(10_000L)
            repo.reportProgress(target, currentPosMs(player, runtimeMs), !player.isPlaying)
        }
    }

    // The stop report runs on teardownScope so it outlives this composition.
    DisposableEffect(target.streamUrl) {
        onDispose {
            // The position is read inside onDispose itself, before the coroutine starts, so the
            // report carries the position at disposal.
            val positionMs = currentPosMs(player, runtimeMs)
            teardownScope.launch {
                repo.reportStopped(target, positionMs)
                onStopReported?.invoke()
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .focusRequester(keyFocus)
            .focusable()
            .pauseScreensaverPointerActivity(pauseScreensaver)
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                // Any key wakes the screensaver and restarts the overlay's idle fade.
                pauseScreensaver.onActivity()
                overlayTick.value++
                when (event.key) {
                    Key.DirectionLeft -> {
                        // Left and right step 60 s. Returning true consumes the key so focus does
                        // not move.
                        seekByMs(runtimeMs, player, seekAnchorMs, seekAnchorForward, -60_000); true
                    }
                    Key.DirectionRight -> {
                        seekByMs(runtimeMs, player, seekAnchorMs, seekAnchorForward, 60_000); true
                    }
                    else -> false // other keys act normally
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // The surface is composed first, so cues, the overlay and the screensaver stack above the
        // video.
        VideoPlayerSurface(player, Modifier.fillMaxSize())

        // Active text cues, markup stripped, drawn over the video.
        val cueText = subtitleCues.value?.getActiveCues(currentPosMs(player, runtimeMs))
            ?.joinToString("\n") { it.text }
            ?.replace(Regex("<[^>]*>"), "")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        // Cues that strip to nothing draw no text box.
        if (cueText != null) {
            Text(
                text = cueText,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(horizontal = 64.dp)
                    .padding(bottom = 56.dp),
                color = Color.White,
                textAlign = TextAlign.Center,
                style = TextStyle(
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Medium,
                    shadow = Shadow(
                        color = Color.Black,
                        offset = Offset(0f, 2f),
                        blurRadius = 8f,
                    ),
                ),
            )
        }

        TransportOverlay(
            state = TransportState(
                isPlaying = player.isPlaying,
                isLoading = player.isLoading,
                positionMs = posMs,
                durationMs = runtimeMs,
                isTranscode = target.isTranscode,
                isFullscreen = isWindowFullscreen,
            ),
            onPlayPause = { if (player.isPlaying) player.pause() else player.play() },
            onSeek = { frac ->
                // A direct seek supersedes any pending keyboard-seek target: drop the hold so the bar
                // tracks the new position immediately rather than waiting for the prior scrub to settle.
                seekAnchorMs.value = null
                player.seekTo(frac * 1000f)
            },
            onBack = onBack,
            onPip = if (player.isPipSupported) {
                { scope.launch { player.enterPip() } }
            } else {
                null
            },
            onToggleFullscreen = onToggleWindowFullscreen,
            // CALROLIA_DEV_PIN_CONTROLS keeps the controls on screen for dev captures.
            showPinControls = System.getenv("CALROLIA_DEV_PIN_CONTROLS") != null,
            overlayTick = overlayTick.value,
            subtitleChoices = subtitleChoices,
            selectedSubtitleId = if (target.burnedInSubtitleIndex != null) "$BurnInIdPrefix${target.burnedInSubtitleIndex}" else selectedSubtitleId.value,
            onSelectSubtitle = { id ->
                val burnIn = burnInIndexOf(id)
                val newSelection = SubtitleSelection(
                    burnInIndex = burnIn,
                    textSubtitleId = if (burnIn == null) id else null,
                )
                if (burnIn != null || target.burnedInSubtitleIndex != null) {
                    // Any switch involving burn-in needs a new stream from the current position.
                    onSelectSubtitleStream(newSelection, currentPosMs(player, runtimeMs))
                } else {
                    // A text-only switch stays on the current stream. The selectedSubtitleId
                    // effect loads its cues.
                    selectedSubtitleId.value = id
                }
            },
        )

        // Pause screensaver: eligible only while actually paused, not while buffering.
        PauseScreensaverOverlay(
            active = !player.isPlaying && !player.isLoading,
            controller = pauseScreensaver,
        )
    }
}

/**
 * Compared against a lower-cased codec name.
 */
private val nativeSrtCodecs = setOf("srt", "subrip")

/**
 * Turns a track into SRT text the parser can read: native SRT streams load as-is, every other codec via the
 * server's SRT sidecar endpoint. Strips a leading UTF-8 BOM either way. Runs on the IO dispatcher.
 */
internal suspend fun fetchSanitizedSrt(sub: SubtitleTrack): String = withContext(Dispatchers.IO) {
    // The codec is matched case-insensitively, so "SRT" and "SubRip" load directly.
    val url = if (sub.codec.lowercase() in nativeSrtCodecs) sub.url else srtSidecarUrl(sub.url)
    val bytes = URL(url).openStream().use { it.readBytes() }
    val start = if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) 3 else 0
    bytes.decodeToString(start, bytes.size)
}

/**
 * For example, "…/Stream.ass?api=1" becomes "…/Stream.srt?api=1". Only the path is searched, so a
 * "/Stream." inside the query is never rewritten. The last match wins.
 */
private fun srtSidecarUrl(url: String): String {
    // "…/Stream.<codec>?query" -> "…/Stream.srt?query"; URLs without that segment are kept as-is.
    val q = url.indexOf('?')
    val path = if (q >= 0) url.substring(0, q) else url
    val i = path.lastIndexOf("/Stream.")
    if (i < 0) return url
    return path.substring(0, i) + "/Stream.srt" + (if (q >= 0) url.substring(q) else "")
}

/**
 * sliderPos runs on a 0..1000 scale and is clamped to 0..1 here. For example, sliderPos 250 on a
 * 7_200_000 ms runtime gives 1_800_000 ms. An unknown runtime of 0 or less always yields 0.
 */
private fun currentPosMs(player: VideoPlayerState, runtimeMs: Long): Long {
    val pos = (player.sliderPos / 1000f).coerceIn(0f, 1f)
    return if (runtimeMs > 0) (runtimeMs * pos).toLong() else 0L
}

/**
 * Seek by [deltaMs] from the *target* (pending hold or live position), so held-key repeats
 * step cumulatively instead of all collapsing onto the anchor, then HOLD the display at the
 * target until the settle effects release it.
 */
private fun seekByMs(
    runtimeMs: Long,
    player: VideoPlayerState,
    seekAnchorMs: MutableState<Long?>,
    seekAnchorForward: MutableState<Boolean>,
    deltaMs: Long,
) {
    // Without a known runtime there is no scale to seek on, so the key is consumed and nothing
    // moves.
    if (runtimeMs <= 0) return
    val livePos = currentPosMs(player, runtimeMs)
    // Stepping from a pending anchor lets repeats add up. With the anchor at 600_000 and the live
    // position still at 300_000, a second Right goes to 660_000.
    val positionMs = seekAnchorMs.value ?: livePos
    // The target is clamped to the stream. 30_000 with a -60_000 step lands on 0, and a step past
    // the end lands on runtimeMs.
    val target = (positionMs + deltaMs).coerceIn(0L, runtimeMs)
    // Direction is taken against the live position, not the anchor, because the landing test
    // compares the live position with the target from this side.
    seekAnchorForward.value = target >= livePos
    seekAnchorMs.value = target
    // Maps the target back onto the 0..1000 slider scale. For example, 1_800_000 of 7_200_000 ms
    // seeks to 250.
    player.seekTo((target.toFloat() / runtimeMs * 1000f).coerceIn(0f, 1000f))
}
