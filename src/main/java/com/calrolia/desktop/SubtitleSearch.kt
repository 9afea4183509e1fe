package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.player.SubtitleFinder
import com.calrolia.tv.player.SubtitleSearchResult

/**
 * Searches for subtitles for the playing item and shows either the returned message or the
 * found options.
 */
internal class SubtitleSearch(
    private val subtitles: SubtitleFinder,
    private val subtitleLanguage: String,
    private val playingId: MutableState<String?>,
    private val subtitleUi: MutableState<SubtitleSearchUi?>,
) {
    suspend fun run() {
        val result = subtitles.search(playingId.value!!, subtitleLanguage)
        // A message, when present, replaces the options, so they are not shown.
        subtitleUi.value = result.message()?.let { message -> SubtitleSearchUi.Said(message) }
            ?: SubtitleSearchUi.Results(result.options)
    }
}
