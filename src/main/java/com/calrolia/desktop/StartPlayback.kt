package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.player.ResumeSeek
import com.calrolia.desktop.stream.LoopbackStreamProxy
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.player.PlaybackPrefs
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Open the video and put us at the resume point. Streams that should be proxied are opened
 * through the loopback proxy, anything else as a local file URI. If the proxy can't bind, that
 * is flagged and nothing is opened.
 *
 * With a resume point, the film is placed there, the start is reported, and [ResumeSeek.confirm]
 * checks the resume; a failed check marks the resume as missed. After a confirmed resume with a
 * resume hold set, the hold is kept until the playhead has advanced a second while playing.
 */
suspend fun CoroutineScope.startPlayback(
    playerState: CalroliaVideoPlayerState,
    target: PlaybackTarget,
    proxyHandle: AtomicReference<LoopbackStreamProxy?>,
    runtimeMs: Long,
    playbackEnded: MutableState<Boolean>,
    upstreamRefusal: MutableState<Int?>,
    proxyRefusedToBind: MutableState<Boolean>,
    stallDetector: PlayheadStallDetector,
    starvation: StarvationRule,
    repo: PlaybackRepository,
    appPaused: MutableState<Boolean>,
    resumeMissed: MutableState<Boolean>,
    resumeHoldMs: MutableState<Long?>,
) {
    playerState.onPlaybackEnded = { setPlaybackEnded(playbackEnded, true) }
    // Preferred audio language, set before the media is opened.
    playerState.setPreferredAudioLanguage(PlaybackPrefs.effectiveAudioLanguage())
    if (shouldProxy(target)) {
        // Only 401 and 403 from upstream are recorded as refusals.
        val proxy = LoopbackStreamProxy.start(target.streamUrl, target.authHeaders) { code ->
            if (code == 401 || code == 403) setUpstreamRefusal(upstreamRefusal, code)
        }
        // The handle is set even to null, so anything polling it sees no proxy.
        proxyHandle.set(proxy)
        if (proxy == null) {
            // Without a working loopback there is nothing to play through.
            setProxyRefusedToBind(proxyRefusedToBind, true)
            // This returns before play(), the start report and hold handling, so resumeHoldMs is
            // left unchanged.
            return
        } else {
            playerState.openUri(proxy.localUrlFor(target.streamUrl))
        }
    } else {
        playerState.openUri(localFileUri(target))
    }
    playerState.play()

    // Muted when DevMute asks for it; applied after play().
    if (DevMute.muted()) { playerState.volume = 0f }

    // Resume point as per-mille of the runtime (0..1000).
    val resumeFraction =
        if (target.startPositionMs > 0 && runtimeMs > 0) {
            ((target.startPositionMs.toFloat() / runtimeMs) * 1000f).coerceIn(0f, 1000f)
        } else {
            // Null when there is no start position or the runtime is unknown; this skips the seek,
            // the seek note and the resume check.
            null
        }
    val capped = target.capBps != null
    // Initial seek to the resume point; capped streams get a longer window.
    val placed = if (resumeFraction != null) {
        ResumeSeek.placeTheFilm(playerState, resumeFraction, if (capped) 30000L else 8000L)
    } else {
        false
    }
    if (resumeFraction != null) {
        // A seek is noted whenever there is a resume point, even if placing the film failed.
        noteSeek(stallDetector, starvation)
    }
    // Failures of the start report are ignored.
    runCatching { repo.reportStart(target, target.startPositionMs) }

    val held = if (resumeFraction != null) {
        // 20 seconds as per-mille of runtime; for example, 20000 ms of a 2000000 ms runtime gives
        // 10.
        val probeFraction =
            if (capped && runtimeMs > 0) 20000f / runtimeMs * 1000f
            else 0f
        ResumeSeek.confirm(
            playerState, resumeFraction, placed,
            budgetMs = if (capped) 30000L else 6000L,
            retryAfterMs = if (capped) 4000L else 2000L,
            requireMotion = capped,
            onReseek = { noteSeek(stallDetector, starvation) },
            shortLandingWindow = probeFraction,
            heldByApp = { appPausedOf(appPaused) },
        ).also { setResumeMissed(resumeMissed, !it) }
    } else {
        // Without a resume point this counts as held, so an existing hold is still waited out.
        true
    }
    // The hold is cleared at once when the resume check failed or no hold is set.
    if (!held || resumeHoldOf(resumeHoldMs) == null) {
        setResumeHold(resumeHoldMs, null)
    } else {
        // Keep the hold until the playhead has advanced a second while playing.
        val paintAt = currentPosMs(playerState, runtimeMs)
        // Time spent paused does not count; the loop ends only on cancellation or 1000 ms of
        // forward progress.
        while (isActive && (
                !playerState.isPlaying ||
                    currentPosMs(playerState, runtimeMs) - paintAt < 1000L
            )) {
            delay(100)
        }
        setResumeHold(resumeHoldMs, null)
    }
}

private fun appPausedOf(appPaused: MutableState<Boolean>): Boolean = appPaused.value

private fun resumeHoldOf(resumeHoldMs: MutableState<Long?>): Long? = resumeHoldMs.value

private fun setResumeHold(resumeHoldMs: MutableState<Long?>, value: Long?) { resumeHoldMs.value = value }
