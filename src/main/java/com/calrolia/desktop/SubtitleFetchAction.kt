package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.player.SubtitleFetchOutcome
import com.calrolia.tv.player.SubtitleFinder
import com.calrolia.tv.player.SubtitleOption

/**
 * Fetches the chosen subtitle option, shows the outcome, and on arrival requests a subtitle
 * reload that resumes from the current position.
 */
internal class SubtitleFetchAction(
    private val subtitles: SubtitleFinder?,
    private val option: SubtitleOption,
    private val livePosition: LivePlaybackPosition,
    private val playingId: MutableState<String?>,
    private val subtitleUi: MutableState<SubtitleSearchUi?>,
    private val subtitleSearchAtMs: MutableState<Long>,
    private val resumeFromMs: MutableState<Long>,
    private val subtitleReloads: MutableState<Int>,
) {
    suspend fun run() {
        // Without a finder there is nothing to fetch, and the UI is left unchanged.
        val finder = subtitles ?: return
        // A null fetch result leaves the UI and the reload state as they are.
        val fetched = finder.fetch(playingId.value!!, option.id) ?: return
        subtitleUi.value =
            SubtitleSearchUi.Said(fetched.message(), fetched.outcome == SubtitleFetchOutcome.ARRIVED)
        if (fetched.outcome != SubtitleFetchOutcome.ARRIVED) return

        // Resume from the live position when there is a positive one, otherwise from where the
        // search was opened.
        val viewerTime = livePosition.nowMs()
        resumeFromMs.value = if (viewerTime != null && viewerTime > 0L) viewerTime
        else subtitleSearchAtMs.value
        // Puts this counter ahead of the negotiated one, so SubtitleNegotiation resolves again
        // even if the burned-in request already matches.
        subtitleReloads.value += 1
    }
}
