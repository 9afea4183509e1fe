package com.calrolia.desktop.remote

import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.tv.source.RemoteIdentityProvisioner
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class RemoteEnableController(
    private val identity: RemoteIdentityProvisioner,
    private val tailscale: TailscaleCli,
) {

    /**
     * A new controller starts Disabled until an enable is attempted.
     */
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.Disabled)

    /**
     * Publishes this machine's loopback port through Tailscale Funnel, unless the
     * identity provisioner reports a password hygiene refusal, in which case that
     * refusal is returned as the failure.
     *
     * [reclaimPorts] names the Funnel ports the app may reclaim; it defaults to the
     * loopback port alone.
     */
    private suspend fun publishFunnel(
        loopbackPort: Int,
        preferPort: Int? = null,
        reclaimPorts: Set<Int> = setOf(loopbackPort),
    ): FunnelResult {
        // The hygiene check runs before any Tailscale call, so a refusal never opens a Funnel port
        // and its line becomes the failure text.
        identity.passwordHygieneRefusal()?.let { line -> return FunnelResult.Failed(line) }
        // With the default, only the loopback port itself may be reclaimed.
        return tailscale.enableFunnel(loopbackPort, preferPort, reclaimPorts)
    }

    /**
     * Turns off every Funnel port the ledger still owes, then stops the bridge if it
     * is unused. Runs non-cancellably so the teardown completes even when the caller
     * is cancelled.
     */
    private suspend fun teardownOwnedFunnels() = withContext(NonCancellable) {
        // The ledger forgets a port only once its disable is confirmed.
        for (port in funnelPorts.owed()) {
            // A failed or refused disable counts as still up, so the port keeps its mark.
            val down = runCatching { tailscale.disableFunnel(port) }.getOrDefault(false)
            if (down) funnelPorts.confirmedDown(port)
        }
        // This runs after every owed port has been tried, even when some disables failed and those
        // ports stay owed.
        stopBridgeIfUnused()
    }

    /**
     * This replaces the state outright, so an earlier failure line is lost once work resumes.
     */
    private fun working(line: String) { _state.value = RemoteEnableState.Working(line) }
    private fun fail(line: String) { _state.value = RemoteEnableState.Failed(line) }

    /** Records where the enable stopped and passes [outcome] through. */
    private fun stoppedAt(step: EnableStep, outcome: AutoEnableOutcome, detail: String? = null): AutoEnableOutcome {
        // Each call replaces the earlier stop, so only the most recent one is kept, and callers
        // can return the outcome in one expression.
        enableStop = EnableStop(step, detail)
        return outcome
    }

    /** Where the last enable stopped, with its user-facing detail, or null. */
    @Volatile private var enableStop: EnableStop? = null

    /** The Tailscale console link for enabling Funnel on this tailnet, or null when none is known. */
    @Volatile private var funnelEnable: String? = null

    /**
     * Each controller keeps its own ledger, so teardown only sees ports this instance recorded.
     */
    private val funnelPorts = FunnelPortLedger()

    /** The last recorded enable stop, or null. */
    fun lastEnableStop(): EnableStop? = enableStop

    /** The console link for enabling Funnel, or null when none is known. */
    fun funnelEnableLink(): String? = funnelEnable

    /** Result of resolving the home server. */
    private sealed interface HomeServerResult {
        data class Ok(val id: String) : HomeServerResult

        data object AuthExpired : HomeServerResult
        data class Failed(val message: String) : HomeServerResult
    }

    private data class FunnelTargets(val ports: Set<Int>, val viaBridge: Boolean)

    private enum class FulfilOne { Done, Gone, Failed }

    private class HubReading(
        val work: HubWork,
        val evidence: RecordEvidence = RecordEvidence.NoVerdict,
        val recordId: String? = null,
    )

    companion object {
        /** Message shown when the remote bridge is not available. */
        val BRIDGE_UNAVAILABLE_MESSAGE =
            "The remote bridge needs to run again before the app can fix this."
    }
}

/** Where an enable stopped, with an optional user-facing detail. */
data class EnableStop(val step: EnableStep, val detail: String?)

/** The steps an enable can stop at. */
enum class EnableStep {
    PUBLISH,

    LAUNCHER,

    HYGIENE,

    ORIGIN,

    PERSISTENCE_SETUP,
    PERSISTENCE_RUN,
    PERSISTENCE_REACHABLE,
}
