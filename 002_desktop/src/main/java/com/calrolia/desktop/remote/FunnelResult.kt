package com.calrolia.desktop.remote

/**
 * The outcome of enabling the funnel. Only [Live] carries a node identity, so
 * "funnel up" is representable as data rather than implied.
 */
sealed interface FunnelResult {
    /**
     * Hostname, node ID and public URL exist only on a live funnel, never on failure.
     */
    data class Live(
        val funnelHostname: String,
        val nodeId: String,
        val publicUrl: String,
        val funnelPort: Int,
    ) : FunnelResult

    data class Failed(val message: String) : FunnelResult
}
