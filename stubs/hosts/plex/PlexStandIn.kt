// Stands in for a Plex Media Server, the server the wizard's migrate detour moves away from (com.calrolia.tv.migrate.
// PlexImportConnector). It answers only the routes that connector calls, in JSON (it sends Accept: application/json):
// GET / (the server's friendlyName), GET /library/sections (each library's key, type, title and folders) and
// GET /library/sections/{key}/all (a library's films, shows, seasons or episodes by ?type=1|2|3|4, paged by
// X-Plex-Container-Start/Size, with their tmdb/imdb/tvdb ids under Guid when ?includeGuids=1 and viewCount once watched).
// The libraries are folders read afresh on each call: a film is a video file (its folder or file name "Title (Year)"),
// an episode a video file "... SxxEyy" under show/season folders; ids come from "[tmdbid-11]" or "{tmdb-11}" in a name.
// Music and photo libraries are listed with their folders only. Every route needs the token (X-Plex-Token header or
// query), else 401. Settings (system property plex.standin.X or env PLEX_STANDIN_X): PORT (32400), MEDIA (a folder
// whose Movies, Shows, Music and Photos subfolders become libraries of those names), TOKEN (plex-stand-in-token),
// NAME (friendlyName, Plex stand-in), WATCHED (comma-separated path endings of the files that count as watched).
// It listens on 127.0.0.1 only.
package stubs.plex

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonObject
import stubs.LoopbackHttp
import stubs.jellyfin.j

/** A Plex library: [type] is Plex's word (movie, show, artist, photo), [folders] where its files are. */
class PlexLibrary(val title: String, val type: String, val folders: List<File>)

private val VIDEO = setOf("mp4", "m4v", "mkv", "mov", "avi", "webm")
private val DEFAULT_LIBRARIES = mapOf("Movies" to "movie", "Shows" to "show", "Music" to "artist", "Photos" to "photo")
/** Plex's item type numbers, as the ?type= of /all takes them. */
private val TYPES = mapOf(1 to "movie", 2 to "show", 3 to "season", 4 to "episode")
private val IDS = Regex("""[\[{](tmdb|imdb|tvdb)(?:id)?[-=]([^\]}]+)[\]}]""", RegexOption.IGNORE_CASE)

private fun md5(s: String): String = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }


private class HttpError(val code: Int, message: String) : Exception(message)

/** One title of a library: a film, show, season or episode; [file] is the video of a film or episode. */
private class Entry(val type: String, val title: String, val year: Int?, val dir: File, val file: File?, val parent: Entry?, val index: Int?) {
    val ids: List<Pair<String, String>> = IDS.findAll(listOfNotNull(file?.nameWithoutExtension, dir.name.takeIf { type != "episode" }).joinToString(" "))
        .map { it.groupValues[1].lowercase() to it.groupValues[2].trim() }.distinct().toList()
}

class PlexStandIn(
    private val libraries: List<PlexLibrary>,
    private val token: String = "plex-stand-in-token",
    private val name: String = "Plex stand-in",
    watched: Collection<String> = emptyList(),
    private val log: Boolean = false,
) {
    /** The Movies, Shows, Music and Photos subfolders of [media] as libraries of those names. */
    constructor(media: File, token: String = "plex-stand-in-token", name: String = "Plex stand-in", watched: Collection<String> = emptyList(), log: Boolean = false) :
        this(media.listFiles().orEmpty().filter { it.isDirectory && it.name in DEFAULT_LIBRARIES }.sortedBy { it.name }
            .map { PlexLibrary(it.name, DEFAULT_LIBRARIES.getValue(it.name), listOf(it.absoluteFile)) }, token, name, watched, log)

    val machineIdentifier = md5("plex-stand-in:" + libraries.flatMap { it.folders }.joinToString { it.absolutePath })
    private val watched = watched.map { it.replace('\\', '/').trimStart('/') }.toSet()
    private val keys = ConcurrentHashMap<String, Int>()
    private val nextKey = AtomicInteger(1)
    private val http = LoopbackHttp("plex-stand-in") { handle(it) }
    val port get() = http.port
    val url get() = http.url

    /** Starts listening on 127.0.0.1:[port] (0 = any free port). */
    fun start(port: Int = 0): PlexStandIn = apply { http.start(port) }

    fun stop() = http.stop()

    private fun handle(ex: HttpExchange) {
        var code = 500
        try {
            val query = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
                .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
            fun param(name: String) = query[name] ?: ex.requestHeaders.getFirst(name)
            if (param("X-Plex-Token") != token) throw HttpError(401, "401 Unauthorized")
            val path = ex.requestURI.rawPath.trimEnd('/').ifEmpty { "/" }
            if (ex.requestMethod != "GET") throw HttpError(405, "405 Method Not Allowed")
            val container = when {
                path == "/" -> j("size" to 0, "friendlyName" to name, "machineIdentifier" to machineIdentifier)
                path == "/library/sections" -> sections()
                else -> Regex("/library/sections/(\\d+)/all").matchEntire(path)?.let { m ->
                    val library = libraries.getOrNull(m.groupValues[1].toInt() - 1) ?: throw HttpError(404, "404 Not Found")
                    all(library, m.groupValues[1], param("type")?.toIntOrNull(), param("includeGuids") == "1",
                        param("X-Plex-Container-Start")?.toIntOrNull(), param("X-Plex-Container-Size")?.toIntOrNull())
                } ?: throw HttpError(404, "404 Not Found")
            }
            code = 200
            send(ex, code, j("MediaContainer" to container).toString(), "application/json")
        } catch (e: Throwable) {
            code = (e as? HttpError)?.code ?: 500
            if (code == 500) e.printStackTrace()
            runCatching { send(ex, code, "<html><body><h1>${e.message}</h1></body></html>", "text/html") }
        } finally {
            if (log) println("${ex.requestMethod} ${ex.requestURI.rawPath} -> $code")
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, body: String, type: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.set("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun sections() = j(
        "size" to libraries.size, "title1" to "Plex Library",
        "Directory" to libraries.mapIndexed { i, l ->
            j("key" to "${i + 1}", "type" to l.type, "title" to l.title, "uuid" to md5("section:${l.title}"),
                "Location" to l.folders.mapIndexed { n, f -> j("id" to n + 1, "path" to f.absolutePath) })
        },
    )

    /** A library's titles of [type] (its top-level kind when none), from [start] for [size] of them. */
    private fun all(library: PlexLibrary, key: String, type: Int?, guids: Boolean, start: Int?, size: Int?): JsonObject {
        val entries = scan(library)
        val wanted = type?.let { TYPES[it] } ?: if (library.type == "movie" || library.type == "show") library.type else null
        val found = entries.filter { it.type == wanted }
        val from = (start ?: 0).coerceIn(0, found.size)
        val page = found.drop(from).take(size ?: found.size)
        return j(
            "size" to page.size, "totalSize" to found.size.takeIf { start != null || size != null }, "offset" to from,
            "librarySectionID" to key.toInt(), "librarySectionTitle" to library.title,
            "Metadata" to page.map { metadata(it, entries, key, guids) },
        )
    }

    private fun metadata(e: Entry, all: List<Entry>, section: String, guids: Boolean): JsonObject {
        val leaves = if (e.file != null) listOf(e) else all.filter { l -> l.file != null && generateSequence(l.parent) { it.parent }.any { it === e } }
        val views = leaves.count { isWatched(it) }
        val season = e.parent?.takeIf { e.type == "episode" }
        val show = if (e.type == "episode") season?.parent else e.parent
        return j(
            "ratingKey" to "${key(e)}", "key" to "/library/metadata/${key(e)}", "guid" to "plex://${e.type}/${md5((e.file ?: e.dir).path).take(24)}",
            "librarySectionID" to section.toInt(), "type" to e.type, "title" to e.title, "year" to e.year, "index" to e.index,
            "parentTitle" to (season ?: show)?.title, "parentIndex" to (season ?: show)?.index?.takeIf { e.type == "episode" },
            "grandparentTitle" to show?.title?.takeIf { e.type == "episode" },
            "viewCount" to if (e.file != null && views > 0) 1 else null,
            "leafCount" to leaves.size.takeIf { e.file == null }, "viewedLeafCount" to views.takeIf { e.file == null },
            "Guid" to if (guids && e.ids.isNotEmpty()) e.ids.map { (p, id) -> j("id" to "$p://$id") } else null,
            "Media" to e.file?.let { listOf(j("Part" to listOf(j("file" to it.absolutePath, "size" to it.length())))) },
        )
    }

    private fun isWatched(e: Entry) = e.file != null && e.file.absolutePath.replace('\\', '/').let { p -> watched.any { p.endsWith("/$it") } }

    private fun key(e: Entry): Int = keys.computeIfAbsent((e.file ?: e.dir).absolutePath + "|" + e.type) { nextKey.getAndIncrement() }

    /** The library's titles as its folders hold them now: films, or shows with their seasons and episodes. */
    private fun scan(library: PlexLibrary): List<Entry> {
        val out = mutableListOf<Entry>()
        fun videos(dir: File): List<File> = dir.walkTopDown().filter { it.isFile && it.extension.lowercase() in VIDEO }.sortedBy { it.path.lowercase() }.toList()
        fun titled(name: String): Pair<String, Int?> {
            val bare = IDS.replace(name, "").trim()
            val year = Regex("\\((\\d{4})\\)").find(bare)
            return (year?.let { bare.removeRange(it.range) } ?: bare).trim() to year?.groupValues?.get(1)?.toInt()
        }
        for (folder in library.folders) when (library.type) {
            "movie" -> videos(folder).forEach { f ->
                // A film in a folder of its own takes that folder's name, as Plex's naming asks.
                val named = if (f.parentFile.absoluteFile != folder.absoluteFile) f.parentFile.name else f.nameWithoutExtension
                val (title, year) = titled(named)
                out += Entry("movie", title, year, f.parentFile, f, null, null)
            }
            "show" -> folder.listFiles().orEmpty().filter { it.isDirectory && !it.name.startsWith(".") }.sortedBy { it.name.lowercase() }.forEach { d ->
                val (title, year) = titled(d.name)
                val show = Entry("show", title, year, d, null, null, null).also { out += it }
                val seasons = HashMap<Int, Entry>()
                for (f in videos(d)) {
                    val se = Regex("[Ss](\\d+)[Ee](\\d+)").find(f.nameWithoutExtension) ?: continue
                    val n = se.groupValues[1].toInt()
                    val season = seasons.getOrPut(n) { Entry("season", "Season $n", null, f.parentFile, null, show, n).also { out += it } }
                    out += Entry("episode", f.nameWithoutExtension, null, f.parentFile, f, season, se.groupValues[2].toInt())
                }
            }
        }
        return out
    }
}

private fun setting(name: String): String? = System.getProperty("plex.standin.${name.lowercase()}") ?: System.getenv("PLEX_STANDIN_$name")

/** Starts the stand-in from its settings (see the top of this file) and prints its address. */
fun main() {
    val media = File(setting("MEDIA") ?: "target/sample-media").absoluteFile
    if (!media.isDirectory) System.err.println("no media folder $media: run stubs/make-sample-media.sh $media first (or set PLEX_STANDIN_MEDIA)")
    val server = PlexStandIn(
        media, setting("TOKEN") ?: "plex-stand-in-token", setting("NAME") ?: "Plex stand-in",
        setting("WATCHED")?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty(), log = true,
    ).start(setting("PORT")?.toInt() ?: 32400)
    println("Plex stand-in at ${server.url} over $media (token ${setting("TOKEN") ?: "plex-stand-in-token"})")
}
