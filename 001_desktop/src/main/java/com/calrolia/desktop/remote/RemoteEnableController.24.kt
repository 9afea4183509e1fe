package com.calrolia.desktop.remote

import androidx.compose.runtime.internal.StabilityInferred
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.DesiredIngress
import com.calrolia.tv.remote.RemoteStatus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

@StabilityInferred(parameters = 0)
@Suppress("LargeClass")
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val tunnel: TunnelController,
    internal val prefs: AppPrefs,
    @Suppress("unused") private val rtc: RtcController,
    private val scope: CoroutineScope,
    private val authLock: RemoteAuthLock,
    // 401 tracker (refresh token revoked/expired after sign-in); null in tests.
    private val sessionTracker: RemoteSessionTracker? = null,
    // Trial eligibility on unclaimed+offline hosts (off by default; tests).
    private val trialClaimable: () -> Boolean = { false },
    // Re-emits a forced disconnect to the TV (built on the package-private SignalingClient send).
    private val sendDisconnect: (reason: String, revocationId: Int?) -> Unit = { _, _ -> },
    // Tunnel watchdog cushion (test hook).
    private val watchdogStabilizationMs: Long = 2_000,
    // Off by default (existing flows + tests); wired to desiredStateEnabled
    // per host on construction. Funnel desired ingress is not a live switch (supervisor
    // restarts on transition only when already desired enabled).
    private val desiredStateEnabled: () -> Boolean = { false },
) {


    // Best-effort request for Funnel ingress; every failure is dropped so the caller's flow
    // continues, and only a confirmed server stamp is recorded.
    private suspend fun settleDesiredFunnel(token: String, homeServerId: String) {
        if (!desiredStateEnabled()) return
        // runCatching also catches coroutine cancellation, so it is rethrown rather than swallowed
        // as an ordinary failure.
        val res =
            runCatching {
                control.setDesiredIngress(token, homeServerId, DesiredIngress.Funnel)
            }.onFailure { if (it is CancellationException) throw it }
                .getOrNull()
        // Non-Ok results, thrown errors and a missing desiredUpdatedAt all return here without
        // touching prefs.
        val stamp = (res as? CpResult.Ok)?.value?.desiredUpdatedAt ?: return
        // A failed save is ignored; the ingress change has already been applied.
        runCatching { prefs.saveRemoteDesiredSeenAt(stamp) }
    }

    private fun logDesired(message: String) {
        System.err.println("[Desired] $message")
    }
}
