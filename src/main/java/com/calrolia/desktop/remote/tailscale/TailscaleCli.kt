/*
 * Declares the contract for driving the local tailscale CLI; isInstalled is the only
 * non-suspending member, and every other operation suspends.
 */
package com.calrolia.desktop.remote.tailscale

import com.calrolia.desktop.remote.FunnelResult
import com.calrolia.desktop.remote.InstallResult
import com.calrolia.desktop.remote.RecordedFunnelCheck
import com.calrolia.desktop.remote.TailscaleStatus
import com.calrolia.desktop.remote.UpResult

/**
 * Operations on the local Tailscale CLI: status, `up`, Funnel setup and
 * teardown, and reconciliation of previously created funnels.
 */
interface TailscaleCli {
    fun isInstalled(): Boolean
    suspend fun status(): TailscaleStatus?
    suspend fun up(): UpResult
    /**
     * If reclaimPorts is omitted it holds only loopbackPort, so enableFunnel(8080) reclaims
     * {8080}.
     */
    suspend fun enableFunnel(
        loopbackPort: Int,
        preferPort: Int? = null,
        reclaimPorts: Set<Int> = setOf(loopbackPort),
    ): FunnelResult
    /**
     * With no argument it targets HTTPS port 443, the port TailscaleArgv.funnel leaves implicit by
     * omitting --https.
     */
    suspend fun disableFunnel(funnelPort: Int = 443): Boolean
    /**
     * A null result is distinct from an empty set, so callers must handle both.
     */
    suspend fun calroliaFunnelPorts(targetPorts: Set<Int>): Set<Int>?
    suspend fun reclaimOwnFunnels(targetPorts: Set<Int>): Set<Int>
    suspend fun checkRecordedFunnel(
        targetPorts: Set<Int>,
        recordedHostname: String?,
    ): RecordedFunnelCheck
    suspend fun ensureInstalled(): InstallResult
}
