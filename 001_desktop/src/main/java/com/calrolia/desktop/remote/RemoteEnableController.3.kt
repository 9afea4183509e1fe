package com.calrolia.desktop.remote

import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.source.funnelBaseUrl
import kotlinx.coroutines.flow.MutableStateFlow

class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
) {
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Idle)

    @Volatile
    private var bridge: LoopbackForwarder? = null

    suspend fun recheckLive() {
        val token = accounts.sessionToken()
        // Without a session token no check runs; sign-in is asked for instead.
        if (token == null) { _state.value = RemoteEnableState.SignIn(); return }
        // Captured before working() replaces the state, so a failed or empty check can put this
        // value back.
        val cur = _state.value
        working("Checking your secure link")
        val live = runCatching {
            val acct = (control.accountMe(token) as? CpResult.Ok)?.value ?: return@runCatching null
            val hsid = acct.homeServerIdFor(myJellyfinServerId()) ?: return@runCatching null
            reconcileRecordedFunnel(token = token, homeServerId = hsid, relight = true)
        }.getOrNull()
        // No live funnel found (or the check failed): restore the state from before the check.
        _state.value = live ?: cur
    }

    private suspend fun reconcileRecordedFunnel(
        token: String,
        homeServerId: String,
        relight: Boolean,
    ): RemoteEnableState.Live? {
        var recordedHostname = recordedFunnelHostname(token, homeServerId) ?: return null
        var rec = checkRecordedFunnel(recordedHostname)
        if (relight && rec.needsRelight) {
            // Relight, then re-read the hostname since it may have changed.
            enableHeadless()
            // If the re-read fails or comes back blank, the hostname from before the relight is
            // kept.
            recordedHostname = recordedFunnelHostname(token, homeServerId)
                ?: recordedHostname
            rec = checkRecordedFunnel(recordedHostname)
        }
        return RemoteEnableState.Live(
            funnelBaseUrl(recordedHostname),
            rec,
            bridge != null,
        )
    }

    /**
     * A thrown call, a non-Ok result and a blank hostname all give null, which callers treat as
     * "no recorded funnel".
     */
    private suspend fun recordedFunnelHostname(
        token: String,
        homeServerId: String,
    ): String? =
        (runCatching { control.remoteStatus(token, homeServerId) }.getOrNull() as? CpResult.Ok)
            ?.value
            ?.funnelHostname
            ?.takeIf { it.isNotBlank() }
}
