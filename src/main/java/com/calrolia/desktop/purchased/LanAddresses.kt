package com.calrolia.desktop.purchased

import com.calrolia.desktop.remote.isPrivateLan
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * This computer's LAN IPv4 addresses: enumerate up, non-loopback interfaces, keep only
 * private-LAN IPv4 addresses, deduped and capped to [MAX_SHOWN].
 */
object LanAddresses {
    const val MAX_SHOWN = 2

    fun ofThisComputer(): List<String> {
        // NetworkInterface.getNetworkInterfaces() can throw; degrade to an empty list.
        return runCatching {
            NetworkInterface.getNetworkInterfaces().asSequence()
                .filter { nif -> runCatching { nif.isUp && !nif.isLoopback }.getOrDefault(false) }
                .flatMap { nif -> nif.inetAddresses.asSequence() }
                .filterIsInstance<Inet4Address>()
                .filter { addr -> addr.isPrivateLan() }
                .map { it.hostAddress }
                .filter { !it.isNullOrBlank() }
                .distinct()
                .take(MAX_SHOWN)
                .toList()
        }.getOrDefault(emptyList())
    }
}
