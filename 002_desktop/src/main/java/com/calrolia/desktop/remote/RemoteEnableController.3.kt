package com.calrolia.desktop.remote

import com.calrolia.tv.data.LibraryScopeRepository
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.setup.SetupController
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Desktop chain that turns on remote access for the Jellyfin server installed on this computer.
 *
 * It registers that server, reports its library scope, brings Tailscale up, publishes a Tailscale
 * **Funnel** and hands the funnel's `nodeId`/`funnelHostname` to the control plane
 * (`ControlPlaneClient.reportIngress`). The public URL shown to the subscriber is the `publicUrl`
 * of the published funnel. If the ingress report is not accepted, the funnel is torn back down.
 */
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val libraryScope: LibraryScopeRepository,
    private val setup: SetupController,
    /** Platform Tailscale bridge. */
    val tailscale: TailscaleController,
) {
    private val stateMutable = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Idle)

    /** The funnel port currently published, so it can be torn down again. */
    private var activeFunnelPort: Int? = null

    /** Runs the enable steps in order. Each failure sets a state (sign-in, Tailscale missing,
     *  paywall or Failed) and stops the chain; a non-admin sign-in stops with admin guidance. */
    private suspend fun enableChain() {
        // With no session token, nothing else runs, not even the Tailscale check.
        val initialToken =
            accounts.sessionToken() ?: run {
                stateMutable.value = RemoteEnableState.SignIn()
                return
            }

        // Tailscale present? Checked before any server-side call.
        if (!tailscale.isInstalled()) {
            stateMutable.value = RemoteEnableState.TailscaleMissing()
            return
        }

        // The connected Jellyfin server must run on this computer.
        val serverUrl = setup.connection()?.serverUrl
        // Covers both no saved connection and an empty URL.
        if (serverUrl.isNullOrBlank()) {
            fail("No Jellyfin server is connected yet - finish setup first.")
            return
        }
        // The funnel is published from serverUrl, so a server on another device is turned away
        // before anything is registered.
        if (!isServerLocal(serverUrl)) {
            fail(
                "Jellyfin appears to run on another device, not this PC. Turn on watch-from-anywhere " +
                    "from the computer that runs your Jellyfin server.",
            )
            return
        }

        // The connected user must be a Jellyfin admin. Best-effort: only an explicit `false` blocks
        // here; a failed check lets the chain go on.
        working("Checking your server sign-in")
        // A thrown check and a null result both count as admin; only an explicit false stops the
        // chain.
        val isAdmin = runCatching { libraryScope.isCurrentUserAdmin() }.getOrNull() ?: true
        if (!isAdmin) {
            fail(
                "Watch-from-anywhere setup needs your Jellyfin admin sign-in. In Settings, choose " +
                    "Change server, sign in with your Jellyfin admin user, then try again.",
            )
            return
        }

        // Register this server.
        working("Registering your server")
        val homeServerId =
            when (val hs = resolveHomeServer(initialToken, serverUrl)) {
                is HomeServerResult.Ok -> {
                    hs.id
                }

                HomeServerResult.AuthExpired -> {
                    signInAgain()
                    return
                }

                is HomeServerResult.Failed -> {
                    fail("Could not register your server with Calrolia.")
                    return
                }
            }

        // Entitlement: `not_entitled` → paywall; an expired session → sign in again; anything else
        // is terminal.
        working("Checking your unlock")
        // The first session token is used for every later call; an expired one ends the chain with
        // signInAgain and is not retried.
        val token = initialToken
        when (val r = control.enableRemote(token, homeServerId)) {
            is CpResult.Error -> {
                when {
                    // not_entitled is checked first, so that code always opens the paywall and
                    // never reaches the auth-expiry check.
                    r.code == "not_entitled" -> showPaywall(token)
                    isAuthExpired(r) -> signInAgain()
                    else -> fail(r.message)
                }
                return
            }

            is CpResult.Ok -> {
                Unit
            }
        }

        // Report the library scope before any Tailscale or funnel work.
        working("Securing your libraries")
        // A false result stops the chain before Tailscale is brought up or any funnel is
        // published.
        if (!reportScope(token, homeServerId)) return

        // Ensure Tailscale is up; it may need an interactive login.
        working("Connecting to your Tailscale network")
        when (val up = tailscale.up()) {
            is UpResult.LoggedIn -> {
                Unit
            }

            // up() can still report not installed after isInstalled() passed; both cases show the
            // same state.
            UpResult.NotInstalled -> {
                stateMutable.value = RemoteEnableState.TailscaleMissing()
                return
            }

            is UpResult.Failed -> {
                fail(up.message)
                return
            }

            is UpResult.NeedsLogin -> {
                // The login URL is shown while waiting; the chain only goes on once Tailscale
                // reports it is running.
                stateMutable.value = RemoteEnableState.WaitingForTailscaleLogin(up.url)
                // Wait for Tailscale to finish the login.
                if (!awaitTailscaleRunning()) {
                    fail("Timed out waiting for Tailscale sign-in. Try again once you're logged in.")
                    return
                }
            }
        }

        // Tear down any funnel a previous attempt left published, then publish the funnel.
        teardownActiveFunnel()
        working("Opening your secure link")
        val funnel =
            when (val pub = publishFunnel(serverUrl)) {
                is FunnelResult.Live -> pub
                is FunnelResult.Failed -> {
                    fail(pub.message)
                    return
                }
            }
        // Track the live funnel port so it can be torn down.
        activeFunnelPort = funnel.funnelPort

        // Report the funnel ingress to the control plane. Unless it is accepted, the funnel is
        // torn down again.
        var ingressOk = false
        try {
            when (
                val r =
                    control.reportIngress(
                        token = token,
                        homeServerId = homeServerId,
                        nodeId = funnel.nodeId,
                        funnelHostname = funnel.funnelHostname,
                    )
            ) {
                is CpResult.Error -> {
                    if (isAuthExpired(r)) {
                        signInAgain()
                    } else {
                        fail(r.message)
                    }
                }

                is CpResult.Ok -> {
                    // Set before the state and saved-setting updates, so the finally block keeps
                    // the funnel up once the control plane has accepted it.
                    ingressOk = true
                    // Remote access is on again; a failure saving this is ignored.
                    runCatching { setup.saveRemoteTurnedOff(false) }
                    stateMutable.value = RemoteEnableState.Live(funnel.publicUrl)
                }
            }
        } finally {
            // Runs whether reportIngress returns an error or throws, so a funnel is left published
            // only after an accepted ingress report.
            if (!ingressOk) teardownActiveFunnel()
        }
    }

    private companion object
}
