// Part of the Jellyfin stand-in (JellyfinStandIn.kt): reads a library's folders into Jellyfin items, the way a
// Jellyfin server lays them out (series/seasons/episodes, albums/tracks, books, photo albums). Durations, tags,
// streams and chapters come from ffprobe when it is installed; a file it cannot read is still served.
package stubs.jellyfin

import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Walks library folders into a tree of Item nodes: scanLibrary makes the CollectionFolder root and
 * hands each path to addChildren, which recurses, takes each entry's type from the library kind
 * and the extension, skips cover images, goes through a folder that gets no type without adding a
 * node for it, and then sorts siblings by index and then by lowercased name. Ids are the MD5 hex
 * of the library name or of the absolute path, so a rescan of the same files gives the same ids.
 */
internal fun md5(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

private val VIDEO = setOf("mp4", "m4v", "mkv", "mov", "avi", "webm")
private val AUDIO = setOf("mp3", "m4a", "m4b", "flac", "ogg", "opus", "wav")
private val BOOK = setOf("cbz", "cbr", "epub", "pdf")
private val IMAGE = setOf("jpg", "jpeg", "png", "webp", "gif")
private val ART = setOf("folder", "poster", "cover")

internal class Probe(val seconds: Double?, val tags: Map<String, String>, val streams: List<JsonObject>, val chapters: List<Pair<Double, String>>)

private fun probe(f: File): Probe = runCatching {
    val p = ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_format", "-show_streams", "-show_chapters", f.path)
        .redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val o = Json.parseToJsonElement(p.inputStream.bufferedReader().readText()).jsonObject
    p.waitFor()
    val format = o["format"]?.jsonObject
    val tags = format?.get("tags")?.jsonObject.orEmpty().mapKeys { it.key.lowercase() }.mapValues { it.value.jsonPrimitive.content }
    Probe(
        format?.get("duration")?.jsonPrimitive?.doubleOrNull, tags,
        o["streams"]?.jsonArray.orEmpty().map { it.jsonObject },
        o["chapters"]?.jsonArray.orEmpty().map { c ->
            val co = c.jsonObject
            (co["start_time"]?.jsonPrimitive?.doubleOrNull ?: 0.0) to (co["tags"]?.jsonObject?.get("title")?.jsonPrimitive?.contentOrNull ?: "")
        },
    )
}.getOrDefault(Probe(null, emptyMap(), emptyList(), emptyList()))

/** One item of a library; [children] in the order Jellyfin lists them. */
internal class Item(val id: String, val name: String, val type: String, val file: File, val parent: Item?, val collectionType: String? = null) {
    val children = mutableListOf<Item>()
    var index: Int? = null
    var year: Int? = null
    var probe = Probe(null, emptyMap(), emptyList(), emptyList())
    var image: File? = null
    var subtitles: List<File> = emptyList()
    var providerIds: Map<String, String> = emptyMap()
    val isFolder get() = type == "CollectionFolder" || file.isDirectory
    val ext get() = file.extension.lowercase()
    val ticks get() = probe.seconds?.let { (it * 10_000_000).toLong() }
    val mediaType get() = when (type) {
        "Movie", "Episode", "Video" -> "Video"
        "Audio", "AudioBook" -> "Audio"
        "Photo" -> "Photo"
        "Book" -> "Book"
        else -> null
    }
    val genres: List<String> get() = if (isFolder) descendants().flatMap { it.genres }.distinct().toList()
        else probe.tags["genre"]?.split(';', ',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    val root: Item get() = parent?.root ?: this
    fun ancestor(type: String): Item? = generateSequence(parent) { it.parent }.firstOrNull { it.type == type }
    fun descendants(): Sequence<Item> = children.asSequence().flatMap { sequenceOf(it) + it.descendants() }

    /** The primary image's bytes: the picture beside the item, the photo itself, or a comic's first page. */
    fun imageBytes(): ByteArray? = image?.readBytes() ?: if (ext == "cbz") runCatching {
        ZipFile(file).use { z -> z.entries().asSequence().sortedBy { it.name }.firstOrNull { it.name.substringAfterLast('.').lowercase() in IMAGE }?.let { z.getInputStream(it).readBytes() } }
    }.getOrNull() else null
}

/** The library [name] of Jellyfin type [collectionType] over [paths], with all its items below it. */
internal fun scanLibrary(name: String, collectionType: String?, paths: List<String>): Item {
    val lib = Item(md5("library:$name"), name, "CollectionFolder", File(paths.firstOrNull() ?: "."), null, collectionType ?: "mixed")
    paths.forEach { addChildren(lib, File(it), lib.collectionType!!) }
    return lib
}

private fun addChildren(parent: Item, dir: File, lib: String) {
    val files = dir.listFiles()?.filter { !it.name.startsWith(".") }?.sortedBy { it.name.lowercase() } ?: return
    val bases = files.filter { it.extension.lowercase() !in IMAGE + "srt" }.map { it.nameWithoutExtension }.toSet()
    fun artOf(base: String?) = files.firstOrNull { it.extension.lowercase() in IMAGE && it.nameWithoutExtension.let { n -> n == base || (base == null && n.lowercase() in ART) } }
    for (f in files) {
        val ext = f.extension.lowercase()
        if (ext in IMAGE && (f.nameWithoutExtension.lowercase() in ART || f.nameWithoutExtension in bases)) continue
        val type = if (f.isDirectory) when (lib) {
            "movies" -> null
            "tvshows" -> if (parent.type == "CollectionFolder") "Series" else "Season"
            "music" -> if (f.listFiles().orEmpty().any { it.extension.lowercase() in AUDIO }) "MusicAlbum" else "Folder"
            "homevideos" -> "PhotoAlbum"
            else -> "Folder"
        } else when (ext) {
            in VIDEO -> when (lib) { "movies" -> "Movie"; "tvshows" -> "Episode"; else -> "Video" }
            in AUDIO -> if (lib == "books") "AudioBook" else "Audio"
            in BOOK -> "Book"
            in IMAGE -> if (lib == "homevideos") "Photo" else null
            else -> null
        }
        if (type == null) {
            if (f.isDirectory) addChildren(parent, f, lib)
            continue
        }
        val probe = if (ext in VIDEO || ext in AUDIO) probe(f) else null
        val base = if (f.isDirectory) f.name else f.nameWithoutExtension
        // Provider ids in the name the way Jellyfin reads them, "Title (2020) [tmdbid-603]"; a film's also in its folder's name
        val ids = Regex("\\[(tmdb|imdb|tvdb)id[-=]([^\\]]+)]", RegexOption.IGNORE_CASE)
            .findAll(if (type == "Movie") "$base ${f.parentFile.name}" else base).toList()
        val bare = ids.fold(base) { b, m -> b.replace(m.value, "") }
        val year = Regex("\\((\\d{4})\\)").find(bare)
        val item = Item(md5(f.absolutePath), probe?.tags?.get("title") ?: (year?.let { bare.removeRange(it.range) } ?: bare).trim(), type, f, parent)
        item.year = year?.groupValues?.get(1)?.toInt()
        item.providerIds = ids.associate { it.groupValues[1].lowercase().replaceFirstChar(Char::uppercase) to it.groupValues[2].trim() }
        probe?.let { item.probe = it }
        item.index = when (type) {
            "Season" -> Regex("\\d+").find(base)?.value?.toInt()
            "Episode" -> Regex("[Ee](\\d+)").find(base)?.groupValues?.get(1)?.toInt()
            "Audio" -> (probe?.tags?.get("track")?.substringBefore('/') ?: Regex("^\\d+").find(base)?.value)?.toIntOrNull()
            else -> null
        }
        item.image = when {
            type == "Photo" -> f
            f.isDirectory -> f.listFiles().orEmpty().firstOrNull { it.extension.lowercase() in IMAGE && it.nameWithoutExtension.lowercase() in ART }
            else -> artOf(base) ?: artOf(null)
        }
        // Only .srt files named after the item's base plus a dot count as its subtitles here,
        // while Jellyfin also picks up other external subtitle formats such as .ass and .vtt.
        item.subtitles = files.filter { it.extension.lowercase() == "srt" && it.name.startsWith("$base.") }
        parent.children += item
        if (f.isDirectory) addChildren(item, f, lib)
    }
    parent.children.sortWith(compareBy({ it.index ?: Int.MAX_VALUE }, { it.name.lowercase() }))
}
