package com.calrolia.desktop.remote

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** True if the server URL's host is this machine (loopback, wildcard or a local interface address). */
internal suspend fun isServerLocal(serverUrl: String): Boolean = withContext(Dispatchers.IO) {
    // A missing or unparsable host counts as not local.
    val host = runCatching { URI(serverUrl).host }.getOrNull()?.lowercase() ?: return@withContext false
    // URI keeps brackets on IPv6 hosts, hence "[::1]"; these names skip any lookup.
    if (host == "localhost" || host == "::1" || host == "[::1]" || host == "127.0.0.1") return@withContext true
    runCatching {
        val addr = InetAddress.getByName(host)
        addr.isLoopbackAddress || addr.isAnyLocalAddress ||
            NetworkInterface.getByInetAddress(addr) != null
    }.getOrDefault(false)
}
