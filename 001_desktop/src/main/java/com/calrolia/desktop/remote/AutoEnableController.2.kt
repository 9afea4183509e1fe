package com.calrolia.desktop.remote

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Drives the unattended enable loop against the [RemoteEnableController] contract.
 *
 * ## The one loop
 *
 * [tick] runs in a fixed order, each step behind its own non-fatal barrier:
 *
 *  1. [pollHub] — read the hub.
 *  2. [applyDesiredState] — apply the state the hub asked for.
 *  3. [translateEnable] — enable headless and publish the resulting notice on [badge].
 *  4. [reportEnableOutcome] — report what the enable achieved.
 *  5. [reconcileExposure] — reconcile exposure against the enable outcome.
 *  6. [handOverIfYielded] — hand over the publisher role when the enable yielded to the Companion.
 *  7. [announceRemoteTransition] — announce the resulting transition.
 *  8. [fulfilReissues] — fulfil any pending reissues.
 *
 * ## The ticker
 *
 * Started exactly once ([started]); [recheck] runs the same [tick] on demand.
 */
internal class AutoEnableController(
    private val remote: RemoteEnableController,
    private val scope: CoroutineScope,
) {
    companion object {
        /** How often the loop re-runs. */
        const val CHECK_INTERVAL_MS: Long = 5 * 60 * 1000L
    }

    /** Notice derived from the latest enable outcome — `null` until one is known. */
    private val _badge = MutableStateFlow<AutoEnableNotice?>(null)
    val badge: StateFlow<AutoEnableNotice?> = _badge.asStateFlow()

    /** Set by the first [start]. */
    private var started = false

    /**
     * Start the background ticker. Every call after the first is a no-op.
     */
    fun start() {
        if (started) return
        started = true

        scope.launch(Dispatchers.IO) {
            while (isActive) {
                // runCatching also catches cancellation raised inside tick, but delay then throws
                // on the cancelled scope, so the loop still ends.
                runCatching { tick() }
                // The delay comes after tick, so the first check runs as soon as start is called.
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    /**
     * Fast-path re-check: runs the same [tick] once without waiting for the ticker, and swallows
     * its failures.
     */
    fun recheck() {
        // This tick is not coordinated with the ticker, so it may run alongside a scheduled one.
        scope.launch(Dispatchers.IO) { runCatching { tick() } }
    }

    private suspend fun tick() {
        val work = pollHub()

        val desired = applyDesiredState(work)

        val enable = translateEnable(work)
        reportEnableOutcome(work, enable, desired)
        val exposure = reconcileExposure(enable, desired, work)
        handOverIfYielded(enable)
        announceRemoteTransition(work, desired, enable, exposure)
        fulfilReissues(work)
    }

    /**
     * Hands the publisher role over only when the enable yielded to the Companion; a failed
     * hand-over gives `null`.
     */
    private suspend fun handOverIfYielded(enable: AutoEnableOutcome): PublisherHandOver? {
        if (enable != AutoEnableOutcome.YieldedToCompanion) return null
        return try {
            remote.handOverPublisherRole()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            null
        }
    }

    private suspend fun pollHub(): HubWork =
        // a hub that throws reads as unavailable for this cycle, never a crash
        try {
            remote.pollHub()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            HubWork.Unavailable
        }

    private suspend fun applyDesiredState(work: HubWork): DesiredAction =
        try {
            remote.applyDesiredState(work)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // On failure, the later steps see that nothing was asked for.
            DesiredAction.Nothing
        }

    private suspend fun reportEnableOutcome(
        work: HubWork,
        enable: AutoEnableOutcome,
        desired: DesiredAction,
    ) {
        try {
            remote.reportEnableOutcome(work, enable, desired)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
        }
    }

    private suspend fun reconcileExposure(
        enable: AutoEnableOutcome,
        desired: DesiredAction,
        work: HubWork,
    ): ExposureReconcile? =
        try {
            remote.reconcileExposure(enable, desired, work)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // null means the reconcile failed, and that value is passed on to
            // announceRemoteTransition.
            null
        }

    private suspend fun announceRemoteTransition(
        work: HubWork,
        desired: DesiredAction,
        enable: AutoEnableOutcome,
        exposure: ExposureReconcile?,
    ) {
        try {
            remote.announceRemoteTransition(work, desired, enable, exposure)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
        }
    }

    private suspend fun fulfilReissues(work: HubWork) {
        try {
            remote.fulfilPendingReissues(work)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
        }
    }

    private suspend fun translateEnable(work: HubWork): AutoEnableOutcome {
        // This step has no barrier of its own, so a throw from enableHeadless ends the tick and
        // steps 4–8 do not run. The caller's runCatching absorbs it. hasScope is null whenever the
        // hub did not answer.
        val outcome = remote.enableHeadless((work as? HubWork.Answered)?.hasScope)
        // The badge is set before returning, so it follows every outcome, including one that
        // yields to the Companion.
        _badge.value = autoEnableNotice(outcome)
        return outcome
    }
}
