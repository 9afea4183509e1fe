package com.calrolia.tv.remote

import com.calrolia.tv.data.AppPrefs

/**
 * Re-resolves where the paired home server answers from away: when its hub now publishes at another funnel
 * address (moved to the server box or back), that address is proven with the stored scoped token and kept
 * by [verify] (host, token, user id; true when it answered and was saved).
 */
class FunnelAddressRefresher(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val prefs: AppPrefs,
    private val verify: suspend (host: String, token: String, userId: String) -> Boolean,
) {
    /** True when the stored away address is current (already, or after moving to the published one). */
    suspend fun refresh(): Boolean {
        val away = prefs.remoteAccess() ?: return false
        val token = accounts.sessionToken() ?: return false
        val summary = (control.accountMe(token) as? CpResult.Ok)?.value ?: return false
        val published = summary.servers.mapNotNull { it.funnelHostname?.trim()?.takeIf(String::isNotEmpty) }
        if (away.hostname in published) return true
        val row = summary.homeServerFor(runCatching { prefs.serverId() }.getOrNull()) ?: summary.servers.singleOrNull()
        val host = row?.funnelHostname?.trim()?.takeIf { it.isNotEmpty() } ?: return false
        return verify(host, away.token, away.userId ?: return false)
    }
}
