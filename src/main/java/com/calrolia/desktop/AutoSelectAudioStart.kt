package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.player.AudioChoiceMemo
import com.calrolia.tv.player.AudioPick
import com.calrolia.tv.player.AudioStreamTrack
import com.calrolia.tv.player.PlaybackPrefs

/**
 * Open the stream on a first audio choice exactly once, picked from the opening track, the choice
 * remembered for this title and the preferred audio language. Guarded by [audioStartDone].
 */
suspend fun autoSelectAudioStart(
    audioTracks: List<AudioStreamTrack>,
    playerState: CalroliaVideoPlayerState,
    target: PlaybackTarget,
    audioStartDone: MutableState<Boolean>,
) {
    var started by audioStartDone
    if (started || audioTracks.isEmpty()) return
    // Marked done before the pick is made, so later calls return at once even when the pick is
    // null. An empty track list leaves the flag unset, so a later non-empty list can still choose.
    started = true
    val opening = playerState.selectedAudioOrdinal
    val pick = AudioPick.atStart(
        audioTracks,
        opening,
        AudioChoiceMemo.recall(target.itemId),
        PlaybackPrefs.effectiveAudioLanguage(),
    )
    println(
        "[audio] start opening=$opening pick=$pick of ${audioTracks.size} " +
            "(${audioTracks.joinToString { "${it.language}/${it.channels}" }})",
    )
    // A null pick keeps the opening track.
    if (pick != null) playerState.selectAudioOrdinal(pick)
}
