/*
 * Finds Jellyfin servers on the local network over UDP. It sends Jellyfin's discovery question
 * from one broadcast-enabled socket to each target address. It then reads replies until a single
 * deadline, parsing each reply as JSON and keeping the first answer per server id. The environment
 * switch is read on every call, so it can change while the app runs.
 */
package com.calrolia.tv.setup

import com.calrolia.tv.source.DiscoveredServer
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Finds Jellyfin servers on the local networks with Jellyfin's UDP discovery. */
object JvmDiscovery {
    /** Jellyfin's discovery port. */
    const val DISCOVERY_PORT = 7359

    /** Env `CALROLIA_DISCOVERY`: `0`/`false`/`off`/`no` turns discovery off. Read on every call. */
    fun isOff(): Boolean = System.getenv("CALROLIA_DISCOVERY")?.trim()?.lowercase(Locale.ROOT) in setOf("0", "false", "off", "no")

    /** Asks [targets] (every local broadcast address by default) and collects the servers answering within [waitMs]. */
    suspend fun discover(
        targets: List<InetAddress> = broadcastAddresses(),
        port: Int = DISCOVERY_PORT,
        waitMs: Long = 2_000,
    ): List<DiscoveredServer> = withContext(Dispatchers.IO) {
        DatagramSocket().use { socket ->
            socket.broadcast = true
            val ask = "who is JellyfinServer?".toByteArray()
            // Each send is wrapped on its own, so a target that cannot be reached doesn't stop the
            // others from being asked.
            targets.forEach { runCatching { socket.send(DatagramPacket(ask, ask.size, it, port)) } }
            // Only the first reply per id is kept, in arrival order, so a server answering on two
            // interfaces is listed once.
            val found = LinkedHashMap<String, DiscoveredServer>()
            val buffer = ByteArray(4096)
            val deadline = System.currentTimeMillis() + waitMs
            while (true) {
                val left = deadline - System.currentTimeMillis()
                if (left <= 0) break
                // The timeout is whatever is left of the deadline, so the whole wait stays within
                // waitMs. With 2000 ms and a reply at 1500 ms, the next receive waits 500 ms.
                socket.soTimeout = left.toInt()
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                } catch (_: SocketTimeoutException) {
                    break
                }
                answerOf(String(packet.data, 0, packet.length))?.let { found.putIfAbsent(it.id, it) }
            }
            found.values.toList()
        }
    }

    /**
     * A reply without Address, or one that isn't JSON, is dropped. A missing Id or Name falls back
     * to the address.
     */
    private fun answerOf(text: String): DiscoveredServer? = runCatching {
        val json = Json.parseToJsonElement(text).jsonObject
        fun field(key: String) = json[key]?.jsonPrimitive?.contentOrNull
        val address = field("Address") ?: return null
        DiscoveredServer(id = field("Id") ?: address, name = field("Name") ?: address, address = address)
    }.getOrNull()

    /**
     * If listing the interfaces fails, there are no targets, so discover only waits out its
     * deadline and returns an empty list.
     */
    private fun broadcastAddresses(): List<InetAddress> = runCatching {
        NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { nic -> nic.interfaceAddresses.mapNotNull { it.broadcast } }
            .distinct()
    }.getOrDefault(emptyList())
}
