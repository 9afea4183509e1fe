package com.calrolia.desktop.remote

import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
) {

    /** The funnel ports this instance holds. */
    val funnelPorts = FunnelPortLedger()

    /**
     * Volatile so reads see writes made from other threads.
     */
    @Volatile private var bridge: LoopbackForwarder? = null

    private val enableMutex = Mutex()

    /**
     * Tear down this instance's public funnel and open none. A no-op when nothing is
     * open.
     *
     * Under the enable lock, looks up the session's home server (if any) and asks
     * for the teardown; the result tells whether it was confirmed.
     */
    suspend fun withdrawPublicFunnel(): FunnelWithdrawal = enableMutex.withLock {
        val token = accounts.sessionToken()
        // Any failure of the account lookup, or a non-Ok result, leaves the home server null and
        // the withdrawal proceeds.
        val homeServerId = if (token == null) null else runCatching {
            when (val me = control.accountMe(token)) {
                is CpResult.Ok -> me.value.homeServerIdFor(myJellyfinServerId())
                else -> null
            }
        }.getOrNull()
        // Nothing to do when no ports are owned, the ledger is empty and no bridge runs.
        val seedPorts = ownedFunnelPorts()
        // A null port list is not treated as empty, so the teardown still runs.
        if (seedPorts != null && seedPorts.isEmpty() && funnelPorts.isEmpty() && bridge == null) {
            return@withLock FunnelWithdrawal.NothingToDo
        }
        val dataplaneCleared = tearDownPublicFunnel(token, homeServerId)
        // A teardown that is not confirmed is reported as Unconfirmed rather than thrown.
        if (dataplaneCleared) FunnelWithdrawal.Withdrawn else FunnelWithdrawal.Unconfirmed
    }

}
