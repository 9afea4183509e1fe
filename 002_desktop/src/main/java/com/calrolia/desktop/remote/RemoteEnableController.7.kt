package com.calrolia.desktop.remote

import com.calrolia.tv.data.LibraryScopeRepository
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.setup.SetupController
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val libraryScope: LibraryScopeRepository,
    private val setup: SetupController,
    internal val tailscale: TailscaleController,
) {
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Ready)

    // Port of the funnel opened by the current enable, if any.
    private var activeFunnelPort: Int? = null

    private companion object

    /**
     * Tear every funnel down, clear the backend record, persist the "remote turned off" setting
     * and remove the scoped user. Most steps are best-effort; the outcome reports what actually stopped.
     */
    private suspend fun disableRemoteLocked(): DisableRemoteOutcome {
        val token = accounts.sessionToken()
        // Any failure or non-Ok reply leaves this null, which skips both the backend port lookup
        // and the backend disable.
        val homeServerId = token?.let { runCatching { (control.accountMe(it) as? CpResult.Ok)?.value?.homeServers?.firstOrNull() }.getOrNull() }
        val session = runCatching { setup.connection() }.getOrNull()
        val jellyfinPort = session?.serverUrl?.takeIf { it.isNotBlank() }?.let(::portOf)

        // Every funnel port to take down: the active one, the backend's record, and any still
        // serving the Jellyfin port.
        val ports = buildSet {
            addAll(activeFunnelPort?.let { setOf(it) } ?: emptySet())
            if (token != null && homeServerId != null) backendFunnelPort(token, homeServerId)?.let(::add)
            if (jellyfinPort != null) {
                runCatching { tailscale.calroliaFunnelPorts(jellyfinPort) }.getOrNull()?.let { addAll(it) }
            }
        }
        // Cleared before the tear-down runs, so it is forgotten even when funnelOff fails.
        activeFunnelPort = null

        // NonCancellable so the tear-down still runs if the caller is cancelled partway.
        val funnelDown = withContext(NonCancellable) {
            runCatching { tailscale.funnelOff(ports) }.getOrDefault(false)
        }

        // Re-read what still serves the Jellyfin port to confirm the tear-down took effect.
        val residual = jellyfinPort?.let {
            withContext(NonCancellable) {
                runCatching { tailscale.calroliaFunnelPorts(it) }.getOrNull()
            }
        }
        // Counts as down only if funnelOff succeeded and the re-read returned an empty list; an
        // unknown Jellyfin port or a failed re-read leaves this false.
        val funnelVerifiedDown = funnelDown && residual != null && residual.isEmpty()

        val backendDisabled = if (token != null && homeServerId != null) {
            withContext(NonCancellable) {
                runCatching { control.disableRemote(token, homeServerId) is CpResult.Ok }.getOrDefault(false)
            }
        } else false
        // Saved even when earlier steps failed; its own failure is ignored.
        runCatching { setup.saveRemoteTurnedOff(true) }
        val scopedUserRemoved = runCatching { libraryScope.removeScopedRemoteUser() }.getOrDefault(false)
        // Only Live drops back to Ready; other states are kept.
        if (_state.value is RemoteEnableState.Live) _state.value = RemoteEnableState.Ready
        return DisableRemoteOutcome(funnelVerifiedDown, scopedUserRemoved, backendDisabled)
    }

}
