package com.calrolia.desktop

import com.calrolia.tv.player.AudioTrack
import com.calrolia.tv.player.PlayAction

/** Hands the track list to the player controller, starting at [startAt]. */
internal suspend fun playTracks(m: DesktopMusic, tracks: List<AudioTrack>, startAt: Int, action: PlayAction) {
    // startAt goes through as given, with no range check here.
    m.flow.controller.play(tracks, startAt, action)
}
