package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.player.SubtitleFinder
import com.calrolia.tv.player.SubtitleSearchResult

/**
 * Search online subtitles for the playing item and show either the finder's message or the options found.
 */
internal suspend fun searchSubtitles(
    subtitles: SubtitleFinder,
    subtitleLanguage: String?,
    playingId: MutableState<String>,
    subtitleUi: MutableState<SubtitleSearchUi?>
) {
    val result: SubtitleSearchResult = subtitles.search(playingId.value, subtitleLanguage)
    val saidMessage = result.message()
    // A message from the finder takes precedence; options are shown only when it has nothing to
    // say.
    subtitleUi.value =
        if (saidMessage != null) SubtitleSearchUi.Said(saidMessage) else SubtitleSearchUi.Results(result.options)
}
