package com.calrolia.desktop

import com.calrolia.tv.player.SubtitleOption

/** The subtitle-hunt dialog's state. */
sealed interface SubtitleSearchUi {
    /**
     * Searching and Fetching carry no data, so each is one shared instance.
     */
    data object Searching : SubtitleSearchUi
    data class Results(val options: List<SubtitleOption>) : SubtitleSearchUi
    data object Fetching : SubtitleSearchUi
    /** A line of feedback text, flagged [good] or not. */
    data class Said(val text: String, val good: Boolean = false) : SubtitleSearchUi
}
