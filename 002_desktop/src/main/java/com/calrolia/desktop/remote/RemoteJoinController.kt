package com.calrolia.desktop.remote

import com.calrolia.tv.data.JellyfinClientProvider
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.setup.SetupController
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the desktop "join via remote sign-in" screen: redeems a pairing code with the control
 * plane, saves the account session, and stores the home server's funnel hostname and scoped Jellyfin
 * token so [JellyfinClientProvider] can reach the library remotely.
 */
class RemoteJoinController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val setup: SetupController,
    private val provider: JellyfinClientProvider,
) {
    data class JoinState(
        val busy: Boolean = false,
        val message: String? = null,
        /** Set when pairing fully succeeded and remote settings were saved. */
        val paired: Boolean = false,
    )

    private val _state = MutableStateFlow(JoinState())
    val state: StateFlow<JoinState> = _state.asStateFlow()

    suspend fun pair(code: String) {
        val trimmed = code.trim()
        /**
         * Whitespace-only input counts as empty and is rejected before any network call.
         */
        if (trimmed.isEmpty()) { _state.value = JoinState(message = "Enter the pairing code."); return }
        /**
         * Replacing the whole state clears any earlier message and paired flag while the request
         * runs.
         */
        _state.value = JoinState(busy = true)
        val res = when (val r = control.redeemPairing(trimmed, deviceName(), "windows")) {
            is CpResult.Ok -> r.value
            is CpResult.Error -> { _state.value = JoinState(message = r.message); return }
        }
        val me = control.accountMe(res.sessionToken)
        /**
         * A failed account lookup is not fatal; the session is still saved with an empty email.
         */
        val email = (me as? CpResult.Ok)?.value?.email.orEmpty()
        accounts.saveSession(res.accountId, res.sessionToken, email, res.entitled)

        val hostname = res.homeServer?.funnelHostname
        val jToken = res.scopedJellyfin?.token
        /**
         * The session saved above stays in place, so the user remains signed in without remote
         * access.
         */
        if (hostname == null || jToken == null) {
            _state.value = JoinState(message = "Signed in, but the owner hasn't set up watch-from-anywhere on the home server yet.")
            return
        }
        setup.saveRemoteAccess(hostname, jToken, res.scopedJellyfin?.userId)
        // A failed client reset doesn't undo the pairing.
        runCatching { provider.reset() }
        _state.value = JoinState(message = "Paired. Opening your library...", paired = true)
    }

    fun reset() { _state.value = JoinState() }
}
