package com.calrolia.desktop.rescue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Blank or missing messages fall back to the class name, empty if anonymous.
 */
private fun Throwable.messageOrName(): String =
    message?.takeIf(String::isNotBlank) ?: this::class.simpleName.orEmpty()

/**
 * Drives the whole rescue: probe -> offer -> start -> verify -> done.
 *
 * The host hands it a [probe][JellyfinPresenceProbe], and every PC-local question —
 * which URL Calrolia stored, whether that URL is this machine — is injected as a
 * function. The two timing knobs are injected too.
 */
class ServerRescueController(
    private val probe: JellyfinPresenceProbe,
    /** The Jellyfin server id Calrolia was paired with; null = never paired. */
    private val storedServerId: suspend () -> String?,
    /** The Jellyfin URL Calrolia stores, or null when none has been set. */
    private val storedServerUrl: suspend () -> String?,
    /** True when [url] points at this machine. Decides whether a local rescue has any chance. */
    private val serverIsOnThisPc: suspend (url: String) -> Boolean,
    private val sleep: suspend (millis: Long) -> Unit = { delay(it) },
    private val settleWindowMs: Long = 90_000L,
    private val settlePollMs: Long = 2_000L,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val _state = MutableStateFlow<RescueUi>(RescueUi.Hidden)
    val state: StateFlow<RescueUi> = _state.asStateFlow()

    /** The offer a tap will act on; found by the last check, nothing else. */
    @Volatile private var pending: RescueVerdict.Offer? = null

    /** Whether the next start should also ask Windows for elevation. Set once
     *  [StartAttempt.NeedsPermission] has come back. */
    @Volatile private var elevate = false

    /** Whether a check has run for this screen. Cleared by [dismiss], so the next
     *  approach probes afresh. */
    @Volatile private var hasChecked = false

    /** The one start + settle running now; null when idle. Guards [startNow] so a
     *  second tap cannot spawn a second server or wait out a second window. */
    @Volatile private var work: Job? = null

    private val isWorking: Boolean get() = work?.isActive == true

    /**
     * Probe the PC and decide what, if anything, to offer.
     */
    suspend fun check() {
        // The latch is set first, so a checkIfNeeded arriving while this check runs does not start
        // a second probe.
        hasChecked = true
        // A new check discards the old offer and any earned elevation. A tap only ever acts on
        // what this check finds.
        pending = null
        elevate = false
        _state.value = RescueUi.Checking

        // A local rescue has nothing to offer when Jellyfin lives on another machine.
        val url = runCatching { storedServerUrl() }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
        // An address that is set but not on this PC hides the screen without probing. A failing
        // locality check counts as "not on this PC". With no address stored, the probe still runs.
        if (url != null && !runCatching { serverIsOnThisPc(url) }.getOrDefault(false)) {
            _state.value = RescueUi.Hidden
            return
        }

        // Any exception becomes facts with a probeFailure. Its message is used, then the class
        // name, then a fixed text.
        val facts = runCatching { probe.probe() }.getOrElse { e ->
            // A probe that throws is a probe that could not tell.
            JellyfinFacts(
                probeFailure = e.message ?: e::class.simpleName ?: "probe failed",
            )
        }

        _state.value = when (val verdict = decideRescue(facts)) {
            is RescueVerdict.Offer -> {
                // pending is set only for an offer. Every other outcome leaves it null, so a start
                // does nothing.
                pending = verdict
                offerUi(verdict)
            }
            is RescueVerdict.NoOffer -> noOfferUi(verdict.reason)
        }
    }

    /**
     * Probe only when no check has run for this screen, and leave any earned result
     * where it is.
     */
    suspend fun checkIfNeeded() {
        if (!hasChecked) check()
    }

    /**
     * Mount-time entry point. A Working state whose start is no longer running turns
     * into a problem; an interrupted check is run again.
     */
    suspend fun onMount() {
        val current = _state.value
        // Working with no live job means the start that set it is gone, for example when its scope
        // was lost. Without this the spinner would never clear.
        if (current is RescueUi.Working && !isWorking) {
            _state.value = RescueUi.Problem(
                "Jellyfin started, but it hasn't answered yet.",
                "It may still be starting up. Give it a minute, then try again. If it never answers, start Jellyfin the way you normally do and check its own window for an error.",
                "Try again",
            )
            return
        }
        // An interrupted check left the latch set. Clearing it makes checkIfNeeded probe again
        // instead of leaving Checking on screen.
        if (current is RescueUi.Checking) hasChecked = false
        checkIfNeeded()
    }

    /**
     * Every terminal state drops the "already ran" latch, so the next approach probes
     * afresh instead of trusting an old result.
     */
    fun dismiss() {
        pending = null
        // Dropping the latch makes the next checkIfNeeded probe again.
        hasChecked = false
        work?.cancel()
        _state.value = RescueUi.Hidden
    }

    // ── start + verify ──────────────────────────────────────────────────────

    /**
     * The button's whole job. Returns the running start if there already is one.
     */
    fun startNow(withAutostart: Boolean): Job {
        // A second tap while a start is still running gets the same job back, so only one start
        // and one settle window ever run at a time.
        work?.takeIf { it.isActive }?.let { return it }
        val job = scope.launch { runStart(withAutostart) }
        work = job
        // cause is non-null for cancellation as well as for a thrown error. Either way a screen
        // stuck on Working becomes the retry problem.
        job.invokeOnCompletion { cause ->
            // A start that died mid-way must not leave the screen spinning.
            if (cause != null && _state.value is RescueUi.Working) {
                _state.value = RescueUi.Problem(
                    "Jellyfin started, but it hasn't answered yet.",
                    "It may still be starting up. Give it a minute, then try again. If it never answers, start Jellyfin the way you normally do and check its own window for an error.",
                    "Try again",
                )
            }
        }
        return job
    }

    private suspend fun runStart(withAutostart: Boolean) {
        // With no offer from the last check, the job ends at once and the state is left as it was.
        val offer = pending ?: return
        _state.value = RescueUi.Working("Starting Jellyfin...")

        val attempt = runCatching { probe.start(planFor(offer)) }
            .getOrElse { StartAttempt.Failed(it.messageOrName()) }
        currentCoroutineContext().ensureActive()
        when (attempt) {
            StartAttempt.Ok -> Unit
            StartAttempt.NeedsPermission -> {
                // The flag is read by planFor and applyAutostartFor, so the next tap asks for
                // elevation. Only check() clears it again.
                elevate = true
                _state.value = RescueUi.Problem(
                    "Windows needs your permission to start Jellyfin.",
                    "Windows wouldn't let Calrolia start it without administrator permission. Calrolia can ask for it - Windows will show you its own confirmation box.",
                    "Ask for permission and start",
                )
                return
            }
            is StartAttempt.Failed -> {
                _state.value = RescueUi.Problem(
                    "Calrolia couldn't start Jellyfin.",
                    RescueCopy.failedBody(attempt.detail),
                    "Try again",
                )
                return
            }
        }

        _state.value = RescueUi.Working("Jellyfin is starting. The first start after a while can take a minute on a large library.")
        // Verifies against the stored address when there is one, otherwise the local default.
        val info = awaitAnswer(probeUrl())
        // A failed id lookup is treated like never paired.
        val stored = runCatching { storedServerId() }.getOrNull()
        currentCoroutineContext().ensureActive()

        when (val identity = checkIdentity(stored, info)) {
            is IdentityCheck.Imposter -> {
                _state.value = RescueUi.WrongServer(
                    "That isn't the server Calrolia is set up with.",
                    RescueCopy.imposterBody(identity.serverName, identity.freshInstance),
                    "Only if you meant to move to a different server. Calrolia will run setup again, and you'll sign in to the new one yourself.",
                )
            }
            // Autostart is never applied here or for an imposter. It is only changed once a server
            // has answered and was not rejected.
            IdentityCheck.NoAnswer -> {
                _state.value = RescueUi.Problem(
                    "Jellyfin started, but it hasn't answered yet.",
                    "It may still be starting up. Give it a minute, then try again. If it never answers, start Jellyfin the way you normally do and check its own window for an error.",
                    "Try again",
                    if (withAutostart) {
                        "Calrolia did not change the automatic-start setting, because it hasn't confirmed the right server came up."
                    } else {
                        null
                    },
                )
            }
            is IdentityCheck.Match -> {
                // The autostart note is null when autostart succeeded or was not asked for.
                val note = if (withAutostart) applyAutostartFor(offer) else null
                _state.value = RescueUi.Done(
                    "Jellyfin is running again.",
                    RescueCopy.doneBody(identity.serverName),
                    note,
                )
            }
            is IdentityCheck.Unverifiable -> {
                val note = if (withAutostart) applyAutostartFor(offer) else null
                _state.value = RescueUi.Done(
                    "Jellyfin is running.",
                    "Calrolia started it. Continue setup to sign in and finish connecting.",
                    note,
                )
            }
            is IdentityCheck.FreshServer -> {
                val note = if (withAutostart) applyAutostartFor(offer) else null
                _state.value = RescueUi.Done(
                    "Jellyfin is running, and it looks brand new.",
                    "The server that answered hasn't been set up yet, so its library will be empty until you add your media in Jellyfin. If you expected an existing library, this is probably a second Jellyfin rather than the one your media is in - close it, start your usual one, and try again.",
                    note,
                )
            }
        }
    }

    // Service starts carry the elevate flag. App launches have no elevation field.
    private fun planFor(offer: RescueVerdict.Offer): StartPlan = when (offer) {
        is RescueVerdict.OfferServiceStart ->
            StartPlan.StartService(offer.serviceName, offer.enableFirst, elevate)
        is RescueVerdict.OfferAppStart ->
            StartPlan.LaunchServer(offer.exePath, offer.dataDir)
    }

    /** Applies the automatic start; returns a note for the user when it did not happen. */
    private suspend fun applyAutostartFor(offer: RescueVerdict.Offer): String? {
        // When the offer never showed the autostart choice, nothing is changed and no note is
        // shown.
        if (!offer.autostartOfferable) return null
        val plan = when (offer) {
            is RescueVerdict.OfferServiceStart ->
                AutostartPlan.ServiceAutomatic(offer.serviceName, elevate)
            is RescueVerdict.OfferAppStart ->
                AutostartPlan.ShortcutAtLogon(offer.exePath, offer.dataDir)
        }
        val outcome = runCatching { probe.applyAutostart(plan) }
            .getOrElse { AutostartAttempt.Failed(it.messageOrName()) }
        currentCoroutineContext().ensureActive()
        return when (outcome) {
            AutostartAttempt.Ok -> null
            // Needing permission is reported like a failure. No elevated retry is made for
            // autostart.
            AutostartAttempt.NeedsPermission,
            is AutostartAttempt.Failed,
            -> "Jellyfin is running, but Calrolia couldn't change the automatic-start setting. Nothing on this PC was changed. You can set it yourself in Windows Services."
        }
    }

    /** Polls [url] until a server with an id answers, or the settle window runs out. */
    private suspend fun awaitAnswer(url: String): PublicServerInfo? {
        // waited counts only the sleeps, not the time each probe takes. With the defaults (90_000
        // window, 2_000 poll), probes run at 0, 2_000 … 90_000 ms of sleep: 46 tries, then null.
        var waited = 0L
        while (true) {
            val info = runCatching { probe.publicInfo(url) }.getOrNull()
            // A reply with a blank or missing id counts as no answer yet, so polling continues.
            if (info != null && !info.id.isNullOrBlank()) return info
            if (waited >= settleWindowMs) return null
            sleep(settlePollMs)
            waited += settlePollMs
        }
    }

    // A blank or unreadable stored address falls back to the local default, as in check().
    private suspend fun probeUrl(): String =
        runCatching { storedServerUrl() }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }
            ?: LOCAL_JELLYFIN_URL

    private fun offerUi(offer: RescueVerdict.Offer): RescueUi.Offer = when (offer) {
        is RescueVerdict.OfferServiceStart -> RescueUi.Offer(
            "Jellyfin is installed on this PC, but it isn't running.",
            if (offer.enableFirst) {
                "That's why Calrolia can't reach your library. Jellyfin's Windows service is set to Disabled, so Windows won't start it. Calrolia can set that back to Manual and start it. You can change it again at any time in Windows Services."
            } else {
                "That's why Calrolia can't reach your library. Calrolia can start it for you now."
            },
            "Start Jellyfin",
            "Also start Jellyfin automatically when this PC turns on".takeIf { offer.autostartOfferable },
            "Changes the Jellyfin service's Windows startup setting to Automatic. Nothing else on this PC changes, and you can set it back in Windows Services."
                .takeIf { offer.autostartOfferable },
        )
        is RescueVerdict.OfferAppStart -> RescueUi.Offer(
            "Jellyfin is installed on this PC, but it isn't running.",
            RescueCopy.offerBodyApp(offer.dataDir),
            "Start Jellyfin",
            "Also start Jellyfin when you sign in to Windows".takeIf { offer.autostartOfferable },
            "Adds a Jellyfin shortcut to this PC's Startup folder, pointing at the same folder Calrolia just started. Delete that shortcut to undo it."
                .takeIf { offer.autostartOfferable },
        )
    }

    private fun noOfferUi(reason: NoOfferReason): RescueUi = when (reason) {
        // No screen is shown when Jellyfin is not installed or the probe could not tell.
        NoOfferReason.NotInstalled,
        NoOfferReason.CannotTell,
        -> RescueUi.Hidden
        NoOfferReason.AlreadyRunning -> RescueUi.Note(
            "Jellyfin is running on this PC.",
            "So a stopped server isn't what's wrong. Check the address Calrolia is using for it, and whether a firewall on this PC is blocking the connection.",
        )
        NoOfferReason.Transitioning -> RescueUi.Note(
            "Jellyfin is starting up or shutting down.",
            "Give it a moment, then try again.",
        )
        NoOfferReason.NoLibraryFolder -> RescueUi.Note(
            "Jellyfin is installed here, but Calrolia can't tell where your library is.",
            "Starting it from here could create a brand-new, empty server instead of opening yours, so Calrolia stopped. Start Jellyfin the way you normally do, then try again.",
        )
        NoOfferReason.AmbiguousLibraryFolder -> RescueUi.Note(
            "Jellyfin is installed here, but there's more than one library folder.",
            "Calrolia can't tell which one is yours, and starting the wrong one would open an empty library, so it stopped. Start Jellyfin the way you normally do, then try again.",
        )
    }

    private companion object {
        @Deprecated("Only the fallback address when no server URL is stored")
        const val LOCAL_JELLYFIN_URL = "http://127.0.0.1:8096"
    }
}
