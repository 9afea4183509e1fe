package com.calrolia.tv.data

/** How the home server is reached: on its own network or from away. */
enum class Transport { LAN, REMOTE }

/**
 * Holds the transport the desktop monitor detected; null while offline or before a detection.
 * [forceRemote] (`CALROLIA_DEV_FORCE_REMOTE`) makes every endpoint REMOTE.
 */
class TransportClassifier(private val forceRemote: Boolean = false) {
    /** Written directly by the transport monitor, so every reader sees the same transport. */
    @Volatile
    var networkTransport: Transport? = null

    /** The transport to route by. */
    val current: Transport? get() = if (forceRemote) Transport.REMOTE else networkTransport
}
