package com.calrolia.desktop.remote

import com.calrolia.tv.data.deviceName
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import java.net.URI
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val tailscale: TailscaleController,
) {
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Ready)
    val state: StateFlow<RemoteEnableState> = _state

    private companion object

    /**
     * The port the Funnel hostname routes to, parsed from the backend's stored
     * `funnel_hostname` (`host:port`). Null when the status call fails or the port
     * suffix can't be parsed (a bare `host` with no port means :443).
     */
    private suspend fun backendFunnelPort(token: String, homeServerId: String): Int? {
        // Thrown exceptions and error results both become null.
        val remote = (runCatching { control.remoteStatus(token, homeServerId) }.getOrNull() as? CpResult.Ok)?.value
            ?: return null
        val funnelHostname = remote.funnelHostname?.takeIf { it.isNotBlank() } ?: return null
        return funnelPortOf(funnelHostname)
    }

    /** The `:port` suffix of a stored `[scheme://]host[:port]` Funnel hostname, or null when
     *  it's a bare host (implicit :443) or unparseable. */
    private fun funnelPortOf(funnelHostname: String): Int? {
        val stripped = funnelHostname.removePrefix("https://").removePrefix("http://").trimEnd('/')
        val colon = stripped.lastIndexOf(':')
        if (colon <= 0 || colon == stripped.length - 1) return null
        // The digit check below keeps signed text like "+443" from parsing as a port.
        val portText = stripped.substring(colon + 1)
        if (!portText.all { it.isDigit() }) return null // ":443" suffixes etc. stay numeric; junk doesn't
        // Out-of-range ports ("host:0", "host:99999") and digit runs too long for an Int all
        // return null.
        return portText.toIntOrNull()?.takeIf { it in 1..65535 }
    }

    /** Back-to-ready helper. */
    fun reset() { _state.value = RemoteEnableState.Ready }

    // --- helpers --------------------------------------------------------

    /**
     * Uses the account's first home server, or registers this device as one when the account
     * has none. An expired token maps to [HomeServerResult.AuthExpired], other errors to
     * [HomeServerResult.Failed].
     */
    private suspend fun resolveHomeServer(token: String, serverUrl: String): HomeServerResult {
        // Only the first home server is used. An accountMe error returns here and never falls
        // through to registration; only an empty list does.
        when (val r = control.accountMe(token)) {
            is CpResult.Ok -> r.value.homeServers.firstOrNull()?.let { return HomeServerResult.Ok(it) }
            is CpResult.Error ->
                return if (r.isAuthExpired()) HomeServerResult.AuthExpired else HomeServerResult.Failed(r.message)
        }
        return when (val r = control.registerHomeServer(token, deviceName(), serverUrl)) {
            is CpResult.Ok -> HomeServerResult.Ok(r.value.homeServerId)
            is CpResult.Error ->
                if (r.isAuthExpired()) HomeServerResult.AuthExpired else HomeServerResult.Failed(r.message)
        }
    }

    /** A 401 from the control plane means the stored JWT is dead - sign in again. */
    private fun CpResult.Error.isAuthExpired(): Boolean =
        code == "unauthorized" || code == "http_401"

    /** Expired token: drop back to SignIn with an actionable note. */
    private suspend fun signInAgain() {
        // If the account flow throws, SignIn still appears with an empty email.
        val email = runCatching { accounts.state.first().email }.getOrNull().orEmpty()
        _state.value = RemoteEnableState.SignIn(
            pendingEmail = email,
            signInNotice = "Your Calrolia session expired. Sign in again to continue.",
        )
    }

    /** Not paid: surface the checkout link. When checkout isn't configured there's no
     *  URL - the note says checkout is coming. */
    private suspend fun showPaywall(token: String) {
        when (val r = control.webCheckout(token)) {
            is CpResult.Ok -> _state.value = RemoteEnableState.Paywall(checkoutUrl = r.value.checkoutUrl, note = null)
            is CpResult.Error -> {
                // Both not-configured codes get the fixed note; any other error shows the server's
                // message.
                _state.value = when (r.code) {
                    "checkout_not_configured", "play_not_configured" -> RemoteEnableState.Paywall(
                        checkoutUrl = null,
                        note = "Online checkout is almost ready - it goes live very soon.",
                    )
                    else -> RemoteEnableState.Paywall(checkoutUrl = null, note = r.message)
                }
            }
        }
    }

    /** Poll tailscaled until it reports Running, up to [timeoutMs]. */
    private suspend fun awaitTailscaleRunning(timeoutMs: Long = 180_000): Boolean {
        // Only the delays are counted, so real wait time exceeds timeoutMs by however long
        // status() takes; the default allows 90 polls plus the final check.
        var elapsed = 0L
        while (elapsed < timeoutMs) {
            if (tailscale.status()?.isRunning == true) return true
            delay(2_000)
            elapsed += 2_000
        }
        // One last look - status could have flipped between the final tick and the check.
        return tailscale.status()?.isRunning == true
    }

    /** Port from a serverUrl like `http://192.168.1.10:8096`; Jellyfin's default if absent. */
    private fun portOf(serverUrl: String): Int =
        runCatching { URI(serverUrl).port.takeIf { it > 0 } }.getOrNull() ?: 8096

    /** The Funnel hostname as an https URL without a trailing slash. */
    private fun publicUrlOf(funnelHostname: String): String =
        if (funnelHostname.startsWith("http://") || funnelHostname.startsWith("https://")) {
            funnelHostname.trimEnd('/')
        } else {
            "https://${funnelHostname.trimEnd('/')}"
        }
}
