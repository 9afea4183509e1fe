package com.calrolia.tv.data

/** The episode that follows the one playing. [resumeMs] is the server's resume point for it. */
data class NextEpisode(
    val itemId: String,
    val seriesName: String?,
    val seasonNumber: Int?,
    val episodeNumber: Int?,
    val name: String,
    val resumeMs: Long = 0L,
) {
    val id: String get() = itemId

    /** "S1 E2 · Name", or the name alone without numbers. */
    val label: String
        get() = listOfNotNull(
            if (seasonNumber != null && episodeNumber != null) "S$seasonNumber E$episodeNumber" else null,
            name.takeIf { it.isNotBlank() },
        ).joinToString(" · ").ifEmpty { seriesName ?: "Next episode" }
}

/** What follows a title: [next] (null when nothing does) and whether it may start by itself at the end. */
class NextUpInfo(val next: NextEpisode?, val autoPlay: Boolean) {
    companion object {
        /** No next-up offer. */
        val NONE = NextUpInfo(null, autoPlay = false)
    }
}

/** The viewer's next-up choice, made once per episode. */
enum class NextUpDecision { UNDECIDED, ARMED, CANCELLED }

/** What happens when a title plays to its end. */
sealed interface NextUpEnding {
    data object Leave : NextUpEnding
    data class Chain(val next: NextEpisode) : NextUpEnding
    /** Show the end card, then play [next]. */
    data class ChainAfterCard(val next: NextEpisode) : NextUpEnding
}

/** What a press on the next-up chip does. */
sealed interface NextUpPress {
    data object Ignore : NextUpPress
    data object Arm : NextUpPress
    data object Cancel : NextUpPress
    data class PlayNow(val next: NextEpisode) : NextUpPress
}

/** The next-up chip on screen; each kind carries the episode it is about. */
sealed interface NextUpSurface {
    val next: NextEpisode

    data class Offer(val label: String, val detail: String?, override val next: NextEpisode) : NextUpSurface

    /** Armed: [due] once the credits have begun, when the next episode starts at once. */
    data class Armed(val caption: String, override val next: NextEpisode, val due: Boolean = false) : NextUpSurface

    /** The end card counting down. */
    data class Countdown(
        val label: String,
        val detail: String?,
        val cancelLabel: String,
        override val next: NextEpisode,
    ) : NextUpSurface
}
