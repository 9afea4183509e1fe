package com.calrolia.tv.player

/** Which audio track plays: picked once at the start, or by the viewer from the overlay. */
object AudioPick {
    /** One row of the audio menu; [id] is the engine ordinal as text. */
    data class Choice(val id: String, val label: String)

    /**
     * The track to switch to at the start, or null to keep [openingOrdinal]: the choice [remembered] for this title
     * first, then a track in [preferredLanguage] (the default one among several) when the opening track is not in it.
     */
    fun atStart(tracks: List<AudioStreamTrack>, openingOrdinal: Int?, remembered: Int?, preferredLanguage: String?): Int? {
        if (remembered != null && tracks.any { it.ordinal == remembered }) {
            return remembered.takeIf { it != openingOrdinal }
        }
        val wanted = AudioLanguages.iso1(preferredLanguage) ?: return null
        val opening = tracks.firstOrNull { it.ordinal == openingOrdinal }
        if (opening != null && AudioLanguages.iso1(opening.language) == wanted) return null
        val matching = tracks.filter { AudioLanguages.iso1(it.language) == wanted }
        val pick = matching.firstOrNull { it.isDefault } ?: matching.maxByOrNull { it.channels ?: 0 } ?: return null
        return pick.ordinal.takeIf { it != openingOrdinal }
    }

    /** The audio menu: language, title and channel layout per track. */
    fun choices(tracks: List<AudioStreamTrack>): List<Choice> = tracks.map { track ->
        val language = track.language?.let { AudioLanguages.of(it)?.name ?: it }
        val channels = when (track.channels) {
            null -> null
            1 -> "Mono"
            2 -> "Stereo"
            6 -> "5.1"
            8 -> "7.1"
            else -> "${track.channels} ch"
        }
        val label = listOfNotNull(language, track.title?.takeIf { it != language }, channels).joinToString(" · ")
        Choice(track.ordinal.toString(), label.ifEmpty { "Track ${track.ordinal + 1}" })
    }
}
