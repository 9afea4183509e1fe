package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.PendingReissue
import com.calrolia.tv.source.RemoteIdentityProvisioner
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class RemoteEnableController internal constructor(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val identity: RemoteIdentityProvisioner,
    private val prefs: AppPrefs,
    private val hubTarget: HubTargetResolver,
    val state: StateFlow<RemoteEnableState>,
) {
    private enum class FulfilOne { Done, Gone, Failed }

    /** One tick of the re-issue sweep: fulfils every pending client re-issue for this server's home id. */
    private suspend fun fulfilPendingReissuesLocked(work: HubWork): ReissueSweep {
        // Hub pull results are checked before any setting, account or server lookup.
        if (work is HubWork.Unavailable) return ReissueSweep(ReissueSweepOutcome.Failed)
        if (work is HubWork.Unauthorized) return ReissueSweep(ReissueSweepOutcome.NeedsSignIn)
        if (work is HubWork.NoWork) return ReissueSweep(ReissueSweepOutcome.Idle)

        // A setting that cannot be read counts as turned off.
        if (runCatching { prefs.remoteTurnedOff() }.getOrDefault(true)) {
            return ReissueSweep(ReissueSweepOutcome.TurnedOff)
        }
        val token = accounts.sessionToken() ?: return ReissueSweep(ReissueSweepOutcome.NotReady)
        if (!accounts.state.first().entitled) return ReissueSweep(ReissueSweepOutcome.NotEntitled)
        val serverUrl = prefs.connection()?.serverUrl ?: return ReissueSweep(ReissueSweepOutcome.NotReady)
        val target = hubTarget.resolve(serverUrl, myJellyfinServerId())
        if (target is HubTarget.Refused) return ReissueSweep(ReissueSweepOutcome.NotColocated)
        // A hub that is refused and a hub that may not publish are both reported as NotColocated.
        if (!electHubRole(target).mayPublish) return ReissueSweep(ReissueSweepOutcome.NotColocated)

        val answered = work as? HubWork.Answered
        // Prefer the id the pull handed back; otherwise ask the account.
        val homeServerId = answered?.homeServerId?.takeIf { it.isNotBlank() }
            ?: when (val r = control.accountMe(token)) {
                is CpResult.Ok -> r.value.homeServerIdFor(myJellyfinServerId())
                    ?: return ReissueSweep(ReissueSweepOutcome.NotReady)
                is CpResult.Error -> return ReissueSweep(
                    if (isAuthExpired(r)) ReissueSweepOutcome.NeedsSignIn else ReissueSweepOutcome.Failed,
                )
            }

        val requests: List<PendingReissue>
        val lapsed: List<String>
        // An answered pull already carries both lists, so the control plane is asked only when the
        // pull gave none.
        if (answered != null) {
            requests = answered.pendingReissues
            lapsed = answered.lapsedReissuePurposes
        } else {
            when (val r = control.listReissueRequests(token, homeServerId)) {
                is CpResult.Ok -> {
                    requests = r.value.requests
                    lapsed = r.value.lapsed
                }
                is CpResult.Error -> return ReissueSweep(
                    if (isAuthExpired(r)) ReissueSweepOutcome.NeedsSignIn else ReissueSweepOutcome.Failed,
                )
            }
        }

        if (lapsed.isNotEmpty()) {
            log(
                "${lapsed.size} re-issue slot(s) lapsed uncollected; their Jellyfin sessions are still on this server: " +
                    lapsed.joinToString(", "),
            )
        }
        // Lapsed slots are still counted when nothing is pending.
        if (requests.isEmpty()) return ReissueSweep(ReissueSweepOutcome.Idle, lapsed = lapsed.size)

        val reachable = bestEffort { prefs.reachableLibraries() } ?: emptySet()
        // Without the scoped remote user, no request can be fulfilled, so the whole tick fails and
        // reports every request as still pending.
        val scoped = bestEffort { identity.ensureRemoteUser() }
            ?: return ReissueSweep(ReissueSweepOutcome.Failed, requests.size, lapsed = lapsed.size)

        var fulfilled = 0
        var gone = 0
        var failed = 0
        // Requests are handled one at a time, and a failed one does not stop the rest; any single
        // failure marks the whole tick Failed.
        for (request in requests) {
            when (fulfilOne(token, homeServerId, request, scoped)) {
                FulfilOne.Done -> fulfilled++
                FulfilOne.Gone -> gone++
                FulfilOne.Failed -> failed++
            }
        }
        log("re-issue tick: ${requests.size} pending, $fulfilled fulfilled, $gone already finished elsewhere, $failed failed")
        // Gone requests do not count as failures, so 3 pending with 2 done and 1 gone still
        // reports Fulfilled, with fulfilled = 2 and pending = 3.
        return ReissueSweep(
            if (failed > 0) ReissueSweepOutcome.Failed else ReissueSweepOutcome.Fulfilled,
            requests.size,
            fulfilled,
            lapsed.size,
        )
    }
}
