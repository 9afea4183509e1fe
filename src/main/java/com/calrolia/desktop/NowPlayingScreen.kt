/*
 * Draws the audio player screen from a DesktopMusic's playback state and volume. It shows a header
 * with Back, then either a reason nothing can play or the current track: title, artist, progress
 * bar, elapsed and total time, play/pause, a volume slider, any error and the queue. Both values
 * are collected as Compose state, so each change recomposes the screen. The controls write back
 * only through togglePlayPause and setVolume, never into local state, and the private clock helper
 * formats the times.
 */
package com.calrolia.desktop

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.calrolia.tv.designsystem.CalroliaColors
import com.calrolia.tv.player.AudioPlaybackState

/**
 * Now Playing: the music or audiobook [music] plays, with play and pause, the volume and the queue. The screen
 * holds the focus, so Space reaches the app's music key at once.
 */
@Composable
fun NowPlayingScreen(music: DesktopMusic?, onBack: () -> Unit) {
    // Remembered so the same requester survives recomposition, and the effect below asks for focus
    // once, on first composition.
    val focus = remember { FocusRequester() }
    // runCatching keeps a failing focus request from escaping the effect.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Column(
        modifier = Modifier.fillMaxSize().focusRequester(focus).focusable().padding(48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            TextButton(onClick = onBack) { Text("Back") }
            Text("Now playing", style = MaterialTheme.typography.headlineMedium, color = CalroliaColors.onInk)
        }
        // With no music the header stays on screen, and the return ends the column early so
        // nothing below subscribes to the flows.
        if (music == null) {
            Text("Music can't play on this computer.", color = CalroliaColors.onSurfaceVar)
            return@Column
        }
        val state by music.flow.state.collectAsState()
        val volume by music.volume.collectAsState()
        val track = state.current
        // With no current track, the flow's error, if there is one, takes the place of the
        // placeholder text.
        if (track == null) {
            Text(state.error ?: "Nothing is playing.", color = CalroliaColors.onSurfaceVar)
            return@Column
        }
        Text(track.title, style = MaterialTheme.typography.headlineSmall, color = CalroliaColors.onInk)
        track.artist?.let { Text(it, color = CalroliaColors.onSurfaceVar, style = MaterialTheme.typography.titleMedium) }
        // The bar is skipped when the duration is zero or less, which would break the division.
        // The fraction is clamped, so a position past the end reads as full: 200,000 of 180,000 ms
        // gives 1.
        if (track.durationMs > 0) {
            LinearProgressIndicator(
                progress = { (state.positionMs.toFloat() / track.durationMs).coerceIn(0f, 1f) },
                modifier = Modifier.width(480.dp),
            )
        }
        Text("${clock(state.positionMs)} / ${clock(track.durationMs)}", color = CalroliaColors.onSurfaceVar)
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // Buffering counts as playing, so the button offers Pause while the stream is still
            // filling.
            val playing = state.playback == AudioPlaybackState.PLAYING || state.playback == AudioPlaybackState.BUFFERING
            Button(onClick = { music.flow.togglePlayPause() }) { Text(if (playing) "Pause" else "Play") }
            Text("Volume", color = CalroliaColors.onInk)
            Slider(value = volume, onValueChange = { music.setVolume(it) }, modifier = Modifier.width(240.dp))
        }
        state.error?.let { Text(it, color = CalroliaColors.crimsonBright) }
        // The list appears only with more than one entry, and the entry at state.index is drawn in
        // crimson to mark the current track.
        if (state.queue.size > 1) {
            Text("Up next", style = MaterialTheme.typography.titleLarge, color = CalroliaColors.onInk)
            LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                itemsIndexed(state.queue) { index, queued ->
                    Text(
                        queued.title + (queued.artist?.let { " - $it" } ?: ""),
                        color = if (index == state.index) CalroliaColors.crimsonBright else CalroliaColors.onInk,
                    )
                }
            }
        }
    }
}

/**
 * Truncates to whole seconds and adds an hour field only from one hour up: 65,000 ms gives 1:05,
 * 3,725,000 ms gives 1:02:05, and 0 gives 0:00.
 */
private fun clock(ms: Long): String {
    val s = ms / 1000
    return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
}
