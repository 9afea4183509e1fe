package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import kotlinx.coroutines.sync.Mutex

class RemoteEnableController(
    private val prefs: AppPrefs,
    /**
     * Asks whether an awake Calrolia companion answers at the LAN bridge
     * host. [electHubRole] asks it only for a desktop hub that reaches a
     * LAN bridge and has no yield banked; a failed ask counts as
     * [CompanionSighting.NoAnswer]. Tests script outcomes directly.
     */
    private val companionSighting: suspend (bridgeHost: String) -> CompanionSighting = {
        hubCompanionSighting(it)
    },
    private val hubKind: HubKind,
    private val funnelPorts: FunnelPortLedger,
) {
    private val enableMutex = Mutex()

    /**
     * Elects THIS PC's hub role from the control-plane facts: whether the
     * target is colocated, whether access infrastructure already exists
     * here (owed funnel ports, the `tailscale serve` wizard having run
     * here, a surviving Calrolia-owned funnel), the banked yield, and the
     * companion sighting.
     *
     * The yield and the sighting only matter for a desktop hub reaching a
     * LAN bridge; everywhere else the yield is `None` and the sighting is
     * `NotAsked`, so the companion LAN surface is never touched.
     *
     * When the election asks for a yield to be banked, it is saved
     * (durably) and logged.
     */
    private suspend fun electHubRole(target: HubTarget): HubRole {
        val colocated = target is HubTarget.Colocated
        // Colocation alone counts as access infrastructure; the owed-port, wizard and funnel
        // checks are only reached when not colocated.
        val hasAccessInfra = colocated || funnelPorts.owed().isNotEmpty() ||
            wizardRanHere() || hasLocalCalroliaFunnel()
        val bridge = target as? HubTarget.LanBridge
        // A true value here implies bridge is non-null, which the `bridge!!` in the probe branch
        // relies on.
        val bridgeAvailable = hubKind == HubKind.Desktop && bridge != null
        val memory: HubYield = if (bridgeAvailable) bankedYield() else HubYield.None
        val sighting: CompanionSighting = when {
            !bridgeAvailable -> CompanionSighting.NotAsked
            // A yield already banked here settles it without asking.
            memory is HubYield.Yielded -> CompanionSighting.NotAsked
            // An unanswered or failed probe is "not sighted".
            else -> runCatching { companionSighting(bridge!!.address.hostAddress) }
                .getOrDefault(CompanionSighting.NoAnswer)
        }
        val facts = HubElectionFacts(
            hubKind,
            colocated,
            hasAccessInfra,
            sighting,
            memory,
        )
        val role = electHub(facts)
        // A role that yields to the companion banks the yield durably.
        hubYieldToBank(facts, role)?.let { banked ->
            runCatching { prefs.saveHubYield(banked.store()) }
            // The line is logged even when the save above failed, so the log can report a yield
            // the bank does not hold.
            logBridge(yieldedToCompanionLine(bridge?.host))
        }
        return role
    }

    /**
     * Overrules a banked yield: a yielded entry is replaced by an overrule
     * record carrying the same companion id, so the bank never falls back
     * to an absence.
     */
    private suspend fun clearHubYield() {
        when (val y = bankedYield()) {
            is HubYield.Yielded -> {
                // Keeping the same companion id ties the overrule to the companion that was
                // yielded to.
                val overruled = HubYield.Overruled(y.companionId)
                logBridge(
                    "the owner turned watch-from-anywhere on at this PC, so it " +
                        "shares the library again (the Calrolia server on the NAS is " +
                        "no longer a reason for this one to stand down)",
                )
                // A failed save is swallowed, so the bank keeps the Yielded entry and the next
                // election still settles without asking.
                runCatching { prefs.saveHubYield(overruled.store()) }
            }
            // An overrule already banked stands.
            is HubYield.Overruled -> Unit
            HubYield.None -> Unit
        }
    }

    /**
     * Called when the gate now refuses this server: logs the reason and
     * tears the public funnel down. A failing tear-down is swallowed.
     */
    private suspend fun convergeDownOnRefusal(reason: HubRefusal) {
        logBridge("gate now refuses this server ($reason) - taking our funnel and bridge down")
        runCatching { tearDownPublicFunnel(null, null) }
    }

    /**
     * Re-issues minted grant keys under [work]. While [enableMutex] is
     * held elsewhere the sweep backs off at once with a busy outcome
     * instead of waiting for the lock.
     */
    suspend fun fulfilPendingReissues(work: HubWork = HubWork.NoChannel): ReissueSweep {
        // tryLock does not suspend, so a sweep never queues behind an enable in progress.
        if (!enableMutex.tryLock()) {
            // The lock is held elsewhere: report busy rather than wait.
            return ReissueSweep(ReissueSweepOutcome.Busy)
        }
        return try {
            fulfilPendingReissuesLocked(work)
        } finally {
            enableMutex.unlock()
        }
    }

}
