package com.calrolia.desktop.remote

import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the RemoteEnableController class. It covers the funnel checks
// and the steps that send and verify a sign-in code.
// Members used here, declared in other parts of the class:
//   private suspend fun funnelTargets(): FunnelTargets?
//   private class FunnelTargets
//   private companion object { val BRIDGE_UNAVAILABLE_MESSAGE }
//   the init block that sets _state
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val tailscale: TailscaleCli,
) {

    private val _state: MutableStateFlow<RemoteEnableState>

    @Volatile
    private var bridge: LoopbackForwarder? = null

    /**
     * Health-checks the recorded Funnel endpoint [recordedHostname] against the current
     * funnel targets. Returns [RecordedFunnelCheck.Unknown] when there are no targets or
     * the check itself fails; the result is then adjusted for the loopback bridge.
     */
    private suspend fun checkRecordedFunnel(recordedHostname: String): RecordedFunnelCheck {
        val targets = funnelTargets() ?: return RecordedFunnelCheck.Unknown
        // Any exception from the Tailscale check becomes Unknown, so a failing CLI call never
        // throws out of this method.
        val direct = runCatching { tailscale.checkRecordedFunnel(targets.ports, recordedHostname) }
            .getOrDefault(RecordedFunnelCheck.Unknown)
        return bridgeAdjusted(direct, targets.viaBridge)
    }

    /** Like [checkRecordedFunnel] but against an explicit [target]. */
    private suspend fun liveCheck(target: HubTarget, recordedHostname: String): RecordedFunnelCheck {
        val ports = loopbackTargets(target) ?: return RecordedFunnelCheck.Unknown
        val direct = runCatching { tailscale.checkRecordedFunnel(ports, recordedHostname) }
            .getOrDefault(RecordedFunnelCheck.Unknown)
        return bridgeAdjusted(direct, target.needsBridge)
    }

    private fun bridgeAdjusted(direct: RecordedFunnelCheck, viaBridge: Boolean): RecordedFunnelCheck {
        // The volatile bridge is read once; a null bridge counts as not running.
        val running = bridge?.isRunning == true
        return bridgeAdjustedCheck(direct, viaBridge, running)
    }

    suspend fun sendCode(email: String) {
        val e = email.trim()
        // Whitespace-only input is rejected without contacting the control plane.
        if (e.isEmpty()) { _state.value = RemoteEnableState.SignIn(error = "Enter your email."); return }
        // Busy is published before the network call, so the UI shows progress during the request.
        _state.value = RemoteEnableState.SignIn(stage = SignInStage.Email, email = e, busy = true)
        _state.value = when (val r = control.requestCode(e)) {
            is CpResult.Ok -> RemoteEnableState.SignIn(stage = SignInStage.Code, email = e, info = "We sent a code to $e.")
            is CpResult.Error -> RemoteEnableState.SignIn(stage = SignInStage.Email, email = e, error = r.message)
        }
    }

    suspend fun verifyCode(code: String) {
        // Only acts while in SignIn; the email comes from that state, not from the caller.
        val cur = _state.value as? RemoteEnableState.SignIn ?: return
        val c = code.trim()
        if (c.isEmpty()) { _state.value = cur.copy(error = "Enter the code."); return }
        _state.value = cur.copy(busy = true, error = null)
        val r = control.verify(cur.email, c, deviceName(), "windows")
        when (r) {
            is CpResult.Error -> { _state.value = cur.copy(busy = false, error = r.message) }
            is CpResult.Ok -> {
                val v = r.value
                // The session is stored before the state becomes Ready, so anything reacting to
                // Ready can already find the account.
                accounts.saveSession(v.accountId, v.sessionToken, cur.email, v.entitled)
                _state.value = RemoteEnableState.Ready
            }
        }
    }
}
