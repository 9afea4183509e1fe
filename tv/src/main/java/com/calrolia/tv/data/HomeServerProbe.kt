package com.calrolia.tv.data

import java.net.InetAddress
import java.net.URI

/**
 * Decides whether the stored server is reachable on its home network. Only private hosts are probed;
 * a host answers as home only when it is the stored server (same server id).
 */
class HomeServerProbe(private val prefs: AppPrefs, private val log: (String) -> Unit) {

    /** Whether [host] (a host or a server URL) names a loopback, private or link-local address, or a local name. */
    fun isPrivateHost(host: String): Boolean = isPrivateServerHost(host)

    /** Whether [host] answers within [TIMEOUT_MS] as the stored server. */
    suspend fun reachesHome(host: String): Boolean {
        val url = if (host.contains("://")) host else "http://$host"
        val info = runCatching { fetchPublicServerInfo(url, TIMEOUT_MS) }
            .onFailure { log("home probe $url: no answer (${it.javaClass.simpleName})") }
            .getOrNull() ?: return false
        val expected = runCatching { prefs.serverId() }.getOrNull()
        val home = expected == null || info.id == null || info.id.equals(expected, ignoreCase = true)
        log("home probe $url: answered as ${info.id}, home=$home")
        return home
    }

    private companion object {
        const val TIMEOUT_MS = 2_000L
    }
}

/** Whether [host] (a host or a server URL) names a loopback, private or link-local address, or a local name. */
internal fun isPrivateServerHost(host: String): Boolean {
    val name = hostOf(host) ?: return false
    if (name == "localhost" || name.endsWith(".local") || name.endsWith(".lan") || name.endsWith(".home.arpa")) return true
    val literal = name.removePrefix("[").removeSuffix("]")
    val isLiteral = literal.contains(':') || literal.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))
    if (!isLiteral) return !name.contains('.')
    val address = runCatching { InetAddress.getByName(literal) }.getOrNull() ?: return false
    return address.isLoopbackAddress || address.isSiteLocalAddress || address.isLinkLocalAddress ||
        (address.address.size == 16 && (address.address[0].toInt() and 0xFE) == 0xFC)
}

private fun hostOf(value: String): String? {
    val trimmed = value.trim()
    if (!trimmed.contains("://")) return trimmed.substringBefore('/').substringBeforeLast(':').lowercase().ifEmpty { null }
    return runCatching { URI(trimmed).host?.lowercase() }.getOrNull()
}
