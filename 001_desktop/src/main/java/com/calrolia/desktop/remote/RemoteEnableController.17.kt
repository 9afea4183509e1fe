package com.calrolia.desktop.remote

import com.calrolia.desktop.remote.tailscale.TailscaleCli
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class RemoteEnableController(
    private val tailscale: TailscaleCli,
    private val funnelPorts: FunnelPortLedger,
) {
    /**
     * Best-effort teardown of the public funnel.
     *
     * Every step runs under [NonCancellable]. Returns true only when the funnel
     * withdrawal succeeded and the local CLI reports no remaining owned funnel
     * ports on the target ports.
     */
    private suspend fun tearDownPublicFunnel(
        token: String?,
        homeServerId: String?,
        seed: Set<Int>,
    ): Boolean {
        // Collect the ports to withdraw from every available source: the ledger,
        // the backend's funnel port (only with a token and home server id), the
        // ports the local CLI owns, and the caller's seed.
        val targetPorts = withContext(NonCancellable) { funnelTargetPorts() }
        val backendOwnedPort = if (token != null && homeServerId != null) {
            backendFunnelPort(token, homeServerId)
        } else {
            null
        }
        /* Check what the LOCAL CLI says it owns, best-effort. */
        val localOwnedPorts = targetPorts?.let { targets ->
            withContext(NonCancellable) {
                // A failed CLI query gives null here, not an empty set, so a failure is never read
                // as "owns nothing".
                runCatching { tailscale.calroliaFunnelPorts(targets) }.getOrNull()
            }
        }
        // The set merges duplicate ports from all sources. A failed or skipped source adds
        // nothing, so the close still covers whatever the other sources report.
        val candidatePorts = buildSet {
            addAll(funnelPorts.owed())
            backendOwnedPort?.let { add(it) }
            localOwnedPorts?.let { addAll(it) }
            addAll(seed)
        }
        val confirmed = withContext(NonCancellable) {
            closeFunnelPorts(candidatePorts)
        }
        // Stop the local transport after route withdrawal; failures are ignored.
        withContext(NonCancellable) {
            runCatching { stopBridge() }
        }

        // Exit verdict: does the local CLI still own a funnel on the target ports?
        // An unreachable CLI gives no verdict and counts as not gone.
        val residualPorts = targetPorts?.let { targets ->
            withContext(NonCancellable) {
                // This runs after the bridge stop, so the verdict reflects the state after both
                // teardown steps.
                runCatching { tailscale.calroliaFunnelPorts(targets) }.getOrNull()
            }
        }
        // A null targetPorts also leaves residualPorts null, so it can never count as gone.
        val gone = confirmed && residualPorts != null && residualPorts.isEmpty()
        // Bookkeeping also runs under NonCancellable.
        withContext(NonCancellable) {
            if (gone) {
                funnelPorts.commitWithdrawn(targetPorts)
            } else {
                funnelPorts.commitUnconfirmed(targetPorts)
            }
        }
        return gone
    }
}
