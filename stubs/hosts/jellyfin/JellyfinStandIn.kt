// Stands in for a Jellyfin server (the home media server the desktop app and its companion talk to), answering the
// routes the project calls, raw or through the Jellyfin SDK 1.8.12, in the JSON shapes that SDK reads. It serves the
// media folder that stubs/make-sample-media.sh writes: libraries, items, images, byte-range streams, SRT subtitles;
// users with passwords and admin policy, sign-in tokens and API keys; played state and resume positions that the
// playback reports change; the startup wizard, virtual folders and the encoding configuration (companion bring-up);
// plugins, packages, repositories, media segments and remote subtitles; HLS as a one-segment playlist when the
// client turns direct play off or caps the bitrate below the file's; the purchase list Calrolia's own route imports
// (POST /calrolia/purchases/import, not a Jellyfin route), whose applied titles form a "Purchased" library.
// Settings (system property jellyfin.standin.X or env JELLYFIN_STANDIN_X):
// PORT (8096), MEDIA (folder), STATE (optional JSON file kept across runs), ADMIN (user:password, admin:admin),
// FRESH (true = no users or libraries and the startup wizard open). It listens on 127.0.0.1 only.
package stubs.jellyfin

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.io.RandomAccessFile
import java.net.URLDecoder
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import stubs.LoopbackHttp

/**
 * Passwords are kept and compared as plain text here, while Jellyfin stores only a hash of each
 * password.
 */
@Serializable internal class User(val id: String, var name: String, var password: String, var admin: Boolean, var policy: JsonObject? = null)
@Serializable internal class Played(var position: Long = 0, var playCount: Int = 0, var played: Boolean = false, var lastPlayed: String? = null)
@Serializable internal class VFolder(val name: String, val type: String?, val paths: List<String>)
@Serializable internal class ApiKey(val id: Long, val token: String, val app: String, val created: String)

@Serializable internal class State(
    var wizardDone: Boolean = false,
    val users: MutableList<User> = mutableListOf(),
    val tokens: MutableMap<String, String> = mutableMapOf(),
    val keys: MutableList<ApiKey> = mutableListOf(),
    val folders: MutableList<VFolder> = mutableListOf(),
    val data: MutableMap<String, Played> = mutableMapOf(),
    val plugins: MutableList<String> = mutableListOf(),
    var repos: JsonArray = JsonArray(listOf(j("Name" to "Jellyfin Stable", "Url" to "https://repo.jellyfin.org/files/plugin/manifest.json", "Enabled" to true))),
    val purchased: MutableMap<String, JsonObject> = mutableMapOf(),
    var startup: JsonObject = j("UICulture" to "en-US", "MetadataCountryCode" to "US", "PreferredMetadataLanguage" to "en"),
    var encoding: JsonObject = JSON.parseToJsonElement(ENCODING).jsonObject,
)

internal val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true }
private const val ENCODING = """{"EncodingThreadCount":-1,"EnableFallbackFont":false,"EnableAudioVbr":false,"DownMixAudioBoost":2,
"DownMixStereoAlgorithm":"None","MaxMuxingQueueSize":2048,"EnableThrottling":false,"ThrottleDelaySeconds":180,"EnableSegmentDeletion":false,
"SegmentKeepSeconds":720,"HardwareAccelerationType":"none","EnableTonemapping":false,"EnableVppTonemapping":false,
"EnableVideoToolboxTonemapping":false,"TonemappingAlgorithm":"bt2390","TonemappingMode":"auto","TonemappingRange":"auto",
"TonemappingDesat":0,"TonemappingPeak":100,"TonemappingParam":0,"VppTonemappingBrightness":16,"VppTonemappingContrast":1,"H264Crf":23,
"H265Crf":28,"DeinterlaceDoubleRate":false,"DeinterlaceMethod":"yadif","EnableDecodingColorDepth10Hevc":true,
"EnableDecodingColorDepth10Vp9":true,"EnableDecodingColorDepth10HevcRext":false,"EnableDecodingColorDepth12HevcRext":false,
"EnableEnhancedNvdecDecoder":true,"PreferSystemNativeHwDecoder":true,"EnableIntelLowPowerH264HwEncoder":false,
"EnableIntelLowPowerHevcHwEncoder":false,"EnableHardwareEncoding":true,"AllowHevcEncoding":false,"AllowAv1Encoding":false,
"EnableSubtitleExtraction":true,"HardwareDecodingCodecs":["h264","vc1"]}"""
private const val POLICY = """{"IsHidden":false,"IsDisabled":false,"EnableUserPreferenceAccess":true,"EnableSharedDeviceControl":true,
"EnableRemoteAccess":true,"EnableLiveTvManagement":true,"EnableLiveTvAccess":true,"EnableMediaPlayback":true,
"EnableAudioPlaybackTranscoding":true,"EnableVideoPlaybackTranscoding":true,"EnablePlaybackRemuxing":true,"ForceRemoteSourceTranscoding":false,
"EnableContentDownloading":true,"EnableSyncTranscoding":true,"EnableMediaConversion":true,"EnableAllDevices":true,"EnableAllChannels":true,
"EnableAllFolders":true,"EnabledFolders":[],"InvalidLoginAttemptCount":0,"LoginAttemptsBeforeLockout":-1,"MaxActiveSessions":0,
"EnablePublicSharing":true,"RemoteClientBitrateLimit":0,"BlockedTags":[],"AllowedTags":[],
"AuthenticationProviderId":"Jellyfin.Server.Implementations.Users.DefaultAuthenticationProvider",
"PasswordResetProviderId":"Jellyfin.Server.Implementations.Users.DefaultPasswordResetProvider","SyncPlayAccess":"CreateAndJoinGroups"}"""
/** The plugin catalogue /Packages offers: name, guid, category. */
private val CATALOG = listOf(
    Triple("Open Subtitles", "4b9ed42f518548b598036ff2989014c4", "Subtitles"),
    Triple("Intro Skipper", "c83d86bba1e04c35a113e2101cf4ee6b", "General"),
)
private val SEGMENTS = mapOf("intro" to "Intro", "credits" to "Outro", "outro" to "Outro", "recap" to "Recap", "preview" to "Preview")
private val DEFAULT_LIBRARIES = mapOf("Movies" to "movies", "Shows" to "tvshows", "Music" to "music", "Audiobooks" to "books",
    "Comics" to "books", "Photos" to "homevideos")

/** A JSON object from pairs; null values are left out. */
internal fun j(vararg kv: Pair<String, Any?>): JsonObject = JsonObject(kv.filter { it.second != null }.associate { it.first to el(it.second) })
private fun el(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to el(it.value) })
    is Iterable<*> -> JsonArray(v.map(::el))
    is Sequence<*> -> JsonArray(v.map(::el).toList())
    else -> JsonPrimitive(v.toString())
}
private fun JsonObject.field(name: String) = entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
private fun JsonObject.str(name: String) = (field(name) as? JsonPrimitive)?.contentOrNull
private fun JsonObject.flag(name: String) = (field(name) as? JsonPrimitive)?.booleanOrNull
private fun JsonObject.long(name: String) = (field(name) as? JsonPrimitive)?.longOrNull
/** A date a client sent, with or without its zone, as the instant the stand-in keeps. */
private fun instant(s: String) =
    runCatching { ZonedDateTime.parse(s).toInstant() }.getOrElse { LocalDateTime.parse(s).atZone(ZoneId.systemDefault()).toInstant() }.toString()
private fun norm(id: String) = id.replace("-", "").lowercase()
private fun page(items: List<JsonElement>, total: Int = items.size, start: Int = 0) = j("Items" to items, "TotalRecordCount" to total, "StartIndex" to start)

private class HttpError(val code: Int, message: String) : Exception(message)
private class FileReply(val file: File, val type: String)
private class Bytes(val bytes: ByteArray, val type: String)
private enum class Access { ANON, SETUP, USER, ADMIN }
private class Route(val method: String, val path: Regex, val access: Access, val run: Call.(List<String>) -> Any?)
/** A device's playback session as its reports told it; [item] is what it plays now. */
private class Seen(val user: User, val device: String, val name: String, val client: String, var item: Item?, var at: Instant)

/** One request: its query, JSON body and who sent it (a signed-in user, or an API key acting as administrator). */
private class Call(val ex: HttpExchange, val token: String?, val user: User?, val apiKey: Boolean) {
    val query: Map<String, List<String>> = (ex.requestURI.rawQuery ?: "").split('&').filter { it.isNotEmpty() }
        .map { it.substringBefore('=').lowercase() to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        .groupBy({ it.first }, { it.second })
    fun q(name: String) = query[name.lowercase()]?.firstOrNull()?.takeIf { it.isNotEmpty() }
    fun list(name: String) = query[name.lowercase()].orEmpty().flatMap { it.split(',', '|') }.filter { it.isNotEmpty() }
    fun int(name: String) = q(name)?.toIntOrNull()
    fun bool(name: String) = q(name)?.toBooleanStrictOrNull()
    val isAdmin get() = apiKey || user?.admin == true
    val raw: JsonElement? by lazy { ex.requestBody.readBytes().decodeToString().takeIf { it.isNotBlank() }?.let { JSON.parseToJsonElement(it) } }
    val body: JsonObject get() = raw as? JsonObject ?: JsonObject(emptyMap())
}

class JellyfinStandIn(
    media: File? = null,
    private val stateFile: File? = null,
    fresh: Boolean = false,
    admin: Pair<String, String> = "admin" to "admin",
    private val log: Boolean = false,
) {
    val serverId = md5("jellyfin-stand-in:" + (media?.absolutePath ?: ""))
    private val state: State = stateFile?.takeIf { it.isFile }?.let { JSON.decodeFromString<State>(it.readText()) } ?: State().also { s ->
        if (!fresh) {
            s.wizardDone = true
            s.users += User(md5("user:" + admin.first), admin.first, admin.second, true)
            media?.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name }?.forEach { d ->
                DEFAULT_LIBRARIES[d.name]?.let { s.folders += VFolder(d.name, it, listOf(d.absolutePath)) }
            }
        }
    }
    @Volatile private var libraries: List<Item> = emptyList()
    @Volatile private var items: Map<String, Item> = emptyMap()
    private val seen = ConcurrentHashMap<String, Seen>()
    private val http = LoopbackHttp("jellyfin-stand-in") { handle(it) }
    val port get() = http.port
    val url get() = http.url

    init { rescan() }

    /** Starts listening on 127.0.0.1:[port] (0 = any free port). */
    fun start(port: Int = 0): JellyfinStandIn = apply { http.start(port) }

    fun stop() = http.stop()

    private fun rescan() {
        val libs = synchronized(state) { state.folders.toList() }.map { scanLibrary(it.name, it.type, it.paths) } + listOfNotNull(purchasedLibrary())
        items = (libs + libs.flatMap { it.descendants().toList() }).associateBy { it.id }
        libraries = libs
    }

    /** An applied purchase list's titles as the "Purchased" library: a film or show each, with no file, its store link kept as provider id CalroliaPurchased. */
    private fun purchasedLibrary(): Item? = synchronized(state) { state.purchased.values.toList() }.takeIf { it.isNotEmpty() }?.let { titles ->
        Item(md5("library:Purchased"), "Purchased", "CollectionFolder", File(""), null, "folders").apply {
            titles.forEach { t ->
                children += Item(md5("purchased:" + t.str("key")), t.str("title")!!, if (t.str("kind") == "show") "Series" else "Movie", File(""), this)
                    .also { it.providerIds = mapOf("CalroliaPurchased" to t.str("watchUrl").orEmpty()) }
            }
        }
    }

    private fun save() = synchronized(state) { stateFile?.writeText(JSON.encodeToString(State.serializer(), state)) }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath.split('/').joinToString("/") { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val method = if (ex.requestMethod == "HEAD") "GET" else ex.requestMethod
        var code = 500
        try {
            val auth = (ex.requestHeaders.getFirst("Authorization") ?: ex.requestHeaders.getFirst("X-Emby-Authorization"))
                ?.let { Regex("Token=\"?([^\",]+)").find(it)?.groupValues?.get(1) }
            val token = auth ?: ex.requestHeaders.getFirst("X-Emby-Token") ?: ex.requestHeaders.getFirst("X-MediaBrowser-Token")
                ?: Call(ex, null, null, false).let { it.q("api_key") ?: it.q("ApiKey") }
            val (user, apiKey) = synchronized(state) {
                state.tokens[token]?.let { id -> state.users.firstOrNull { it.id == id } } to state.keys.any { it.token == token }
            }
            val call = Call(ex, token, user, apiKey)
            val hit = routes.firstNotNullOfOrNull { r -> r.path.matchEntire(path)?.takeIf { r.method == method }?.let { r to it.groupValues.drop(1) } }
                ?: throw HttpError(if (routes.any { it.path.matches(path) }) 405 else 404, "no route $method $path")
            val (route, args) = hit
            val signedIn = user != null || apiKey
            val isAdmin = apiKey || user?.admin == true
            when (route.access) {
                Access.ANON -> Unit
                Access.SETUP -> if (state.wizardDone && !isAdmin) throw HttpError(401, "the startup wizard is complete")
                Access.USER -> if (!signedIn) throw HttpError(401, "sign in first")
                Access.ADMIN -> if (!signedIn) throw HttpError(401, "sign in first") else if (!isAdmin) throw HttpError(403, "administrators only")
            }
            code = when (val out = route.run(call, args)) {
                is JsonElement -> send(ex, 200, Bytes(out.toString().toByteArray(), "application/json; charset=utf-8"))
                is Bytes -> send(ex, 200, out)
                is FileReply -> sendFile(ex, out)
                else -> 204.also { ex.sendResponseHeaders(it, -1) }
            }
        } catch (e: Throwable) {
            code = (e as? HttpError)?.code ?: 500
            if (code == 500 && e !is java.io.IOException) e.printStackTrace()
            runCatching { send(ex, code, Bytes((e.message ?: e.toString()).toByteArray(), "text/plain; charset=utf-8")) }
        } finally {
            if (log) println("${ex.requestMethod} ${ex.requestURI} -> $code")
            ex.close()
        }
    }

    private fun send(ex: HttpExchange, code: Int, reply: Bytes): Int {
        ex.responseHeaders.set("Content-Type", reply.type)
        if (ex.requestMethod == "HEAD") {
            ex.responseHeaders.set("Content-Length", reply.bytes.size.toString())
            ex.sendResponseHeaders(code, -1)
        } else {
            ex.sendResponseHeaders(code, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            ex.responseBody.write(reply.bytes)
        }
        return code
    }

    /** Sends a file whole (200) or the byte range the Range header asks for (206; 416 when outside the file). */
    private fun sendFile(ex: HttpExchange, reply: FileReply): Int {
        val len = reply.file.length()
        var start = 0L
        var end = len - 1
        var code = 200
        ex.responseHeaders.set("Accept-Ranges", "bytes")
        ex.responseHeaders.set("Content-Type", reply.type)
        Regex("bytes=(\\d*)-(\\d*)").matchEntire(ex.requestHeaders.getFirst("Range")?.trim() ?: "")?.destructured?.let { (a, b) ->
            if (a.isEmpty()) start = maxOf(0, len - (b.toLongOrNull() ?: 0)) else {
                start = a.toLong()
                if (b.isNotEmpty()) end = minOf(b.toLong(), len - 1)
            }
            if (start >= len || start > end) {
                ex.responseHeaders.set("Content-Range", "bytes */$len")
                ex.sendResponseHeaders(416, -1)
                return 416
            }
            code = 206
            ex.responseHeaders.set("Content-Range", "bytes $start-$end/$len")
        }
        val n = end - start + 1
        if (ex.requestMethod == "HEAD" || n <= 0) {
            ex.responseHeaders.set("Content-Length", n.coerceAtLeast(0).toString())
            ex.sendResponseHeaders(code, -1)
            return code
        }
        ex.sendResponseHeaders(code, n)
        RandomAccessFile(reply.file, "r").use { f ->
            f.seek(start)
            val buf = ByteArray(64 * 1024)
            var left = n
            while (left > 0) {
                val r = f.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
                if (r < 0) break
                ex.responseBody.write(buf, 0, r)
                left -= r
            }
        }
        return code
    }

    // ---- what the routes answer ----

    private fun item(id: String) = items[norm(id)] ?: throw HttpError(404, "no item $id")
    private fun Call.userFor(id: String? = null): User {
        val wanted = (id ?: q("userId"))?.let(::norm)
        return synchronized(state) {
            wanted?.let { w -> state.users.firstOrNull { it.id == w } } ?: user?.takeIf { wanted == null }
                ?: state.users.firstOrNull { it.admin }.takeIf { apiKey && wanted == null }
        } ?: throw HttpError(if (wanted != null) 404 else 400, "no user")
    }
    private fun played(u: User, i: Item, keep: Boolean = false) =
        synchronized(state) { state.data["${u.id}/${i.id}"] ?: Played().also { if (keep) state.data["${u.id}/${i.id}"] = it } }
    private fun playable(i: Item) = (sequenceOf(i) + i.descendants()).filter { !it.isFolder && it.mediaType != null && it.mediaType != "Photo" }

    private fun userDto(u: User) = j(
        "Name" to u.name, "ServerId" to serverId, "Id" to u.id, "HasPassword" to u.password.isNotEmpty(),
        "HasConfiguredPassword" to u.password.isNotEmpty(), "HasConfiguredEasyPassword" to false, "EnableAutoLogin" to false,
        "Policy" to JsonObject(JSON.parseToJsonElement(POLICY).jsonObject + mapOf("EnableRemoteControlOfOtherUsers" to el(u.admin),
            "EnableContentDeletion" to el(u.admin)) + u.policy.orEmpty() + mapOf("IsAdministrator" to el(u.admin))),
    )

    /** The libraries [u]'s policy lets them reach. */
    private fun visible(u: User?): List<Item> {
        val p = u?.policy ?: return libraries
        if (p.flag("EnableAllFolders") != false) return libraries
        val ids = (p.field("EnabledFolders") as? JsonArray).orEmpty().map { norm(it.jsonPrimitive.content) }
        return libraries.filter { it.id in ids }
    }

    /** POST /Users/{id}/Policy: the last administrator keeps that role, and no administrator is disabled. */
    private fun Call.setPolicy(u: User) {
        val admin = body.flag("IsAdministrator") == true
        synchronized(state) {
            if (u.admin && !admin && state.users.count { it.admin } == 1) throw HttpError(400, "There must be at least one user in the system with administrative access.")
            if (admin && body.flag("IsDisabled") == true) throw HttpError(400, "Administrators cannot be disabled.")
            u.admin = admin
            u.policy = body
        }
        save()
    }

    private fun userData(u: User, i: Item): JsonObject {
        if (i.isFolder) {
            val all = playable(i).toList()
            val unplayed = all.count { !played(u, it).played }
            return j("PlaybackPositionTicks" to 0, "PlayCount" to 0, "IsFavorite" to false, "Played" to (all.isNotEmpty() && unplayed == 0),
                "UnplayedItemCount" to unplayed, "Key" to i.id, "ItemId" to i.id)
        }
        val p = played(u, i)
        return j("PlaybackPositionTicks" to p.position, "PlayCount" to p.playCount, "IsFavorite" to false, "Played" to p.played,
            "LastPlayedDate" to p.lastPlayed, "Key" to i.id, "ItemId" to i.id,
            "PlayedPercentage" to i.ticks?.takeIf { it > 0 && p.position > 0 }?.let { p.position * 100.0 / it })
    }

    private fun imageTag(i: Item?) = i?.takeIf { it.image != null || it.ext == "cbz" }?.let { md5(it.id + (it.image ?: it.file).lastModified()) }

    private fun dto(i: Item, u: User?, token: String?, full: Boolean = false): JsonObject {
        val series = i.ancestor("Series")
        val season = i.ancestor("Season")
        val album = if (i.type == "Audio") i.ancestor("MusicAlbum") else null
        val src = if (full && i.mediaType in setOf("Video", "Audio")) source(i, token) else null
        val artist = i.probe.tags["album_artist"] ?: i.probe.tags["artist"]
            ?: if (i.type == "MusicAlbum") i.children.firstNotNullOfOrNull { it.probe.tags["album_artist"] ?: it.probe.tags["artist"] } ?: i.parent?.name else null
        return j(
            "Name" to i.name, "ServerId" to serverId, "Id" to i.id, "Type" to i.type, "IsFolder" to i.isFolder,
            "ParentId" to i.parent?.id, "CollectionType" to i.collectionType, "MediaType" to (i.mediaType ?: "Unknown"),
            "LocationType" to "FileSystem", "Path" to i.file.path, "SortName" to i.name.lowercase(),
            "DateCreated" to Instant.ofEpochMilli(i.file.lastModified()).toString(), "ProductionYear" to i.year,
            "RunTimeTicks" to i.ticks, "Container" to i.ext.takeIf { !i.isFolder }, "CanDownload" to !i.isFolder,
            "IndexNumber" to i.index, "ParentIndexNumber" to if (i.type == "Episode") season?.index else null,
            "SeriesId" to series?.id, "SeriesName" to series?.name, "SeasonId" to season?.id, "SeasonName" to season?.name,
            "SeriesPrimaryImageTag" to imageTag(series),
            "AlbumId" to album?.id, "Album" to (album?.name ?: i.probe.tags["album"]), "AlbumPrimaryImageTag" to imageTag(album),
            "AlbumArtist" to artist, "Artists" to artist?.let { listOf(it) },
            "AlbumArtists" to artist?.let { listOf(j("Name" to it, "Id" to md5("artist:$it"))) },
            "ArtistItems" to artist?.let { listOf(j("Name" to it, "Id" to md5("artist:$it"))) },
            "Genres" to i.genres, "ProviderIds" to i.providerIds, "GenreItems" to i.genres.map { j("Name" to it, "Id" to md5("genre:$it")) },
            "ChildCount" to if (i.isFolder) i.children.size else null,
            "ImageTags" to (imageTag(i)?.let { mapOf("Primary" to it) } ?: emptyMap<String, String>()), "BackdropImageTags" to emptyList<String>(),
            "Chapters" to i.probe.chapters.takeIf { it.isNotEmpty() }?.map { (at, name) -> j("StartPositionTicks" to (at * 10_000_000).toLong(), "Name" to name,
                "ImageDateModified" to "0001-01-01T00:00:00Z") },
            "UserData" to u?.let { userData(it, i) },
            "MediaSources" to src?.let { listOf(it) }, "MediaStreams" to src?.get("MediaStreams"),
        )
    }

    /** The item's one media source; [hls] is the transcoding URL when the client can't take the file as it is. */
    private fun source(i: Item, token: String?, hls: String? = null): JsonObject {
        val probed = i.probe.streams.filter { it.str("codec_type") in setOf("video", "audio") }
        val streams = probed.mapIndexed { n, s ->
            val kind = s.str("codec_type")!!.replaceFirstChar { it.uppercase() }
            val codec = s.str("codec_name")
            val lang = (s.field("tags") as? JsonObject)?.str("language")?.takeIf { it != "und" }
            j("Codec" to codec, "Language" to lang, "Type" to kind, "Index" to n, "IsDefault" to (probed.indexOfFirst { it.str("codec_type") == s.str("codec_type") } == n),
                "IsInterlaced" to false, "IsForced" to false, "IsHearingImpaired" to false, "IsExternal" to false,
                "IsTextSubtitleStream" to false, "SupportsExternalStream" to false,
                "Width" to s.str("width")?.toIntOrNull(), "Height" to s.str("height")?.toIntOrNull(),
                "Channels" to s.str("channels")?.toIntOrNull(), "SampleRate" to s.str("sample_rate")?.toIntOrNull(),
                "ChannelLayout" to s.str("channel_layout"), "BitRate" to s.str("bit_rate")?.toIntOrNull(),
                "DisplayTitle" to listOfNotNull(if (kind == "Video") s.str("height")?.let { "${it}p" } else lang, codec?.uppercase(), s.str("channel_layout")).joinToString(" - "))
        }
        val subs = i.subtitles.mapIndexed { n, f ->
            val idx = probed.size + n
            val tags = f.name.removePrefix(i.file.nameWithoutExtension).removeSuffix(".srt").split('.').filter { it.isNotEmpty() }
            j("Codec" to "subrip", "Language" to tags.firstOrNull { it != "forced" }, "Type" to "Subtitle", "Index" to idx, "IsDefault" to false,
                "IsInterlaced" to false, "IsForced" to ("forced" in tags), "IsHearingImpaired" to false, "IsExternal" to true,
                "IsTextSubtitleStream" to true, "SupportsExternalStream" to true, "Path" to f.path, "DeliveryMethod" to "External",
                "DeliveryUrl" to "/Videos/${i.id}/${i.id}/Subtitles/$idx/0/Stream.srt" + (token?.let { "?ApiKey=$it" } ?: ""),
                "DisplayTitle" to listOfNotNull(tags.firstOrNull { it != "forced" }, "SUBRIP", "External").joinToString(" - "))
        }
        return j(
            "Protocol" to "File", "Id" to i.id, "Path" to i.file.path, "Type" to "Default", "Container" to i.ext, "Size" to i.file.length(),
            "Name" to i.name, "IsRemote" to false, "ETag" to md5(i.file.path + i.file.lastModified()), "RunTimeTicks" to i.ticks,
            "ReadAtNativeFramerate" to false, "IgnoreDts" to false, "IgnoreIndex" to false, "GenPtsInput" to false,
            "SupportsTranscoding" to (hls != null), "SupportsDirectStream" to (hls == null), "SupportsDirectPlay" to (hls == null),
            "IsInfiniteStream" to false, "RequiresOpening" to false, "RequiresClosing" to false, "RequiresLooping" to false, "SupportsProbing" to true,
            "TranscodingUrl" to hls, "TranscodingContainer" to hls?.let { "ts" }, "TranscodingSubProtocol" to if (hls != null) "hls" else "http",
            "HasSegments" to segments(i).isNotEmpty(), "MediaStreams" to streams + subs,
            "DefaultAudioStreamIndex" to streams.firstOrNull { it.str("Type") == "Audio" }?.str("Index")?.toInt(),
            "Bitrate" to bitrate(i),
        )
    }

    private fun bitrate(i: Item) = i.probe.seconds?.takeIf { it > 0 }?.let { (i.file.length() * 8 / it).toInt() }

    /**
     * POST /Items/{id}/PlaybackInfo: the file as it is, or an HLS transcoding URL for a video when the body turns direct play
     * and direct stream off (burned-in subtitles) or caps the bitrate below the file's.
     */
    private fun Call.playbackInfo(i: Item): JsonObject {
        if (i.mediaType !in setOf("Video", "Audio")) throw HttpError(400, "${i.type} is not playable")
        val session = UUID.randomUUID().toString().replace("-", "")
        val cap = body.long("MaxStreamingBitrate") ?: q("MaxStreamingBitrate")?.toLongOrNull()
        val noDirect = body.flag("EnableDirectPlay") == false && body.flag("EnableDirectStream") == false
        val transcode = i.mediaType == "Video" && (noDirect || (cap != null && (bitrate(i) ?: 0) > cap))
        val burn = body.long("SubtitleStreamIndex")?.takeIf { transcode && body.flag("AlwaysBurnInSubtitleWhenTranscoding") == true }
        val hls = if (!transcode) null else "/videos/${i.id}/master.m3u8?MediaSourceId=${i.id}&PlaySessionId=$session&VideoCodec=h264&AudioCodec=aac" +
            (cap?.let { "&VideoBitrate=$it" } ?: "") + (burn?.let { "&SubtitleStreamIndex=$it&SubtitleMethod=Encode" } ?: "") + (token?.let { "&ApiKey=$it" } ?: "")
        return j("MediaSources" to listOf(source(i, token, hls)), "PlaySessionId" to session)
    }

    /** The HLS "transcode": a VOD playlist whose one segment is the file itself. */
    private fun Call.hlsPlaylist(i: Item): Bytes {
        val key = (q("ApiKey") ?: q("api_key"))?.let { "&ApiKey=$it" } ?: ""
        val seconds = i.probe.seconds ?: 0.0
        val text = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:${Math.ceil(seconds).toInt()}\n" +
            "#EXT-X-MEDIA-SEQUENCE:0\n#EXTINF:$seconds,\nstream.${i.ext}?static=true&MediaSourceId=${i.id}$key\n#EXT-X-ENDLIST\n"
        return Bytes(text.toByteArray(), "application/vnd.apple.mpegurl")
    }

    /** Intro/credits segments: the item's chapters of those names, once the Intro Skipper plugin is installed. */
    private fun segments(i: Item): List<JsonObject> {
        if (synchronized(state) { CATALOG[1].second !in state.plugins }) return emptyList()
        val ch = i.probe.chapters
        return ch.mapIndexedNotNull { n, (at, name) ->
            val type = SEGMENTS[name.lowercase()] ?: return@mapIndexedNotNull null
            val end = ch.getOrNull(n + 1)?.first ?: i.probe.seconds ?: at
            j("Id" to md5("${i.id}/$n"), "ItemId" to i.id, "Type" to type, "StartTicks" to (at * 10_000_000).toLong(), "EndTicks" to (end * 10_000_000).toLong())
        }
    }

    /** GET /Items and its relatives: scope, filters, sort and paging as Jellyfin reads them. */
    private fun Call.query(u: User, scope: List<Item>? = null): JsonObject {
        val parent = q("ParentId")?.let(::item)?.also { if (it.root !in visible(u)) throw HttpError(404, "no item ${it.id}") }
        var found: List<Item> = scope ?: q("Ids")?.let { list("Ids").map(::item) } ?: when {
            parent != null -> if (bool("Recursive") == true) parent.descendants().toList() else parent.children
            bool("Recursive") == true -> visible(u).flatMap { it.descendants().toList() }
            else -> visible(u)
        }
        fun has(name: String, value: String?) = list(name).let { l -> l.isEmpty() || l.any { it.equals(value, ignoreCase = true) } }
        found = found.filter { has("IncludeItemTypes", it.type) && has("MediaTypes", it.mediaType) }
        list("ExcludeItemTypes").let { ex -> found = found.filter { i -> ex.none { it.equals(i.type, true) } } }
        list("Genres").takeIf { it.isNotEmpty() }?.let { g -> found = found.filter { i -> i.genres.any { x -> g.any { it.equals(x, true) } } } }
        q("NameStartsWith")?.let { s -> found = found.filter { it.name.startsWith(s, ignoreCase = true) } }
        q("SeriesId")?.let { s -> found = found.filter { it.ancestor("Series")?.id == norm(s) } }
        bool("HasTmdbId")?.let { want -> found = found.filter { ("Tmdb" in it.providerIds) == want } }
        val isPlayed = { i: Item -> if (i.isFolder) playable(i).let { p -> p.any() && p.all { played(u, it).played } } else played(u, i).played }
        bool("IsPlayed")?.let { want -> found = found.filter { isPlayed(it) == want } }
        // The favorite and likes filters always give an empty list here, since no favorites are
        // kept, whereas Jellyfin returns the items the user has marked.
        for (f in list("Filters")) found = when (f.lowercase()) {
            "isresumable" -> found.filter { !it.isFolder && played(u, it).position > 0 }
            "isplayed" -> found.filter(isPlayed)
            "isunplayed" -> found.filter { !isPlayed(it) }
            "isfolder" -> found.filter { it.isFolder }
            "isnotfolder" -> found.filter { !it.isFolder }
            "isfavorite", "likes", "isfavoriteorlikes" -> emptyList()
            else -> found
        }
        val sorts = list("SortBy")
        if (sorts.any { it.equals("Random", true) }) found = found.shuffled()
        else if (sorts.isNotEmpty()) {
            val keys = sorts.map { s ->
                when (s.lowercase()) {
                    "datecreated" -> { i: Item -> i.file.lastModified() }
                    "dateplayed" -> { i: Item -> played(u, i).lastPlayed ?: "" }
                    "premieredate", "productionyear" -> { i: Item -> i.year ?: 0 }
                    "runtime" -> { i: Item -> i.ticks ?: 0L }
                    "indexnumber" -> { i: Item -> i.index ?: Int.MAX_VALUE }
                    "parentindexnumber" -> { i: Item -> i.ancestor("Season")?.index ?: 0 }
                    "album" -> { i: Item -> i.ancestor("MusicAlbum")?.name ?: "" }
                    "playcount" -> { i: Item -> played(u, i).playCount }
                    "isplayed", "isunplayed" -> { i: Item -> isPlayed(i) }
                    "isfolder" -> { i: Item -> i.isFolder }
                    else -> { i: Item -> i.name.lowercase() }
                }
            }
            // Each key takes its own SortOrder; a key without one takes the first, as Jellyfin does.
            val orders = list("SortOrder")
            found = found.sortedWith(keys.mapIndexed { n, k ->
                compareBy<Item> { k(it) as Comparable<*> }.let { c -> if (orders.getOrElse(n) { orders.firstOrNull() }.equals("Descending", true)) c.reversed() else c }
            }.reduce { a, b -> a.then(b) })
        }
        val start = int("StartIndex") ?: 0
        val shown = found.drop(start).let { l -> int("Limit")?.let { l.take(it) } ?: l }
        val full = list("Fields").any { it.equals("MediaSources", true) }
        return page(shown.map { dto(it, u, token, full) }, found.size, start)
    }

    private fun nextUp(u: User, seriesId: String?): List<Item> = libraries.flatMap { it.descendants().filter { s -> s.type == "Series" }.toList() }
        .filter { seriesId == null || it.id == norm(seriesId) }
        .mapNotNull { s ->
            val eps = s.descendants().filter { it.type == "Episode" }.toList()
            val last = eps.indexOfLast { played(u, it).played }
            if (last < 0) null else eps.drop(last + 1).firstOrNull { !played(u, it).played }
        }

    /** A playback report: start stamps the time, progress keeps the position, stop past 90 % marks the item played. */
    private fun Call.report(kind: String) {
        val i = item(body.str("ItemId") ?: throw HttpError(400, "no ItemId"))
        val u = userFor()
        val at = (body.field("PositionTicks") as? JsonPrimitive)?.longOrNull
        synchronized(state) {
            val p = played(u, i, keep = true)
            p.lastPlayed = Instant.now().toString()
            if (at != null) p.position = at
            val ticks = i.ticks ?: 0
            if (kind == "stop" && at != null && ticks > 0) when {
                at >= ticks * 9 / 10 -> { p.played = true; p.playCount++; p.position = 0 }
                at < ticks / 20 -> p.position = 0
            }
        }
        save()
        val auth = ex.requestHeaders.getFirst("Authorization") ?: ex.requestHeaders.getFirst("X-Emby-Authorization") ?: ""
        fun part(key: String) = Regex("\\b$key=\"([^\"]*)\"").find(auth)?.groupValues?.get(1)?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty()
        // Only devices that have sent a playback report get an entry, so GET /Sessions lists
        // nothing for a client that has only signed in; Jellyfin opens a session for a device when
        // it authenticates.
        seen[token.orEmpty()] = Seen(u, part("DeviceId"), part("Device"), part("Client"), i.takeIf { kind != "stop" }, Instant.now())
    }

    /** POST /UserItems/{id}/UserData: sets what the body gives of position, play count, played and last played. */
    private fun Call.setUserData(u: User, i: Item): JsonObject {
        synchronized(state) {
            played(u, i, keep = true).apply {
                body.long("PlaybackPositionTicks")?.let { position = it }
                (body.field("PlayCount") as? JsonPrimitive)?.intOrNull?.let { playCount = it }
                body.flag("Played")?.let { played = it }
                body.str("LastPlayedDate")?.let { lastPlayed = instant(it) }
            }
        }
        save()
        return userData(u, i)
    }

    private fun markPlayed(id: String, u: User, value: Boolean, at: String? = null): JsonObject {
        val i = item(id)
        synchronized(state) {
            playable(i).forEach { p ->
                played(u, p, keep = true).apply {
                    if (value && !played) playCount++
                    played = value
                    position = 0
                    if (value) lastPlayed = at?.let(::instant) ?: Instant.now().toString()
                }
            }
        }
        save()
        return userData(u, i)
    }

    /** As Jellyfin does: the current password is checked unless an administrator sets someone else's. */
    private fun Call.password(u: User) {
        val self = user?.id == u.id
        if (!self && !isAdmin) throw HttpError(403, "not your account")
        synchronized(state) {
            if (body.flag("ResetPassword") == true) u.password = ""
            else {
                if ((self || !isAdmin) && body.str("CurrentPw").orEmpty() != u.password) throw HttpError(403, "Invalid user or password entered.")
                u.password = body.str("NewPw").orEmpty()
            }
        }
        save()
    }

    private fun Call.authenticate(): JsonObject {
        val name = body.str("Username").orEmpty()
        val pw = body.str("Pw").orEmpty()
        val u = synchronized(state) { state.users.firstOrNull { it.name.equals(name, ignoreCase = true) && it.password == pw } }
            ?.takeIf { it.policy?.flag("IsDisabled") != true } ?: throw HttpError(401, "wrong user name or password")
        val token = UUID.randomUUID().toString().replace("-", "")
        synchronized(state) { state.tokens[token] = u.id }
        save()
        // Jellyfin's authentication result also carries a SessionInfo object; this one holds only
        // the user, the token and the server id.
        return j("User" to userDto(u), "AccessToken" to token, "ServerId" to serverId)
    }

    /**
     * Version, product name and operating system are fixed values here, whereas Jellyfin reports
     * its own build and the system it runs on.
     */
    private fun publicInfo() = j("LocalAddress" to url, "ServerName" to (state.startup.str("ServerName") ?: "Jellyfin stand-in"), "Version" to "10.11.0", "ProductName" to "Jellyfin Server",
        "OperatingSystem" to "Linux", "Id" to serverId, "StartupWizardCompleted" to state.wizardDone)

    private fun streamOf(id: String): FileReply {
        val i = item(id)
        if (i.isFolder) throw HttpError(400, "a folder has no stream")
        val type = when (i.ext) {
            "mp4", "m4v" -> "video/mp4"; "mkv" -> "video/x-matroska"; "webm" -> "video/webm"; "mov" -> "video/quicktime"
            "mp3" -> "audio/mpeg"; "m4a", "m4b" -> "audio/mp4"; "flac" -> "audio/flac"; "ogg", "opus" -> "audio/ogg"
            "jpg", "jpeg" -> "image/jpeg"; "png" -> "image/png"; "cbz" -> "application/vnd.comicbook+zip"
            else -> "application/octet-stream"
        }
        return FileReply(i.file, type)
    }

    private fun packageDto(p: Triple<String, String, String>) = j("name" to p.first, "description" to "${p.first} plugin",
        "overview" to "${p.first} plugin", "owner" to "jellyfin", "category" to p.third, "guid" to p.second,
        "versions" to listOf(j("version" to "1.0.0.0", "VersionNumber" to "1.0.0.0", "changelog" to "", "targetAbi" to "10.11.0.0",
            "sourceUrl" to "", "checksum" to "", "timestamp" to "2025-01-01T00:00:00Z", "repositoryName" to "Jellyfin Stable", "repositoryUrl" to "")))

    private val routes: List<Route> = run {
        val r = mutableListOf<Route>()
        fun on(method: String, path: String, access: Access, run: Call.(List<String>) -> Any?) {
            r += Route(method, Regex(path.replace("{}", "([^/]+)"), RegexOption.IGNORE_CASE), access, run)
        }
        // system and startup wizard
        on("GET", "/System/Info/Public", Access.ANON) { publicInfo() }
        on("GET", "/System/Info", Access.USER) {
            // The data and cache paths are empty strings and CanSelfRestart is always false here,
            // whereas Jellyfin reports its real folders.
            JsonObject(publicInfo() + j("HasPendingRestart" to false, "IsShuttingDown" to false, "SupportsLibraryMonitor" to true,
                "WebSocketPortNumber" to port, "CanSelfRestart" to false, "ProgramDataPath" to "", "CachePath" to ""))
        }
        on("GET", "/Startup/Configuration", Access.SETUP) { state.startup }
        on("POST", "/Startup/Configuration", Access.SETUP) { synchronized(state) { state.startup = JsonObject(state.startup + body) }; save() }
        on("GET", "/Startup/User", Access.SETUP) {
            val u = synchronized(state) { state.users.firstOrNull() ?: User(md5("user:jellyfin"), "jellyfin", "", true).also { state.users += it } }
            j("Name" to u.name, "Password" to u.password)
        }
        on("POST", "/Startup/User", Access.SETUP) {
            synchronized(state) {
                val u = state.users.firstOrNull() ?: User(md5("user:" + body.str("Name")), "", "", true).also { state.users += it }
                u.name = body.str("Name") ?: u.name
                u.password = body.str("Password").orEmpty()
            }
            save()
        }
        on("POST", "/Startup/Complete", Access.SETUP) { synchronized(state) { state.wizardDone = true }; save() }
        // users and keys
        on("POST", "/Users/AuthenticateByName", Access.ANON) { authenticate() }
        on("GET", "/Users/Me", Access.USER) { userDto(user ?: throw HttpError(400, "an API key is no user")) }
        on("GET", "/Users", Access.ADMIN) { JsonArray(synchronized(state) { state.users.toList() }.map(::userDto)) }
        on("POST", "/Users/New", Access.ADMIN) {
            val name = body.str("Name")?.takeIf { it.isNotBlank() } ?: throw HttpError(400, "no Name")
            val u = synchronized(state) {
                if (state.users.any { it.name.equals(name, true) }) throw HttpError(400, "user $name already exists")
                User(UUID.randomUUID().toString().replace("-", ""), name, body.str("Password").orEmpty(), false).also { state.users += it }
            }
            save()
            userDto(u)
        }
        on("POST", "/Users/Password", Access.USER) { password(userFor()) }
        on("POST", "/Users/{}/Password", Access.USER) { (id) -> password(userFor(id)) }
        on("POST", "/Users/{}/Policy", Access.ADMIN) { (id) -> setPolicy(userFor(id)) }
        on("GET", "/Users/Public", Access.ANON) {
            JsonArray(synchronized(state) { state.users.toList() }
                .filter { !state.wizardDone || (it.policy?.flag("IsHidden") != true && it.policy?.flag("IsDisabled") != true) }.map(::userDto))
        }
        on("GET", "/Users/{}", Access.USER) { (id) -> userDto(userFor(id)) }
        on("DELETE", "/Users/{}", Access.ADMIN) { (id) ->
            val u = userFor(id)
            // Any user may be deleted here, the last administrator included, and their tokens go
            // with them; Jellyfin refuses to delete the last administrator.
            synchronized(state) { state.users.remove(u); state.tokens.values.removeAll { it == u.id } }
            save()
        }
        on("GET", "/Auth/Keys", Access.ADMIN) {
            page(synchronized(state) { state.keys.toList() }.map { k ->
                j("Id" to k.id, "AccessToken" to k.token, "AppName" to k.app, "AppVersion" to "", "DeviceId" to "", "DeviceName" to "",
                    "UserId" to "00000000000000000000000000000000", "IsActive" to true, "DateCreated" to k.created, "DateLastActivity" to k.created)
            })
        }
        on("POST", "/Auth/Keys", Access.ADMIN) {
            val app = q("app") ?: throw HttpError(400, "no app")
            synchronized(state) { state.keys += ApiKey((state.keys.maxOfOrNull { it.id } ?: 0) + 1, UUID.randomUUID().toString().replace("-", ""), app, Instant.now().toString()) }
            save()
        }
        // libraries and configuration
        on("GET", "/Library/VirtualFolders", Access.ADMIN) {
            JsonArray(synchronized(state) { state.folders.toList() }.map { f ->
                j("Name" to f.name, "Locations" to f.paths, "CollectionType" to f.type, "ItemId" to md5("library:${f.name}"), "RefreshStatus" to "Idle")
            })
        }
        on("POST", "/Library/VirtualFolders", Access.ADMIN) {
            val name = q("name") ?: throw HttpError(400, "no name")
            val bodyPaths = (body.field("LibraryOptions") as? JsonObject)?.field("PathInfos")?.jsonArray.orEmpty()
                .mapNotNull { (it as? JsonObject)?.str("Path") }
            synchronized(state) {
                if (state.folders.any { it.name.equals(name, true) }) throw HttpError(400, "a library named $name already exists")
                state.folders += VFolder(name, q("collectionType"), (query["paths"].orEmpty() + bodyPaths).distinct())
            }
            save()
            rescan()
        }
        // The rescan finishes before the reply, so new files show at once, whereas Jellyfin queues
        // a library scan as a background task and answers straight away.
        on("POST", "/Library/Refresh", Access.ADMIN) { rescan() }
        // Only the encoding configuration exists here and any other key gives 404, although
        // Jellyfin serves several named configurations, such as network.
        on("GET", "/System/Configuration/{}", Access.ADMIN) { (key) ->
            if (!key.equals("encoding", true)) throw HttpError(404, "no configuration $key")
            state.encoding
        }
        on("POST", "/System/Configuration/{}", Access.ADMIN) { (key) ->
            if (!key.equals("encoding", true)) throw HttpError(404, "no configuration $key")
            synchronized(state) { state.encoding = body }
            save()
        }
        // browsing
        on("GET", "/(?:UserViews|Users/{}/Views)", Access.USER) { args -> val u = userFor(args.firstOrNull()?.ifEmpty { null }); page(visible(u).map { dto(it, u, token) }) }
        on("GET", "/(?:Items|Users/{}/Items)", Access.USER) { args -> query(userFor(args.firstOrNull()?.ifEmpty { null })) }
        on("GET", "/Items/{}", Access.USER) { (id) -> dto(item(id), userFor(), token, full = true) }
        on("GET", "/Users/{}/Items/{}", Access.USER) { (uid, id) -> dto(item(id), userFor(uid), token, full = true) }
        on("GET", "/UserItems/Resume", Access.USER) {
            val u = userFor()
            query(u, visible(u).flatMap { playable(it).filter { i -> played(u, i).let { p -> p.position > 0 && !p.played } }.toList() }
                .sortedByDescending { played(u, it).lastPlayed.orEmpty() })
        }
        on("POST", "/UserItems/{}/UserData", Access.USER) { (id) -> setUserData(userFor(), item(id)) }
        on("GET", "/Shows/NextUp", Access.USER) { val u = userFor(); query(u, nextUp(u, q("SeriesId"))) }
        on("GET", "/Shows/{}/Episodes", Access.USER) { (id) ->
            val u = userFor()
            val season = q("SeasonId")?.let(::norm)
            val number = int("Season")
            query(u, item(id).descendants().filter { e ->
                e.type == "Episode" && (season == null || e.ancestor("Season")?.id == season) && (number == null || e.ancestor("Season")?.index == number)
            }.toList())
        }
        on("GET", "/Genres", Access.USER) {
            val scope = q("ParentId")?.let { item(it).descendants() } ?: libraries.asSequence().flatMap { it.descendants() }
            val types = list("IncludeItemTypes")
            val names = scope.filter { i -> types.isEmpty() || types.any { it.equals(i.type, true) } }.filter { !it.isFolder }.flatMap { it.genres }.distinct().sorted().toList()
            page(names.map { j("Name" to it, "ServerId" to serverId, "Id" to md5("genre:$it"), "Type" to "Genre", "IsFolder" to true) })
        }
        // playback
        for (m in listOf("GET", "POST")) on(m, "/Items/{}/PlaybackInfo", Access.USER) { (id) -> playbackInfo(item(id)) }
        on("GET", "/Videos/{}/master\\.m3u8", Access.USER) { (id) -> hlsPlaylist(item(id)) }
        // Every stream and universal request returns the file unchanged, with byte ranges,
        // whatever codec or container the query asks for; Jellyfin remuxes or transcodes when
        // those differ from the file.
        on("GET", "/(?:Videos|Audio)/{}/(?:stream|universal)(?:\\.\\w+)?", Access.USER) { (id) -> streamOf(id) }
        on("GET", "/Items/{}/Download", Access.USER) { (id) ->
            streamOf(id).also { ex.responseHeaders.set("Content-Disposition", "attachment; filename=\"${it.file.name}\"") }
        }
        on("GET", "/Videos/{}/{}/Subtitles/{}(?:/\\d+)?/Stream\\.(\\w+)", Access.USER) { (id, _, index, format) ->
            val i = item(id)
            val f = i.subtitles.getOrNull((index.toIntOrNull() ?: -1) - i.probe.streams.count { it.str("codec_type") in setOf("video", "audio") })
                ?: throw HttpError(404, "no subtitle stream $index")
            if (!format.equals("srt", true)) throw HttpError(400, "this stand-in serves subtitles as srt only")
            Bytes(f.readBytes(), "application/x-subrip; charset=utf-8")
        }
        on("GET", "/Items/{}/Images/{}(?:/\\d+)?", Access.ANON) { (id, type) ->
            val i = item(id)
            // Only the Primary image is served and other types such as Backdrop or Logo give 404,
            // whereas Jellyfin serves them when the item has them.
            val bytes = (if (type.equals("Primary", true)) i.imageBytes() else null) ?: throw HttpError(404, "no $type image")
            Bytes(bytes, if (bytes.size > 3 && bytes[1] == 'P'.code.toByte()) "image/png" else "image/jpeg")
        }
        on("POST", "/Sessions/Playing", Access.USER) { report("start") }
        on("POST", "/Sessions/Playing/Progress", Access.USER) { report("progress") }
        on("POST", "/Sessions/Playing/Stopped", Access.USER) { report("stop") }
        on("POST", "/Sessions/Playing/Ping", Access.USER) { }
        on("POST", "/Sessions/Logout", Access.USER) { synchronized(state) { state.tokens.remove(token) }; save() }
        on("GET", "/Sessions", Access.USER) {
            val since = int("ActiveWithinSeconds")?.let { Instant.now().minusSeconds(it.toLong()) } ?: Instant.MIN
            JsonArray(seen.values.filter { (isAdmin || it.user.id == user?.id) && it.at.isAfter(since) }.map { s ->
                j("Id" to md5(s.device + s.user.id), "UserId" to s.user.id, "UserName" to s.user.name, "Client" to s.client, "DeviceId" to s.device,
                    "DeviceName" to s.name, "LastActivityDate" to s.at.toString(), "LastPlaybackCheckIn" to s.at.toString(), "IsActive" to true,
                    "NowPlayingItem" to s.item?.let { dto(it, s.user, null) }, "PlayableMediaTypes" to listOf("Video", "Audio"),
                    "SupportsMediaControl" to false, "SupportsRemoteControl" to false, "HasCustomDeviceName" to false,
                    "SupportedCommands" to emptyList<String>(), "ServerId" to serverId)
            })
        }
        on("POST", "/UserPlayedItems/{}", Access.USER) { (id) -> markPlayed(id, userFor(), true, q("DatePlayed")) }
        on("DELETE", "/UserPlayedItems/{}", Access.USER) { (id) -> markPlayed(id, userFor(), false) }
        on("POST", "/Users/{}/PlayedItems/{}", Access.USER) { (uid, id) -> markPlayed(id, userFor(uid), true) }
        on("DELETE", "/Users/{}/PlayedItems/{}", Access.USER) { (uid, id) -> markPlayed(id, userFor(uid), false) }
        on("GET", "/MediaSegments/{}", Access.USER) { (id) -> page(segments(item(id))) }
        // remote subtitles, once Open Subtitles is installed: one find per language, fetched as an .srt beside the file
        on("GET", "/Items/{}/RemoteSearch/Subtitles/{}", Access.ADMIN) { (id, lang) ->
            val i = item(id)
            val on = synchronized(state) { CATALOG[0].second in state.plugins } && i.mediaType == "Video" && lang.matches(Regex("[a-z]{3}"))
            JsonArray(listOfNotNull(j("Id" to "${i.id}-$lang", "Name" to "${i.name}.$lang.srt", "ProviderName" to CATALOG[0].first,
                "ThreeLetterISOLanguageName" to lang, "Format" to "srt", "DownloadCount" to 1, "IsHashMatch" to false).takeIf { on }))
        }
        on("POST", "/Items/{}/RemoteSearch/Subtitles/{}", Access.ADMIN) { (id, find) ->
            val i = item(id)
            val lang = Regex("${i.id}-([a-z]{3})").matchEntire(find)?.groupValues?.get(1) ?: throw HttpError(404, "no subtitle $find")
            // This download writes a two-second placeholder cue holding the item's name beside the
            // media file, whereas Jellyfin fetches the subtitle text from the provider.
            File(i.file.parentFile, "${i.file.nameWithoutExtension}.$lang.srt").writeText("1\n00:00:00,000 --> 00:00:02,000\n${i.name}\n")
            rescan()
        }
        // server plugins
        on("GET", "/Plugins", Access.ADMIN) {
            JsonArray(CATALOG.filter { it.second in synchronized(state) { state.plugins.toList() } }.map { p ->
                j("Name" to p.first, "Version" to "1.0.0.0", "Description" to "${p.first} plugin", "Id" to p.second, "CanUninstall" to true,
                    "HasImage" to false, "Status" to "Active")
            })
        }
        on("DELETE", "/Plugins/{}(?:/[^/]+)?", Access.ADMIN) { (id) -> synchronized(state) { state.plugins.remove(norm(id)) }; save() }
        on("GET", "/Packages", Access.ADMIN) { JsonArray(CATALOG.map(::packageDto)) }
        on("GET", "/Repositories", Access.ADMIN) { state.repos }
        on("POST", "/Repositories", Access.ADMIN) { synchronized(state) { state.repos = raw as? JsonArray ?: throw HttpError(400, "a list of repositories") }; save() }
        on("POST", "/Packages/Installed/{}", Access.ADMIN) { (name) ->
            val guid = q("assemblyGuid")?.let(::norm)
            val p = CATALOG.firstOrNull { it.second == guid || it.first.equals(name.replace('+', ' '), true) } ?: throw HttpError(404, "no package $name")
            // Installing only records the guid, and the plugin counts as active at once; Jellyfin
            // downloads the package and loads it after a server restart.
            synchronized(state) { if (p.second !in state.plugins) state.plugins += p.second }
            save()
        }
        // Calrolia's own route (not Jellyfin's): the purchase list, checked (apply=false) or kept by title key (apply=true)
        on("POST", "/calrolia/purchases/import", Access.ADMIN) {
            fun refuse(why: String): Nothing = throw HttpError(400, j("message" to why).toString())
            val titles = (body.field("titles") as? JsonArray ?: refuse("The list has no titles.")).map { it as? JsonObject ?: refuse("A title is not an object.") }
            val keyed = titles.associateBy { t -> t.str("key")?.takeIf { it.isNotBlank() && !t.str("title").isNullOrBlank() } ?: refuse("A title has no key or name.") }
            val fresh = synchronized(state) { keyed.keys.count { it !in state.purchased } }
            if (bool("apply") == true) synchronized(state) { state.purchased += keyed }.also { save(); rescan() }
            j("message" to if (bool("apply") == true) "Purchased now holds ${state.purchased.size} titles ($fresh new)."
                else "The list has ${keyed.size} titles, $fresh of them new; nothing was changed.")
        }
        r
    }
}

private fun setting(name: String): String? =
    System.getProperty("jellyfin.standin.${name.lowercase()}") ?: System.getenv("JELLYFIN_STANDIN_$name")

/** Starts the stand-in from its settings (see the top of this file) and prints its address. */
fun main() {
    val media = File(setting("MEDIA") ?: "target/sample-media").absoluteFile
    if (!media.isDirectory) System.err.println("no media folder $media: run stubs/make-sample-media.sh $media first (or set JELLYFIN_STANDIN_MEDIA)")
    val admin = (setting("ADMIN") ?: "admin:admin").split(':', limit = 2)
    val server = JellyfinStandIn(media, setting("STATE")?.let(::File), setting("FRESH").toBoolean(), admin[0] to admin.getOrElse(1) { "" }, log = true)
        .start(setting("PORT")?.toInt() ?: 8096)
    println("Jellyfin stand-in at ${server.url} over $media (server id ${server.serverId})")
}
