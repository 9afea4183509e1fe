package com.calrolia.desktop.remote

import com.calrolia.tv.data.LibraryScopeRepository
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.setup.SetupController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val libraryScope: LibraryScopeRepository,
    private val setup: SetupController,
    private val tailscale: TailscaleController,
) {
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Idle)
    /**
     * Non-null only while this controller's funnel is up, so teardown touches nothing published
     * elsewhere.
     */
    private var activeFunnelPort: Int? = null

    /**
     * Provision the scoped remote user for the reachable libraries, mint it an access token,
     * and report the library list and that scoped identity to the control plane.
     * Returns true on success; failures are surfaced as [RemoteEnableState.Failed].
     */
    private suspend fun reportScope(token: String, homeServerId: String): Boolean {
        // An unreadable library list is reported as empty rather than aborting.
        val reachable = runCatching { setup.reachableLibraries() }.getOrElse { emptySet() }
        // Runs even when the library read failed above, so the scoped user is then provisioned for
        // an empty set.
        val scoped = runCatching { libraryScope.ensureScopedRemoteUser(reachable) }.getOrElse { e ->
            fail(e.message ?: "Could not provision the scoped remote user on your server.")
            return false
        }
        val scopedToken = runCatching { libraryScope.mintScopedAccessToken(scoped.credential) }.getOrElse { e ->
            fail(e.message ?: "Could not authenticate the scoped remote user.")
            return false
        }
        // The reachable set is sent as a list in the set's own iteration order.
        return when (val r = control.scopeHomeServer(token, homeServerId, reachable.toList(), scoped.userId, scopedToken)) {
            is CpResult.Ok -> true
            is CpResult.Error -> {
                // An expired session goes to signInAgain instead of the Failed state; any other
                // error message is shown as the failure.
                if (r.isAuthExpired()) signInAgain() else fail(r.message)
                false
            }
        }
    }

    /**
     * Publish the funnel for the server's port, unless the password-hygiene check refuses it,
     * in which case its reason is returned as [FunnelResult.Failed].
     */
    private suspend fun publishFunnel(serverUrl: String): FunnelResult {
        // The refusal check comes before port parsing, so a refused publish never reaches
        // tailscale.
        libraryScope.passwordHygieneRefusal()?.let { return FunnelResult.Failed(it) }
        val port = portOf(serverUrl)
        return tailscale.enableFunnel(port)
    }

    /**
     * Undo any funnel this controller published. Clears local tracking first so a second call
     * no-ops, and runs in a [NonCancellable] frame so the teardown completes. Best-effort.
     */
    private suspend fun teardownActiveFunnel() {
        val port = activeFunnelPort ?: return
        activeFunnelPort = null
        // Failures here are swallowed, and because the port was already cleared, a later call will
        // not retry a disable that failed.
        withContext(NonCancellable) { runCatching { tailscale.disableFunnel(port) } }
    }

    /** True when `serverUrl` points at a local server. */
    private suspend fun isServerLocal(serverUrl: String): Boolean =
        withContext(Dispatchers.IO) { checkServerLocal(serverUrl) }

    private fun working(message: String) { _state.value = RemoteEnableState.Working(message) }
    private fun fail(message: String) { _state.value = RemoteEnableState.Failed(message) }

    private companion object
}
