package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.source.RemoteIdentityProvisioner

class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val identity: RemoteIdentityProvisioner,
    private val prefs: AppPrefs,
    private val reachableForScopeRow: suspend () -> Set<String>,
) {
    /**
     * Reports the scope of one home server to the control plane: gathers the reachable servers,
     * makes sure the remote user and a scoped access token exist, then scopes the home server.
     * Returns true on success and false when any step fails.
     */
    private suspend fun reportScope(
        token: String,
        homeServerId: String,
        purpose: String,
        reuseReportedToken: Boolean,
        pairingCodeId: String?,
    ): Boolean {
        // Reachability is best effort; a failure reports an empty set.
        val reachable = runCatching { reachableForScopeRow() }.getOrDefault(emptySet())

        // A failure here stops before any token is minted or the control plane is contacted.
        val scoped = runCatching { identity.ensureRemoteUser() }.getOrElse {
            fail(it.message ?: "Calrolia could not add its own account to your server.")
            // getOrElse is inline, so this return exits reportScope itself rather than just the
            // lambda.
            return false
        }

        // When asked to, reuse the token stored from an earlier report if it still works;
        // otherwise mint a new access token for the scoped account.
        val scopedToken = reuseReportedToken
            .takeIf { it }
            ?.let { runCatching { prefs.reportedScopedToken() }.getOrNull() }
            ?.takeIf { runCatching { identity.tokenWorks(it) }.getOrDefault(false) }
            ?: run {
                // Reached when reuse is off, the stored token cannot be read, or tokenWorks
                // rejects it or throws.
                runCatching { identity.mintAccessToken(scoped.credential, purpose) }
                    .getOrElse {
                        fail(it.message ?: "Calrolia could not sign in with its own account on your server.")
                        return false
                    }
            }
        // An empty reachable set is still sent. This call is not wrapped in runCatching, so its
        // exceptions reach the caller.
        when (val r = control.scopeHomeServer(token, homeServerId, reachable.toList(), scoped.userId, scopedToken, pairingCodeId)) {
            // An expired sign-in is handled by signing in again; other errors are shown.
            is CpResult.Error -> { if (isAuthExpired(r)) signInAgain() else fail(r.message); return false }
            is CpResult.Ok -> {
                // Store the scoped token only when no pairing code is given, so later reports can reuse it.
                if (pairingCodeId == null) runCatching { prefs.saveReportedScopedToken(scopedToken) }
                // A failed save is ignored, and the report still counts as a success.
                return true
            }
        }
    }

}
