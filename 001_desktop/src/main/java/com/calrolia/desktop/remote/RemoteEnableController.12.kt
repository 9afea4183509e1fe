package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.AccountSummary
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.RemoteStatus

/**
 * Reads account, control-plane and preference state to report remote and publisher status; none of
 * these methods writes prefs.
 */
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    internal val prefs: AppPrefs,
    private val hubTarget: HubTargetResolver,
    private val hubKind: HubKind,
) {
    /** True when this install's server is already remote-live, i.e. `remote/status` reports a
     *  non-blank `funnelHostname` for the home server from `/account/me`.
     *  False when logged out, when remote is switched off, or on any failed lookup. */
    suspend fun isRemoteLive(): Boolean {
        // Remote switched off is not remote-live; a failed read counts as not switched off.
        if (runCatching { prefs.remoteTurnedOff() }.getOrDefault(false)) return false
        // No stored session token means logged out, so no control-plane call is made.
        val token = accounts.sessionToken() ?: return false
        // Any non-Ok result from `/account/me`, or no home server matching this install, ends the
        // check as not remote-live.
        val serverId = (control.accountMe(token) as? CpResult.Ok<AccountSummary>)?.value
            ?.homeServerIdFor(myJellyfinServerId()) ?: return false
        // A missing or blank funnel hostname, or a failed status call, yields false because `==
        // true` turns null into false.
        return (control.remoteStatus(token, serverId) as? CpResult.Ok<RemoteStatus>)
            ?.value?.funnelHostname?.isNotBlank() == true
    }

    /** True when this machine has a local Calrolia Funnel with at least one owned port. */
    suspend fun hasLocalCalroliaFunnel(): Boolean = ownedFunnelPorts()?.isNotEmpty() == true

    /** The local Calrolia Funnel's ports, or null when none could be read. */
    internal suspend fun localCalroliaFunnelPorts(): Set<Int>? = ownedFunnelPorts()

    /** Whether a funnel basis is stored; false means no basis is stored. */
    internal suspend fun hasFunnelBasis(): Boolean = storedFunnelTargetPorts() != null

    /**
     * Gathers this install's publisher evidence. Read-only: failed reads count as no evidence.
     */
    internal suspend fun publisherEvidence(): PublisherEvidence {
        // A blank server URL is treated as none stored, as is a failed read; this null both
        // permits a yielded peer-hub basis and is what the co-location check receives.
        val serverUrl = runCatching { prefs.connection()?.serverUrl }.getOrNull()?.takeIf { it.isNotBlank() }
        // A yielded funnel basis only counts on the desktop hub, and only when no server URL
        // is stored.
        val peerHubBasisYielded = serverUrl == null && hubKind == HubKind.Desktop &&
            HubYield.of(runCatching { prefs.funnelBasisHubYield() }.getOrNull()) is HubYield.Yielded
        return PublisherEvidence(
            wizardRanHere = wizardRanHere(),
            // Answered without any lookup; a failure counts as not co-located.
            coLocatedHubRunsThisInstallsServer =
                runCatching { hubTarget.colocatedWithoutLookup(serverUrl) }.getOrDefault(false),
            // Standing down for a Companion and a yielded peer-hub basis both count here.
            stoodDownForCompanion = stoodDownForCompanion() || peerHubBasisYielded,
        )
    }

    /** True when this install's own scoped wizard token is still stored and not blank. */
    private suspend fun wizardRanHere(): Boolean =
        runCatching { prefs.reportedScopedToken() }.getOrNull()?.isNotBlank() == true
}
