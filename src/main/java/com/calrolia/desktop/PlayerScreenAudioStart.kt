package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.player.AudioChoiceMemo
import com.calrolia.tv.player.AudioPick
import com.calrolia.tv.player.AudioStreamTrack
import com.calrolia.tv.player.PlaybackPrefs

/**
 * Picks the starting audio track once the player reports its tracks. Runs at
 * most once per [audioStartDone]; logs the choice and selects it when there is one.
 */
internal fun playerScreenAudioStart(
    audioTracks: List<AudioStreamTrack>,
    playerState: CalroliaVideoPlayerState,
    target: PlaybackTarget,
    audioStartDone: MutableState<Boolean>,
) {
    // An empty list returns before the flag is set, so a later call that has tracks still gets to
    // pick.
    if (audioStartDone.value || audioTracks.isEmpty()) return
    // The flag is set before picking, so a null pick is not retried on later calls.
    audioStartDone.value = true
    val opening = playerState.selectedAudioOrdinal
    // Choose from the track the player opened with, the choice remembered for
    // this item, and the preferred audio language.
    val pick =
        AudioPick.atStart(
            audioTracks,
            opening,
            AudioChoiceMemo.recall(target.itemId),
            PlaybackPrefs.effectiveAudioLanguage(),
        )
    println(
        "[audio] start opening=$opening pick=$pick of ${audioTracks.size}" +
            " (${audioTracks.joinToString { "${it.language}/${it.channels}" }})",
    )
    // With no pick, the track the player opened with stays selected.
    if (pick != null) playerState.selectAudioOrdinal(pick)
}
