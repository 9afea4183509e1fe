/*
 * Resolves the selected subtitle id to one of the target's tracks, fetches and parses its SRT, and
 * publishes the cues as active; no selection, an unknown track or a failure clears them to null.
 */
package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.SrtCues
import com.calrolia.desktop.player.SubtitleCues
import com.calrolia.tv.data.PlaybackTarget

internal suspend fun loadSubtitleCues(
    selectedSubIdState: MutableState<String?>,
    target: PlaybackTarget,
    activeCuesState: MutableState<SubtitleCues?>,
    cueCache: MutableMap<String, SubtitleCues>,
) {
    val id = getSelectedSubId(selectedSubIdState)
    // Ids are compared against serverIndex as text, for example "3".
    val sub = id?.let { sel -> target.subtitles.firstOrNull { it.serverIndex.toString() == sel } }
    if (id == null || sub == null) {
        setActiveCues(activeCuesState, null); return
    }
    val result = runCatching {
        // Failures are not cached, so they are retried on the next call.
        cueCache[id] ?: SrtCues.parse(fetchSanitizedSrt(sub, target.authHeaders)).also { cueCache[id] = it }
    }
    if (System.getenv("CALROLIA_DEV_AUTOSUB") != null) {
        result
            .onSuccess { println("[subs] track ${sub.serverIndex} parsed ${it.cues.size} cues") }
            .onFailure { println("[subs] track ${sub.serverIndex} FAILED: $it") }
    }
    setActiveCues(activeCuesState, result.getOrNull())
}
