package com.calrolia.desktop.remote

import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.source.RemoteIdentityProvisioner
import kotlinx.coroutines.flow.MutableStateFlow

// The enable sequence of RemoteEnableController: checks the session and the server,
// registers the server, connects Tailscale and publishes the funnel, along with the
// fields it reads.
//
// Members used here but declared elsewhere in this class:
//   private suspend fun adoptPublisherRecord(homeServerId: String)
//   private suspend fun myJellyfinServerId(): String?
//   private fun CpResult.Error.isAuthExpired(): Boolean
//   private suspend fun signInAgain()
//   private suspend fun awaitTailscaleRunning(...): Boolean (called with its default argument)
//   private suspend fun teardownOwnedFunnels()
//   private fun working(message: String)
//   private fun fail(message: String)
//   private sealed interface HomeServerResult (Ok, AuthExpired, Failed)
//   openLoopbackTarget, publishFunnel, recordedFunnelHostname, reportScope,
//   resolveHomeServer, settleDesiredFunnel, showPaywall
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val identity: RemoteIdentityProvisioner,
    val prefs: AppPrefs,
    val tailscale: TailscaleCli,
    private val hubTarget: HubTargetResolver,
) {

    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Unknown)
    private companion object {
        val BRIDGE_UNAVAILABLE_MESSAGE = "OAuth redirect needs a local bridge this configuration could not start. Please try again."
    }

    @Volatile
    private var funnelEnable: String? = null
    // Ports this app publishes (funnel and bridge).
    val funnelPorts = FunnelPortLedger(prefs)

    private suspend fun enableChain() {
        val token = accounts.sessionToken() ?: run {
            _state.value = RemoteEnableState.SignIn()
            return
        }
        if (!tailscale.isInstalled()) {
            _state.value = RemoteEnableState.TailscaleMissing()
            return
        }

        val connection = prefs.connection()
        val serverUrl = connection?.serverUrl
        if (serverUrl.isNullOrBlank()) {
            fail(HubRefusal.NoServer.message)
            return
        }
        working("Checking your server")
        val target = hubTarget.resolve(serverUrl, myJellyfinServerId())
        if (target is HubTarget.Refused) {
            fail(target.reason.message)
            return
        }

        working("Checking your server sign-in")
        // Only an explicit false stops setup; a thrown error or null result lets it continue.
        if (runCatching { identity.isCurrentUserAdmin() }.getOrNull() == false) {
            fail(
                "Watch-from-anywhere setup needs the administrator sign-in for your server. " +
                    "In Settings, choose Change server, sign in with your server's admin account, then try again.",
            )
            return
        }

        working("Registering your server")
        val homeServerId = when (val hs = resolveHomeServer(token, serverUrl)) {
            is HomeServerResult.Ok -> hs.id
            HomeServerResult.AuthExpired -> { signInAgain(); return }
            is HomeServerResult.Failed -> { fail("Could not register your server with Calrolia."); return }
        }

        working("Checking your unlock")
        when (val r = control.enableRemote(token, homeServerId)) {
            is CpResult.Error -> {
                // Checked before auth expiry, so a missing unlock shows the paywall rather than a
                // sign-in prompt.
                if (r.code == "not_entitled") {
                    showPaywall(token)
                } else if (r.isAuthExpired()) {
                    signInAgain()
                } else {
                    fail(r.message)
                }
                return
            }
            else -> Unit
        }

        working("Securing your libraries")
        if (!reportScope(token, homeServerId)) return

        working("Connecting to your Tailscale network")
        when (val up = tailscale.up()) {
            is UpResult.LoggedIn -> Unit
            is UpResult.NotInstalled -> { _state.value = RemoteEnableState.TailscaleMissing(); return }
            is UpResult.Failed -> { fail(up.message); return }
            is UpResult.NeedsLogin -> {
                _state.value = RemoteEnableState.WaitingForTailscaleLogin(up.url)
                // The enable flow stays here until Tailscale reports running or the default wait
                // runs out.
                if (!awaitTailscaleRunning()) {
                    fail("Timed out waiting for Tailscale sign-in. Try again once you're logged in.")
                    return
                }
            }
        }

        // Port of the funnel hostname recorded for this server, if any; the publish below reuses it.
        val recordedPort = recordedFunnelHostname(token, homeServerId)
            ?.let(::recordedFunnelPort)
        // The recorded port is read before this teardown, so the publish can reuse that port once
        // it is free.
        teardownOwnedFunnels()

        working("Opening your secure link")
        val loopbackPort = openLoopbackTarget(target) ?: run {
            fail(BRIDGE_UNAVAILABLE_MESSAGE)
            return
        }
        // Funnels opened here are torn down again unless the link went live.
        var published = false
        try {
            when (val f = publishFunnel(loopbackPort, recordedPort, target.reclaimPorts(loopbackPort))) {
                is FunnelResult.Live -> {
                    // Recorded before reportIngress, so the ledger holds the funnel port even if
                    // the report fails; the loopback port is added only when the target needs a
                    // bridge.
                    funnelPorts.published(
                        f.funnelPort,
                        loopbackPort.takeIf { target.needsBridge },
                    )
                    when (val r = control.reportIngress(token, homeServerId, f.nodeId, f.funnelHostname)) {
                        is CpResult.Error -> if (r.isAuthExpired()) signInAgain() else fail(r.message)
                        else -> {
                            // Set before the remaining steps, so a throw in adoptPublisherRecord
                            // or settleDesiredFunnel no longer tears down a link the control plane
                            // already knows.
                            published = true
                            // Preference writes are wrapped so a storage failure cannot keep the
                            // state from reaching Live.
                            runCatching { prefs.saveRemoteTurnedOff(false) }
                            runCatching { prefs.savePendingFunnelPorts(emptySet()) }
                            adoptPublisherRecord(homeServerId)
                            settleDesiredFunnel(token, homeServerId)
                            _state.value = RemoteEnableState.Live(f.publicUrl, RecordedFunnelCheck.Present, target.needsBridge)
                        }
                    }
                }
                is FunnelResult.NeedsTailnetEnable -> {
                    // Kept for later reads of this flow; @Volatile makes the write visible to
                    // other threads.
                    funnelEnable = f.enableUrl
                    _state.value = RemoteEnableState.WaitingForFunnelEnable(f.enableUrl)
                }
                is FunnelResult.Failed -> fail(f.message)
            }
        } finally {
            // Runs on every exit from the publish step, including NeedsTailnetEnable, Failed, an
            // ingress report error, a thrown exception or cancellation, so no funnel is left open
            // unless the link went live.
            if (!published) teardownOwnedFunnels()
        }
    }

}
