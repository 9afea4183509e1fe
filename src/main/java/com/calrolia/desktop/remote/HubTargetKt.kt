package com.calrolia.desktop.remote

import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URI
import java.net.URL
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Jellyfin's default HTTP port (and the fallback when a URL carries no usable port). */
const val DEFAULT_JELLYFIN_PORT: Int = 8096

private const val HTTP_PORT = 80
private const val HTTPS_PORT = 443

// ---------- HubTarget predicates (pure, no network) ----------

/**
 * The loopback ports to reclaim for this target: [HubTarget.Colocated] reclaims its own
 * [HubTarget.Colocated.jellyfinPort]; a [HubTarget.LanBridge] reclaims every
 * [BRIDGE_PORTS] entry; [HubTarget.Refused] targets nothing and yields null.
 */
fun HubTarget.loopbackTargets(): Set<Int>? = when (this) {
    is HubTarget.Colocated -> setOf(jellyfinPort)
    is HubTarget.LanBridge -> BRIDGE_PORTS.toSet()
    is HubTarget.Refused -> null
}

/**
 * The reclaim set: [loopbackTargets] (empty for `Refused`) plus the hub's own
 * [loopbackPort], deduplicated.
 */
fun HubTarget.reclaimPorts(loopbackPort: Int): Set<Int> =
    (loopbackTargets().orEmpty()) + loopbackPort

// ---------- enforcement helpers (pure) ----------

/** The reclaim port for a server URL (explicit port, else [DEFAULT_JELLYFIN_PORT]). */
fun jellyfinPortOf(serverUrl: String): Int =
    runCatching { URI(serverUrl).port }.getOrNull()?.takeIf { it > 0 } ?: DEFAULT_JELLYFIN_PORT

/**
 * The port a server URL ACTUALLY listens on: the explicit port, or the scheme default
 * (`http→80`, `https→443`), or [DEFAULT_JELLYFIN_PORT] for a portless **non**-http
 * `serverUrl` or an unparseable URL. Unlike [jellyfinPortOf] (which collapses an https
 * bare URL to 8096), a bare `https://` is 443 here.
 */
fun effectivePortOf(serverUrl: String): Int {
    // A string that URI cannot parse falls back to 8096 rather than throwing.
    val uri = runCatching { URI(serverUrl) }.getOrNull() ?: return DEFAULT_JELLYFIN_PORT
    // URI reports a missing port as -1, so only a positive value counts as explicit.
    if (uri.port > 0) return uri.port
    return when (uri.scheme?.lowercase(Locale.ROOT)) {
        "https" -> HTTPS_PORT
        "http" -> HTTP_PORT
        else -> DEFAULT_JELLYFIN_PORT
    }
}

/**
 * True for a site-local IPv4 address or an IPv6 unique-local address. Loopback and
 * wildcard addresses are never counted as private LAN.
 */
fun InetAddress.isPrivateLan(): Boolean {
    if (isLoopbackAddress || isAnyLocalAddress) return false
    return when (this) {
        is Inet4Address -> isSiteLocalAddress // 10/8, 172.16/12, 192.168/16
        else -> {
            // Only the top seven bits are compared, so both fc00::/8 and fd00::/8 match. For
            // example, 0xFD and 0xFE gives 0xFC. IPv4-mapped or other non-16-byte forms are
            // rejected.
            val b = address
            // IPv6 unique-local fc00::/7.
            b.size == 16 && (b[0].toInt() and 0xFE) == 0xFC
        }
    }
}

// ---------- side-effecting probe ----------

/**
 * Fetch the Jellyfin server's `Id` from the public system endpoint
 * `GET /System/Info/Public`. Returns null on any failure (unparseable URL, unreachable,
 * non-2xx, non-JSON, or a missing/blank Id). Redirects are not followed. Uses synchronous
 * [HttpURLConnection] on [Dispatchers.IO].
 */
private const val PROBE_TIMEOUT_MS = 4000
private val PROBE_JSON = Json { ignoreUnknownKeys = true }

/**
 * The probe uses blocking connect and read calls, so it runs on the IO dispatcher.
 */
suspend fun probeJellyfinServerId(serverUrl: String): String? = withContext(Dispatchers.IO) {
    val url = runCatching { URL(serverUrl.trimEnd('/') + "/System/Info/Public") }.getOrNull()
        ?: return@withContext null
    val body = runCatching {
        (url.openConnection() as HttpURLConnection).run {
            connectTimeout = PROBE_TIMEOUT_MS
            readTimeout = PROBE_TIMEOUT_MS
            requestMethod = "GET"
            instanceFollowRedirects = false
            try {
                // Because redirects are off, a 3xx response lands here and yields null. The
                // finally block still disconnects.
                if (responseCode !in 200..299) return@runCatching null
                inputStream.bufferedReader().use { it.readText() }
            } finally {
                disconnect()
            }
        }
    }.getOrNull() ?: return@withContext null
    runCatching {
        val root = PROBE_JSON.parseToJsonElement(body).jsonObject
        // The key is matched case-insensitively. If several keys differ only by case, the first
        // one in object order wins.
        root.entries.firstOrNull { entry -> entry.key.equals("Id", ignoreCase = true) }
            ?.value?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
    }.getOrNull()
}
