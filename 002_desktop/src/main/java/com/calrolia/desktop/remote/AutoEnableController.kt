package com.calrolia.desktop.remote

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Re-enables watch-from-anywhere headlessly, periodically and on demand, and surfaces a
 * badge when the automatic re-enable can't recover and needs the user back.
 */
class AutoEnableController(
    private val remote: RemoteEnableController,
    private val scope: CoroutineScope,
) {
    private val _badge = MutableStateFlow<String?>(null)

    /**
     * The status note shown when auto-enable needs the user back. Null while everything
     * is fine, so nothing renders.
     */
    val badge: StateFlow<String?> = _badge.asStateFlow()

    /**
     * Stops a second start() from launching another periodic loop.
     */
    private var started = false

    /**
     * Begin the periodic re-check (every 5 min, starting immediately). Idempotent.
     */
    fun start() {
        if (started) return
        started = true
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                // A throwing tick is swallowed, so one failure doesn't end the loop.
                runCatching { tick() }
                // The delay comes after the tick, so the first check runs at once. The loop's
                // ticks never overlap.
                delay(CHECK_INTERVAL_MS)
            }
        }
    }

    /** One re-check outside the periodic loop. */
    fun recheck() {
        // This runs alongside the periodic loop, and whichever tick finishes last sets the badge.
        scope.launch(Dispatchers.IO) { runCatching { tick() } }
    }

    private suspend fun tick() {
        // An outcome that needs the user surfaces as the badge; any other clears it.
        val outcome = remote.enableHeadless()
        // Enabled, AlreadyLive, Busy, TurnedOff, NotEntitled, NotColocated and NotReady all clear
        // the badge.
        _badge.value = when (outcome) {
            AutoEnableOutcome.NeedsSignIn ->
                "Your Calrolia session expired. Open \"Watch from anywhere\" to sign in again."
            AutoEnableOutcome.NeedsTailscaleLogin ->
                "Watch-from-anywhere needs a quick Tailscale sign-in. Open \"Watch from anywhere\" to finish."
            AutoEnableOutcome.Failed ->
                "Couldn't turn watch-from-anywhere back on automatically. Open \"Watch from anywhere\" to retry."
            else -> null
        }
    }

    private companion object {
        /**
         * 5 * 60_000 = 300_000 ms, which is five minutes.
         */
        const val CHECK_INTERVAL_MS = 5 * 60_000L
    }
}
