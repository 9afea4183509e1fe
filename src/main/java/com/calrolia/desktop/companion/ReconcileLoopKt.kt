/*
 * Adapts a remote-enable controller and an entitlement guard to the HeadlessHub and
 * EntitlementGate interfaces by wrapping each in an anonymous object. No adapter holds state of
 * its own, so each call runs against the wrapped instance.
 */
package com.calrolia.desktop.companion

import com.calrolia.desktop.remote.AutoEnableOutcome
import com.calrolia.desktop.remote.DesiredAction
import com.calrolia.desktop.remote.EnableStop
import com.calrolia.desktop.remote.FunnelWithdrawal
import com.calrolia.desktop.remote.HubWork
import com.calrolia.desktop.remote.ReissueSweep
import com.calrolia.desktop.remote.RemoteEnableController
import com.calrolia.tv.remote.EntitlementGuard
import com.calrolia.tv.remote.EntitlementReading

/**
 * Exposes this controller to the reconcile loop as a [HeadlessHub], delegating every call
 * straight through (`withdrawFunnel` maps to `withdrawPublicFunnel`).
 */
fun RemoteEnableController.asHeadlessHub(): HeadlessHub =
    object : HeadlessHub {
        // The labelled this@asHeadlessHub targets the controller, not the anonymous object, so
        // these calls do not recurse into the overrides themselves.
        override suspend fun enableHeadless(): AutoEnableOutcome = this@asHeadlessHub.enableHeadless()
        // Both enableHeadless overloads are forwarded separately, so either form reaches the
        // matching controller method.
        override suspend fun enableHeadless(hasScope: Boolean?): AutoEnableOutcome =
            this@asHeadlessHub.enableHeadless(hasScope)
        override suspend fun fulfilPendingReissues(): ReissueSweep = this@asHeadlessHub.fulfilPendingReissues()
        override suspend fun fulfilPendingReissues(work: HubWork): ReissueSweep =
            this@asHeadlessHub.fulfilPendingReissues(work)
        override suspend fun withdrawFunnel(): FunnelWithdrawal = this@asHeadlessHub.withdrawPublicFunnel()
        override suspend fun pollHub(): HubWork = this@asHeadlessHub.pollHub()
        override suspend fun applyDesiredState(work: HubWork): DesiredAction =
            this@asHeadlessHub.applyDesiredState(work)
        override suspend fun recordGone(): Boolean = this@asHeadlessHub.recordGone()
        override suspend fun reportEnableOutcome(
            work: HubWork,
            outcome: AutoEnableOutcome,
            action: DesiredAction,
        ) {
            this@asHeadlessHub.reportEnableOutcome(work, outcome, action)
        }

        // This is not suspending, unlike the other members, so it can be called outside a
        // coroutine.
        override fun lastEnableStop(): EnableStop? = this@asHeadlessHub.lastEnableStop()
    }

fun EntitlementGuard.asEntitlementGate(): EntitlementGate =
    object : EntitlementGate {
        override suspend fun refresh(): EntitlementReading = this@asEntitlementGate.refresh()
        override suspend fun isEntitled(): Boolean = this@asEntitlementGate.isEntitled()
        // This reads the current needsSignIn value at call time instead of passing on the value
        // holder.
        override fun needsSignIn(): Boolean = this@asEntitlementGate.needsSignIn.value
    }
