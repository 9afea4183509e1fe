package com.calrolia.desktop.remote

import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class RemoteEnableController private constructor(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val prefs: AppPrefs,
    private val tailscale: TailscaleCli,
    private val hubTarget: HubTargetResolver,
    private val state: StateFlow<RemoteEnableState>,
) {
    @Volatile
    private var enableStop: EnableStop? = null

    /**
     * Set only when the tailnet still needs Funnel enabled, and cleared at the start of every new
     * chain.
     */
    @Volatile
    private var funnelEnable: String? = null

    /**
     * Backed by prefs, so recorded ports outlive this controller.
     */
    private val funnelPorts = FunnelPortLedger(prefs)

    /** Runs the headless enable chain step by step and reports where it stopped. */
    private suspend fun enableHeadlessChain(hasScope: Boolean?): AutoEnableOutcome {
        // A fresh chain starts with no pending stop and no pending
        // funnel-enable link.
        enableStop = null
        funnelEnable = null
        // `remote_turned_off` first: a user who switched us off must never
        // be flipped back on. A marker that cannot be read counts as off.
        if (runCatching { prefs.remoteTurnedOff() }.getOrElse { true }) {
            return stoppedAt(EnableStep.OffMarker, AutoEnableOutcome.TurnedOff)
        }
        // Record deleted on another client: stop.
        if (recordGone()) {
            return stoppedAt(EnableStep.RecordGone, AutoEnableOutcome.RecordGone)
        }

        val token =
            accounts.sessionToken()
                ?: return stoppedAt(EnableStep.Session, AutoEnableOutcome.NotReady, "no Calrolia session on this host")
        if (!tailscale.isInstalled()) {
            return stoppedAt(EnableStep.TailscaleCli, AutoEnableOutcome.NotReady, "no Tailscale CLI on this host")
        }

        // Entitlement: a client that is not entitled stays inert — it never
        // calls `enable_remote` and never publishes.
        val account = accounts.state.first()
        if (!account.entitled) {
            // The Ok value is never inspected. The call only separates an expired session
            // (NeedsSignIn) from a plain refusal, and both paths stop here.
            return when (val me = control.accountMe(token)) {
                is CpResult.Ok -> stoppedAt(EnableStep.Entitlement, AutoEnableOutcome.NotEntitled)
                is CpResult.Error ->
                    if (me.isAuthExpired) {
                        stoppedAt(EnableStep.Entitlement, AutoEnableOutcome.NeedsSignIn, me.message)
                    } else {
                        stoppedAt(EnableStep.Entitlement, AutoEnableOutcome.NotEntitled, me.message)
                    }
            }
        }

        val connection = prefs.connection()
        val serverUrl =
            connection?.serverUrl
                ?: return stoppedAt(EnableStep.ServerUrl, AutoEnableOutcome.NotReady, "no server is connected here")

        // ── Phase 1: hub-target ladder ──
        val target = hubTarget.resolve(serverUrl, myJellyfinServerId())
        if (target is HubTarget.Refused) {
            // Headless never shows a sheet: it converges down on the
            // self-correcting refusals.
            if (target.reason.convergesDown) convergeDownOnRefusal(target.reason)
            return stoppedAt(EnableStep.HubTarget, target.reason.headlessOutcome(), target.reason.name)
        }

        // ── Phase 2: single-publisher gate ──
        // Only the elected publisher (or a co-located node) goes on to
        // `enable_remote` below; a loser never publishes.
        when (electHubRole(target)) {
            HubRole.Colocated, HubRole.Publisher -> Unit
            // A co-located desktop that lost the race to its own companion:
            // step aside and let the companion publish.
            HubRole.YieldedToCompanion -> return stoppedAt(EnableStep.Election, AutoEnableOutcome.YieldedToCompanion)
            // This desktop is a remote (non-co-located) client: the hub is
            // published by another machine. Inert.
            HubRole.NotThePublisher -> return stoppedAt(EnableStep.Election, AutoEnableOutcome.NotColocated)
        }

        // ── Phase 3: per-user chokepoint ──
        //
        // Resolve the home-server id from the account summary, then call
        // `enable_remote`.
        val account2 =
            when (val me = control.accountMe(token)) {
                is CpResult.Ok -> me.value
                is CpResult.Error ->
                    return if (me.isAuthExpired) {
                        stoppedAt(EnableStep.ControlPlane, AutoEnableOutcome.NeedsSignIn, me.message)
                    } else {
                        stoppedAt(EnableStep.ControlPlane, AutoEnableOutcome.Failed, me.message)
                    }
            }

        val homeServerId =
            account2.homeServerIdFor(myJellyfinServerId())
                ?: return stoppedAt(
                    EnableStep.HomeServer,
                    AutoEnableOutcome.NotReady,
                    "no home-server row for this server",
                )

        // ── Enabled short-circuit ──
        // Before the mint, confirm with `remote_status`: an already-enabled
        // server whose live hostname still serves reports `AlreadyLive`
        // without minting, bridging, or publishing. Also recovers the
        // recorded hostname for the same-hostname reclaim at publish time.
        var recordedHostname: String? = null
        val status = control.remoteStatus(token, homeServerId)
        // Only an expired session stops here. Any other remote_status error falls through to
        // enabling, without a recorded hostname to reclaim.
        if (status is CpResult.Error && status.isAuthExpired) {
            return stoppedAt(EnableStep.ControlPlane, AutoEnableOutcome.NeedsSignIn, status.message)
        }
        if (status is CpResult.Ok) {
            val hostname = status.value.funnelHostname?.takeIf(String::isNotBlank)
            if (hostname != null) {
                recordedHostname = hostname
                // A recorded but unreachable hostname falls through to
                // re-enable + re-publish.
                val live = liveCheck(target, hostname)
                // Returned directly rather than through stoppedAt, so enableStop stays null for a
                // live server. This check runs before the scope check, so a live server reports
                // AlreadyLive even without the scope.
                if (!live.needsRelight) return AutoEnableOutcome.AlreadyLive
            }
        }

        // Scope-pending short-circuit: with the scope known to be missing
        // there is no chance of passing the chokepoint guard, so converge to
        // "needs setup" without minting.
        if (hasScope == false) {
            return stoppedAt(EnableStep.Scope, AutoEnableOutcome.NeedsSetup)
        }

        val enabled = control.enableRemote(token, homeServerId)
        if (enabled is CpResult.Error) {
            // The code is checked before isAuthExpired, so a not_entitled error maps to
            // NotEntitled even if it is also flagged as expired.
            return if (enabled.code == "not_entitled") {
                stoppedAt(EnableStep.Chokepoint, AutoEnableOutcome.NotEntitled, enabled.code)
            } else if (enabled.isAuthExpired) {
                stoppedAt(EnableStep.Chokepoint, AutoEnableOutcome.NeedsSignIn, enabled.message)
            } else {
                // code / message-only classification — NEVER parse prose.
                stoppedAt(EnableStep.Chokepoint, AutoEnableOutcome.Failed, enabled.message)
            }
        }

        // Reached only after enable_remote succeeded, so each stop below leaves the control-plane
        // side enabled.
        when (val r = tailscale.up()) {
            is UpResult.LoggedIn -> Unit
            is UpResult.NeedsLogin ->
                return stoppedAt(EnableStep.Tailnet, AutoEnableOutcome.NeedsTailscaleLogin)
            is UpResult.NotInstalled ->
                return stoppedAt(EnableStep.Tailnet, AutoEnableOutcome.NotReady)
            is UpResult.Failed ->
                return stoppedAt(EnableStep.Tailnet, AutoEnableOutcome.Failed, r.message)
        }

        // Sweep only this profile's leaked placeholder publishes.
        teardownOwnedFunnels()

        // ── Loopback bridge ──
        val bridgePort =
            openLoopbackTarget(target) ?: return stoppedAt(
                EnableStep.LoopbackBridge,
                AutoEnableOutcome.Failed,
                "every loopback bridge port is in use",
            )

        // Track whether the ingress was persisted with an explicit flag: if
        // any exit happens before the ingress post reports success, the
        // placeholder we may have published must not be left visible — the
        // ownership-checked teardown below removes it.
        var ingressPersisted = false
        try {
            // The Funnel publish, with same-hostname reclaim of the recorded
            // funnel port and this profile's own ports as the reclaim set.
            val funnel =
                publishFunnel(bridgePort, recordedHostname?.let { recordedFunnelPort(it) }, reclaimPorts(target, bridgePort))
            when (funnel) {
                // (a) funnelPorts.published records the published funnel port
                //     (and the bridge port, when a bridge is needed);
                // (b) reportIngress publishes the endpoint to the control plane.
                // If the ingress post fails, the finally below tears the
                // visible placeholder down.
                is FunnelResult.Live -> {
                    // Recorded before the ingress post, so the ports are on record even when that
                    // post fails and the finally tears the funnel down.
                    funnelPorts.published(
                        funnelPort = funnel.funnelPort,
                        bridgePort = if (target.needsBridge) bridgePort else null,
                    )
                    val ingress = control.reportIngress(token, homeServerId, funnel.nodeId, funnel.funnelHostname)
                    if (ingress is CpResult.Error) {
                        return if (ingress.isAuthExpired) {
                            stoppedAt(EnableStep.Ingress, AutoEnableOutcome.NeedsSignIn, ingress.message)
                        } else {
                            // code / message-only classification.
                            stoppedAt(EnableStep.Ingress, AutoEnableOutcome.Failed, ingress.message)
                        }
                    }
                    // Set before settleDesiredFunnel, so an exception from settling no longer
                    // triggers the teardown in finally.
                    ingressPersisted = true
                    // Success: clear the pending-funnel-ports ledger; a failure
                    // to clear it is ignored.
                    runCatching { prefs.savePendingFunnelPorts(emptySet()) }
                    // Settle the desired funnel settings for this server.
                    settleDesiredFunnel(token, homeServerId)
                }
                // Tailnet HTTPS/Funnel not enabled: keep the enable link for
                // the user and stop here.
                is FunnelResult.NeedsTailnetEnable -> {
                    // The link outlives this return, but the finally still removes the
                    // placeholder, because ingress was never persisted.
                    funnelEnable = funnel.enableUrl
                    return stoppedAt(EnableStep.Funnel, AutoEnableOutcome.NeedsFunnelEnable)
                }
                is FunnelResult.Failed ->
                    return stoppedAt(EnableStep.Funnel, AutoEnableOutcome.Failed, funnel.message)
            }

            // All steps succeeded.
            return AutoEnableOutcome.Enabled
        } finally {
            // Any exit before the ingress post succeeded leaves the published
            // placeholder unpersisted: remove it.
            if (!ingressPersisted) teardownOwnedFunnels()
        }
    }
}
