package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.SubtitleTrack
import io.github.kdroidfilter.composemediaplayer.subtitle.SrtParser
import io.github.kdroidfilter.composemediaplayer.subtitle.SubtitleCueList

/**
 * Resolves the currently selected subtitle id into a parsed cue list (cached per
 * track), or clears the cues when selection is off or unknown. Debug-logs parse outcomes
 * when CALROLIA_DEV_AUTOSUB is set.
 */
internal suspend fun loadSelectedSubtitleCues(
    selectedSubIdState: MutableState<String?>,
    target: PlaybackTarget,
    activeCuesState: MutableState<SubtitleCueList?>,
    cueCache: MutableMap<String, SubtitleCueList>,
) {
    val id = readSelectedSubId(selectedSubIdState)
    // Ids are matched against serverIndex as text. An id with no matching track clears the cues,
    // the same as no selection.
    val sub: SubtitleTrack? = id?.let { wanted ->
        target.subtitles.firstOrNull { it.serverIndex.toString() == wanted }
    }
    if (id == null || sub == null) {
        writeActiveCues(activeCuesState, null)
        return
    }
    val result = runCatching {
        // Only successful parses are cached, so a failed fetch or parse is retried on the next
        // call.
        cueCache[id] ?: SrtParser.parse(fetchSanitizedSrt(sub)).also { cueCache[id] = it }
    }
    if (System.getenv("CALROLIA_DEV_AUTOSUB") != null) {
        result.onSuccess { println("[subs] track ${sub.serverIndex} parsed ${it.cues.size} cues") }
        result.onFailure { println("[subs] track ${sub.serverIndex} FAILED: $it") }
    }
    // On failure the cues become null rather than keeping the previous track's cues.
    writeActiveCues(activeCuesState, result.getOrNull())
}
