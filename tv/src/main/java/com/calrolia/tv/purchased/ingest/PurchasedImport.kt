package com.calrolia.tv.purchased.ingest

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The classifier and planner for purchased titles: store rows become [Candidate]s with a [Verdict], a
 * person's [Choices] include, exclude, retitle or re-kind them, and [catalogJson] writes the catalogue.
 */
object PurchasedImport {

    /** What the classifier made of a row. */
    enum class Verdict {
        /** A film or show with a clean title: in the catalogue unless left out. */
        READY,

        /** It may not be a film or show: the person decides. */
        NEEDS_RULING,

        /** A film or show whose title could not be read: the person names it. */
        NEEDS_TITLE,

        /** Not a film or show, or not owned (a rental): out unless included. */
        EXCLUDED,
    }

    /** One title found in a store export; [key] is stable across re-reads of the same export. */
    data class Candidate(
        val key: String,
        /** The store id (`youtube`, `amazon`). */
        val source: String,
        val verdict: Verdict,
        val title: String,
        /** `movie` or `show`. */
        val kind: String,
        /** One line on where it came from and why it has its verdict. */
        val note: String,
        val watchUrl: String? = null,
    )

    /** A row that could not be read as a title, and why. */
    data class Skipped(val source: String, val row: String, val why: String)

    /** When a store's export was taken. */
    data class SourceStamp(val store: String, val harvestedOn: String) {
        /** The store id. */
        val id: String get() = store
    }

    /** What one store parser found. */
    data class Parsed(val candidates: List<Candidate>, val skipped: List<Skipped>)

    /** Every candidate of the loaded exports, with their stamps and the rows that were skipped. */
    data class Plan(val candidates: List<Candidate>, val sources: List<SourceStamp>, val skipped: List<Skipped>) {
        /** The titles that wait on a person. */
        val needsYou: List<Candidate> get() = candidates.filter { it.verdict == Verdict.NEEDS_RULING || it.verdict == Verdict.NEEDS_TITLE }

        fun of(verdict: Verdict): List<Candidate> = candidates.filter { it.verdict == verdict }
    }

    /** A person's answers, keyed by candidate key. */
    data class Choices(
        val include: Set<String>,
        val exclude: Set<String>,
        val titles: Map<String, String>,
        val kinds: Map<String, String>,
    ) {
        companion object {
            val NONE = Choices(emptySet(), emptySet(), emptyMap(), emptyMap())
        }
    }

    /** A candidate with the person's answers applied. */
    data class Resolved(
        val key: String,
        val source: String,
        val title: String,
        val kind: String,
        val watchUrl: String?,
        val included: Boolean,
    )

    /** Every candidate as the saved catalogue sees it: a person's answer first, else the verdict. */
    fun resolve(plan: Plan, choices: Choices): List<Resolved> = plan.candidates.map {
        val included = when (it.key) {
            in choices.exclude -> false
            in choices.include -> true
            else -> it.verdict == Verdict.READY
        }
        Resolved(it.key, it.source, titleFor(it, choices), kindFor(it, choices), it.watchUrl, included)
    }

    /** The person's own title, else the classifier's. */
    fun titleFor(candidate: Candidate, choices: Choices): String =
        choices.titles[candidate.key]?.trim()?.takeIf { it.isNotEmpty() } ?: candidate.title

    /** The person's kind, else the classifier's. */
    fun kindFor(candidate: Candidate, choices: Choices): String = choices.kinds[candidate.key] ?: candidate.kind

    /** The catalogue of the included titles, as TVs and the server read it; [today] is an ISO date. */
    fun catalogJson(plan: Plan, choices: Choices, today: String): String = buildJsonObject {
        put("version", CATALOG_VERSION)
        put("generatedOn", today)
        put("sources", buildJsonArray {
            plan.sources.forEach { add(buildJsonObject { put("store", it.store); put("harvestedOn", it.harvestedOn) }) }
        })
        put("titles", JsonArray(resolve(plan, choices).filter { it.included }.map {
            buildJsonObject {
                put("key", it.key)
                put("title", it.title)
                put("kind", it.kind)
                put("store", it.source)
                it.watchUrl?.let { url -> put("watchUrl", url) }
            }
        }))
    }.toString()

    // ── The shared classifier both store parsers use ─────────────────────

    /** One row as a store export gives it. */
    internal class Row(
        val store: String,
        val title: String?,
        /** The export's own word for what was bought ("Movie", "TV Season", "Kindle Edition" …). */
        val type: String?,
        val id: String?,
        val boughtOn: String?,
        val rental: Boolean,
        val watchUrl: String?,
        val from: String,
    )

    /** Classifies [rows] of one store; repeats of a title (seasons of one show) collapse into one candidate. */
    internal fun classify(rows: List<Row>): Parsed {
        val candidates = LinkedHashMap<String, Candidate>()
        val skipped = mutableListOf<Skipped>()
        for (row in rows) {
            val raw = row.title?.trim().orEmpty()
            val type = row.type?.lowercase(Locale.ROOT).orEmpty()
            if (raw.isEmpty() && row.id.isNullOrBlank()) {
                skipped += Skipped(row.store, row.from, "it has no title")
                continue
            }
            val show = SHOW_TYPES.any { it in type } || SEASON.containsMatchIn(raw)
            val cleaned = cleanTitle(raw, show)
            val kind = if (show) KIND_SHOW else KIND_MOVIE
            val nonVideo = NON_VIDEO_TYPES.firstOrNull { it in type }
            val (verdict, why) = when {
                nonVideo != null -> Verdict.EXCLUDED to "not a film or show (${row.type?.trim()})"
                row.rental -> Verdict.EXCLUDED to "a rental, not a purchase"
                cleaned.isEmpty() -> Verdict.NEEDS_TITLE to "the export gives no title Calrolia can use"
                type.isEmpty() || (!show && MOVIE_TYPES.none { it in type }) ->
                    Verdict.NEEDS_RULING to "the export does not say whether this is a film or show"
                else -> Verdict.READY to if (show) "a show" else "a film"
            }
            // A film keeps its store id; a show's seasons share its name; a title-less row keeps its own place.
            val identity = when {
                cleaned.isEmpty() -> "$kind:untitled:${row.id?.trim()?.takeIf { it.isNotEmpty() } ?: row.from}"
                show || row.id.isNullOrBlank() -> "$kind:${normalized(cleaned)}"
                else -> "id:${row.id.trim()}"
            }
            val key = "${row.store}:$identity"
            val bought = row.boughtOn?.takeIf { it.isNotBlank() }?.let { ", bought $it" }.orEmpty()
            val note = "${storeName(row.store)}$bought: $why."
            val earlier = candidates[key]
            // A repeat keeps the first row's answer unless the repeat is the one actually owned.
            if (earlier == null || (earlier.verdict == Verdict.EXCLUDED && verdict != Verdict.EXCLUDED)) {
                candidates[key] = Candidate(key, row.store, verdict, cleaned.ifEmpty { raw }, kind, note, row.watchUrl)
            }
        }
        return Parsed(candidates.values.toList(), skipped)
    }

    /** The title without store decorations ("[HD]", "(4K UHD)") and, for a show, without its season part. */
    internal fun cleanTitle(raw: String, show: Boolean): String {
        var title = raw.replace(DECORATION, " ").replace(Regex("\\s+"), " ").trim()
        if (show) title = title.replace(SEASON_SUFFIX, "").trim()
        title = title.trim(' ', '-', ':', ',', '–', '—')
        // A title that is only a season or episode number names no show.
        return if (SEASON_ONLY.matches(title) || title.isEmpty()) "" else title
    }

    private fun normalized(title: String): String =
        title.lowercase(Locale.ROOT).replace(Regex("[^\\p{L}\\p{N}]+"), "-").trim('-')

    private fun storeName(store: String): String = when (store) {
        "youtube" -> "Google"
        "amazon" -> "Amazon"
        else -> store
    }

    internal const val KIND_MOVIE = "movie"
    internal const val KIND_SHOW = "show"
    private const val CATALOG_VERSION = 1

    private val SHOW_TYPES = listOf("tv", "season", "episode", "series", "show")
    private val MOVIE_TYPES = listOf("movie", "film", "video")
    private val NON_VIDEO_TYPES = listOf(
        "app", "book", "kindle", "audible", "music", "song", "album", "mp3", "game", "software", "magazine",
        "subscription", "gift card",
    )
    private val DECORATION = Regex(
        "[\\[(](?:[^\\])]*\\b(?:hd|sd|uhd|4k|digital|bonus|extras?|plus|dvd|blu-?ray|subtitled|dubbed)\\b[^\\])]*)[\\])]",
        RegexOption.IGNORE_CASE,
    )
    private val SEASON = Regex("\\b(?:season|series|staffel|saison|temporada)\\s*\\d+|\\bS\\d{1,2}\\b", RegexOption.IGNORE_CASE)
    private val SEASON_SUFFIX = Regex(
        "[\\s,:–—-]*\\b(?:(?:the\\s+)?(?:complete\\s+)?(?:season|series|staffel|saison|temporada)\\s*\\d+|S\\d{1,2})\\b.*$",
        RegexOption.IGNORE_CASE,
    )
    private val SEASON_ONLY = Regex("(?:season|series|episode|ep\\.?)\\s*\\d+.*", RegexOption.IGNORE_CASE)
}
