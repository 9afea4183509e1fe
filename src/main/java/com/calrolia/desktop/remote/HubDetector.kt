package com.calrolia.desktop.remote

import java.net.InetAddress
import java.net.NetworkInterface
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Works out whether a hub home server is this PC itself or a separate device.
 *
 * Whether the server box is this PC is decided here by resolving the server's host and
 * checking the address's locality, never by trusting what is stored on the account row.
 *
 * `runCatching` maps a resolver or socket-layer failure onto "could not confirm" (`null`
 * for the address, `false` for locality), which keeps the throw out of the pure rule.
 */
class HubDetector(
    private val resolve: (String) -> InetAddress? = { runCatching { InetAddress.getByName(it) }.getOrNull() },
    private val isLocalAddress: (InetAddress) -> Boolean = { addr ->
        runCatching {
            // getByInetAddress is non-null only when some interface has this address bound; a
            // SocketException becomes false.
            addr.isLoopbackAddress || addr.isAnyLocalAddress ||
                NetworkInterface.getByInetAddress(addr) != null
        }.getOrDefault(false)
    },
) {
    /**
     * True when [serverUrl]'s host is loopback or an address bound to a local interface -
     * i.e. the home server IS this PC. A missing, unparsable or unresolvable host returns
     * `false`.
     */
    suspend fun isHub(serverUrl: String?): Boolean = withContext(Dispatchers.IO) {
        val url = serverUrl?.trim()?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return@withContext false
        // Brackets are stripped so an IPv6 literal such as [::1] resolves and matches as a bare
        // address.
        val host = BackendEndpoint.tryHost(url)?.trim('[', ']')?.takeIf { it.isNotEmpty() }
            ?: return@withContext false
        // Known loopback names answer without a resolver lookup.
        if (host.lowercase(Locale.ROOT) in LOOPBACK_LITERALS) return@withContext true
        val addr = resolve(host) ?: return@withContext false
        // Loopback and wildcard are checked here too, so an injected isLocalAddress need not cover
        // them.
        addr.isLoopbackAddress || addr.isAnyLocalAddress || isLocalAddress(addr)
    }

    private companion object {
        val LOOPBACK_LITERALS = setOf("localhost", "127.0.0.1", "::1", "[::1]")
    }
}
