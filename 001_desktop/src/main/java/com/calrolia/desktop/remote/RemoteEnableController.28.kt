package com.calrolia.desktop.remote

import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.isDefinitiveAuthFailure
import com.calrolia.tv.source.controlPlaneServerKind
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    internal val prefs: AppPrefs,
    internal val tailscale: TailscaleCli,
) {

    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Hidden)
    val state: StateFlow<RemoteEnableState> = _state.asStateFlow()

    /**
     * A failure reading the connection yields null, the same as having no connection.
     */
    private suspend fun myServerKind(): String? = runCatching {
        prefs.connection()?.backendKind
    }.getOrNull()?.controlPlaneServerKind()

    private fun CpResult.Error.isAuthExpired(): Boolean {
        return isDefinitiveAuthFailure()
    }

    private suspend fun signInAgain() {
        // A failed or missing account lookup leaves the email blank instead of blocking the
        // sign-in prompt.
        val email = runCatching { accounts.state.first().email }.getOrNull().orEmpty()
        _state.value = RemoteEnableState.SignIn(
            email = email,
            error = "Your Calrolia session expired. Sign in again to continue.",
        )
    }

    private suspend fun showPaywall(token: String) {
        // An unconfigured checkout gets a fixed message instead of the server's. Every error
        // leaves the checkout URL null.
        _state.value = when (val r = control.webCheckout(token)) {
            is CpResult.Ok -> RemoteEnableState.Paywall(r.value.checkoutUrl, null)
            is CpResult.Error -> when (r.code) {
                "checkout_not_configured", "play_not_configured" ->
                    RemoteEnableState.Paywall(null, "Online checkout is almost ready - it goes live very soon.")
                else -> RemoteEnableState.Paywall(null, r.message)
            }
        }
    }

    /**
     * Polls Tailscale every two seconds until it reports running or [timeoutMs]
     * has passed; after the timeout the status is checked one last time.
     */
    private suspend fun awaitTailscaleRunning(timeoutMs: Long = 180_000): Boolean {
        var waited = 0L
        // Only the delays count toward timeoutMs, so time spent inside status() stretches the real
        // wait. The default 180_000 allows 90 polls before the final check.
        while (waited < timeoutMs) {
            if (tailscale.status()?.isRunning == true) return true
            delay(2_000)
            waited += 2_000
        }

        return tailscale.status()?.isRunning == true
    }

}
