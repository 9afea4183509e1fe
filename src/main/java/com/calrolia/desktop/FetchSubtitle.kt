package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.player.SubtitleFetch
import com.calrolia.tv.player.SubtitleFetchOutcome
import com.calrolia.tv.player.SubtitleFinder
import com.calrolia.tv.player.SubtitleOption

/**
 * Fetch a chosen online subtitle; on arrival, resume from the live position (else the search-time position) and
 * bump the reload count so playback is negotiated again.
 */
internal suspend fun fetchSubtitle(
    subtitles: SubtitleFinder?,
    option: SubtitleOption,
    livePosition: LivePlaybackPosition,
    playingId: MutableState<String>,
    subtitleUi: MutableState<SubtitleSearchUi?>,
    subtitleSearchAtMs: MutableState<Long>,
    resumeFromMs: MutableState<Long>,
    subtitleReloads: MutableState<Int>
) {
    val finder = subtitles ?: return
    val fetched: SubtitleFetch = finder.fetch(playingId.value, option.id) ?: return
    subtitleUi.value = SubtitleSearchUi.Said(fetched.message(), fetched.outcome == SubtitleFetchOutcome.ARRIVED)
    if (fetched.outcome == SubtitleFetchOutcome.ARRIVED) {
        val liveMs = livePosition.nowMs()
        // A missing or zero live position falls back to where playback was when the search
        // started.
        resumeFromMs.value = if (liveMs != null && liveMs > 0L) liveMs else subtitleSearchAtMs.value
        // Bumping the count makes the next negotiation resolve again even if the target already
        // matches.
        subtitleReloads.value += 1
    }
}
