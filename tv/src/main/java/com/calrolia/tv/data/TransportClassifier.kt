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

    /** The last Away step-down the player recorded: the value it handed up with the step, and where it played from. */
    @Volatile
    var lastStepDown: Pair<Long, AwayOrigin>? = null
        private set

    fun recordStepDown(streamGen: Long, origin: AwayOrigin) {
        lastStepDown = streamGen to origin
    }

    /**
     * The cap for a stream resolved again mid-film: the stepped-down [cap], never above the cap the playing stream
     * already has ([currentCap]); with no step, the current cap; null when neither is known (the repository then
     * picks the start cap itself).
     */
    fun midFilmCap(cap: Long?, currentCap: Long?): Long? = when {
        cap == null -> currentCap
        currentCap == null -> cap
        else -> minOf(cap, currentCap)
    }
}
