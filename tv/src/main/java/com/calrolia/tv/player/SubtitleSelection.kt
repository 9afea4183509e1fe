package com.calrolia.tv.player

import com.calrolia.tv.data.PlaybackTarget

/** Menu ids of burn-in rows start with this; text rows use the bare server index, so the two never collide. */
private const val BURN_IN_PREFIX = "burn:"

/** One row of the subtitle menu. */
data class SubtitleChoice(val id: String, val label: String)

/** The subtitle picked for a stream: a track the server burns in, and/or a text track drawn here. */
data class SubtitleSelection(val burnInIndex: Int?, val textSubtitleId: String?)

/** What a subtitle menu press needs. */
sealed interface SubtitlePress {
    /** A new stream from the server (any switch into or out of a burned-in track). */
    data class AskTheServer(val selection: SubtitleSelection) : SubtitlePress

    /** Only the locally drawn text track changes; null turns it off. */
    data class DrawItHere(val textSubtitleId: String?) : SubtitlePress
}

/** The burn-in rows of the subtitle menu, "burn:N" each. */
fun burnInSubtitleChoices(target: PlaybackTarget): List<SubtitleChoice> =
    target.burnInSubtitles.map { SubtitleChoice("$BURN_IN_PREFIX${it.serverIndex}", "${it.label} (burned in)") }

/** The menu id of the subtitle showing: the burned-in track when the stream has one, else [selectedSubId]. */
fun activeSubtitleId(target: PlaybackTarget, selectedSubId: String?): String? =
    target.burnedInSubtitleIndex?.let { "$BURN_IN_PREFIX$it" } ?: selectedSubId

/** Reads a press on menu row [id] (null = off) against the stream playing. */
fun subtitlePress(target: PlaybackTarget, id: String?): SubtitlePress {
    val burnIn = id?.takeIf { it.startsWith(BURN_IN_PREFIX) }?.removePrefix(BURN_IN_PREFIX)?.toIntOrNull()
    return if (burnIn != null || target.burnedInSubtitleIndex != null) {
        SubtitlePress.AskTheServer(SubtitleSelection(burnIn, if (burnIn == null) id else null))
    } else {
        SubtitlePress.DrawItHere(id)
    }
}
