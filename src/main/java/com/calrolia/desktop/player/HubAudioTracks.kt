package com.calrolia.desktop.player

import com.calrolia.tv.player.AudioLanguages
import com.calrolia.tv.player.AudioStreamTrack

/**
 * Pairs the hub's server-reported audio streams with the audio track names libVLC advertises.
 */
object HubAudioTracks {

    /**
     * No engine names give no tracks. Equal counts keep the server's tracks as they are. Otherwise
     * there is one row per engine name, its engine ordinal as the id, with the language read from
     * the name.
     */
    fun align(server: List<AudioStreamTrack>, engineNames: List<String>): List<AudioStreamTrack> =
        when {
            engineNames.isEmpty() -> emptyList()
            // Equal counts keep the server rows whole, with their ids, languages and titles; the
            // engine names are not read at all.
            server.size == engineNames.size -> server
            else -> engineNames.mapIndexed { ordinal, name -> fromEngineName(name, ordinal) }
        }

    /**
     * Builds a track from a libVLC name of the shape `description - [language]`. A name without
     * that shape is used whole as the description.
     */
    fun fromEngineName(name: String, ordinal: Int): AudioStreamTrack {
        // Trimming first lets the end anchor match names with trailing spaces. Example: "Stereo -
        // [English] " gives description "Stereo" and language words "English".
        val m = SHAPE.matchEntire(name.trim())
        val description = (m?.groupValues?.get(1) ?: name).trim()
        val languageWords = m?.groupValues?.get(2)?.trim().orEmpty()
        // A readable language that maps to no known code is kept in the title instead.
        val language = languageCodeOf(languageWords)
        val untaggedReadableLanguage =
            languageWords.takeIf {
                // Unknown tokens are dropped rather than shown, so "Main - [und]" keeps the title
                // "Main".
                language == null && it.isNotEmpty() && it.lowercase() !in UNKNOWN
            }
        // An empty or generic label adds no track identity.
        val title =
            listOfNotNull(
                description.takeIf { it.isNotEmpty() && !GENERIC.matches(it) },
                untaggedReadableLanguage
            ).joinToString(" ").ifEmpty { null }
        return AudioStreamTrack(
            ordinal,
            language,
            title,
            null,
            false,
        )
    }

    /**
     * ISO 639-1 code for the first entry of `words` (split on `;` and `,`), matched by language
     * name first and then through `AudioLanguages.of`; null when it isn't a known language.
     */
    private fun languageCodeOf(words: String): String? {
        val first =
            words.takeIf { it.isNotEmpty() }
                ?.split(';', ',')
                ?.first()
                ?.trim()
                ?: return null
        // Only the first listed language counts: "English, French" is resolved as "English".
        AudioLanguages.ALL.firstOrNull { it.name.equals(first, true) }?.let { return it.iso1 }
        return AudioLanguages.of(first)?.iso1
    }

    // VLC's audio slot naming: `X - [lang]`. Bracket capture — not dash-splitting — keeps hyphenated
    // codec titles from becoming false language tags.
    private val SHAPE = Regex("^(.*?)\\s*-\\s*\\[([^\\]]+)]$")

    /**
     * Matches labels such as "Track 1" or "track2", case-insensitive. A bare "Track 1" thus gives
     * a track with neither language nor title.
     */
    private val GENERIC = Regex("(?i)^track\\s*\\d+$")

    // Tokens that name no particular language; never shown as one.
    private val UNKNOWN =
        setOf(
            "undetermined",
            "unknown",
            "und",
            "mul",
            "multiple languages",
            "no linguistic content"
        )
}
