package com.calrolia.desktop.companion

import com.calrolia.desktop.remote.AutoEnableOutcome
import com.calrolia.desktop.remote.DesiredAction
import com.calrolia.desktop.remote.EnableStop
import com.calrolia.desktop.remote.FunnelWithdrawal
import com.calrolia.desktop.remote.HubWork
import com.calrolia.desktop.remote.ReissueSweep

/**
 * The headless hub-work surface: enable-headless and fulfil-pending-reissues.
 */
interface HeadlessHub {
    /**
     * Implementations must override this; the hasScope overload falls back to it by default.
     */
    suspend fun enableHeadless(): AutoEnableOutcome

    /** By default ignores [hasScope] and runs the plain [enableHeadless]. */
    suspend fun enableHeadless(hasScope: Boolean?): AutoEnableOutcome = enableHeadless()

    suspend fun fulfilPendingReissues(): ReissueSweep

    /** By default ignores [work] and runs the plain [fulfilPendingReissues]. */
    suspend fun fulfilPendingReissues(work: HubWork): ReissueSweep = fulfilPendingReissues()

    /**
     * There is no default, so every implementation must supply it.
     */
    suspend fun withdrawFunnel(): FunnelWithdrawal

    /**
     * Returns false unless overridden.
     */
    suspend fun recordGone(): Boolean = false

    /** The enable leg for [work]: [enableHeadless] with the scope the hub answered, if any. */
    suspend fun autoEnable(work: HubWork): AutoEnableOutcome = enableHeadless((work as? HubWork.Answered)?.hasScope)

    /** Polls the hub for work; defaults to [HubWork.NoChannel]. */
    suspend fun pollHub(): HubWork = HubWork.NoChannel

    /** Applies the desired state for [work]; defaults to [DesiredAction.Nothing]. */
    suspend fun applyDesiredState(work: HubWork): DesiredAction = DesiredAction.Nothing

    /**
     * The default does nothing, so outcomes go unreported unless overridden.
     */
    suspend fun reportEnableOutcome(work: HubWork, outcome: AutoEnableOutcome, action: DesiredAction) {}

    /**
     * Null unless an implementation overrides it.
     */
    fun lastEnableStop(): EnableStop? = null
}
