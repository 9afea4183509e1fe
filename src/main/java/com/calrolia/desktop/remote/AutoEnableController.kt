package com.calrolia.desktop.remote

import com.calrolia.desktop.ExposureNotice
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
 * The plain-language note to show next to the watch-away control after an automatic
 * re-enable attempt, or null when the outcome is a success or has nothing worth saying.
 * Exhaustive over [AutoEnableOutcome], so every outcome has a deliberate answer.
 */
internal fun autoEnableBadge(outcome: AutoEnableOutcome): String? = when (outcome) {
    // Success needs no note; a null badge also makes autoEnableNotice return null, so nothing
    // renders for these.
    AutoEnableOutcome.Enabled, AutoEnableOutcome.AlreadyLive -> null
    // Another attempt is already running, so this one has nothing of its own to report.
    AutoEnableOutcome.Busy -> null
    AutoEnableOutcome.TurnedOff -> null // off is not a failure
    // These three stay silent too, though none is a success; only the outcomes below ever produce
    // a sentence.
    AutoEnableOutcome.NotReady, AutoEnableOutcome.NotEntitled, AutoEnableOutcome.NotColocated -> null
    // Each sentence from here on renders in alarm styling unless autoEnableBadgeIsCalm says
    // otherwise.
    AutoEnableOutcome.NeedsSignIn -> "Your Calrolia session expired. Open \"Watch from anywhere\" to sign in again."
    AutoEnableOutcome.NeedsTailscaleLogin -> "Watch-from-anywhere needs a quick Tailscale sign-in. Open \"Watch from anywhere\" to finish."
    AutoEnableOutcome.NeedsFunnelEnable -> "Your Tailscale account has not allowed public addresses yet. Open \"Watch from anywhere\" for the one link that turns it on."
    AutoEnableOutcome.Failed -> "Couldn't turn watch-from-anywhere back on automatically. Open \"Watch from anywhere\" to retry."
    // The companion now shares the library, so this PC stepped back; informational, not an alarm.
    AutoEnableOutcome.YieldedToCompanion -> "Your NAS shares your library outside your home now, so this PC no longer does. Open \"Watch from anywhere\" here to take it back."
    // A server was found on the home network but could not be confirmed as this host's own.
    AutoEnableOutcome.ServerNotVerified -> "Calrolia found a server on your home network but couldn't confirm it's yours. Open Calrolia on the machine that runs your server to check."
    // Turning watch-from-anywhere on was requested, but this PC has not finished its one-time setup.
    AutoEnableOutcome.NeedsSetup -> "Someone asked to turn watch-from-anywhere on, but this PC still needs its one-time setup. Open \"Watch from anywhere\" to finish."
    // The account record for this server is gone, so there is nothing left to re-enable.
    AutoEnableOutcome.RecordGone -> "This server is no longer on your account. Watching away from home is off."
}

/** The exposure banner's detail after a turn-off whose teardown could not be confirmed. */
internal const val EXPOSURE_UNCONFIRMED =
    "Watch from anywhere was turned off here, but Calrolia couldn't confirm the public link closed. Try again, or check Tailscale on this PC."

/** True for the outcomes that should render calm rather than alarm. */
internal fun autoEnableBadgeIsCalm(outcome: AutoEnableOutcome): Boolean = when (outcome) {
    // Only this outcome is calm; every other outcome with a sentence, RecordGone included, gets
    // alarm styling.
    AutoEnableOutcome.YieldedToCompanion -> true
    else -> false
}

/**
 * The full notice to render, or null when the outcome means there is nothing to say: pairs
 * [autoEnableBadge]'s sentence with [autoEnableBadgeIsCalm]'s tone in one place, so a caller
 * choosing a color/style is not separately re-deriving it from the same outcome elsewhere.
 */
internal fun autoEnableNotice(outcome: AutoEnableOutcome): AutoEnableNotice? =
    autoEnableBadge(outcome)?.let { AutoEnableNotice(it, autoEnableBadgeIsCalm(outcome)) }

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
 *  5. [reconcileExposure] — reconcile exposure against the enable outcome; a teardown it could not confirm
 *     raises the exposure banner ([ExposureNotice]).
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
            // A teardown that could not be confirmed raises the exposure banner; any other answer clears it.
            remote.reconcileExposure(enable, desired, work).also {
                ExposureNotice.report((it as? ExposureReconcile.Unconfirmed)?.let { EXPOSURE_UNCONFIRMED })
            }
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
        // A throw from enableHeadless reads as Failed for this cycle, so steps 4–8 still run.
        // hasScope is null whenever the hub did not answer.
        val outcome = try {
            remote.enableHeadless((work as? HubWork.Answered)?.hasScope)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            AutoEnableOutcome.Failed
        }
        // The badge is set before returning, so it follows every outcome, including one that
        // yields to the Companion.
        _badge.value = autoEnableNotice(outcome)
        return outcome
    }
}
