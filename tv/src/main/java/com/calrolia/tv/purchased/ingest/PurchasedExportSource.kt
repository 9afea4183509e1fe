package com.calrolia.tv.purchased.ingest

import java.io.File
import java.io.InputStream
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json

/**
 * Finds the store exports in what a person chose: a Takeout or Amazon `.zip`, a folder it was unpacked
 * into, or a single `.json` / `.csv`. A file that can't be read at all throws.
 */
object PurchasedExportSource {

    /** One store's export text, ready for its parser. */
    data class Part(
        /** `youtube` or `amazon`. */
        val store: String,
        val text: String,
        /** The name of the file the text came from (the parser reads its extension). */
        val fileName: String,
        /** The day the export was taken, ISO `yyyy-mm-dd`. */
        val harvestedOn: String,
        /** What was read, for a person: the file names. */
        val label: String,
    )

    /** What [scan] found: at most one part per store, and notes on what was passed over. */
    data class Loaded(val google: Part?, val amazon: Part?, val notes: List<String>) {
        val isEmpty: Boolean get() = google == null && amazon == null
    }

    fun scan(chosen: File): Loaded {
        require(chosen.exists()) { "${chosen.name} does not exist" }
        return when {
            chosen.isDirectory -> collect(chosen.name, chosen.walkTopDown().filter { it.isFile && readable(it.name) }
                .map { Entry(it.relativeTo(chosen).path, it.lastModified(), it.length(), it::inputStream) }, sniffAll = false)
            chosen.name.lowercase(Locale.ROOT).endsWith(".zip") -> ZipFile(chosen).use { zip ->
                collect(chosen.name, zip.entries().asSequence().filter { !it.isDirectory && readable(it.name) }.map { entry ->
                    Entry(entry.name, entry.time.takeIf { it > 0 } ?: chosen.lastModified(), entry.size) { zip.getInputStream(entry) }
                }, sniffAll = false)
            }
            else -> collect(chosen.name, sequenceOf(Entry(chosen.name, chosen.lastModified(), chosen.length(), chosen::inputStream)), sniffAll = true)
        }
    }

    /**
     * Sorts [entries] by store. In an archive or folder only files named like a store's purchase list are
     * opened, since a Takeout can hold thousands of other JSON files; a file chosen alone is judged by its content.
     */
    private fun collect(chosenName: String, entries: Sequence<Entry>, sniffAll: Boolean): Loaded {
        val notes = mutableListOf<String>()
        val google = mutableListOf<Pair<Entry, String>>()
        val amazon = mutableListOf<Pair<Entry, String>>()
        for (entry in entries.take(MAX_FILES)) {
            val lower = entry.path.lowercase(Locale.ROOT)
            if (!sniffAll && lower.endsWith(".json") && GOOGLE_FILES.none { it in lower }) continue
            val head = entry.open().bufferedReader().use { reader -> CharArray(HEAD_CHARS).let { String(it, 0, maxOf(0, reader.read(it))) } }
            val store = storeOf(entry.path, head) ?: continue
            if (entry.size > MAX_BYTES) {
                notes += "${entry.baseName} is too large to read, so it was passed over."
                continue
            }
            val text = entry.open().use { it.readBytes().decodeToString() }
            (if (store == "youtube") google else amazon) += entry to text
        }
        if (google.isEmpty() && amazon.isEmpty()) {
            notes += "No Google or Amazon purchase list was found in $chosenName."
        }
        return Loaded(googlePart(google), amazonPart(amazon, notes), notes)
    }

    private class Entry(val path: String, val modified: Long, val size: Long, val open: () -> InputStream) {
        val baseName: String get() = path.substringAfterLast('/').substringAfterLast('\\')
    }

    private fun readable(name: String): Boolean = name.lowercase(Locale.ROOT).let { it.endsWith(".json") || it.endsWith(".csv") }

    /** Which store wrote this file, judged by its path and its first lines; null for anything else. */
    private fun storeOf(path: String, text: String): String? {
        val lower = path.lowercase(Locale.ROOT)
        val head = text.take(HEAD_CHARS)
        return when {
            lower.endsWith(".json") && (GOOGLE_FILES.any { it in lower } || GOOGLE_KEYS.any { it in head }) -> "youtube"
            lower.endsWith(".csv") && isAmazonHeader(Csv.rows(head.substringBefore('\n')).firstOrNull().orEmpty()) -> "amazon"
            else -> null
        }
    }

    private fun isAmazonHeader(header: List<String>): Boolean {
        val names = header.map(Csv::norm)
        return "asin" in names || (names.any { it == "productname" } && names.any { it.endsWith("date") })
    }

    /** All Google files read as one JSON array, so a purchase history and a library are parsed together. */
    private fun googlePart(found: List<Pair<Entry, String>>): Part? {
        if (found.isEmpty()) return null
        val text = found.joinToString(",", "[", "]") { it.second.removePrefix("\uFEFF").ifBlank { "null" } }
        // A Takeout file that is not JSON (a cut-off download) can't be read: thrown here, like any unreadable file.
        Json.parseToJsonElement(text)
        return Part("youtube", text, "takeout.json", day(found.maxOf { it.first.modified }), found.joinToString { it.first.baseName })
    }

    /** Amazon files have columns of their own, so one is read: the digital items list before any other. */
    private fun amazonPart(found: List<Pair<Entry, String>>, notes: MutableList<String>): Part? {
        val best = found.sortedByDescending { (entry, _) -> AMAZON_PREFERENCE.indexOfFirst { it in entry.path.lowercase(Locale.ROOT) }.let { if (it < 0) 0 else AMAZON_PREFERENCE.size - it } }
            .firstOrNull() ?: return null
        found.filter { it !== best }.forEach { notes += "${it.first.baseName} was not read; Calrolia read ${best.first.baseName} instead." }
        return Part("amazon", best.second, best.first.baseName, day(best.first.modified), best.first.baseName)
    }

    private fun day(millis: Long): String = Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()).toLocalDate().toString()

    private const val MAX_FILES = 2_000
    private const val MAX_BYTES = 64L * 1024 * 1024
    private const val HEAD_CHARS = 4_096
    private val GOOGLE_FILES = listOf("purchase history", "library.json")
    private val GOOGLE_KEYS = listOf("\"purchaseHistory\"", "\"libraryDoc\"")
    private val AMAZON_PREFERENCE = listOf("digital items", "digital.orders", "digital")
}
