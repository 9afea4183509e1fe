package com.calrolia.desktop.remote

import com.calrolia.tv.setup.SetupController

/**
 * Desktop-side glue that exposes the paired Calrolia/Jellyfin server to remote
 * Calrolia clients through Tailscale.
 */
class RemoteEnableController private constructor(
    private val setup: SetupController,
    private val tailscale: TailscaleController,
) {
    constructor() : this(SetupController(), TailscaleController())

    /** Current Tailscale-Funnel status of this machine. */
    suspend fun tailscaleStatus(): TailscaleStatus = tailscale.status()

    /**
     * Expose this machine's paired Calrolia/Jellyfin via Tailscale Funnel and
     * return the result remote clients connect with.
     */
    suspend fun enableViaFunnel(serverUrl: String): FunnelResult {
        val port = portOf(serverUrl)
        return tailscale.exposeViaFunnel(port)
    }

    /** Address a remote client on the same tailnet can reach this host at. */
    suspend fun tailnetAddress(): String? = tailscale.tailnetAddress()

    /**
     * Whether a Calrolia Funnel is already set up for the paired server's port.
     * Any failure while reading the connection or the Funnel ports counts as `false`.
     */
    suspend fun hasLocalCalroliaFunnel(): Boolean {
        // A missing or blank URL means there is no port to match, so the answer is false.
        val serverUrl = runCatching { setup.connection()?.serverUrl }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: return false
        val jellyfinPort = serverUrl.let { portOf(it) }
        val ports = runCatching { tailscale.calroliaFunnelPorts(jellyfinPort) }.getOrNull()
        // A failed port lookup leaves null, which also reads as false.
        return ports?.isNotEmpty() ?: false
    }

    private fun portOf(serverUrl: String): Int {
        val u = serverUrl.trim().removeSuffix("/")
        val colon = u.lastIndexOf(':')
        val raw = if (colon in 6..u.length) u.substring(colon + 1) else return 8096
        // An empty or non-numeric tail after the colon also falls back to 8096.
        return raw.toIntOrNull() ?: 8096
    }
}
