package com.calrolia.desktop.remote

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URI
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Decides whether the configured server is this machine's own hub by checking the
 * server host against loopback literals and the machine's local addresses.
 *
 * Detection is a judgement, not a guarantee: any URL whose host resolves to this
 * machine is flagged.
 */
class HubDetector(
    private val resolve: (String) -> InetAddress? = {
        runCatching { InetAddress.getByName(it) }.getOrNull()
    },
    private val isLocalAddress: (InetAddress) -> Boolean = { addr ->
        runCatching {
            // Any failure while querying interfaces counts as not local.
            addr.isLoopbackAddress || addr.isAnyLocalAddress ||
                NetworkInterface.getByInetAddress(addr) != null
        }.getOrDefault(false)
    },
) {

    /** True only when [serverUrl]'s host is (or resolves to) an address on this machine. */
    suspend fun isHub(serverUrl: String?): Boolean = withContext(Dispatchers.IO) {
        if (serverUrl == null) return@withContext false
        // A malformed URL or one without a host gives false instead of throwing.
        val host = runCatching { URI(serverUrl).host }.getOrNull()
            ?.lowercase(Locale.ROOT)
            ?: return@withContext false
        // URI keeps IPv6 brackets in the host, so "[::1]" is the matching form; literals skip any
        // lookup.
        if (host in LOOPBACK_LITERALS) return@withContext true
        // IPv6 hosts come back bracketed from URI
        val address = resolve(host.removeSurrounding("[", "]")) ?: return@withContext false
        // An address bound to any local interface, such as a LAN address, also counts.
        isLocalAddress(address)
    }

    private companion object {
        val LOOPBACK_LITERALS = setOf("localhost", "127.0.0.1", "::1", "[::1]")
    }
}
