package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs

class RemoteEnableController(
    private val prefs: AppPrefs,
    private val hubTarget: HubTargetResolver,
    private val orphanFunnelTargets: Set<Int> = emptySet(),
    private val funnelPorts: FunnelPortLedger = FunnelPortLedger(prefs),
) {
    /**
     * Volatile so a bridge swapped on one thread is seen by others.
     */
    @Volatile
    private var bridge: LoopbackForwarder? = null

    /**
     * Funnel target ports this controller may have left behind: the connected
     * back-end's port, the bridge ports, and the pending and basis ports.
     * Returns null when none of these are stored and no orphan targets are known.
     */
    private suspend fun storedFunnelTargetPorts(): Set<Int>? {
        // Each read is guarded so a failing preference counts as absent instead of throwing.
        val url = runCatching { prefs.connection()?.serverUrl }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        val owed = runCatching { prefs.pendingFunnelPorts() }.getOrDefault(emptySet())
        val backup = runCatching { prefs.funnelBasisPorts() }.getOrDefault(emptySet())
        if (url == null && owed.isEmpty() && backup.isEmpty()) {
            // With nothing stored, orphan targets still get the bridge ports. With no orphans
            // either, the result is null rather than an empty set.
            return orphanFunnelTargets.takeIf { it.isNotEmpty() }?.plus(BRIDGE_PORTS)
        }
        return buildSet {
            url?.let { add(jellyfinPortOf(it)) }
            addAll(BRIDGE_PORTS)
            addAll(owed)
            addAll(backup)
        }
    }

    /**
     * True unless the hub target is confirmed to be colocated with the server;
     * a failed colocation probe also routes through the loopback bridge.
     */
    private suspend fun viaBridge(serverUrl: String): Boolean =
        runCatching { hubTarget.colocationOf(serverUrl) }.getOrNull() != true

    /**
     * Ensures the loopback bridge runs for this target and returns the port
     * the Jellyfin app should dial, or null when the target is refused or no
     * bridge could be started.
     */
    private fun openLoopbackTarget(target: HubTarget): Int? = when (target) {
        is HubTarget.Refused -> null
        is HubTarget.Colocated -> target.jellyfinPort
        is HubTarget.LanBridge -> {
            val running = bridge
            if (running != null && running.isRunning && running.matches(target)) {
                running.port
            } else {
                // The old bridge is stopped and cleared first, so a failed start leaves no bridge
                // rather than a stale one.
                running?.stop()
                bridge = null
                // Prefer a bridge port the ledger still owes, then the old bridge's port, so a
                // restarted bridge keeps a port already handed out.
                val owed = funnelPorts.bridgePortsOwed().firstOrNull() ?: running?.port
                val started = LoopbackForwarder.start(target, owed)
                started?.let { logBridge("up: $it") }
                bridge = started
                started?.port
            }
        }
    }

    /** Tears the bridge down once no bridge ports are owed. */
    private fun stopBridgeIfUnused() {
        // While any bridge port is owed, the bridge stays up.
        if (funnelPorts.bridgePortsOwed().isNotEmpty()) return
        stopBridge()
    }

    private fun stopBridge() {
        bridge?.let { logBridge("down: $it") }
        bridge?.stop()
        bridge = null
    }

    /** Writes a bridge event line to stderr. */
    private fun logBridge(message: String) {
        System.err.println("[Bridge] $message")
    }
}
