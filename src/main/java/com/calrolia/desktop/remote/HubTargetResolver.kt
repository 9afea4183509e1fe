package com.calrolia.desktop.remote

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Derives the hub target from the host of the configured Jellyfin server URL.
 *
 * Policy:
 *  - host resolves to the machine's OWN loopback, or a non-loopback address this machine itself
 *    holds (the same-box bridge case) -> [HubTarget.Colocated].
 *  - host is a private LAN address -> either [HubTarget.LanBridge] (the Jellyfin at that address
 *    reports the same server-id as the stored one, compared case-insensitively) or a refusal
 *    naming the reason (no stored id, unreachable, or mismatch).
 *  - anything else (a public host, the open internet) -> refused as not private.
 *
 * The constructor takes plain function seams; the defaults use the real resolver and a real probe.
 */
class HubTargetResolver(
    private val resolveHost: (String) -> InetAddress? = { host ->
        runCatching { InetAddress.getByName(host) }.getOrNull()
    },
    private val isLocalAddress: (InetAddress) -> Boolean = { addr ->
        runCatching {
            addr.isLoopbackAddress || addr.isAnyLocalAddress || NetworkInterface.getByInetAddress(addr) != null
        }.getOrDefault(false)
    },
    private val probeServerId: suspend (String) -> String? = ::probeJellyfinServerId,
) {
    /** @param serverUrl the raw stored server URL; @param storedServerId the expected server id. */
    suspend fun resolve(
        serverUrl: String?,
        storedServerId: String?,
    ): HubTarget {
        if (serverUrl.isNullOrBlank()) return HubTarget.Refused(HubRefusal.NoServer)
        val host = runCatching { URI(serverUrl).host }.getOrNull()?.lowercase()
            ?.ifBlank { null } ?: return HubTarget.Refused(HubRefusal.Unresolvable)

        // URI.host keeps the brackets of an IPv6 literal, and the resolver does not accept them,
        // so they are stripped first. The lookup may block on DNS, so it runs on the IO
        // dispatcher.
        val address = withContext(Dispatchers.IO) { resolveHost(host.removeSurrounding("[", "]")) }
            ?: return HubTarget.Refused(HubRefusal.Unresolvable)

        // Colocation is "this machine holds the address" — loopback or one of its own interfaces.
        val local = withContext(Dispatchers.IO) { isLocalAddress(address) }
        if (local) return HubTarget.Colocated(jellyfinPortOf(serverUrl))

        // The local check must come first. A loopback or self-held address would otherwise be
        // judged here and refused as not private.
        if (!address.isPrivateLan()) return HubTarget.Refused(HubRefusal.NotPrivate)

        // The stored id is checked before probing, so no network call is made without one.
        val storedId = storedServerId?.trim()?.ifEmpty { null }
            ?: return HubTarget.Refused(HubRefusal.NoStoredServerId)
        // A thrown probe, a null reply or a blank reply all count as Unreachable.
        val reportedId = runCatching { probeServerId(serverUrl) }.getOrNull()?.trim()?.ifEmpty { null }
            ?: return HubTarget.Refused(HubRefusal.Unreachable)
        if (!reportedId.equals(storedId, ignoreCase = true)) {
            return HubTarget.Refused(HubRefusal.ServerIdMismatch)
        }

        return HubTarget.LanBridge(
            host = host,
            jellyfinPort = effectivePortOf(serverUrl),
            address = address,
        )
    }

    /**
     * Does the URL's host resolve to the machine's own loopback or an address this machine holds?
     * Returns null when the URL has no usable host, the host does not resolve, or the check fails.
     */
    suspend fun colocationOf(serverUrl: String?): Boolean? {
        if (serverUrl.isNullOrBlank()) return null
        val host = runCatching { URI(serverUrl).host }.getOrNull()?.lowercase()
            ?.ifBlank { null } ?: return null
        return withContext(Dispatchers.IO) {
            val address = resolveHost(host.removeSurrounding("[", "]")) ?: return@withContext null
            // A failed check gives null rather than false, so callers can tell "unknown" from "not
            // colocated".
            runCatching { isLocalAddress(address) }.getOrNull()
        }
    }

    /**
     * Is the URL's host "localhost" or an IP literal this machine holds, decided without DNS?
     * Any other hostname is treated as not colocated.
     */
    fun colocatedWithoutLookup(serverUrl: String?): Boolean {
        if (serverUrl.isNullOrBlank()) return false
        val host = runCatching { URI(serverUrl).host }.getOrNull()?.lowercase()
            ?.removeSurrounding("[", "]")?.ifBlank { null } ?: return false
        if (host == "localhost") return true
        // After the brackets are stripped, only an IPv6 literal contains ':'. URI.host never
        // includes the port. Resolving a literal needs no DNS, so this stays non-suspending.
        val isNumeric = IPV4_LITERAL.matches(host) || host.contains(':')
        if (!isNumeric) return false
        val address = resolveHost(host) ?: return false
        return runCatching { isLocalAddress(address) }.getOrDefault(false)
    }

    private companion object {
        val IPV4_LITERAL = Regex(
            "^(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)(\\.(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)){3}$",
        )
    }
}
