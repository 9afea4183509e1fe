package com.calrolia.tv.remote

import com.calrolia.tv.data.Transport
import java.net.InetAddress
import java.net.URI

/** One address of this computer with its network prefix, e.g. 192.168.1.20/24. */
data class LocalCidr(val ip: String, val prefixLength: Short)

/** Where this computer is, seen from the home server's address, when the server does not answer. */
object HomeNetwork {

    /** Whether one of [cidrs] covers the server at [host] (a URL or a bare host); an unresolvable name is not covered. */
    fun onServerNetwork(host: String, cidrs: List<LocalCidr>): Boolean {
        val name = hostOf(host) ?: return false
        val server = runCatching { InetAddress.getByName(name) }.getOrNull()?.address ?: return false
        return cidrs.any { cidr ->
            val mine = runCatching { InetAddress.getByName(cidr.ip.substringBefore('%')) }.getOrNull()?.address
            mine != null && mine.size == server.size && samePrefix(mine, server, cidr.prefixLength.toInt())
        }
    }

    /**
     * With a remote binding the app goes away-from-home (REMOTE) unless it sits on the server's own network, where
     * the server is merely down and LAN stays; without one there is no way to it (null).
     */
    fun transportWhenUnreachable(hasRemoteBinding: Boolean, onServerNetwork: Boolean): Transport? = when {
        !hasRemoteBinding -> null
        onServerNetwork -> Transport.LAN
        else -> Transport.REMOTE
    }

    private fun hostOf(host: String): String? {
        val h = host.trim()
        val parsed = if ("://" in h) runCatching { URI(h).host }.getOrNull() else h.substringBefore('/').let {
            if (it.startsWith("[")) it.substringAfter('[').substringBefore(']') else if (it.count { c -> c == ':' } == 1) it.substringBefore(':') else it
        }
        return parsed?.removePrefix("[")?.removeSuffix("]")?.takeIf { it.isNotEmpty() }
    }

    private fun samePrefix(a: ByteArray, b: ByteArray, bits: Int): Boolean {
        if (bits <= 0 || bits > a.size * 8) return false
        for (i in 0 until bits) {
            val mask = 0x80 ushr (i % 8)
            if ((a[i / 8].toInt() and mask) != (b[i / 8].toInt() and mask)) return false
        }
        return true
    }
}
