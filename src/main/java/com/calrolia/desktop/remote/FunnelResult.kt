package com.calrolia.desktop.remote

/**
 * The outcome of a Funnel attempt: live, blocked for the tailnet, or failed.
 */
sealed interface FunnelResult {
    data class Live(
        val funnelHostname: String,
        val nodeId: String,
        val publicUrl: String,
        /** The public port carrying [publicUrl]. */
        val funnelPort: Int,
    ) : FunnelResult

    /** Funnel is not enabled for the tailnet; [enableUrl] is where to enable it. */
    data class NeedsTailnetEnable(val enableUrl: String) : FunnelResult

    data class Failed(val message: String) : FunnelResult
}
