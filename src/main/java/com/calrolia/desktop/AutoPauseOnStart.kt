package com.calrolia.desktop

import androidx.compose.runtime.MutableState

import com.calrolia.desktop.player.CalroliaVideoPlayerState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Pauses once when playback starts, then clears the app-paused flag as soon as playback resumes.
 *
 * Waits (polling, 30 s ceiling) for media to actually load before pausing.
 */
suspend fun CoroutineScope.autoPauseOnStart(startPaused: Boolean, playerState: CalroliaVideoPlayerState, appPaused: MutableState<Boolean>) {
    if (!startPaused) return
    var waited = 0L
    // Only delay time is counted, so the ceiling is 300 polls of 100 ms.
    while (!playerState.hasMedia && waited < 30_000L) {
        delay(100); waited += 100
    }
    if (!playerState.hasMedia) return // nothing to auto-pause; stay unpaused
    setAppPaused(appPaused, true)
    playerState.pause()
    // Without this wait, a pause not yet applied would end the next loop at once and clear the
    // flag.
    while (isActive && playerState.isPlaying) delay(100)        // wait for the pause to take effect...
    while (isActive && !playerState.isPlaying) delay(100)       // ...then until playback resumes
    setAppPaused(appPaused, false)
}

private fun setAppPaused(appPaused: MutableState<Boolean>, value: Boolean) { appPaused.value = value }
