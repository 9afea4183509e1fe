package com.calrolia.desktop.companion

import com.calrolia.desktop.remote.AutoEnableOutcome
import com.calrolia.desktop.remote.DesiredAction
import com.calrolia.desktop.remote.FunnelWithdrawal
import com.calrolia.desktop.remote.ReissueSweep
import com.calrolia.desktop.remote.ReissueSweepOutcome
import com.calrolia.tv.source.SyncOutcome
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The cadenced reconcile loop.
 *
 * One tick is one full reconcile pass, and they run one after another on a single
 * coroutine, [intervalMs] apart. [tick] is also public so a test can drive a single
 * pass and assert on it without parking on the interval.
 *
 * [run] guards each tick: a failed tick is logged and skipped, not propagated, while
 * cancellation still propagates. [ReconcileLoop.tick] itself does not catch, apart from
 * the individual probes it reads through `runCatching`.
 *
 * The tick reaches everything through [hub], [entitlement] and the injected functions,
 * which is what lets a test drive this on plain JVM doubles.
 *
 * @property intervalMs The pause between passes; the default is five minutes.
 * @property enableBudgetMs The wall-clock budget for the enable leg; a breach cancels the leg and is recorded as [BUDGET_STEP].
 * @property now The clock, so a test can pin the tick time with an injected instant.
 * @property claimed Whether this seat is claimed. An unclaimed tick only withdraws the funnel and records a status-only tick.
 * @property serverSetupOpen Checked before the enable leg; a failure reads as closed. While it is open the funnel is withdrawn and the enable leg is skipped.
 * @property watchSync The engine's sync check; a throw out of it is folded into [SyncOutcome.Failed].
 * @property mode The sidecar mode this loop runs in. Rides every tick record.
 * @property credential Probes the stored credential before the enable leg, or `null` to skip the probe. A `Rejected` verdict skips the enable leg for that tick; a failed probe reads as no verdict.
 */
class ReconcileLoop(
    internal val hub: HeadlessHub,
    private val entitlement: EntitlementGate,
    private val log: (String) -> Unit = { println(it) },
    private val intervalMs: Long = CHECK_INTERVAL_MS,
    private val enableBudgetMs: Long = ENABLE_BUDGET_MS,
    private val now: () -> Instant = { Instant.now() },
    private val claimed: () -> Boolean = { true },
    private val serverSetupOpen: suspend () -> Boolean = { false },
    private val watchSync: suspend () -> SyncOutcome = {
        runCatching { CheckRunner.check() }
            .fold(onSuccess = { SyncOutcome.NotConfigured }, onFailure = { SyncOutcome.Failed(it.message ?: it.javaClass.simpleName) })
    },
    private val mode: SidecarMode = DEFAULT_SIDECAR_MODE,
    private val credential: (suspend () -> ServerCredentialVerdict)? = null,
) {
    private var ticks: Long = 0
    // Null until the first claimed tick finishes, which is what keeps the first tick from
    // reporting a change.
    private var lastEntitled: Boolean? = null
    private var lastNeedsSignIn: Boolean? = null
    private val _lastTick = MutableStateFlow<ReconcileTick?>(null)

    /** Observe the most recent completed tick; null only before the first pass has finished. */
    val lastTick: StateFlow<ReconcileTick?> = _lastTick.asStateFlow()

    /** Run reconcile passes — forever by default, [maxTicks] times otherwise. */
    suspend fun run(maxTicks: Long = FOREVER) {
        var done = 0L
        while (true) {
            // With maxTicks of 0 this returns before any tick runs.
            if (maxTicks != FOREVER && done >= maxTicks) return
            try {
                log(tick().render())
            } catch (c: kotlinx.coroutines.CancellationException) {
                // Structured-concurrency cancellation is not a tick failure — let it propagate so the job actually stops.
                throw c
            } catch (t: Throwable) {
                // A failed tick is counted and skipped, not propagated.
                log(errorLine(t))
            }
            // Failed ticks count towards maxTicks as well.
            done++
            if (maxTicks != FOREVER && done >= maxTicks) return
            // A bounded run returns before this, so it never waits after its final tick.
            // Cancellation during the wait propagates.
            delay(intervalMs)
        }
    }

    /**
     * One reconcile pass. A probe that fails reads as closed (or absent) and the pass proceeds.
     *
     * An UNCLAIMED seat short-circuits before every other leg: it only withdraws the funnel and
     * records a status-only tick.
     */
    suspend fun tick(): ReconcileTick {
        // This is counted before anything can throw, so errorLine reports the number of the tick
        // that failed. Unclaimed ticks are counted too.
        ticks += 1
        val started = System.nanoTime()
        // The record time is truncated to whole seconds. The duration uses nanoTime instead, so a
        // wall-clock jump cannot skew it.
        val at = now().truncatedTo(ChronoUnit.SECONDS)

        // An unclaimed tick leaves lastEntitled and lastNeedsSignIn untouched, so the next claimed
        // tick compares against the last claimed one.
        if (!claimed()) {
            val withdraw = hub.withdrawFunnel()
            val result = ReconcileTick(
                ticks,
                at,
                entitled = false,
                needsSignIn = false,
                entitlementChanged = false,
                signInChanged = false,
                withdraw = withdraw,
                enable = AutoEnableOutcome.NotReady,
                reissue = ReissueSweep(ReissueSweepOutcome.NotReady),
                elapsedMs = (System.nanoTime() - started) / 1_000_000,
                claimed = false,
                mode = mode,
            )
            // The flow is only set by a completed tick, so a tick that throws leaves the previous
            // value in place.
            _lastTick.value = result
            return result
        }

        val status = entitlement.refresh()
        // A missing reading counts as not entitled, and proves nothing about the plan.
        val entitled = status?.entitled ?: false
        val sessionDead = entitlement.needsSignIn()

        // The attention line fires on the edge into needing a sign-in, not every tick, and
        // the recovery line fires when a session that needed one is answering again.
        if (sessionDead && lastNeedsSignIn != true) log(ATTENTION_SIGN_IN)
        // This reads lastNeedsSignIn before it is updated further down, so it compares against the
        // previous claimed tick.
        if (!sessionDead && lastNeedsSignIn == true) log(ATTENTION_SIGN_IN_CLEARED)

        val work = hub.pollHub()
        val desired = hub.applyDesiredState(work)
        val honourOff = desired == DesiredAction.HonourOff

        // A failure to learn whether the record is gone reads as "not gone".
        val recordGone = runCatching { hub.recordGone() }.getOrDefault(false)

        // Read the setup panel BEFORE the enable leg. A failure reads as closed.
        val panelOpen = runCatching { serverSetupOpen() }.getOrDefault(false)

        // The funnel stays as it is unless the account is definitively unentitled, the desired
        // state says off, the record is gone or the setup panel is open.
        val withdraw = if (
            status?.definitivelyUnentitled != true && !honourOff && !recordGone && !panelOpen
        ) {
            FunnelWithdrawal.NothingToDo
        } else {
            // Any one of the four conditions is enough to withdraw.
            hub.withdrawFunnel()
        }

        // The credential probe gates the enable leg; `null` (no probe configured, or a failed
        // probe) proceeds unverified.
        val probe = credential?.let { runCatching { it() }.getOrNull() }
        // A missing or failed probe leaves authRejected false, so only an explicit Rejected
        // verdict blocks the enable leg.
        val authRejected = probe?.state == ServerCredentialState.Rejected
        var budgetBreached = false
        // An open setup panel both withdraws the funnel above and skips enabling here, so the two
        // never fight within one tick.
        val enable = if (authRejected || panelOpen) {
            AutoEnableOutcome.NotReady
        } else {
            // withTimeoutOrNull cancels autoEnable once the budget passes and yields null, so a
            // null here always means the budget ran out, and the outcome becomes Failed with the
            // budget step and detail.
            withTimeoutOrNull(enableBudgetMs) { hub.autoEnable(work) } ?: run {
                budgetBreached = true
                AutoEnableOutcome.Failed
            }
        }
        // A leg cut off by the budget has no stop of its own to report.
        val attempt = if (budgetBreached) null else runCatching { hub.lastEnableStop() }.getOrNull()
        // This is reported on every claimed tick, including NotReady and budget Failed outcomes.
        hub.reportEnableOutcome(work, enable, desired)
        // Reissues are fulfilled whatever the enable outcome was, using the same polled work.
        val reissue = hub.fulfilPendingReissues(work)

        // An unexpected throw out of the sync check must not end an unattended run, so it
        // is folded into a [SyncOutcome.Failed] here.
        val sync = try {
            watchSync()
        } catch (c: kotlinx.coroutines.CancellationException) {
            // CancellationException is itself a Throwable, so it has to be caught first or the
            // catch-all would swallow it.
            throw c
        } catch (t: Throwable) {
            SyncOutcome.Failed(t.message ?: t.javaClass.simpleName)
        }

        // A change is news only against a baseline, and the first tick of a process has no
        // baseline to be different from — it is just what was read at startup. `changed`
        // compared against a null prior would be a lie by construction.
        val changed = lastEntitled != null && lastEntitled != entitled
        val sessionChanged = lastNeedsSignIn != null && lastNeedsSignIn != sessionDead
        lastEntitled = entitled
        lastNeedsSignIn = sessionDead

        val result = ReconcileTick(
            ticks,
            at,
            entitled,
            sessionDead,
            changed,
            sessionChanged,
            withdraw,
            desired,
            recordGone,
            panelOpen,
            enable,
            reissue,
            sync,
            (System.nanoTime() - started) / 1_000_000,
            mode = mode,
            credential = probe,
            failedStep = if (budgetBreached) BUDGET_STEP else attempt?.step?.wire,
            failedWhy = if (budgetBreached) {
                // Integer division truncates, so 120_000 ms reads "120 s" and 999 ms reads "0 s".
                budgetWhy(enableBudgetMs)
            } else {
                // The detail may carry URLs — redact them before they reach a log line.
                attempt?.detail?.let { redactUrls(it) }
            },
        )

        _lastTick.value = result
        return result
    }

    /**
     * A failed tick's line: the tick number, the throwable's type and its own message, quoted
     * so the line stays one line.
     */
    private fun errorLine(t: Throwable): String {
        // A throwable with a null message is logged as "no message".
        val why = t.message ?: "no message"
        return "$PREFIX tick=$ticks error=${t.javaClass.simpleName} why=${quote(why)}"
    }

    /** The sync check of a loop built without a watch-sync engine: there is nothing to sync. */
    private object CheckRunner {
        fun check() = Unit
    }

    companion object {
        /** The default pause between passes: five minutes. */
        const val CHECK_INTERVAL_MS: Long = 300_000

        /** The [run] tick count that means no limit. */
        const val FOREVER: Long = -1

        /** The prefix of every line this loop logs. */
        const val PREFIX: String = "calrolia-companion"

        /** Logged once when the session starts needing a sign-in. */
        const val ATTENTION_SIGN_IN: String =
            "$PREFIX attention=sign-in-required " +
                "why=\"the control plane rejected this companion's session, so watch-from-anywhere stays off until somebody signs in again from a Calrolia app\""

        /** Logged once when a session that needed a sign-in is answering again. */
        const val ATTENTION_SIGN_IN_CLEARED: String =
            "$PREFIX attention=none why=\"the control plane is answering this companion's session again\""

        /** How long the loop will wait on the enable leg before cancelling it and moving on. */
        const val ENABLE_BUDGET_MS: Long = 120_000

        /** The step recorded when the budget (rather than the daemon) is what stopped the leg. */
        const val BUDGET_STEP: String = "enable-budget"

        private val URL_IN_TEXT = Regex("""[a-zA-Z][a-zA-Z0-9+.-]*://\S+""")

        /** The detail recorded when the enable leg was cut off by its budget. */
        internal fun budgetWhy(budgetMs: Long): String =
            "the enable leg did not answer within ${budgetMs / 1000} s and was cut off so this loop keeps ticking"

        /** Every URL-shaped token `scheme://...` up to whitespace becomes the literal `<url>`. */
        internal fun redactUrls(s: String): String = URL_IN_TEXT.replace(s, "<url>")

        /** Wraps in double quotes, replacing the quote character with `'` and folding newlines to spaces. */
        internal fun quote(s: String): String = "\"${s.replace('"', '\'').replace('\n', ' ')}\""
    }
}
