package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.desktop.player.SrtCues
import com.calrolia.desktop.player.SubtitleCues
import com.calrolia.tv.data.PlaybackTarget
import kotlinx.coroutines.CoroutineScope

/**
 * Resolve the selected subtitle track into cues: look up the selected track's metadata, then fetch,
 * sanitize and parse its SRT (cached by track id so re-selecting skips the fetch).
 * Clears [activeCues] when nothing is selected, the track isn't found or loading fails.
 */
suspend fun loadActiveCues(
    scope: CoroutineScope,
    selectedSubId: MutableState<String?>,
    target: PlaybackTarget,
    activeCues: MutableState<SubtitleCues?>,
    cueCache: MutableMap<String, SubtitleCues>,
) {
    val sel = selectedSubId.value
    // Ids are compared as the decimal text of serverIndex.
    val track = sel?.let { id -> target.subtitles.firstOrNull { it.serverIndex.toString() == id } }
    if (sel == null || track == null) {
        activeCues.value = null
        return
    }
    // Only a parsed result reaches the cache, so a failed fetch or parse is tried again on the
    // next call for that track.
    val result = scope.runCatching {
        cueCache[sel] ?: SrtCues.parse(fetchSanitizedSrt(track, target.authHeaders))
            .also { cueCache[sel] = it }
    }
    if (System.getenv("CALROLIA_DEV_AUTOSUB") != null) {
        result
            .onSuccess { println("[subs] track ${track.serverIndex} parsed ${it.cues.size} cues") }
            .onFailure { println("[subs] track ${track.serverIndex} FAILED: $it") }
    }
    // A failure sets null rather than keeping the previous track's cues on screen.
    activeCues.value = result.getOrNull()
}
