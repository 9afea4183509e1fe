package com.calrolia.desktop.remote

import com.calrolia.desktop.remote.tailscale.TailscaleCli
import com.calrolia.desktop.remote.tailscale.WindowsTailscaleCli
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.remote.AccountStore
import com.calrolia.tv.remote.ControlPlaneClient
import com.calrolia.tv.remote.CpResult
import com.calrolia.tv.source.RemoteIdentityProvisioner
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex

/**
 * Drives the remote-enable state shown to the user. Most collaborators are injectable lambdas with
 * production defaults.
 */
class RemoteEnableController(
    private val control: ControlPlaneClient,
    private val accounts: AccountStore,
    private val identity: RemoteIdentityProvisioner,
    private val prefs: AppPrefs,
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
    private val tailscale: TailscaleCli = WindowsTailscaleCli(),
    /** Resolves the hub target to put behind the funnel. */
    private val hubTarget: HubTargetResolver = HubTargetResolver(),
    private val syncWatchState: suspend () -> Unit = { runCatching { DesktopServices.syncWatchState() } },
    /** See [RemoteConfig.EXPOSURE_RECONCILER]. */
    private val exposureReconcilerEnabled: () -> Boolean = { RemoteConfig.EXPOSURE_RECONCILER },
    /** See [RemoteConfig.DESIRED_STATE_CHANNEL]. */
    private val desiredStateEnabled: () -> Boolean = { RemoteConfig.DESIRED_STATE_CHANNEL },
    /** Public reachability probe for a funnel URL. */
    private val probeFunnel: suspend (String) -> Boolean = { url ->
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // Runs on the IO dispatcher so the network probe never blocks the caller's thread.
            com.calrolia.desktop.remote.onboarding.FunnelReachabilityProbe().reachable(url)
        }
    },
    /** The companion's sighting for a host. */
    private val companionSighting: suspend (String) -> CompanionSighting = { host ->
        com.calrolia.desktop.remote.companion.ProductionCompanionSightings.sighting(host)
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

    private val funnelPorts = FunnelPortLedger()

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
}
