package com.calrolia.desktop.remote

/**
 * The public Funnel ports published and not yet confirmed down.
 */
internal class FunnelPortLedger {
    /** Owed ports, in publish order, each with its bridge port if any. */
    private val owed = linkedMapOf<Int, Int?>()

    /**
     * Records [port] as a live public exposure — re-publishing one already on the list keeps its
     * place. [bridgePort], when given, is remembered with it; otherwise any earlier one is kept.
     */
    fun published(port: Int, bridgePort: Int? = null) {
        // Reassigning a key keeps its place in the linked map. A null bridgePort never clears a
        // remembered one; only confirmedDown drops it.
        owed[port] = bridgePort ?: owed[port]
    }

    /** The ports still presumed up, in publish order. */
    fun owed(): Set<Int> = LinkedHashSet(owed.keys)

    /**
     * The bridge ports recorded with the owed ports.
     */
    fun bridgePortsOwed(): Set<Int> = owed.values.filterNotNullTo(LinkedHashSet())

    /** Takes a [port] off the list once a read has confirmed there is nothing behind it. */
    fun confirmedDown(port: Int) {
        // Removing a port that is not owed does nothing.
        owed.remove(port)
    }

    /**
     * Whether no port is owed.
     */
    fun isEmpty(): Boolean = owed.isEmpty()
}
