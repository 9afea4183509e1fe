package com.calrolia.desktop.remote

import androidx.compose.runtime.internal.StabilityInferred
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@StabilityInferred(parameters = 0)
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val prefs: AppPrefs,
) {

    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Ready)

    /** Serializes the enable and claim flows so only one runs at a time. */
    private val enableMutex = Mutex()

    /**
     * Registers this desktop's server on the signed-in account, reports its
     * library scope and adopts the publisher record. Leaves [_state] untouched
     * apart from what [reportScope] writes.
     */
    internal suspend fun registerAndScopeForClaim(): ClaimProvisionOutcome = enableMutex.withLock {
        val token = accounts.sessionToken() ?: return@withLock ClaimProvisionOutcome.NoSession
        // A blank URL counts as no server, so no control-plane call is made.
        val serverUrl = prefs.connection()?.serverUrl?.takeIf { it.isNotBlank() }
            ?: return@withLock ClaimProvisionOutcome.NoServer
        val homeServerId = when (val hs = resolveHomeServer(token, serverUrl)) {
            is HomeServerResult.Ok -> hs.id
            HomeServerResult.AuthExpired -> return@withLock ClaimProvisionOutcome.SessionRejected
            is HomeServerResult.Failed -> return@withLock ClaimProvisionOutcome.RegisterFailed(hs.message)
        }
        if (!reportScope(token, homeServerId)) {
            // reportScope reports failure only through _state, so its Failed message is reused
            // here; any other state falls back to the generic text.
            val why = (_state.value as? RemoteEnableState.Failed)?.message
                ?: "Calrolia could not finish securing your libraries on this server."
            // reportScope moves to SignIn when the session was rejected.
            return@withLock if (_state.value is RemoteEnableState.SignIn) {
                ClaimProvisionOutcome.SessionRejected
            } else {
                ClaimProvisionOutcome.ScopeFailed(why)
            }
        }
        // Runs only after scope reporting succeeded, so a publisher record is never adopted for a
        // server whose libraries were not secured.
        adoptPublisherRecord(homeServerId)
        ClaimProvisionOutcome.Provisioned(homeServerId)
    }

    fun reset() {
        _state.value = RemoteEnableState.Ready
    }

    /** Returns the home server the account already holds for this server, registering it when there is none. */
    private suspend fun resolveHomeServer(token: String, serverUrl: String): HomeServerResult {
        // Null when the stored id can't be read; it is passed on unchanged to both lookup and
        // registration.
        val myServerId = myJellyfinServerId()
        when (val r = control.accountMe(token)) {
            is CpResult.Ok -> r.value.homeServerIdFor(myServerId)?.let { return HomeServerResult.Ok(it) }
            is CpResult.Error -> return if (r.isAuthExpired()) {
                HomeServerResult.AuthExpired
            } else {
                HomeServerResult.Failed(r.message)
            }
        }
        return when (val r = control.registerHomeServer(token, deviceName(), serverUrl, myServerId, myServerKind())) {
            is CpResult.Ok -> HomeServerResult.Ok(r.value.homeServerId)
            is CpResult.Error -> if (r.isAuthExpired()) {
                HomeServerResult.AuthExpired
            } else {
                HomeServerResult.Failed(r.message)
            }
        }
    }

    /** The stored Jellyfin server id, or null when it can't be read. */
    private suspend fun myJellyfinServerId(): String? = runCatching { prefs.serverId() }.getOrNull()
}
