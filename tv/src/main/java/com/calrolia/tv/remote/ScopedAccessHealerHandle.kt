package com.calrolia.tv.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.source.RemoteAccessVerifier

/**
 * Heals a remote viewer whose scoped Jellyfin sign-in stopped working: asks the control plane for a re-issue,
 * which the household's hub fulfils on its next pass, and keeps the fresh sign-in once it is there and answers.
 */
class ScopedAccessHealerHandle(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val prefs: AppPrefs,
    private val verifier: RemoteAccessVerifier,
) {
    /** True when a fresh sign-in was collected and proven; false while the re-issue is pending or was refused. */
    suspend fun heal(): Boolean {
        val away = prefs.remoteAccess() ?: return false
        val token = accounts.sessionToken() ?: return false
        val ticket = (control.requestReissue(token) as? CpResult.Ok)?.value ?: return false
        val fresh = ticket.token?.takeIf { ticket.status == "ready" && it.isNotBlank() } ?: return false
        val host = ticket.funnelHostname?.takeIf { it.isNotBlank() } ?: away.hostname
        return verifier.verifyAndSaveRemoteAccess(host, fresh, ticket.userId ?: away.userId)
    }
}
