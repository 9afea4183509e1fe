package com.calrolia.desktop.remote

import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.tv.remote.AccountSummary

// This file shows part 16 of 30 of the RemoteEnableController class. This part covers
// resolving whether a remote's home server sits on another node of the same tailnet,
// and reducing a host name to its lowercase node form.
// Members used here but declared in other parts:
//   companion object val BRIDGE_UNAVAILABLE_MESSAGE: String
//   private suspend fun disableRemoteLocked(spareRoadElsewhere: Boolean = false, knownOwned: Set<Int>? = null): DisableRemoteOutcome
//   private suspend fun myJellyfinServerId(): String
class RemoteEnableController(
    private val tailscale: TailscaleCli,
) {

    // The home server is the row in the account summary matching this Jellyfin
    // server's own id. A fresh companion hub answers Companion; otherwise the row's
    // funnel host is compared against this machine's tailnet name.
    private suspend fun roadElsewhere(summary: AccountSummary?): RoadElsewhere? {
        val summary = summary ?: return null
        val serverId = myJellyfinServerId()
        val home = summary.homeServerFor(serverId) ?: return null
        val (kind, fresh) = rowHubFacts(home, System.currentTimeMillis())
        // A stale Companion hub falls through to the hostname check.
        if (kind == HubKind.Companion && fresh) {
            return RoadElsewhere.Companion
        }
        // No funnel host means no comparison and no road elsewhere.
        val mine = home.funnelHostname?.let { nodeHostOf(it) } ?: return null
        // A failed or empty tailscale status leaves nothing to compare, so this returns null
        // rather than AnotherNode.
        val here = runCatching { tailscale.status()?.dnsName }.getOrNull()?.let { nodeHostOf(it) }
            ?: return null
        // Both names went through nodeHostOf, so differences in case, port or trailing dot never
        // count as another node.
        return if (mine != here) RoadElsewhere.AnotherNode else null
    }

    // A hostname reduced to its node identity: "watch.foo.ts.net." and
    // "watch.foo.ts.net:443" name the same node, a different instance differs.
    private fun nodeHostOf(name: String): String? =
        name.trim().substringBefore(':').trimEnd('.').lowercase().takeIf { it.isNotEmpty() }
}
