package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import io.github.kdroidfilter.composemediaplayer.VideoPlayerState
import kotlinx.coroutines.delay

/**
 * openUri + play 로 재생을 시작한다.
 * 시작 위치가 있으면 [VideoPlayerState.hasMedia] 를 (최대 8초) 기다린 뒤 해당 위치로 seek 한다.
 * 재생 시작 보고는 seek 이후에 보낸다.
 */
internal suspend fun PlaybackStartEffect(
    playerState: VideoPlayerState,
    target: PlaybackTarget,
    runtimeMs: Long,
    playbackEnded: MutableState<Boolean>,
    repo: PlaybackRepository,
) {
    // Registered before the URI is opened and playback starts.
    playerState.setOnPlaybackEnded { playbackEnded.value = true }
    playerState.openUri(target.streamUrl)
    playerState.play()
    if (System.getenv("CALROLIA_DEV_MUTE") != null ||
        System.getenv("CALROLIA_DEV_AUTOPLAY_ID") != null
    ) {
        playerState.volume = 0f
    }

    if (target.startPositionMs > 0 && runtimeMs > 0) {
        var waited = 0
        // Polls every 100 ms for at most 8 s; on timeout the seek still runs without media.
        while (waited < 8000 && !playerState.hasMedia) {
            delay(100)
            waited += 100
        }
        delay(250)
        // seekTo takes a 0–1000 scale: 30,000 ms of a 120,000 ms runtime gives 250.
        val frac = (target.startPositionMs.toFloat() / runtimeMs.toFloat()) * 1000f
        playerState.seekTo(frac.coerceIn(0f, 1000f))
    }

    // Sent after any seek; a failed report does not stop playback.
    runCatching { repo.reportStart(target, target.startPositionMs) }
}
