package com.calrolia.desktop.remote

import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.desktop.remote.tailscale.WindowsTailscaleCli
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.deviceName
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.AccountSummary
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.remote.DesiredIngress
import com.calrolia.tv.remote.FunnelProbe
import com.calrolia.tv.remote.PendingReissue
import com.calrolia.tv.remote.RemoteStatus
import com.calrolia.tv.remote.isDefinitiveAuthFailure
import com.calrolia.tv.remote.isRouteAbsent
import com.calrolia.tv.source.RemoteIdentityProvisioner
import com.calrolia.tv.source.ScopedAuthPurpose
import com.calrolia.tv.source.ScopedIdentity
import com.calrolia.tv.source.controlPlaneServerKind
import com.calrolia.tv.source.funnelBaseUrl
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Map a [HubRefusal] to a headless-path [AutoEnableOutcome].
 */
fun HubRefusal.headlessOutcome(): AutoEnableOutcome = when (this) {
    // Serving the wrong node, or no server id to check against.
    HubRefusal.ServerIdMismatch, HubRefusal.NoStoredServerId -> AutoEnableOutcome.ServerNotVerified
    // Not on our tailnet / no server / unreachable.
    HubRefusal.NoServer, HubRefusal.NotPrivate, HubRefusal.Unresolvable,
    HubRefusal.Unreachable,
    -> AutoEnableOutcome.NotColocated
}

/** Whether this refusal makes the exposure converge down. */
val HubRefusal.convergesDown: Boolean
    get() = this == HubRefusal.ServerIdMismatch || this == HubRefusal.NotPrivate

/**
 * Drives the remote-enable state shown to the user. Most collaborators are injectable lambdas with
 * production defaults.
 */
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val identity: RemoteIdentityProvisioner,
    internal val prefs: AppPrefs,
    private val reachableForScopeRow: suspend () -> Set<String> = {
        val local = prefs.savedLocalAddress().first()
        val type = prefs.savedServerType().first()
        buildSet {
            if (type == AppPrefs.SERVER_TYPE_LOCAL && !local.isNullOrBlank()) {
                local.trim().trimEnd('/')
                    .removePrefix("http://").removePrefix("https://")
                    .substringBefore('/').substringBefore(':')
                    .takeIf { it.isNotEmpty() }?.let { add(it) }
            }
        }
    },
    internal val tailscale: TailscaleCli = WindowsTailscaleCli(),
    /** Resolves the hub target to put behind the funnel. */
    private val hubTarget: HubTargetResolver = HubTargetResolver(),
    private val syncWatchState: suspend () -> Unit = { runCatching { DesktopServices.syncWatchState() } },
    /** See [RemoteConfig.EXPOSURE_RECONCILER]. */
    private val exposureReconcilerEnabled: () -> Boolean = { RemoteConfig.EXPOSURE_RECONCILER },
    /** See [RemoteConfig.DESIRED_STATE_CHANNEL]. */
    private val desiredStateEnabled: () -> Boolean = { RemoteConfig.DESIRED_STATE_CHANNEL },
    /** Public reachability probe for a funnel URL. */
    private val probeFunnel: suspend (String?) -> Boolean = { url ->
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Runs on the IO dispatcher so the network probe never blocks the caller's thread. No
            // address to probe answers false.
            url != null && FunnelProbe.answers(url)
        }
    },
    /** The companion's sighting for a host. */
    private val companionSighting: suspend (String) -> CompanionSighting = { host ->
        CompanionProbe.at(host)
    },
    /** Whether remote control is allowed; the default reads `prefs.canControlRemote`. */
    private val remoteControlAllowed: suspend () -> Boolean = { prefs.canControlRemote.first() },
    /** Funnel targets left behind that need cleaning up; empty by default. */
    private val orphanFunnelTargets: Set<Int> = emptySet(),
    // The form factor this controller runs in; desktop by default.
    private val hubKind: HubKind = HubKind.Desktop,
    /** Debounce memory for gone records. */
    private val goneRecordStreak: GoneRecordStreak = GoneRecordStreak(),
) {
    // Starts as SignIn until start() has checked for a session token.
    private val _state = MutableStateFlow<RemoteEnableState>(RemoteEnableState.SignIn())
    val state: StateFlow<RemoteEnableState> = _state.asStateFlow()

    /** Enable stop the in-flight enable has declared, if any. */
    @Volatile private var enableStop: EnableStop? = null
    @Volatile private var funnelEnable: String? = null

    /** Lifecycle transitions for observers. */
    private val _remoteTransitions = MutableSharedFlow<RemoteTransition>(
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    // Buffer of 4 with DROP_OLDEST: emitting never suspends, and a slow collector loses the oldest
    // transitions instead of stalling the controller.
    val remoteTransitions: SharedFlow<RemoteTransition> = _remoteTransitions.asSharedFlow()

    internal val funnelPorts = FunnelPortLedger()

    /** The loopback forwarder to the server, when one is open. */
    @Volatile private var bridge: LoopbackForwarder? = null

    /** Serializes enable/disable against each other. */
    private val enableMutex = Mutex()

    /** Whether a wizard enable is still in flight. */
    private val wizardEnableInFlight = AtomicBoolean(false)

    // Without a session token, start() only shows SignIn and touches neither prefs nor the control
    // plane.
    suspend fun start() {
        val token = accounts.sessionToken()
        if (token == null) {
            _state.value = RemoteEnableState.SignIn()
            return
        }
        _state.value = RemoteEnableState.Ready
        // Reconcile the recorded funnel only when remote isn't turned off and
        // the control plane gives this server a home assignment; any failure
        // is ignored.
        runCatching {
            // runCatching is inline, so these returns leave start() itself with the state still
            // Ready.
            if (prefs.remoteTurnedOff()) return
            val me = (control.accountMe(token) as? CpResult.Ok)?.value ?: return
            val homeServerId = me.homeServerIdFor(myJellyfinServerId()) ?: return
            // Only replaces Ready, so a state set by another transition while this was running is
            // not overwritten.
            reconcileRecordedFunnel(token, homeServerId, relight = true)?.let { lit ->
                if (_state.value is RemoteEnableState.Ready) _state.value = lit
            }
        }
    }

    private companion object {
        /** Poll interval in milliseconds. */
        const val POLL_MS = 2000L

        /**
         * Built once, when the companion object is initialized, from the current BRIDGE_PORTS
         * list.
         */
        val BRIDGE_UNAVAILABLE_MESSAGE =
            "Calrolia couldn't open a local connection to your server because ports " +
                BRIDGE_PORTS.joinToString(", ") +
                " are all in use on this PC. Close whatever is using one of them, or restart this PC, then try again."

        const val ADMIN_SIGN_IN_MESSAGE =
            "Watch-from-anywhere setup needs the administrator sign-in for your server. In Settings, choose Change server, sign in with your server's admin account, then try again."
    }

    suspend fun recheckLive() {
        val token = accounts.sessionToken()
        // Without a session token no check runs; sign-in is asked for instead.
        if (token == null) { _state.value = RemoteEnableState.SignIn(); return }
        // Captured before working() replaces the state, so a failed or empty check can put this
        // value back.
        val cur = _state.value
        working("Checking your secure link")
        val live = runCatching {
            val acct = (control.accountMe(token) as? CpResult.Ok)?.value ?: return@runCatching null
            val hsid = acct.homeServerIdFor(myJellyfinServerId()) ?: return@runCatching null
            reconcileRecordedFunnel(token = token, homeServerId = hsid, relight = true)
        }.getOrNull()
        // No live funnel found (or the check failed): restore the state from before the check.
        _state.value = live ?: cur
    }

    private suspend fun reconcileRecordedFunnel(
        token: String,
        homeServerId: String,
        relight: Boolean,
    ): RemoteEnableState.Live? {
        var recordedHostname = recordedFunnelHostname(token, homeServerId) ?: return null
        var rec = checkRecordedFunnel(recordedHostname)
        if (relight && rec.needsRelight) {
            // Relight, then re-read the hostname since it may have changed.
            enableHeadless()
            // If the re-read fails or comes back blank, the hostname from before the relight is
            // kept.
            recordedHostname = recordedFunnelHostname(token, homeServerId)
                ?: recordedHostname
            rec = checkRecordedFunnel(recordedHostname)
        }
        return RemoteEnableState.Live(
            funnelBaseUrl(recordedHostname),
            rec,
            bridge != null,
        )
    }

    /**
     * A thrown call, a non-Ok result and a blank hostname all give null, which callers treat as
     * "no recorded funnel".
     */
    private suspend fun recordedFunnelHostname(
        token: String,
        homeServerId: String,
    ): String? =
        (runCatching { control.remoteStatus(token, homeServerId) }.getOrNull() as? CpResult.Ok)
            ?.value
            ?.funnelHostname
            ?.takeIf { it.isNotBlank() }

    /**
     * Health-checks the recorded Funnel endpoint [recordedHostname] against the current
     * funnel targets. Returns [RecordedFunnelCheck.Unknown] when there are no targets or
     * the check itself fails; the result is then adjusted for the loopback bridge.
     */
    private suspend fun checkRecordedFunnel(recordedHostname: String): RecordedFunnelCheck {
        val targets = funnelTargets() ?: return RecordedFunnelCheck.Unknown
        // Any exception from the Tailscale check becomes Unknown, so a failing CLI call never
        // throws out of this method.
        val direct = runCatching { tailscale.checkRecordedFunnel(targets.ports, recordedHostname) }
            .getOrDefault(RecordedFunnelCheck.Unknown)
        return bridgeAdjusted(direct, targets.viaBridge)
    }

    /** Like [checkRecordedFunnel] but against an explicit [target]. */
    private suspend fun liveCheck(target: HubTarget, recordedHostname: String): RecordedFunnelCheck {
        val ports = target.loopbackTargets() ?: return RecordedFunnelCheck.Unknown
        val direct = runCatching { tailscale.checkRecordedFunnel(ports, recordedHostname) }
            .getOrDefault(RecordedFunnelCheck.Unknown)
        return bridgeAdjusted(direct, target.needsBridge)
    }

    private fun bridgeAdjusted(direct: RecordedFunnelCheck, viaBridge: Boolean): RecordedFunnelCheck {
        // The volatile bridge is read once; a null bridge counts as not running.
        val running = bridge?.isRunning == true
        return bridgeAdjustedCheck(direct, viaBridge, running)
    }

    suspend fun sendCode(email: String) {
        val e = email.trim()
        // Whitespace-only input is rejected without contacting the control plane.
        if (e.isEmpty()) { _state.value = RemoteEnableState.SignIn(error = "Enter your email."); return }
        // Busy is published before the network call, so the UI shows progress during the request.
        _state.value = RemoteEnableState.SignIn(stage = SignInStage.Email, email = e, busy = true)
        _state.value = when (val r = control.requestCode(e)) {
            is CpResult.Ok -> RemoteEnableState.SignIn(stage = SignInStage.Code, email = e, message = "We sent a code to $e.")
            is CpResult.Error -> RemoteEnableState.SignIn(stage = SignInStage.Email, email = e, error = r.message)
        }
    }

    suspend fun verifyCode(code: String) {
        // Only acts while in SignIn; the email comes from that state, not from the caller.
        val cur = _state.value as? RemoteEnableState.SignIn ?: return
        val c = code.trim()
        if (c.isEmpty()) { _state.value = cur.copy(error = "Enter the code."); return }
        _state.value = cur.copy(busy = true, error = null)
        val r = control.verify(cur.email, c, deviceName(), "windows")
        when (r) {
            is CpResult.Error -> { _state.value = cur.copy(busy = false, error = r.message) }
            is CpResult.Ok -> {
                val v = r.value
                // The session is stored before the state becomes Ready, so anything reacting to
                // Ready can already find the account.
                accounts.saveSession(v.accountId, v.sessionToken, cur.email, v.entitled)
                _state.value = RemoteEnableState.Ready
            }
        }
    }

    /** The paywall's "Get started": asks the control plane for a checkout link and shows it. */
    suspend fun buy() {
        val token = accounts.sessionToken() ?: run { _state.value = RemoteEnableState.SignIn(); return }
        showPaywall(token)
    }

    suspend fun enable() {
        // Only one enable started here runs at a time; a second call returns at once rather than
        // queueing behind the mutex.
        if (!wizardEnableInFlight.compareAndSet(false, true)) return
        try {
            // The mutex can be held by another holder, so show progress before waiting for it
            // here.
            if (enableMutex.isLocked) {
                working("Finishing a background check")
            }
            enableMutex.withLock {
                try {
                    clearHubYield()
                    enableChain()
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so it ends the coroutine instead of being shown as
                    // a failure.
                    throw e
                } catch (e: Throwable) {
                    // Anything that escapes the inner steps is reported so the
                    // user gets a message and can try again.
                    val detail = e.message?.takeIf { !it.isBlank() }
                        ?: e::class.simpleName
                        ?: "unknown error"
                    fail(
                        "Something went wrong while turning on watch-from-anywhere. " +
                            "Try again in a moment. ($detail)",
                    )
                }
            }
        } finally {
            // Cleared in finally so a failed or cancelled run never blocks later calls.
            wizardEnableInFlight.set(false)
        }
    }

    /**
     * Install Tailscale, then flow straight into [enable].
     */
    suspend fun installTailscale() {
        try {
            working("Installing Tailscale - approve the Windows prompt if one appears")
            // If an enable is already in flight, the enable() after install returns immediately.
            when (val install = tailscale.ensureInstalled()) {
                is InstallResult.Installed -> enable()
                is InstallResult.Failed ->
                    _state.value = RemoteEnableState.TailscaleMissing(install.message)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // Unexpected failures are shown as a missing-Tailscale state.
            _state.value = RemoteEnableState.TailscaleMissing(
                e.message?.takeIf { !it.isBlank() } ?: e::class.simpleName ?: "unknown error",
            )
        }
    }

    private suspend fun enableChain() {
        val token = accounts.sessionToken() ?: run {
            _state.value = RemoteEnableState.SignIn()
            return
        }
        if (!tailscale.isInstalled()) {
            _state.value = RemoteEnableState.TailscaleMissing()
            return
        }

        val connection = prefs.connection()
        val serverUrl = connection?.serverUrl
        if (serverUrl.isNullOrBlank()) {
            fail(HubRefusal.NoServer.message)
            return
        }
        working("Checking your server")
        val target = hubTarget.resolve(serverUrl, myJellyfinServerId())
        if (target is HubTarget.Refused) {
            fail(target.reason.message)
            return
        }

        working("Checking your server sign-in")
        // Only an explicit false stops setup; a thrown error or null result lets it continue.
        if (runCatching { identity.isCurrentUserAdmin() }.getOrNull() == false) {
            fail(
                "Watch-from-anywhere setup needs the administrator sign-in for your server. " +
                    "In Settings, choose Change server, sign in with your server's admin account, then try again.",
            )
            return
        }

        working("Registering your server")
        val homeServerId = when (val hs = resolveHomeServer(token, serverUrl)) {
            is HomeServerResult.Ok -> hs.id
            HomeServerResult.AuthExpired -> { signInAgain(); return }
            is HomeServerResult.Failed -> { fail("Could not register your server with Calrolia."); return }
        }

        working("Checking your unlock")
        when (val r = control.enableRemote(token, homeServerId)) {
            is CpResult.Error -> {
                // Checked before auth expiry, so a missing unlock shows the paywall rather than a
                // sign-in prompt.
                if (r.code == "not_entitled") {
                    showPaywall(token)
                } else if (r.isAuthExpired()) {
                    signInAgain()
                } else {
                    fail(r.message)
                }
                return
            }
            else -> Unit
        }

        working("Securing your libraries")
        if (!reportScope(token, homeServerId)) return

        working("Connecting to your Tailscale network")
        when (val up = tailscale.up()) {
            is UpResult.LoggedIn -> Unit
            is UpResult.NotInstalled -> { _state.value = RemoteEnableState.TailscaleMissing(); return }
            is UpResult.Failed -> { fail(up.message); return }
            is UpResult.NeedsLogin -> {
                _state.value = RemoteEnableState.WaitingForTailscaleLogin(up.url)
                // The enable flow stays here until Tailscale reports running or the default wait
                // runs out.
                if (!awaitTailscaleRunning()) {
                    fail("Timed out waiting for Tailscale sign-in. Try again once you're logged in.")
                    return
                }
            }
        }

        // Port of the funnel hostname recorded for this server, if any; the publish below reuses it.
        val recordedPort = recordedFunnelHostname(token, homeServerId)
            ?.let(::recordedFunnelPort)
        // The recorded port is read before this teardown, so the publish can reuse that port once
        // it is free.
        teardownOwnedFunnels()

        working("Opening your secure link")
        val loopbackPort = openLoopbackTarget(target) ?: run {
            fail(BRIDGE_UNAVAILABLE_MESSAGE)
            return
        }
        // Funnels opened here are torn down again unless the link went live.
        var published = false
        try {
            when (val f = publishFunnel(loopbackPort, recordedPort, target.reclaimPorts(loopbackPort))) {
                is FunnelResult.Live -> {
                    // Recorded before reportIngress, so the ledger holds the funnel port even if
                    // the report fails; the loopback port is added only when the target needs a
                    // bridge.
                    funnelPorts.published(
                        f.funnelPort,
                        loopbackPort.takeIf { target.needsBridge },
                    )
                    when (val r = control.reportIngress(token, homeServerId, f.nodeId, f.funnelHostname)) {
                        is CpResult.Error -> if (r.isAuthExpired()) signInAgain() else fail(r.message)
                        else -> {
                            // Set before the remaining steps, so a throw in adoptPublisherRecord
                            // or settleDesiredFunnel no longer tears down a link the control plane
                            // already knows.
                            published = true
                            // Preference writes are wrapped so a storage failure cannot keep the
                            // state from reaching Live.
                            runCatching { prefs.saveRemoteTurnedOff(false) }
                            runCatching { prefs.savePendingFunnelPorts(emptySet()) }
                            adoptPublisherRecord(homeServerId)
                            settleDesiredFunnel(token, homeServerId)
                            _state.value = RemoteEnableState.Live(f.publicUrl, RecordedFunnelCheck.Present, target.needsBridge)
                        }
                    }
                }
                is FunnelResult.NeedsTailnetEnable -> {
                    // Kept for later reads of this flow; @Volatile makes the write visible to
                    // other threads.
                    funnelEnable = f.enableUrl
                    _state.value = RemoteEnableState.WaitingForFunnelEnable(f.enableUrl)
                }
                is FunnelResult.Failed -> fail(f.message)
            }
        } finally {
            // Runs on every exit from the publish step, including NeedsTailnetEnable, Failed, an
            // ingress report error, a thrown exception or cancellation, so no funnel is left open
            // unless the link went live.
            if (!published) teardownOwnedFunnels()
        }
    }

    /**
     * The display-less enable entry point: runs the chained enable work while holding the
     * enable mutex.
     *
     *  - [AutoEnableOutcome.Busy] — another enable is already in flight.
     *
     * [hasScope] is passed through to the chained enable work unchanged.
     */
    suspend fun enableHeadless(hasScope: Boolean? = null): AutoEnableOutcome {
        // tryLock never suspends, so a concurrent caller gets Busy instead of queuing.
        if (!enableMutex.tryLock()) return AutoEnableOutcome.Busy
        return try {
            enableHeadlessChain(hasScope)
        } finally {
            // Released even on exception or cancellation, so a failed enable cannot block later
            // ones.
            enableMutex.unlock()
        }
    }

    /** Runs the headless enable chain step by step and reports where it stopped. */
    private suspend fun enableHeadlessChain(hasScope: Boolean?): AutoEnableOutcome {
        // A fresh chain starts with no pending stop and no pending
        // funnel-enable link.
        enableStop = null
        funnelEnable = null
        // `remote_turned_off` first: a user who switched us off must never
        // be flipped back on. A marker that cannot be read counts as off.
        if (runCatching { prefs.remoteTurnedOff() }.getOrElse { true }) {
            return stoppedAt(EnableStep.OffMarker, AutoEnableOutcome.TurnedOff)
        }
        // Record deleted on another client: stop.
        if (recordGone()) {
            return stoppedAt(EnableStep.RecordGone, AutoEnableOutcome.RecordGone)
        }

        val token =
            accounts.sessionToken()
                ?: return stoppedAt(EnableStep.Session, AutoEnableOutcome.NotReady, "no Calrolia session on this host")
        if (!tailscale.isInstalled()) {
            return stoppedAt(EnableStep.TailscaleCli, AutoEnableOutcome.NotReady, "no Tailscale CLI on this host")
        }

        // Entitlement: a client that is not entitled stays inert — it never
        // calls `enable_remote` and never publishes.
        val account = accounts.state.first()
        if (!account.entitled) {
            // The Ok value is never inspected. The call only separates an expired session
            // (NeedsSignIn) from a plain refusal, and both paths stop here.
            return when (val me = control.accountMe(token)) {
                is CpResult.Ok -> stoppedAt(EnableStep.Entitlement, AutoEnableOutcome.NotEntitled)
                is CpResult.Error ->
                    if (me.isAuthExpired) {
                        stoppedAt(EnableStep.Entitlement, AutoEnableOutcome.NeedsSignIn, me.message)
                    } else {
                        stoppedAt(EnableStep.Entitlement, AutoEnableOutcome.NotEntitled, me.message)
                    }
            }
        }

        val connection = prefs.connection()
        val serverUrl =
            connection?.serverUrl
                ?: return stoppedAt(EnableStep.ServerUrl, AutoEnableOutcome.NotReady, "no server is connected here")

        // ── Phase 1: hub-target ladder ──
        val target = hubTarget.resolve(serverUrl, myJellyfinServerId())
        if (target is HubTarget.Refused) {
            // Headless never shows a sheet: it converges down on the
            // self-correcting refusals.
            if (target.reason.convergesDown) convergeDownOnRefusal(target.reason)
            return stoppedAt(EnableStep.HubTarget, target.reason.headlessOutcome(), target.reason.name)
        }

        // ── Phase 2: single-publisher gate ──
        // Only the elected publisher (or a co-located node) goes on to
        // `enable_remote` below; a loser never publishes.
        when (electHubRole(target)) {
            HubRole.Colocated, HubRole.Publisher -> Unit
            // A co-located desktop that lost the race to its own companion:
            // step aside and let the companion publish.
            HubRole.YieldedToCompanion -> return stoppedAt(EnableStep.Election, AutoEnableOutcome.YieldedToCompanion)
            // This desktop is a remote (non-co-located) client: the hub is
            // published by another machine. Inert.
            HubRole.NotThePublisher -> return stoppedAt(EnableStep.Election, AutoEnableOutcome.NotColocated)
        }

        // ── Phase 3: per-user chokepoint ──
        //
        // Resolve the home-server id from the account summary, then call
        // `enable_remote`.
        val account2 =
            when (val me = control.accountMe(token)) {
                is CpResult.Ok -> me.value
                is CpResult.Error ->
                    return if (me.isAuthExpired) {
                        stoppedAt(EnableStep.ControlPlane, AutoEnableOutcome.NeedsSignIn, me.message)
                    } else {
                        stoppedAt(EnableStep.ControlPlane, AutoEnableOutcome.Failed, me.message)
                    }
            }

        val homeServerId =
            account2.homeServerIdFor(myJellyfinServerId())
                ?: return stoppedAt(
                    EnableStep.HomeServer,
                    AutoEnableOutcome.NotReady,
                    "no home-server row for this server",
                )

        // ── Enabled short-circuit ──
        // Before the mint, confirm with `remote_status`: an already-enabled
        // server whose live hostname still serves reports `AlreadyLive`
        // without minting, bridging, or publishing. Also recovers the
        // recorded hostname for the same-hostname reclaim at publish time.
        var recordedHostname: String? = null
        val status = control.remoteStatus(token, homeServerId)
        // Only an expired session stops here. Any other remote_status error falls through to
        // enabling, without a recorded hostname to reclaim.
        if (status is CpResult.Error && status.isAuthExpired) {
            return stoppedAt(EnableStep.ControlPlane, AutoEnableOutcome.NeedsSignIn, status.message)
        }
        if (status is CpResult.Ok) {
            val hostname = status.value.funnelHostname?.takeIf(String::isNotBlank)
            if (hostname != null) {
                recordedHostname = hostname
                // A recorded but unreachable hostname falls through to
                // re-enable + re-publish.
                val live = liveCheck(target, hostname)
                // Returned directly rather than through stoppedAt, so enableStop stays null for a
                // live server. This check runs before the scope check, so a live server reports
                // AlreadyLive even without the scope.
                if (!live.needsRelight) return AutoEnableOutcome.AlreadyLive
            }
        }

        // Scope-pending short-circuit: with the scope known to be missing
        // there is no chance of passing the chokepoint guard, so converge to
        // "needs setup" without minting.
        if (hasScope == false) {
            return stoppedAt(EnableStep.Scope, AutoEnableOutcome.NeedsSetup)
        }

        val enabled = control.enableRemote(token, homeServerId)
        if (enabled is CpResult.Error) {
            // The code is checked before isAuthExpired, so a not_entitled error maps to
            // NotEntitled even if it is also flagged as expired.
            return if (enabled.code == "not_entitled") {
                stoppedAt(EnableStep.Chokepoint, AutoEnableOutcome.NotEntitled, enabled.code)
            } else if (enabled.isAuthExpired) {
                stoppedAt(EnableStep.Chokepoint, AutoEnableOutcome.NeedsSignIn, enabled.message)
            } else {
                // code / message-only classification — NEVER parse prose.
                stoppedAt(EnableStep.Chokepoint, AutoEnableOutcome.Failed, enabled.message)
            }
        }

        // Reached only after enable_remote succeeded, so each stop below leaves the control-plane
        // side enabled.
        when (val r = tailscale.up()) {
            is UpResult.LoggedIn -> Unit
            is UpResult.NeedsLogin ->
                return stoppedAt(EnableStep.Tailnet, AutoEnableOutcome.NeedsTailscaleLogin)
            is UpResult.NotInstalled ->
                return stoppedAt(EnableStep.Tailnet, AutoEnableOutcome.NotReady)
            is UpResult.Failed ->
                return stoppedAt(EnableStep.Tailnet, AutoEnableOutcome.Failed, r.message)
        }

        // Sweep only this profile's leaked placeholder publishes.
        teardownOwnedFunnels()

        // ── Loopback bridge ──
        val bridgePort =
            openLoopbackTarget(target) ?: return stoppedAt(
                EnableStep.LoopbackBridge,
                AutoEnableOutcome.Failed,
                "every loopback bridge port is in use",
            )

        // Track whether the ingress was persisted with an explicit flag: if
        // any exit happens before the ingress post reports success, the
        // placeholder we may have published must not be left visible — the
        // ownership-checked teardown below removes it.
        var ingressPersisted = false
        try {
            // The Funnel publish, with same-hostname reclaim of the recorded
            // funnel port and this profile's own ports as the reclaim set.
            val funnel =
                publishFunnel(bridgePort, recordedHostname?.let { recordedFunnelPort(it) }, target.reclaimPorts(bridgePort))
            when (funnel) {
                // (a) funnelPorts.published records the published funnel port
                //     (and the bridge port, when a bridge is needed);
                // (b) reportIngress publishes the endpoint to the control plane.
                // If the ingress post fails, the finally below tears the
                // visible placeholder down.
                is FunnelResult.Live -> {
                    // Recorded before the ingress post, so the ports are on record even when that
                    // post fails and the finally tears the funnel down.
                    funnelPorts.published(
                        port = funnel.funnelPort,
                        bridgePort = if (target.needsBridge) bridgePort else null,
                    )
                    val ingress = control.reportIngress(token, homeServerId, funnel.nodeId, funnel.funnelHostname)
                    if (ingress is CpResult.Error) {
                        return if (ingress.isAuthExpired) {
                            stoppedAt(EnableStep.Ingress, AutoEnableOutcome.NeedsSignIn, ingress.message)
                        } else {
                            // code / message-only classification.
                            stoppedAt(EnableStep.Ingress, AutoEnableOutcome.Failed, ingress.message)
                        }
                    }
                    // Set before settleDesiredFunnel, so an exception from settling no longer
                    // triggers the teardown in finally.
                    ingressPersisted = true
                    // Success: clear the pending-funnel-ports ledger; a failure
                    // to clear it is ignored.
                    runCatching { prefs.savePendingFunnelPorts(emptySet()) }
                    // Settle the desired funnel settings for this server.
                    settleDesiredFunnel(token, homeServerId)
                }
                // Tailnet HTTPS/Funnel not enabled: keep the enable link for
                // the user and stop here.
                is FunnelResult.NeedsTailnetEnable -> {
                    // The link outlives this return, but the finally still removes the
                    // placeholder, because ingress was never persisted.
                    funnelEnable = funnel.enableUrl
                    return stoppedAt(EnableStep.Funnel, AutoEnableOutcome.NeedsFunnelEnable)
                }
                is FunnelResult.Failed ->
                    return stoppedAt(EnableStep.Funnel, AutoEnableOutcome.Failed, funnel.message)
            }

            // All steps succeeded.
            return AutoEnableOutcome.Enabled
        } finally {
            // Any exit before the ingress post succeeded leaves the published
            // placeholder unpersisted: remove it.
            if (!ingressPersisted) teardownOwnedFunnels()
        }
    }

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

    private enum class FulfilOne { Done, Gone, Failed }

    /**
     * Mints a fresh scoped token for [request]'s purpose and hands it to the viewer. A request the
     * control plane already closed (`410 reissue_gone`) is Gone, not a failure.
     */
    private suspend fun fulfilOne(
        token: String,
        homeServerId: String,
        request: PendingReissue,
        scoped: ScopedIdentity,
    ): FulfilOne {
        val fresh = bestEffort { identity.mintAccessToken(scoped.credential, request.purpose) } ?: return FulfilOne.Failed
        return when (val r = bestEffort { control.fulfilReissue(token, homeServerId, request.requestId, scoped.userId, fresh) }) {
            is CpResult.Ok -> FulfilOne.Done
            is CpResult.Error -> if (r.status == 410 || r.code == "reissue_gone") FulfilOne.Gone else FulfilOne.Failed
            null -> FulfilOne.Failed
        }
    }

    /** Runs [block]; any failure but cancellation gives null. */
    private inline fun <T> bestEffort(block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        null
    }

    /** Writes a re-issue line to stderr. */
    private fun log(message: String) {
        System.err.println("[Reissue] $message")
    }

    /** One tick of the re-issue sweep: fulfils every pending client re-issue for this server's home id. */
    private suspend fun fulfilPendingReissuesLocked(work: HubWork): ReissueSweep {
        // Hub pull results are checked before any setting, account or server lookup.
        if (work is HubWork.Unavailable) return ReissueSweep(ReissueSweepOutcome.Failed)
        if (work is HubWork.Unauthorized) return ReissueSweep(ReissueSweepOutcome.NeedsSignIn)
        if (work is HubWork.NoWork) return ReissueSweep(ReissueSweepOutcome.Idle)

        // A setting that cannot be read counts as turned off.
        if (runCatching { prefs.remoteTurnedOff() }.getOrDefault(true)) {
            return ReissueSweep(ReissueSweepOutcome.TurnedOff)
        }
        val token = accounts.sessionToken() ?: return ReissueSweep(ReissueSweepOutcome.NotReady)
        if (!accounts.state.first().entitled) return ReissueSweep(ReissueSweepOutcome.NotEntitled)
        val serverUrl = prefs.connection()?.serverUrl ?: return ReissueSweep(ReissueSweepOutcome.NotReady)
        val target = hubTarget.resolve(serverUrl, myJellyfinServerId())
        if (target is HubTarget.Refused) return ReissueSweep(ReissueSweepOutcome.NotColocated)
        // A hub that is refused and a hub that may not publish are both reported as NotColocated.
        if (!electHubRole(target).mayPublish) return ReissueSweep(ReissueSweepOutcome.NotColocated)

        val answered = work as? HubWork.Answered
        // Prefer the id the pull handed back; otherwise ask the account.
        val homeServerId = answered?.homeServerId?.takeIf { it.isNotBlank() }
            ?: when (val r = control.accountMe(token)) {
                is CpResult.Ok -> r.value.homeServerIdFor(myJellyfinServerId())
                    ?: return ReissueSweep(ReissueSweepOutcome.NotReady)
                is CpResult.Error -> return ReissueSweep(
                    if (r.isAuthExpired()) ReissueSweepOutcome.NeedsSignIn else ReissueSweepOutcome.Failed,
                )
            }

        val requests: List<PendingReissue>
        val lapsed: List<String>
        // An answered pull already carries both lists, so the control plane is asked only when the
        // pull gave none.
        if (answered != null) {
            requests = answered.pendingReissues
            lapsed = answered.lapsedReissuePurposes
        } else {
            when (val r = control.listReissueRequests(token, homeServerId)) {
                is CpResult.Ok -> {
                    requests = r.value.requests
                    lapsed = r.value.lapsed
                }
                is CpResult.Error -> return ReissueSweep(
                    if (r.isAuthExpired()) ReissueSweepOutcome.NeedsSignIn else ReissueSweepOutcome.Failed,
                )
            }
        }

        if (lapsed.isNotEmpty()) {
            log(
                "${lapsed.size} re-issue slot(s) lapsed uncollected; their Jellyfin sessions are still on this server: " +
                    lapsed.joinToString(", "),
            )
        }
        // Lapsed slots are still counted when nothing is pending.
        if (requests.isEmpty()) return ReissueSweep(ReissueSweepOutcome.Idle, lapsed = lapsed.size)

        val reachable = bestEffort { prefs.reachableLibraries() } ?: emptySet()
        // Without the scoped remote user, no request can be fulfilled, so the whole tick fails and
        // reports every request as still pending.
        val scoped = bestEffort { identity.ensureRemoteUser() }
            ?: return ReissueSweep(ReissueSweepOutcome.Failed, requests.size, lapsed = lapsed.size)

        var fulfilled = 0
        var gone = 0
        var failed = 0
        // Requests are handled one at a time, and a failed one does not stop the rest; any single
        // failure marks the whole tick Failed.
        for (request in requests) {
            when (fulfilOne(token, homeServerId, request, scoped)) {
                FulfilOne.Done -> fulfilled++
                FulfilOne.Gone -> gone++
                FulfilOne.Failed -> failed++
            }
        }
        log("re-issue tick: ${requests.size} pending, $fulfilled fulfilled, $gone already finished elsewhere, $failed failed")
        // Gone requests do not count as failures, so 3 pending with 2 done and 1 gone still
        // reports Fulfilled, with fulfilled = 2 and pending = 3.
        return ReissueSweep(
            if (failed > 0) ReissueSweepOutcome.Failed else ReissueSweepOutcome.Fulfilled,
            requests.size,
            fulfilled,
            lapsed.size,
        )
    }

    /** Mints a phone pairing code while holding [enableMutex]. */
    suspend fun mintPairingCode() {
        enableMutex.withLock {
            // Mutex is not reentrant, so code already holding enableMutex must call
            // mintPairingCodeLocked directly; calling mintPairingCode from there would suspend
            // forever.
            mintPairingCodeLocked()
        }
    }

    /**
     * Mints a pairing code for a door a companion holds (pairing-only mode): the code opens the scope
     * the companion reported, so this PC reports no scope of its own.
     */
    suspend fun mintPairingCodeOnly() {
        enableMutex.withLock { mintPairingCodeLocked(ownScope = false) }
    }

    @OptIn(ExperimentalUuidApi::class)
    private suspend fun mintPairingCodeLocked(ownScope: Boolean = true) {
        val token = accounts.sessionToken()
        if (token == null) {
            // Signed out: open sign-in instead of minting.
            _state.value = RemoteEnableState.SignIn()
            return
        }
        working("Creating your pairing code")
        val me = when (val r = control.accountMe(token)) {
            is CpResult.Ok -> r.value
            is CpResult.Error -> {
                if (r.isAuthExpired()) signInAgain() else fail(r.message)
                return
            }
        }
        // Without a home server for this PC, pairing stops before the watch-state sync and mint.
        val serverId = me.homeServerIdFor(myJellyfinServerId()) ?: run {
            fail("Turn on watch-from-anywhere on this PC first, then you can pair a device.")
            return
        }
        try {
            // Runs before the mint so the new device sees current watch state.
            syncWatchState()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            // best-effort; a failed sync never blocks pairing
        }
        when (val r = control.mintPairing(token, serverId, ownScope)) {
            is CpResult.Ok -> {
                val pairing = r.value
                if (!ownScope) { _state.value = RemoteEnableState.PairingCode(pairing.code); return }
                // The first 8 characters of a random UUID string are the hex digits before its
                // first dash, e.g. "3f9a1c07".
                val nonce = Uuid.random().toString().take(8)
                // The code is only shown once the pairing scope has been reported.
                val bound = reportScope(token, serverId, ScopedAuthPurpose.pairing(nonce), reuseReportedToken = false, pairingCodeId = pairing.pairingCodeId)
                // A failed scope report returns here, so the pairing code is never shown unbound.
                if (!bound) return
                _state.value = RemoteEnableState.PairingCode(pairing.code)
            }
            is CpResult.Error -> when {
                // The entitlement error is checked before auth expiry and gets its own message.
                r.code == "not_entitled" -> fail("Unlock watch-from-anywhere first (Enable it here), then pair a device.")
                r.isAuthExpired() -> signInAgain()
                else -> fail(r.message)
            }
        }
    }

    /** Turns remote access off, holding the same lock as enabling. */
    suspend fun disableRemote(): DisableRemoteOutcome {
        // Shares the lock with enabling, so disable never interleaves with an enable in progress.
        return enableMutex.withLock { disableRemoteLocked() }
    }

    /** Turns remote access off, but spares it if it has been published elsewhere. */
    internal suspend fun disableRemoteUnlessPublishedElsewhere(knownOwned: Set<Int>?): DisableRemoteOutcome {
        return enableMutex.withLock { disableRemoteLocked(spareRoadElsewhere = true, knownOwned = knownOwned) }
    }

    /** True when this install's server is already remote-live, i.e. `remote/status` reports a
     *  non-blank `funnelHostname` for the home server from `/account/me`.
     *  False when logged out, when remote is switched off, or on any failed lookup. */
    suspend fun isRemoteLive(): Boolean {
        // Remote switched off is not remote-live; a failed read counts as not switched off.
        if (runCatching { prefs.remoteTurnedOff() }.getOrDefault(false)) return false
        // No stored session token means logged out, so no control-plane call is made.
        val token = accounts.sessionToken() ?: return false
        // Any non-Ok result from `/account/me`, or no home server matching this install, ends the
        // check as not remote-live.
        val serverId = (control.accountMe(token) as? CpResult.Ok<AccountSummary>)?.value
            ?.homeServerIdFor(myJellyfinServerId()) ?: return false
        // A missing or blank funnel hostname, or a failed status call, yields false because `==
        // true` turns null into false.
        return (control.remoteStatus(token, serverId) as? CpResult.Ok<RemoteStatus>)
            ?.value?.funnelHostname?.isNotBlank() == true
    }

    /** True when this machine has a local Calrolia Funnel with at least one owned port. */
    suspend fun hasLocalCalroliaFunnel(): Boolean = ownedFunnelPorts()?.isNotEmpty() == true

    /** The local Calrolia Funnel's ports, or null when none could be read. */
    internal suspend fun localCalroliaFunnelPorts(): Set<Int>? = ownedFunnelPorts()

    /** Whether a funnel basis is stored; false means no basis is stored. */
    internal suspend fun hasFunnelBasis(): Boolean = storedFunnelTargetPorts() != null

    /**
     * Gathers this install's publisher evidence. Read-only: failed reads count as no evidence.
     */
    internal suspend fun publisherEvidence(): PublisherEvidence {
        // A blank server URL is treated as none stored, as is a failed read; this null both
        // permits a yielded peer-hub basis and is what the co-location check receives.
        val serverUrl = runCatching { prefs.connection()?.serverUrl }.getOrNull()?.takeIf { it.isNotBlank() }
        // A yielded funnel basis only counts on the desktop hub, and only when no server URL
        // is stored.
        val peerHubBasisYielded = serverUrl == null && hubKind == HubKind.Desktop &&
            HubYield.of(runCatching { prefs.funnelBasisHubYield() }.getOrNull()) is HubYield.Yielded
        return PublisherEvidence(
            recordedHere = wizardRanHere(),
            // Answered without any lookup; a failure counts as not co-located.
            serverHere =
                runCatching { hubTarget.colocatedWithoutLookup(serverUrl) }.getOrDefault(false),
            // Standing down for a Companion and a yielded peer-hub basis both count here.
            stoodDown = stoodDownForCompanion() || peerHubBasisYielded,
        )
    }

    /** True when this install's own scoped wizard token is still stored and not blank. */
    private suspend fun wizardRanHere(): Boolean =
        runCatching { prefs.reportedScopedToken() }.getOrNull()?.isNotBlank() == true

    /** The banked hub yield; a failed read counts as no stored value. */
    private suspend fun bankedYield(): HubYield =
        HubYield.of(runCatching { prefs.hubYield() }.getOrNull())

    /**
     * True when this is the desktop hub and the banked yield says it has yielded to a Companion.
     * Other hub kinds never consult the banked yield.
     */
    private suspend fun stoodDownForCompanion(): Boolean =
        hubKind == HubKind.Desktop && bankedYield() is HubYield.Yielded

    /**
     * The Funnel ports calrolia owns among its target ports. Null when the target ports are unknown
     * or the Funnel status can't be read, so callers don't act on an empty set from a failed read.
     */
    private suspend fun ownedFunnelPorts(): Set<Int>? = funnelTargetPorts()
        ?.let { ports -> runCatching { tailscale.calroliaFunnelPorts(ports) }.getOrNull() }

    /** Ports calrolia may touch. */
    private suspend fun funnelTargetPorts(): Set<Int>? = storedFunnelTargetPorts()

    /**
     * Ports calrolia may touch, paired with whether they are driven via the bridge: true when no
     * usable server URL is stored, otherwise whatever [viaBridge] reports for that URL.
     */
    private suspend fun funnelTargets(): FunnelTargets? =
        run {
            // A throwing connection read, a missing connection and a blank URL all become null
            // here, so each is treated the same as having no stored server.
            val serverUrl = runCatching { prefs.connection()?.serverUrl }.getOrNull()
                ?.takeIf(String::isNotBlank)
            // Unknown target ports make the whole result null rather than an empty set. With no
            // usable URL, the || short-circuits, so viaBridge is never called and the bridge is
            // assumed.
            storedFunnelTargetPorts()?.let { ports -> FunnelTargets(ports, serverUrl == null || viaBridge(serverUrl)) }
        }

    /**
     * Funnel target ports this controller may have left behind: the connected
     * back-end's port, the bridge ports, and the pending and basis ports.
     * Returns null when none of these are stored and no orphan targets are known.
     */
    private suspend fun storedFunnelTargetPorts(): Set<Int>? {
        // Each read is guarded so a failing preference counts as absent instead of throwing.
        val url = runCatching { prefs.connection()?.serverUrl }.getOrNull()
            ?.takeIf { it.isNotBlank() }
        val owed = runCatching { prefs.pendingFunnelPorts() }.getOrDefault(emptySet())
        val backup = runCatching { prefs.funnelBasisPorts() }.getOrDefault(emptySet())
        if (url == null && owed.isEmpty() && backup.isEmpty()) {
            // With nothing stored, orphan targets still get the bridge ports. With no orphans
            // either, the result is null rather than an empty set.
            return orphanFunnelTargets.takeIf { it.isNotEmpty() }?.plus(BRIDGE_PORTS)
        }
        return buildSet {
            url?.let { add(jellyfinPortOf(it)) }
            addAll(BRIDGE_PORTS)
            addAll(owed)
            addAll(backup)
        }
    }

    /**
     * True unless the hub target is confirmed to be colocated with the server;
     * a failed colocation probe also routes through the loopback bridge.
     */
    private suspend fun viaBridge(serverUrl: String): Boolean =
        runCatching { hubTarget.colocationOf(serverUrl) }.getOrNull() != true

    /**
     * Ensures the loopback bridge runs for this target and returns the port
     * the Jellyfin app should dial, or null when the target is refused or no
     * bridge could be started.
     */
    private fun openLoopbackTarget(target: HubTarget): Int? = when (target) {
        is HubTarget.Refused -> null
        is HubTarget.Colocated -> target.jellyfinPort
        is HubTarget.LanBridge -> {
            val running = bridge
            if (running != null && running.isRunning && running.matches(target)) {
                running.port
            } else {
                // The old bridge is stopped and cleared first, so a failed start leaves no bridge
                // rather than a stale one.
                running?.stop()
                bridge = null
                // Prefer a bridge port the ledger still owes, then the old bridge's port, so a
                // restarted bridge keeps a port already handed out.
                val owed = funnelPorts.bridgePortsOwed().firstOrNull() ?: running?.port
                val started = LoopbackForwarder.start(target, owed)
                started?.let { logBridge("up: $it") }
                bridge = started
                started?.port
            }
        }
    }

    /** Tears the bridge down once no bridge ports are owed. */
    private fun stopBridgeIfUnused() {
        // While any bridge port is owed, the bridge stays up.
        if (funnelPorts.bridgePortsOwed().isNotEmpty()) return
        stopBridge()
    }

    private fun stopBridge() {
        bridge?.let { logBridge("down: $it") }
        bridge?.stop()
        bridge = null
    }

    /** Writes a bridge event line to stderr. */
    private fun logBridge(message: String) {
        System.err.println("[Bridge] $message")
    }

    /**
     * Account lookup, backend, preference and identity failures are caught and reported as false.
     */
    private suspend fun disableRemoteLocked(spareRoadElsewhere: Boolean = false, knownOwned: Set<Int>? = null): DisableRemoteOutcome {
        val token = accounts.sessionToken()
        // A missing token, a thrown error or a non-Ok reply all leave me null, so homeId is null
        // and the backend call below is skipped.
        val me: AccountSummary? = if (token != null) kotlin.runCatching { (control.accountMe(token) as? CpResult.Ok)?.value }.getOrNull() else null
        val homeId = me?.homeServerIdFor(myJellyfinServerId())

        // When the account's remote access lives on another server, that server is left alone: only what this
        // device is known to own is torn down, and the caller is pointed at the other server.
        if (spareRoadElsewhere) {
            roadElsewhere(me)?.let { elsewhere ->
                val down = if (knownOwned.isNullOrEmpty()) false else tearDownPublicFunnel(null, null, knownOwned)
                return DisableRemoteOutcome(funnelDown = down, scopedUserRemoved = false, handedOverTo = elsewhere)
            }
        }

        // The funnel first, ahead of the backend call below.
        val funnel = tearDownPublicFunnel(token, homeId)
        // Stays false whenever the token or home server id is missing.
        var backend = false
        if (token != null && homeId != null) {
            // Ask the backend to disable remote access. Shielded from cancellation so it runs to completion once
            // the funnel is down. Best-effort: returns whether it verifiably applied.
            backend = withContext(NonCancellable) { kotlin.runCatching { control.disableRemote(token, homeId) is CpResult.Ok }.getOrDefault(false) }
        }
        // Recorded even when the funnel or backend steps failed; a failed save is ignored.
        kotlin.runCatching { prefs.saveRemoteTurnedOff(true) } // remember that remote access was turned off
        // The scoped identity is removed regardless of the backend's result; failures count as not removed.
        val scoped = kotlin.runCatching { identity.removeRemoteUser() }.getOrDefault(false)
        // Only Live drops to Ready; any other state, such as Checking, is kept.
        if (_state.value is RemoteEnableState.Live) _state.value = RemoteEnableState.Ready
        return DisableRemoteOutcome(funnelDown = funnel, scopedUserRemoved = scoped, backendCleared = backend)
    }

    // The home server is the row in the account summary matching this Jellyfin
    // server's own id. A fresh companion hub answers Companion; otherwise the row's
    // funnel host is compared against this machine's tailnet name.
    private suspend fun roadElsewhere(summary: AccountSummary?): RoadElsewhere? {
        val summary = summary ?: return null
        val serverId = myJellyfinServerId()
        val home = summary.homeServerFor(serverId) ?: return null
        val (kind, fresh) = rowHubFacts(home, System.currentTimeMillis())
        // A stale Companion hub falls through to the hostname check.
        if (kind == HubKind.Companion && fresh) {
            return RoadElsewhere.Companion
        }
        // No funnel host means no comparison and no road elsewhere.
        val mine = home.funnelHostname?.let { nodeHostOf(it) } ?: return null
        // A failed or empty tailscale status leaves nothing to compare, so this returns null
        // rather than AnotherNode.
        val here = runCatching { tailscale.status()?.dnsName }.getOrNull()?.let { nodeHostOf(it) }
            ?: return null
        // Both names went through nodeHostOf, so differences in case, port or trailing dot never
        // count as another node.
        return if (mine != here) RoadElsewhere.AnotherNode else null
    }

    // A hostname reduced to its node identity: "watch.foo.ts.net." and
    // "watch.foo.ts.net:443" name the same node, a different instance differs.
    private fun nodeHostOf(name: String): String? =
        name.trim().substringBefore(':').trimEnd('.').lowercase().takeIf { it.isNotEmpty() }

    /**
     * Best-effort teardown of the public funnel.
     *
     * Every step runs under [NonCancellable]. Returns true only when the funnel
     * withdrawal succeeded and the local CLI reports no remaining owned funnel
     * ports on the target ports.
     */
    private suspend fun tearDownPublicFunnel(
        token: String?,
        homeServerId: String?,
        seed: Set<Int> = emptySet(),
    ): Boolean {
        // Collect the ports to withdraw from every available source: the ledger,
        // the backend's funnel port (only with a token and home server id), the
        // ports the local CLI owns, and the caller's seed.
        val targetPorts = withContext(NonCancellable) { funnelTargetPorts() }
        val backendOwnedPort = if (token != null && homeServerId != null) {
            backendFunnelPort(token, homeServerId)
        } else {
            null
        }
        /* Check what the LOCAL CLI says it owns, best-effort. */
        val localOwnedPorts = targetPorts?.let { targets ->
            withContext(NonCancellable) {
                // A failed CLI query gives null here, not an empty set, so a failure is never read
                // as "owns nothing".
                runCatching { tailscale.calroliaFunnelPorts(targets) }.getOrNull()
            }
        }
        // The set merges duplicate ports from all sources. A failed or skipped source adds
        // nothing, so the close still covers whatever the other sources report.
        val candidatePorts = buildSet {
            addAll(funnelPorts.owed())
            backendOwnedPort?.let { add(it) }
            localOwnedPorts?.let { addAll(it) }
            addAll(seed)
        }
        val confirmed = withContext(NonCancellable) {
            closeFunnelPorts(candidatePorts)
        }
        // Stop the local transport after route withdrawal; failures are ignored.
        withContext(NonCancellable) {
            runCatching { stopBridge() }
        }

        // Exit verdict: does the local CLI still own a funnel on the target ports?
        // An unreachable CLI gives no verdict and counts as not gone.
        val residualPorts = targetPorts?.let { targets ->
            withContext(NonCancellable) {
                // This runs after the bridge stop, so the verdict reflects the state after both
                // teardown steps.
                runCatching { tailscale.calroliaFunnelPorts(targets) }.getOrNull()
            }
        }
        // A null targetPorts also leaves residualPorts null, so it can never count as gone.
        val gone = confirmed && residualPorts != null && residualPorts.isEmpty()
        // Bookkeeping also runs under NonCancellable.
        withContext(NonCancellable) {
            if (gone) {
                funnelPorts.commitWithdrawn(targetPorts)
            } else {
                funnelPorts.commitUnconfirmed(targetPorts)
            }
        }
        return gone
    }

    /**
     * Turns off each of [ports]; the ledger forgets a port once its disable is confirmed. True when
     * every port was confirmed down.
     */
    private suspend fun closeFunnelPorts(ports: Set<Int>): Boolean {
        var all = true
        for (port in ports) {
            val down = runCatching { tailscale.disableFunnel(port) }.getOrDefault(false)
            if (down) funnelPorts.confirmedDown(port) else all = false
        }
        return all
    }

    /** A confirmed withdrawal: the persisted pending ports and funnel basis are cleared. */
    private suspend fun FunnelPortLedger.commitWithdrawn(targetPorts: Set<Int>?) {
        tearDownFunnelCatching(confirmed = true, targetPorts = targetPorts)
    }

    /** An unconfirmed withdrawal: [targetPorts] are persisted as pending, so a later teardown sweeps them again. */
    private suspend fun FunnelPortLedger.commitUnconfirmed(targetPorts: Set<Int>?) {
        tearDownFunnelCatching(confirmed = false, targetPorts = targetPorts)
    }

    /**
     * Tear down this instance's public funnel and open none. A no-op when nothing is
     * open.
     *
     * Under the enable lock, looks up the session's home server (if any) and asks
     * for the teardown; the result tells whether it was confirmed.
     */
    suspend fun withdrawPublicFunnel(): FunnelWithdrawal = enableMutex.withLock {
        val token = accounts.sessionToken()
        // Any failure of the account lookup, or a non-Ok result, leaves the home server null and
        // the withdrawal proceeds.
        val homeServerId = if (token == null) null else runCatching {
            when (val me = control.accountMe(token)) {
                is CpResult.Ok -> me.value.homeServerIdFor(myJellyfinServerId())
                else -> null
            }
        }.getOrNull()
        // Nothing to do when no ports are owned, the ledger is empty and no bridge runs.
        val seedPorts = ownedFunnelPorts()
        // A null port list is not treated as empty, so the teardown still runs.
        if (seedPorts != null && seedPorts.isEmpty() && funnelPorts.isEmpty() && bridge == null) {
            return@withLock FunnelWithdrawal.NothingToDo
        }
        val dataplaneCleared = tearDownPublicFunnel(token, homeServerId)
        // A teardown that is not confirmed is reported as Unconfirmed rather than thrown.
        if (dataplaneCleared) FunnelWithdrawal.Withdrawn else FunnelWithdrawal.Unconfirmed
    }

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
    suspend fun pollHub(): HubWork {
        val reading = readHub()
        settleRecordVerdict(reading.evidence, reading.recordId)
        return reading.work
    }

    /** Reads what the hub has decided about us, and resolves our own home server id. Every failure is
     *  a value: a 404 means "not set up yet" and backs off like nothing-to-do; other errors read as
     *  unavailable. */
    private suspend fun readHub(): HubReading {
        // The desired-state check comes first, so when it is off no token lookup, prefs read or
        // network call happens.
        if (!desiredStateEnabled()) return HubReading(HubWork.NoChannel)
        // Stood down for the companion: stand down rather than authenticate at all.
        if (stoodDownForCompanion()) return HubReading(HubWork.NoWork)
        val token = accounts.sessionToken() ?: return HubReading(HubWork.NoWork)   // not signed in: nothing to poll with
        // A failing prefs read counts the same as having no server configured.
        val conn = runCatching { prefs.connection()?.serverUrl }.getOrNull()
        if (conn.isNullOrBlank()) return HubReading(HubWork.NoWork)                // no Jellyfin server yet
        // The publisher record id remembered from an earlier read, if any.
        val authenticatedAs = runCatching { prefs.publisherRecordId() }.getOrNull()

        // The account's publisher record.
        val summary = when (val me = control.accountMe(token)) {
            is CpResult.Ok          -> me.value
            is CpResult.Error       -> return HubReading(
                if (me.isAuthExpired()) HubWork.Unauthorized else HubWork.Unavailable,
                evidence = RecordEvidence.NoVerdict,
                recordId = authenticatedAs,
            )
        }
        val reading = accountRecordReading(summary, authenticatedAs, myJellyfinServerId())
        // A read that learns a different record id remembers it; a failed save is ignored.
        val usable = reading.learn ?: authenticatedAs
        // Only a changed id is written. The learned id is still used for this read even if saving
        // it fails.
        reading.learn?.let { if (it != authenticatedAs) runCatching { prefs.savePublisherRecordId(it) } }

        // What to ask about is the account's home server id for the local Jellyfin server id. Without
        // one there is no question to ask yet, so this backs off without asking.
        val homeServerId = summary.homeServerIdFor(myJellyfinServerId())
            ?: return HubReading(HubWork.NoWork, evidence = reading.evidence, recordId = usable)

        return when (val poll = control.hubPoll(token, homeServerId)) {
            is CpResult.Ok -> HubReading(
                HubWork.Answered(poll.value.desiredIngress, poll.value.desiredUpdatedAt, poll.value.desiredBy, poll.value.hasScope, poll.value.pendingReissues, poll.value.lapsedReissuePurposes, homeServerId),
                evidence = reading.evidence, recordId = usable,
            )
            is CpResult.Error -> {
                // A 404 is "this device has no hub state yet", backed off like nothing-to-do.
                val reading = when {
                    // Checked first, so an expired session reads as Unauthorized whatever its
                    // status code.
                    poll.isAuthExpired() -> HubWork.Unauthorized
                    // Checked before the plain 404 test, so any response this matches reads as
                    // NoChannel rather than NoWork.
                    isRouteAbsent(poll) -> HubWork.NoChannel                      // control plane without this route
                    poll.status == 404 -> HubWork.NoWork                          // "not set up yet"
                    else -> HubWork.Unavailable
                }
                // Record evidence uses the learned-or-remembered id, not only the one read from
                // prefs.
                HubReading(reading, evidence = pollRecordEvidence(poll, homeServerId, usable), recordId = usable)
            }
        }
    }

    private suspend fun settleRecordVerdict(evidence: RecordEvidence, recordId: String?) {
        // Observed before either branch, so every poll updates the streak.
        val streak = goneRecordStreak.observe(evidence, recordId)
        // A failed read counts as "no verdict published".
        val verdictPublished = runCatching { prefs.publisherRecordGone() }.getOrNull()
        when {
            // Clears only when a verdict is stored. A failed read looks like no verdict, so
            // nothing is lifted.
            evidence == RecordEvidence.Present && verdictPublished != null -> {
                logExposure("the control plane answers for this box's record again - lifting the gone-record verdict")
                runCatching { prefs.savePublisherRecordGone(null) }
            }
            // Skipped when this id is already published, so a long streak logs and writes once
            // rather than every poll. A null id never publishes.
            streak >= goneRecordStreak.needed && recordId != null && verdictPublished != recordId ->
                retireGoneRecord(recordId)
        }
    }

    /**
     * Publishes the gone verdict for [recordId] and clears the remembered
     * remote desired-state timestamp. Each write is attempted even if the
     * previous one failed.
     */
    private suspend fun retireGoneRecord(recordId: String) {
        logExposure(
            "the control plane answered 3 polls running " +
                "that this box's record is gone - watching away from home is off until " +
                "the server is added to the account again",
        )
        runCatching { prefs.savePublisherRecordGone(recordId) }
        runCatching { prefs.saveRemoteDesiredSeenAt(null) }
    }

    /**
     * True when this identity's control-plane record is known gone: the
     * live streak has reached the threshold, or a persisted verdict is
     * stored in prefs.
     */
    suspend fun recordGone(): Boolean =
        goneRecordStreak.reached() ||
            runCatching { prefs.publisherRecordGone() }.getOrNull() != null

    /**
     * Resets the gone streak, clears any persisted gone verdict and stores
     * [homeServerId] as the publisher record id.
     */
    private suspend fun adoptPublisherRecord(homeServerId: String) {
        // recordGone() also reports gone from the live streak, so clearing only the stored verdict
        // would leave it true.
        goneRecordStreak.reset()
        runCatching { prefs.savePublisherRecordGone(null) }
        runCatching { prefs.savePublisherRecordId(homeServerId) }
    }

    /** Apply the household's desired-state intent. */
    suspend fun applyDesiredState(
        work: HubWork,
    ): DesiredAction {
        // Any other work returns here, before prefs are read or the hub is asked.
        if (work !is HubWork.Answered) return DesiredAction.Nothing

        // An unreadable stamp is passed on as null instead of failing the whole step.
        val seenAt = runCatching { prefs.remoteDesiredSeenAt() }.getOrNull()
        val action = desiredAction(
            desired = work.desired,
            desiredUpdatedAt = work.desiredUpdatedAt,
            seenAt = seenAt,
            remoteControlAllowed = remoteControlAllowed(),
        )

        // Who asked for it goes into the log line.
        val by = work.desiredBy?.takeIf { it.isNotBlank() }
        val who = if (by != null) " (asked for by $by)" else ""

        // A failed write banks no stamp.
        val settled = when (action) {
            DesiredAction.HonourOn -> {
                logDesired("the household asked for watch-from-anywhere ON$who - clearing this machine's off marker")
                runCatching { prefs.saveRemoteTurnedOff(false) }.isSuccess
            }
            DesiredAction.HonourOff -> {
                logDesired("the household settled watch-from-anywhere OFF$who - mirroring it on this machine")
                runCatching { prefs.saveRemoteTurnedOff(true) }.isSuccess
            }
            DesiredAction.Adopt -> {
                logDesired("adopting a standing desired-ON$who without acting on it - first intent this hub has seen")
                // Adopt changes nothing locally but counts as settled, so its stamp is still
                // recorded when banksTheStamp allows.
                true
            }
            DesiredAction.RefusedByHub -> {
                logDesired("a device asked to turn remote on$who; this hub has \"let your other devices turn remote on and off\" switched off")
                // A refusal never records the stamp, so the same intent is weighed again on the
                // next answer.
                false
            }
            DesiredAction.Nothing -> false
        }

        // Record the stamp only when the action was applied and banks it.
        if (settled && action.banksTheStamp) {
            // Saved only after the local write succeeded; if this save fails, the next answer
            // repeats the same action.
            runCatching { prefs.saveRemoteDesiredSeenAt(work.desiredUpdatedAt) }
        }
        return action
    }

  /**
   * Report the outcome of an enable back to the control plane. Only a hub answer that desires the
   * funnel is reported; anything else stays silent. An action refused by the hub is reported as
   * `disabled_by_hub`.
   */
  suspend fun reportEnableOutcome(
    work: HubWork,
    outcome: AutoEnableOutcome,
    action: DesiredAction,
  ): EnableReport {
    val answered = work as? HubWork.Answered ?: return EnableReport.Silent
    if (answered.desired != DesiredIngress.Funnel) return EnableReport.Silent
    val report: EnableReport =
      if (action == DesiredAction.RefusedByHub) {
        EnableReport.Failed("disabled_by_hub")
      } else {
        enableReport(outcome)
      }
    if (report is EnableReport.Silent) return report
    // Without a session token nothing can be sent, so the caller gets Silent, not the computed
    // report.
    val token = accounts.sessionToken() ?: return EnableReport.Silent
    // A successful enable only counts once the funnel actually answers.
    val settled =
      if (report is EnableReport.Ok && !funnelAnswers()) {
        EnableReport.Failed("not_reachable_yet")
      } else {
        report
      }
    try {
      control.reportEnableResult(
        sessionToken = token,
        homeServerId = answered.homeServerId,
        ok = settled is EnableReport.Ok,
        error = (settled as? EnableReport.Failed)?.code,
      )
    } catch (t: Throwable) {
      // Cancellation must escape the catch-all so the calling coroutine still stops; every other
      // report failure is dropped.
      if (t is CancellationException) throw t
      // best-effort report; failures other than cancellation are ignored
    }
    // Returned whether or not the report call succeeded.
    return settled
  }

  /**
   * Has the funnel actually opened? Hands the recorded public hostname to [probeFunnel]; the
   * hostname is null when no connection is stored or none could be read.
   */
  private suspend fun funnelAnswers(): Boolean {
    // A failed or null connection read skips the hostname lookup, and a failed lookup also yields
    // null; the probe still runs with null.
    val host = runCatching { prefs.connection() }.getOrNull()?.let { runCatching { recordedPublicHostname() }.getOrNull() }
    return probeFunnel(host)
  }

  /** The funnel hostname the control plane reports for this home server, or null when unknown or blank. */
  private suspend fun recordedPublicHostname(): String? {
    val token = accounts.sessionToken() ?: return null
    // Any non-Ok answer from either control-plane call ends the lookup with null.
    val homeServerId = (control.accountMe(token) as? CpResult.Ok)?.value?.homeServerIdFor(myJellyfinServerId()) ?: return null
    val status = (control.remoteStatus(token, homeServerId) as? CpResult.Ok)?.value
    return status?.funnelHostname?.takeIf { it.isNotBlank() }
  }

  /**
   * Emit and log the transition a remote-triggered change produces. Returns null when there is no
   * transition to announce.
   */
  suspend fun announceRemoteTransition(
    work: HubWork,
    desired: DesiredAction,
    enable: AutoEnableOutcome,
    exposure: ExposureReconcile? = null,
  ): RemoteTransition? {
    val answered = work as? HubWork.Answered
    val transition =
      remoteTransition(desired, enable, exposure, answered?.desiredBy) ?: return null
    _remoteTransitions.tryEmit(transition)
    logDesired("remote-triggered transition: ${transition.message}")
    return transition
  }

    // Best-effort request for Funnel ingress; every failure is dropped so the caller's flow
    // continues, and only a confirmed server stamp is recorded.
    private suspend fun settleDesiredFunnel(token: String, homeServerId: String) {
        if (!desiredStateEnabled()) return
        // runCatching also catches coroutine cancellation, so it is rethrown rather than swallowed
        // as an ordinary failure.
        val res =
            runCatching {
                control.setDesiredIngress(token, homeServerId, DesiredIngress.Funnel)
            }.onFailure { if (it is CancellationException) throw it }
                .getOrNull()
        // Non-Ok results, thrown errors and a missing desiredUpdatedAt all return here without
        // touching prefs.
        val stamp = (res as? CpResult.Ok)?.value?.desiredUpdatedAt ?: return
        // A failed save is ignored; the ingress change has already been applied.
        runCatching { prefs.saveRemoteDesiredSeenAt(stamp) }
    }

    private fun logDesired(message: String) {
        System.err.println("[Desired] $message")
    }

    /**
     * Reconciles host exposure against the settled desired state.
     *
     * When the desired state has settled to off while a funnel of ours is
     * still up, the funnel is taken down via [tearDownPublicFunnel]. Nothing
     * is ever re-published here.
     *
     * The teardown runs under [enableMutex], the same mutex the enable path
     * holds, so it cannot interleave with an in-flight enable.
     */
    suspend fun reconcileExposure(
        enableOutcome: AutoEnableOutcome? = null,
        desired: DesiredAction? = null,
        work: HubWork? = null,
    ): ExposureReconcile {
        // This switch is checked before any funnel lookup, so a disabled reconciler does no work.
        if (!exposureReconcilerEnabled()) return ExposureReconcile.Disabled
        // A null reason means the desired state has not settled to off, so nothing is torn down.
        val reason = settledDesiredOff(enableOutcome, desired, work) ?: return ExposureReconcile.DesiredOn
        // Cheap pre-check before acquiring the mutex: if no funnel of ours
        // is up, there is nothing to tear down and no reason to wait for
        // the lock.
        if (ownedFunnelPorts().isNullOrEmpty()) return ExposureReconcile.NothingPublished
        // The early return inside withLock exits the whole function, and the lock is still
        // released.
        return enableMutex.withLock {
            // Re-check under the lock: the funnel may have been taken down
            // while we waited.
            if (ownedFunnelPorts().isNullOrEmpty()) return ExposureReconcile.NothingPublished
            logExposure("settled desired-off ($reason) with a funnel of ours still up - taking it down")
            val token = accounts.sessionToken()
            // Best-effort only: any failure resolving the id leaves it null.
            val homeServerId = token?.let { t ->
                runCatching {
                    (control.accountMe(t) as? CpResult.Ok)?.value?.homeServerIdFor(myJellyfinServerId())
                }.getOrNull()
            }
            // Teardown is attempted even with a null token or id. A false result is reported as
            // Unconfirmed rather than ToreDown, since the funnel may still be up.
            if (tearDownPublicFunnel(token, homeServerId)) {
                ExposureReconcile.ToreDown(reason)
            } else {
                ExposureReconcile.Unconfirmed(reason)
            }
        }
    }

  /**
   * Works out why remote access has settled off. Lookups that fail are treated like missing
   * values; returns null when no reason applies and the live row is still there.
   */
  private suspend fun settledDesiredOff(
    enableOutcome: AutoEnableOutcome?,
    desired: DesiredAction?,
    work: HubWork? = null,
  ): DesiredOffReason? {
    // Checks run in precedence order and the first match wins, so a control-plane off outranks
    // every local reason.
    if (desired == DesiredAction.HonourOff) return DesiredOffReason.ControlPlaneOff
    if (runCatching { prefs.remoteTurnedOff() }.getOrDefault(false)) return DesiredOffReason.OwnerTurnedOff
    if (runCatching { accounts.sessionToken() }.getOrNull() == null) return DesiredOffReason.NoSession
    if (enableOutcome == AutoEnableOutcome.NeedsSignIn) return DesiredOffReason.SessionRejected
    if (work == HubWork.Unauthorized) return DesiredOffReason.HubPollRejected
    // A failed connection lookup and a blank server URL both count as no server configured.
    if (runCatching { prefs.connection()?.serverUrl }.getOrNull().isNullOrBlank()) {
      return DesiredOffReason.NoServerConfigured
    }
    // The live-row lookup runs last, only when every earlier check has passed.
    return if (recordGone()) DesiredOffReason.NoLiveRow else null
  }

  /** Writes one exposure-phase diagnostic line to stderr. */
  private fun logExposure(message: String) = System.err.println("[Exposure] $message")

  /**
   * Port of the funnel hostname the control plane reports for [homeServerId], or null when the
   * status call fails or no hostname is set.
   */
  private suspend fun backendFunnelPort(token: String, homeServerId: String?): Int? {
    // An exception, any non-Ok result or a blank hostname all give null.
    return (runCatching { control.remoteStatus(token, homeServerId) }.getOrNull() as? CpResult.Ok)?.value
      ?.funnelHostname?.takeIf { it.isNotBlank() }?.let(::funnelPortOf)
  }

  /** Reports the scope for [homeServerId] with [enableMutex] held; requires a signed-in session. */
  internal suspend fun reportScopeForVerify(homeServerId: String): Boolean {
    // This throws IllegalStateException before the mutex is taken, so a missing session never
    // holds the lock.
    val token = checkNotNull(accounts.sessionToken()) { "reportScopeForVerify needs a signed-in session" }

    return enableMutex.withLock { reportScope(token, homeServerId) }
  }

    /**
     * Registers this desktop's server on the signed-in account, reports its
     * library scope and adopts the publisher record. Leaves [_state] untouched
     * apart from what [reportScope] writes.
     */
    internal suspend fun registerAndScopeForClaim(): ClaimProvisionOutcome = enableMutex.withLock {
        val token = accounts.sessionToken() ?: return@withLock ClaimProvisionOutcome.NoSession
        // A blank URL counts as no server, so no control-plane call is made.
        val serverUrl = prefs.connection()?.serverUrl?.takeIf { it.isNotBlank() }
            ?: return@withLock ClaimProvisionOutcome.NoServer
        val homeServerId = when (val hs = resolveHomeServer(token, serverUrl)) {
            is HomeServerResult.Ok -> hs.id
            HomeServerResult.AuthExpired -> return@withLock ClaimProvisionOutcome.SessionRejected
            is HomeServerResult.Failed -> return@withLock ClaimProvisionOutcome.RegisterFailed(hs.message)
        }
        if (!reportScope(token, homeServerId)) {
            // reportScope reports failure only through _state, so its Failed message is reused
            // here; any other state falls back to the generic text.
            val why = (_state.value as? RemoteEnableState.Failed)?.message
                ?: "Calrolia could not finish securing your libraries on this server."
            // reportScope moves to SignIn when the session was rejected.
            return@withLock if (_state.value is RemoteEnableState.SignIn) {
                ClaimProvisionOutcome.SessionRejected
            } else {
                ClaimProvisionOutcome.ScopeFailed(why)
            }
        }
        // Runs only after scope reporting succeeded, so a publisher record is never adopted for a
        // server whose libraries were not secured.
        adoptPublisherRecord(homeServerId)
        ClaimProvisionOutcome.Provisioned(homeServerId)
    }

    fun reset() {
        _state.value = RemoteEnableState.Ready
    }

    /** Returns the home server the account already holds for this server, registering it when there is none. */
    private suspend fun resolveHomeServer(token: String, serverUrl: String): HomeServerResult {
        // Null when the stored id can't be read; it is passed on unchanged to both lookup and
        // registration.
        val myServerId = myJellyfinServerId()
        when (val r = control.accountMe(token)) {
            is CpResult.Ok -> r.value.homeServerIdFor(myServerId)?.let { return HomeServerResult.Ok(it) }
            is CpResult.Error -> return if (r.isAuthExpired()) {
                HomeServerResult.AuthExpired
            } else {
                HomeServerResult.Failed(r.message)
            }
        }
        return when (val r = control.registerHomeServer(token, deviceName(), serverUrl, myServerId, myServerKind())) {
            is CpResult.Ok -> HomeServerResult.Ok(r.value.homeServerId)
            is CpResult.Error -> if (r.isAuthExpired()) {
                HomeServerResult.AuthExpired
            } else {
                HomeServerResult.Failed(r.message)
            }
        }
    }

    /** The stored Jellyfin server id, or null when it can't be read. */
    private suspend fun myJellyfinServerId(): String? = runCatching { prefs.serverId() }.getOrNull()

    /**
     * A failure reading the connection yields null, the same as having no connection.
     */
    private suspend fun myServerKind(): String? = runCatching {
        prefs.connection()?.backendKind
    }.getOrNull()?.controlPlaneServerKind()

    private fun CpResult.Error.isAuthExpired(): Boolean {
        return isDefinitiveAuthFailure()
    }

    private suspend fun signInAgain() {
        // A failed or missing account lookup leaves the email blank instead of blocking the
        // sign-in prompt.
        val email = runCatching { accounts.state.first().email }.getOrNull().orEmpty()
        _state.value = RemoteEnableState.SignIn(
            email = email,
            error = "Your Calrolia session expired. Sign in again to continue.",
        )
    }

    private suspend fun showPaywall(token: String) {
        // An unconfigured checkout gets a fixed message instead of the server's. Every error
        // leaves the checkout URL null.
        _state.value = when (val r = control.webCheckout(token)) {
            is CpResult.Ok -> RemoteEnableState.Paywall(r.value.checkoutUrl, null)
            is CpResult.Error -> when (r.code) {
                "checkout_not_configured", "play_not_configured" ->
                    RemoteEnableState.Paywall(null, "Online checkout is almost ready - it goes live very soon.")
                else -> RemoteEnableState.Paywall(null, r.message)
            }
        }
    }

    /**
     * Polls Tailscale every two seconds until it reports running or [timeoutMs]
     * has passed; after the timeout the status is checked one last time.
     */
    private suspend fun awaitTailscaleRunning(timeoutMs: Long = 180_000): Boolean {
        var waited = 0L
        // Only the delays count toward timeoutMs, so time spent inside status() stretches the real
        // wait. The default 180_000 allows 90 polls before the final check.
        while (waited < timeoutMs) {
            if (tailscale.status()?.isRunning == true) return true
            delay(2_000)
            waited += 2_000
        }

        return tailscale.status()?.isRunning == true
    }

    /**
     * Reports the scope of one home server to the control plane: gathers the reachable servers,
     * makes sure the remote user and a scoped access token exist, then scopes the home server.
     * Returns true on success and false when any step fails.
     */
    private suspend fun reportScope(
        token: String,
        homeServerId: String,
        purpose: String = "away",
        reuseReportedToken: Boolean = true,
        pairingCodeId: String? = null,
    ): Boolean {
        // Reachability is best effort; a failure reports an empty set.
        val reachable = runCatching { reachableForScopeRow() }.getOrDefault(emptySet())

        // A failure here stops before any token is minted or the control plane is contacted.
        val scoped = runCatching { identity.ensureRemoteUser() }.getOrElse {
            fail(it.message ?: "Calrolia could not add its own account to your server.")
            // getOrElse is inline, so this return exits reportScope itself rather than just the
            // lambda.
            return false
        }

        // When asked to, reuse the token stored from an earlier report if it still works;
        // otherwise mint a new access token for the scoped account.
        val scopedToken = reuseReportedToken
            .takeIf { it }
            ?.let { runCatching { prefs.reportedScopedToken() }.getOrNull() }
            ?.takeIf { runCatching { identity.tokenWorks(it) }.getOrDefault(false) }
            ?: run {
                // Reached when reuse is off, the stored token cannot be read, or tokenWorks
                // rejects it or throws.
                runCatching { identity.mintAccessToken(scoped.credential, purpose) }
                    .getOrElse {
                        fail(it.message ?: "Calrolia could not sign in with its own account on your server.")
                        return false
                    }
            }
        // An empty reachable set is still sent. This call is not wrapped in runCatching, so its
        // exceptions reach the caller.
        when (val r = control.scopeHomeServer(token, homeServerId, reachable.toList(), scoped.userId, scopedToken, pairingCodeId)) {
            // An expired sign-in is handled by signing in again; other errors are shown.
            is CpResult.Error -> { if (r.isAuthExpired()) signInAgain() else fail(r.message); return false }
            is CpResult.Ok -> {
                // Store the scoped token only when no pairing code is given, so later reports can reuse it.
                if (pairingCodeId == null) runCatching { prefs.saveReportedScopedToken(scopedToken) }
                // A failed save is ignored, and the report still counts as a success.
                return true
            }
        }
    }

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

    private class HubReading(
        val work: HubWork,
        val evidence: RecordEvidence = RecordEvidence.NoVerdict,
        val recordId: String? = null,
    )
}
