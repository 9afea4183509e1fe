/*
 * Turns a Plex server's HTTP answers into an ImportSnapshot of its name, its libraries and its
 * watched titles. The read function resolves the address through baseUrl, then fetches the root
 * and the section list through get. For each section of a known kind it records the folders, and
 * for film and show sections it pages through watchedIn. The get function sends the token headers,
 * unwraps `MediaContainer`, and turns failures into exceptions whose messages carry text the user
 * can act on.
 */
package com.calrolia.tv.migrate

import com.calrolia.tv.setup.LibraryTyping.LibraryKind
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads a Plex Media Server: its name (`GET /`), its library sections with their folders
 * (`GET /library/sections`) and the watched films and episodes of each (`GET /library/sections/{key}/all`).
 */
class PlexImportConnector(
    private val http: OkHttpClient = OkHttpClient.Builder().callTimeout(60, TimeUnit.SECONDS).build(),
) : ImportConnector {
    override val name: String = "Plex"

    override suspend fun read(address: String, token: String): ImportSnapshot = withContext(Dispatchers.IO) {
        // baseUrl gives null for a blank or unparseable address, so the read stops before any
        // request is sent.
        val base = baseUrl(address) ?: throw IllegalArgumentException("“$address” is not an address Calrolia can reach Plex at.")
        val root = get(base, "/", token, emptyMap())
        val libraries = mutableListOf<ImportLibrary>()
        val watched = mutableListOf<WatchedTitle>()
        for (section in get(base, "/library/sections", token, emptyMap()).list("Directory")) {
            // A section type missing from KINDS is skipped entirely: it is neither listed nor
            // scanned.
            val kind = KINDS[section.str("type")] ?: continue
            val folders = section.list("Location").mapNotNull { it.str("path") }
            libraries += ImportLibrary(section.str("title") ?: name, kind, folders)
            // A section without a key is still listed as a library but adds no watched titles.
            val key = section.str("key") ?: continue
            // Music and photo sections are listed above, but only films and shows have watch
            // history read.
            val itemType = when (kind) {
                LibraryKind.MOVIES -> TYPE_MOVIE
                LibraryKind.TVSHOWS -> TYPE_EPISODE
                else -> continue
            }
            watched += watchedIn(base, key, itemType, token)
        }
        // With no `friendlyName`, the snapshot is named after the connector, "Plex".
        ImportSnapshot(root.str("friendlyName") ?: name, libraries, watched)
    }

    private fun watchedIn(base: String, section: String, type: Int, token: String): List<WatchedTitle> {
        val out = mutableListOf<WatchedTitle>()
        var start = 0
        // Pages advance by the number of items received. With `totalSize` 1200: start goes 0, 500,
        // 1000, 1200, and the loop ends after the third page.
        while (true) {
            val page = get(
                base, "/library/sections/$section/all", token,
                mapOf("type" to "$type", "includeGuids" to "1", "X-Plex-Container-Start" to "$start", "X-Plex-Container-Size" to "$PAGE"),
            )
            val items = page.list("Metadata")
            for (item in items) {
                // A missing `viewCount` counts as 0, so that title is treated as unwatched and
                // skipped.
                if ((item.int("viewCount") ?: 0) <= 0) continue
                val episode = type == TYPE_EPISODE
                // An episode is named by its show (`grandparentTitle`) and placed by
                // `parentIndex`/`index`. An item with no usable title is skipped by the continue.
                out += WatchedTitle(
                    title = (if (episode) item.str("grandparentTitle") else item.str("title")) ?: continue,
                    year = item.int("year"),
                    season = if (episode) item.int("parentIndex") else null,
                    episode = if (episode) item.int("index") else null,
                    providerIds = providerIds(item, legacy = !episode),
                )
            }
            start += items.size
            // With neither total present, total is 0, so only the first page is read. An empty
            // page also ends the loop.
            val total = page.int("totalSize") ?: page.int("size") ?: 0
            if (items.isEmpty() || start >= total) break
        }
        return out
    }

    /**
     * `imdb://tt0111161` and a film's legacy `com.plexapp.agents.imdb://tt0111161?lang=en` both become imdb →
     * tt0111161. An episode's legacy guid names its show, so only its own ids are read.
     */
    private fun providerIds(item: JsonObject, legacy: Boolean): Map<String, String> =
        (item.list("Guid").mapNotNull { it.str("id") } + listOfNotNull(item.str("guid")?.takeIf { legacy })).mapNotNull { guid ->
            val match = GUID.find(guid) ?: return@mapNotNull null
            // The provider is the scheme's last dot segment, so `com.plexapp.agents.imdb` gives
            // imdb, and themoviedb and thetvdb become tmdb and tvdb. Providers outside PROVIDERS
            // are dropped. On duplicates, toMap keeps the later entry, so a film's legacy guid
            // wins.
            val provider = match.groupValues[1].substringAfterLast('.').let { if (it == "themoviedb") "tmdb" else if (it == "thetvdb") "tvdb" else it }
            provider to match.groupValues[2]
        }.filter { it.first in PROVIDERS }.toMap()

    private fun get(base: String, path: String, token: String, query: Map<String, String>): JsonObject {
        // addQueryParameter encodes each value, so the token and paging numbers need no escaping
        // here.
        val url = (base + path).toHttpUrlOrNull()!!.newBuilder().apply { query.forEach { (k, v) -> addQueryParameter(k, v) } }.build()
        val request = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("X-Plex-Token", token)
            .header("X-Plex-Product", "Calrolia")
            .header("X-Plex-Client-Identifier", CLIENT_ID)
            .get().build()
        val response = try {
            http.newCall(request).execute()
        } catch (e: IOException) {
            // Network failures are rewrapped with a readable message, and the original cause is
            // kept.
            throw IOException("Calrolia could not reach Plex at $base. Check the address and that Plex is running.", e)
        }
        return response.use {
            when {
                // A refused token gets its own message before the general non-2xx case.
                it.code == 401 || it.code == 403 -> throw IllegalStateException("Plex did not accept that token. Copy it again from Plex and try once more.")
                !it.isSuccessful -> throw IllegalStateException("Plex answered with an error (${it.code}).")
            }
            // A body that is not JSON, or not a JSON object, becomes null and ends in the "did not
            // answer as Plex" error.
            val json = runCatching { Json.parseToJsonElement(it.body.string()).jsonObject }.getOrNull()
            json?.get("MediaContainer") as? JsonObject ?: throw IllegalStateException("The server at $base did not answer as Plex.")
        }
    }

    /** A bare host gets http and Plex's own port 32400; a full address is kept as given. */
    private fun baseUrl(address: String): String? {
        val trimmed = address.trim().trimEnd('/')
        if (trimmed.isEmpty()) return null
        val full = if ("://" in trimmed) trimmed else "http://$trimmed"
        val url = full.toHttpUrlOrNull() ?: return null
        val port = if ("://" !in trimmed && !HAS_PORT.containsMatchIn(trimmed)) PLEX_PORT else url.port
        // The trailing slash is trimmed so paths that start with "/" join without doubling it.
        return url.newBuilder().port(port).build().toString().trimEnd('/')
    }

    /**
     * A blank string counts as absent, so the callers' fallbacks apply.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

    private fun JsonObject.int(key: String): Int? = (this[key] as? JsonPrimitive)?.intOrNull

    /**
     * A missing or non-array value gives an empty list, and entries that are not objects are
     * dropped.
     */
    private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

    private companion object {
        const val PLEX_PORT = 32400
        const val TYPE_MOVIE = 1
        const val TYPE_EPISODE = 4
        const val PAGE = 500
        const val CLIENT_ID = "calrolia-migrate"
        val KINDS = mapOf("movie" to LibraryKind.MOVIES, "show" to LibraryKind.TVSHOWS, "artist" to LibraryKind.MUSIC, "photo" to LibraryKind.HOMEVIDEOS)
        val PROVIDERS = setOf("imdb", "tmdb", "tvdb")
        // Captures the scheme (letters and dots) and the id up to the first "?" or "/".
        val GUID = Regex("^([a-z.]+)://([^?/]+)")
        val HAS_PORT = Regex(":\\d+$")
    }
}
