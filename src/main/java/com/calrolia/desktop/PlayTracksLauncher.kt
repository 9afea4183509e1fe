/*
 * Hands a fixed track list, start index and play action to the DesktopMusic controller when
 * invoked.
 */
package com.calrolia.desktop

import com.calrolia.tv.player.AudioTrack
import com.calrolia.tv.player.PlayAction
import kotlinx.coroutines.CoroutineScope

/// Starts playback of the given tracks at `startAt`.
class PlayTracksLauncher(
    private val m: DesktopMusic,
    private val tracks: List<AudioTrack>,
    private val startAt: Int,
    private val action: PlayAction,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // startAt is passed through as given; no range check happens here.
        m.flow.controller.play(tracks, startAt, action)
    }
}
