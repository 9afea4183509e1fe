package com.calrolia.desktop.remote

import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This part holds the publisher hand-over flow and the hub polling entry point. The members it
// relies on, declared elsewhere in the class, are:
//   private suspend fun ownedFunnelPorts(): Set<Int>?
//   private suspend fun tearDownPublicFunnel(token: String?, homeServerId: String?, seed: Set<Int>): Boolean
//   private suspend fun readHub(): HubReading
//   private suspend fun settleRecordVerdict(evidence: RecordEvidence, recordId: String)
//   private fun logExposure(message: String)
//   private suspend fun myJellyfinServerId(): String?
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    ledgerDir: java.io.File? = null,
) {
    /**
     * The mutex under every check-then-act in this controller.
     */
    private val enableMutex = Mutex()

    internal val funnelPorts = FunnelPortLedger(ledgerDir)
    @Volatile private var bridge: LoopbackForwarder? = null

    /**
     * Runs under enableMutex so it cannot interleave with other check-then-act steps. With no
     * knownOwned and an unreadable port read, it returns Unreadable and tears nothing down.
     */
    suspend fun handOverPublisherRole(
        knownOwned: Set<Int>? = null,
        askPlane: Boolean = true,
    ): PublisherHandOver = enableMutex.withLock {
        // The ports this box owns: the caller's known set, or a fresh read.
        val owned = knownOwned ?: ownedFunnelPorts()
            ?: return@withLock PublisherHandOver.Unreadable
        // An empty owned set alone is not enough: a ledger entry or a live bridge still sends the
        // call through teardown.
        if (owned.isEmpty() && funnelPorts.isEmpty() && bridge == null) {
            return@withLock PublisherHandOver.NothingPublished
        }
        logExposure("this box has yielded to the container beside the server - handing the publisher role over")
        // The account is asked for only when askPlane is set, and only BEST-EFFORT: the funnel is
        // torn down whether or not the control plane answers.
        val sessionToken = if (askPlane) accounts.sessionToken() else null
        // A missing token, a non-Ok answer or any thrown error leaves this null, and teardown
        // still runs with the owned set as its seed.
        val homeServerId = sessionToken
            ?.let { token -> runCatching { (control.accountMe(token) as? CpResult.Ok)?.value?.homeServerIdFor(myJellyfinServerId()) }.getOrNull() }

        // CONFIRMED, not attempted: only a teardown that reports success counts as handed over.
        if (tearDownPublicFunnel(sessionToken, homeServerId, owned)) {
            PublisherHandOver.HandedOver
        } else {
            PublisherHandOver.Unconfirmed
        }
    }

    // One hub read per call; the record verdict is settled before the work is handed back.
    suspend fun pollHub(): HubWork? {
        val reading = readHub()
        settleRecordVerdict(reading.evidence, reading.recordId)
        return reading.work
    }

}
