package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.player.ResumeSeek
import com.calrolia.desktop.stream.LoopbackStreamProxy
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.player.PlaybackPrefs
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.atomic.AtomicReference

/**
 * Opens the target (from disk or through a loopback proxy), starts playback,
 * makes a best-effort start report and, when resuming, places and confirms
 * the resume seek.
 */
internal suspend fun CoroutineScope.playbackStartEffect(
    playerState: CalroliaVideoPlayerState,
    target: PlaybackTarget,
    proxyHandle: AtomicReference<LoopbackStreamProxy?>,
    runtimeMs: Long,
    playbackEnded: MutableState<Boolean>,
    upstreamRefusal: MutableState<Int?>,
    proxyRefusedToBind: MutableState<Boolean>,
    repo: PlaybackRepository,
    resumeMissed: MutableState<Boolean>,
    ) {
    // Set before the media is opened so an end event during opening or start-up is not lost.
    playerState.onPlaybackEnded = { playbackEnded.value = true }
    playerState.setPreferredAudioLanguage(PlaybackPrefs.effectiveAudioLanguage())
    // Local files play straight from disk; everything else goes through the
    // loopback proxy carrying the target's auth headers.
    if (!shouldProxy(target)) {
        playerState.openUri(localFileUri(target))
    } else {
        val proxy = LoopbackStreamProxy.start(
            target.streamUrl,
            target.authHeaders,
            { code ->
                if (code == 401 || code == 403) upstreamRefusal.value = code
            },
        )
        // Stored before the null check, so a failed bind overwrites any earlier proxy with null.
        proxyHandle.set(proxy)
        if (proxy == null) {
            proxyRefusedToBind.value = true
            return  // Stop: nothing to stream from
        }
        playerState.openUri(proxy.localUrlFor(target.streamUrl))
    }
    playerState.play()
    // The dev mute is applied once playback has started.
    if (DevMute.muted()) playerState.volume = 0f

    // Resume point in per-mille of the runtime.
    val resumeFraction = if (target.startPositionMs > 0L && runtimeMs > 0L) {
        (target.startPositionMs.toFloat() / runtimeMs * 1000f).coerceIn(0f, 1000f)
    } else null
    // Example: start 1,800,000 ms of a 7,200,000 ms runtime gives 250. With no resume point,
    // placed is false.
    val placed = resumeFraction?.let { ResumeSeek.placeTheFilm(playerState, it) } ?: false

    // The start report sends the target's start position, not the landed one. A failure is
    // swallowed so it cannot stop playback or the resume check.
    runCatching { repo.reportStart(target, target.startPositionMs) }
    // No resume point means nothing to confirm, so resumeMissed keeps its value.
    resumeFraction ?: return

    // Check that the resume seek landed; a miss is flagged in resumeMissed.
    val confirmed = ResumeSeek.confirm(playerState, resumeFraction, placed)
    resumeMissed.value = !confirmed
}
