package com.calrolia.desktop.remote

import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.setup.SetupController
import kotlinx.coroutines.flow.first

class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val setup: SetupController,
    private val tailscale: TailscaleController,
) {
    /**
     * Headless enable: runs the full chain (account lookup, status check, enable, join, publish,
     * report) with no user interaction. Returns [AutoEnableOutcome.Busy] if another enable already
     * holds enableMutex.
     */
    suspend fun enableHeadless(): AutoEnableOutcome {
        // tryLock does not wait, so a concurrent call returns Busy at once. The unlock in finally
        // runs only after this lock succeeded.
        if (!enableMutex.tryLock()) return AutoEnableOutcome.Busy
        return try {
            enableHeadlessChain()
        } finally {
            enableMutex.unlock()
        }
    }

    private suspend fun enableHeadlessChain(): AutoEnableOutcome {
        // If the opt-out read fails, treat remote as turned off and bail.
        val turnedOff = runCatching { setup.remoteTurnedOff() }.getOrDefault(true)
        if (turnedOff) return AutoEnableOutcome.TurnedOff
        // Every check up to the local-server test reads local state, so a chain that is not ready
        // makes no control-plane call.
        val token = accounts.sessionToken() ?: return AutoEnableOutcome.NotReady
        if (!tailscale.isInstalled()) return AutoEnableOutcome.NotReady
        val acct = accounts.state.first()
        if (!acct.entitled) return AutoEnableOutcome.NotEntitled
        val serverUrl = setup.connection()?.serverUrl ?: return AutoEnableOutcome.NotReady
        if (!isServerLocal(serverUrl)) return AutoEnableOutcome.NotColocated
        val acctMe = control.accountMe(token)
        // Only the first home server is used; an empty list gives NotReady.
        val serverId = when (acctMe) {
            is CpResult.Error ->
                return if (isAuthExpired(acctMe)) AutoEnableOutcome.NeedsSignIn
                else AutoEnableOutcome.Failed
            is CpResult.Ok ->
                acctMe.value.homeServers.firstOrNull()
                    ?: return AutoEnableOutcome.NotReady
        }
        // A non-blank funnel hostname means remote is already live.
        when (val status = control.remoteStatus(token, serverId)) {
            is CpResult.Ok -> if (!status.value.funnelHostname.isNullOrBlank()) {
                return AutoEnableOutcome.AlreadyLive
            }
            is CpResult.Error ->
                if (isAuthExpired(status)) return AutoEnableOutcome.NeedsSignIn
            // Any other read failure falls through to the enable call below.
        }
        // Reached after AlreadyLive was ruled out, or after a status read that failed for a reason
        // other than expired auth.
        val enableResult = control.enableRemote(token, serverId)
        if (enableResult is CpResult.Error) return when {
            // not_entitled is tested before auth expiry, so that code always maps to NotEntitled.
            enableResult.code == "not_entitled" -> AutoEnableOutcome.NotEntitled
            isAuthExpired(enableResult) -> AutoEnableOutcome.NeedsSignIn
            else -> AutoEnableOutcome.Failed
        }
        when (tailscale.up()) {
            is UpResult.LoggedIn -> Unit
            is UpResult.NeedsLogin -> return AutoEnableOutcome.NeedsTailscaleLogin
            is UpResult.NotInstalled -> return AutoEnableOutcome.NotReady
            is UpResult.Failed -> return AutoEnableOutcome.Failed
        }
        // Clear any leftover funnel before publishing a new one.
        teardownActiveFunnel()
        val publish = when (val r = publishFunnel(serverUrl)) {
            is FunnelResult.Live -> r
            is FunnelResult.Failed -> return AutoEnableOutcome.Failed
        }
        // Set before the report, so it already holds this funnel's port when the finally block
        // runs.
        activeFunnelPort = publish.funnelPort
        // Unless the ingress report succeeds, tear the funnel down again.
        var reportedOk = false
        try {
            return when (val reported = control.reportIngress(token, serverId, publish.nodeId, publish.funnelHostname)) {
                is CpResult.Ok -> {
                    reportedOk = true
                    AutoEnableOutcome.Enabled
                }
                is CpResult.Error ->
                    if (isAuthExpired(reported)) AutoEnableOutcome.NeedsSignIn
                    else AutoEnableOutcome.Failed
            }
        } finally {
            // Also runs when reportIngress throws or the coroutine is cancelled, since reportedOk
            // is still false then.
            if (!reportedOk) teardownActiveFunnel()
        }
    }

}
