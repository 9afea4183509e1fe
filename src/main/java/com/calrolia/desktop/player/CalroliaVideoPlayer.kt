package com.calrolia.desktop.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/** Remembers the Desktop libVLC state and releases its native player with the composable. */
@Composable
fun rememberCalroliaVideoPlayerState(): CalroliaVideoPlayerState {
    val state = remember { VlcPlayerState.create() }
    // The key is the remembered instance, so the native player is closed when this call leaves
    // composition.
    DisposableEffect(state) { onDispose { state.close() } }
    // Samples the player state every 100 ms while composed.
    LaunchedEffect(state) {
        while (isActive) {
            state.sample()
            // The wait adds to each sample's own time, so sampling runs at most about ten times
            // per second.
            delay(100)
        }
    }
    return state
}
