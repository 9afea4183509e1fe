package com.calrolia.desktop

import androidx.compose.runtime.MutableState
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.SubtitleTrack
import com.calrolia.tv.data.headersForSameOrigin
import com.calrolia.tv.offline.OfflinePlaybackRepository
import com.calrolia.tv.player.SubtitleChoice
import com.calrolia.tv.player.SubtitleSelection
import com.calrolia.tv.player.burnInSubtitleChoices
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Codecs whose server sidecar is fetched as-is rather than through the server's
 *  Stream.srt conversion (see [fetchSanitizedSrt]). */
private val nativeSrtCodecs: Set<String> = emptySet()

/**
 * The desktop subtitle menu: the target's sidecar tracks, then the choices from
 * [burnInSubtitleChoices], then a "Search for subtitles..." row when [canSearch].
 */
fun desktopSubtitleChoices(target: PlaybackTarget, canSearch: Boolean): List<SubtitleChoice> {
    // Sidecar rows use the server index as their id, and the search row uses a fixed id. The order
    // is sidecars, then burn-in choices, then search.
    val choices = target.subtitles.map { SubtitleChoice(it.serverIndex.toString(), it.label) } +
        burnInSubtitleChoices(target) +
        if (canSearch) {
            listOf(SubtitleChoice("calrolia:search-subtitles", "Search for subtitles..."))
        } else {
            emptyList()
        }

    return choices
}

/**
 * Proxy everything that is not a local file through [LoopbackStreamProxy], so its URL never
 * meets libVLC whole.
 */
fun shouldProxy(target: PlaybackTarget): Boolean =
    !OfflinePlaybackRepository.isLocal(target)

/**
 * The bare file path of a LOCAL target. Precondition: [OfflinePlaybackRepository.isLocal]; a
 * violation fails loudly rather than handing libVLC a remote URL.
 */
fun localFileUri(target: PlaybackTarget): String {
    // The message shows only the URL scheme, so the rest of the remote URL stays out of the
    // exception text.
    check(OfflinePlaybackRepository.isLocal(target)) {
        "localFileUri was handed a REMOTE target (${target.streamUrl.substringBefore("://")}...). " +
            "That URL must go through LoopbackStreamProxy so its credential rides a header - " +
            "see review item #15."
    }
    return target.streamUrl
}

/** Whether a subtitle URL is a local file (offline download) rather than a server URL. */
fun isLocalSubtitle(url: String): Boolean = url.startsWith("file:", ignoreCase = true)

/**
 * Fetch a subtitle track as SRT text for libVLC: a server track whose codec is not in
 * [nativeSrtCodecs] comes down as the server's Stream.srt conversion, a UTF-8 BOM is skipped,
 * and ASS/SSA text is converted to SRT.
 */
suspend fun fetchSanitizedSrt(sub: SubtitleTrack, headers: Map<String, String>): String =
    withContext(Dispatchers.IO) {
        // Local files and codecs in [nativeSrtCodecs] are read as-is; every other server
        // track goes through its Stream.srt sidecar.
        val url = when {
            // With nativeSrtCodecs empty, every server track is rewritten to its Stream.srt
            // sidecar, whatever its codec. The codec is lowercased before the lookup.
            !isLocalSubtitle(sub.url) && sub.codec.lowercase() !in nativeSrtCodecs -> srtSidecarUrl(sub.url)
            else -> sub.url
        }
        val raw = fetchSubtitleBytes(
            url,
            // Credentials are only sent to the track's own origin.
            headers = headersForSameOrigin(url, sub.url, headers),
        )
        // Skip a UTF-8 BOM (0xEF 0xBB 0xBF) before decoding.
        val bom = raw.size >= 3 && raw[0] == 0xEF.toByte() && raw[1] == 0xBB.toByte() && raw[2] == 0xBF.toByte()
        // Kotlin's decodeToString replaces invalid UTF-8 with U+FFFD rather than throwing.
        val text = raw.decodeToString(if (bom) 3 else 0, raw.size)
        // The ASS check sees the text with any BOM already removed.
        if (looksLikeAdvancedSubStation(text)) assToSrt(text) else text
    }

/**
 * Fetch a subtitle's bytes with connect and read timeouts, capped at 16 MiB.
 */
fun fetchSubtitleBytes(
    url: String,
    connectTimeoutMs: Int = 10_000,
    readTimeoutMs: Int = 20_000,
    headers: Map<String, String> = emptyMap(),
): ByteArray {
    val conn = URL(url).openConnection().apply {
        this.connectTimeout = connectTimeoutMs
        this.readTimeout = readTimeoutMs
        // Request properties must be set before the connection opens. Reading inputStream below
        // opens it.
        headers.forEach { (name, value) -> setRequestProperty(name, value) }
    }
    // use closes the stream even when readAtMost throws at the cap.
    return conn.inputStream.use { readAtMost(it, 16 * 1024 * 1024) }
}

/** Read a stream fully, failing with an [IOException] once more than [cap] bytes arrive. */
fun readAtMost(stream: InputStream, cap: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(65536)
    while (true) {
        val n = stream.read(buffer)
        if (n < 0) break
        // The size is checked before writing, so the buffer never holds more than cap bytes, and a
        // stream of exactly cap bytes is accepted. With cap 16,777,216, a read bringing the total
        // to 16,777,217 throws.
        if (out.size() + n > cap) throw IOException("the subtitle is larger than $cap bytes")
        out.write(buffer, 0, n)
    }
    return out.toByteArray()
}

/** The subtitle fetch's connect and read timeouts in milliseconds. */
fun shippedSubtitleTimeoutsMs(): Pair<Int, Int> = 10_000 to 20_000

/** Rewrites a `.../Stream.<ext>` subtitle URL to `.../Stream.srt`, keeping its query. */
fun srtSidecarUrl(url: String): String {
    // The query is split off first, so a "/Stream." inside it is never matched.
    val q = url.indexOf('?')
    val path = if (q >= 0) url.substring(0, q) else url
    val idx = path.lastIndexOf("/Stream.")
    if (idx < 0) return url  // not a sidecar subtitle
    // Only the last "/Stream." in the path is replaced. For example, ".../Stream.ass?x=1" becomes
    // ".../Stream.srt?x=1".
    return path.substring(0, idx) + "/Stream.srt" + if (q >= 0) url.substring(q) else ""
}
internal fun readPlayingId(state: MutableState<String?>): String? = state.value

private fun MutableState<String?>.writePlayingId(value: String?) {
    this.value = value
}
private fun readDecision(state: MutableState<NextUpDecision>): NextUpDecision = state.value

private fun MutableState<NextUpDecision>.writeDecision(value: NextUpDecision) {
    this.value = value
}
private fun readNextUp(state: MutableState<NextUpInfo?>): NextUpInfo? = state.value

private fun MutableState<NextUpInfo?>.writeNextUp(value: NextUpInfo?) {
    this.value = value
}
internal fun readTarget(state: MutableState<PlaybackTarget?>): PlaybackTarget? = state.value

internal fun MutableState<PlaybackTarget?>.writeTarget(value: PlaybackTarget?) {
    this.value = value
}
private fun readError(state: MutableState<String?>): String? = state.value

internal fun MutableState<String?>.writeError(value: String?) {
    this.value = value
}
private fun readRetries(state: MutableState<Int>): Int = state.value

private fun MutableState<Int>.writeRetries(value: Int) {
    this.value = value
}
internal fun readSelection(state: MutableState<SubtitleSelection?>): SubtitleSelection? = state.value

internal fun MutableState<SubtitleSelection?>.writeSelection(value: SubtitleSelection?) {
    this.value = value
}
internal fun readResumeFromMs(state: MutableState<Long>): Long = state.value

internal fun MutableState<Long>.writeResumeFromMs(value: Long) {
    this.value = value
}
private fun readShowBurnInNotice(state: MutableState<Boolean>): Boolean = state.value

private fun MutableState<Boolean>.writeShowBurnInNotice(value: Boolean) {
    this.value = value
}
