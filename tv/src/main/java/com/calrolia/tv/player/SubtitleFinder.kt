package com.calrolia.tv.player

/** Online subtitle search; the server does both the search and the fetch. */
interface SubtitleFinder {
    /** Subtitles for [itemId] in [language] (an ISO 639 code; null for the viewer's default). */
    suspend fun search(itemId: String, language: String?): SubtitleSearchResult

    /** Has the server fetch option [optionId] for [itemId]; null when there is nothing to fetch. */
    suspend fun fetch(itemId: String, optionId: String): SubtitleFetch?
}

/** One subtitle the server found. */
class SubtitleOption(
    val id: String,
    private val name: String,
    private val provider: String?,
    private val language: String?,
    private val format: String?,
    private val downloads: Int?,
    private val matchesFile: Boolean,
) {
    fun label(): String = name

    /** Provider, language, format, popularity and whether it was made for this very file. */
    fun detail(): String? = listOfNotNull(
        provider,
        language?.let { AudioLanguages.of(it)?.name ?: it },
        format?.uppercase(),
        downloads?.takeIf { it > 0 }?.let { "%,d downloads".format(it) },
        "matches your file".takeIf { matchesFile },
    ).joinToString(" · ").ifEmpty { null }
}

/** What a search gave: [options], or a message that replaces them. */
class SubtitleSearchResult(val options: List<SubtitleOption>, private val note: String? = null) {
    fun message(): String? = note
}

/** How a fetch went. */
enum class SubtitleFetchOutcome {
    /** The subtitle is on the title now; playback reloads to pick it up. */
    ARRIVED,

    /** The server took it but has not listed it yet. */
    PENDING,
    FAILED,
}

/** The result of a fetch and its line for the viewer. */
class SubtitleFetch(val outcome: SubtitleFetchOutcome, private val note: String) {
    fun message(): String = note
}
