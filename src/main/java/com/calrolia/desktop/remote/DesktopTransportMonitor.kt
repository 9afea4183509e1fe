package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.HomeServerProbe
import com.calrolia.tv.data.Transport
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.remote.HomeNetwork
import com.calrolia.tv.remote.LocalCidr
import com.calrolia.tv.source.MediaSessionProvider
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Transport monitor for the desktop app. Emits the best transport for the
 * primary profile by composing the LAN probe with the persisted remote
 * bindings.
 *
 * Detection order:
 *  1. No active network interface → null (Offline)
 *  2. No primary connection serverUrl → REMOTE if remote access exists, else null
 *  3. No remote access and no scoped remote user → null
 *  4. Public hostname → REMOTE
 *  5. Private hostname + LAN reachable → LAN
 *  6. Private hostname + unreachable → HomeNetwork fallback based on
 *     whether we are on the server's network
 *
 * Generation counter prevents stale overwrites when evaluate() calls
 * interleave (e.g. app-foreground racing the 30s poll). Writes
 * `classifier.networkTransport` directly so the source-router's hybrid
 * resolution sees the same transport via any path.
 */
class DesktopTransportMonitor(
    private val classifier: TransportClassifier,
    private val prefs: AppPrefs,
    private val sessions: MediaSessionProvider,
    private val scope: CoroutineScope,
) {
    private val probe = HomeServerProbe(prefs) { log(it) }
    private var generation = 0

    /**
     * Marked volatile so that callers on other threads see started as soon as it is set.
     */
    @Volatile
    private var started = false

    suspend fun start() {
        if (started) return
        started = true
        // The first detection runs at once, with no debounce. The poll below is still launched if
        // it throws.
        runCatching { apply(detectTransport()) }
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The delay comes first because start() has already applied one detection.
                delay(POLL_INTERVAL_MS)
                evaluate()
            }
        }
    }

    /** Called when the UI grabs focus — re-evaluates so a network change
     *  while the app was backgrounded is detected before any playback
     *  starts. */
    fun onForeground() = evaluate()

    /** Called before playback starts — re-evaluate so the path is current
     *  even if the network just changed. */
    fun onPlaybackStart() = evaluate()

    private fun evaluate() {
        // Each call claims a new generation under the lock, so any evaluation still pending from
        // an earlier call sees a different value and gives up.
        val gen = synchronized(this) { ++generation }
        scope.launch(Dispatchers.IO) {
            delay(DEBOUNCE_MS)
            // Checked twice, because detection can suspend in the probe. A trigger that arrives
            // during it makes this result stale, and it is then dropped rather than written over
            // the newer one.
            if (currentGen() != gen) return@launch
            val detected = detectTransport()
            if (currentGen() != gen) return@launch
            apply(detected)
        }
    }

    private fun currentGen(): Int = synchronized(this) { generation }

    private suspend fun detectTransport(): Transport? {
        // No active interface means no link → Offline.
        if (!hasActiveNetwork()) return null

        val conn = prefs.connection()
        val host = conn?.serverUrl
        if (host == null) {
            // No primary server configured → still fall back to REMOTE
            // if remote access exists.
            return if (prefs.remoteAccess() != null) Transport.REMOTE else null
        }

        // Both pathways (primary REMOTE, scoped_user) without a link
        // mean we're purely a local client. Return null so apply()
        // clears any prior value rather than persisting a stale
        // REMOTE / SERVER_LOCAL.
        val hasRemoteBinding =
            prefs.remoteAccess() != null || prefs.scopedRemoteUser() != null
        if (!hasRemoteBinding) return null

        // A public host is treated as REMOTE without probing.
        if (!probe.isPrivateHost(host)) return Transport.REMOTE
        if (probe.reachesHome(host)) return Transport.LAN

        // Server unreachable. HomeNetwork decides the fallback from
        // whether one of our local CIDRs covers the server's address.
        val cidrs = localCidrs()
        val onServerNetwork = HomeNetwork.onServerNetwork(host, cidrs)
        // Reached only when a remote binding exists and the private host did not answer the probe.
        val fallback = HomeNetwork.transportWhenUnreachable(true, onServerNetwork)
        return fallback
    }

    /** Enumerate the CIDRs of all up, non-loopback interfaces.
     *  java.net.NetworkInterface gives us prefix-length directly (no
     *  subnet math needed). Best-effort. */
    private fun localCidrs(): List<LocalCidr> = runCatching {
        // A null interface enumeration or any other failure yields an empty list. A failure
        // reading one interface's state excludes only that interface.
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { runCatching { it.isUp && !it.isLoopback }.getOrDefault(false) }
            .flatMap { nic ->
                nic.interfaceAddresses.orEmpty().mapNotNull { ia ->
                    val inet = ia.address ?: return@mapNotNull null
                    val ip = inet.hostAddress ?: return@mapNotNull null
                    LocalCidr(ip, ia.networkPrefixLength)
                }
            }
    }.getOrDefault(emptyList())

    /** Returns true if the JVM reports at least one up, non-loopback
     *  interface with a non-link-local address — cheap network-state
     *  signal. */
    private fun hasActiveNetwork(): Boolean = runCatching {
        Collections.list(NetworkInterface.getNetworkInterfaces()).any { nic ->
            nic.isUp && !nic.isLoopback &&
                Collections.list(nic.inetAddresses).any { addr ->
                    !addr.isLinkLocalAddress
                }
        }
    }.getOrDefault(true) // fail open — let the LAN probe decide

    private suspend fun apply(detected: Transport?) {
        val prev = classifier.networkTransport
        // An unchanged transport returns early, so the 30s poll does not reset sessions on every
        // pass.
        if (prev == detected) return
        // Direct write — the hybrid router reads via
        // classifier.networkTransport on its next route() call so the
        // change is immediate.
        classifier.networkTransport = detected
        // Drop cached sessions so re-hydrate routes via the new transport.
        sessions.reset()
        log("transport $prev -> $detected")
    }

    private fun log(msg: String) {
        @Suppress("PrivateLogTag")
        System.err.println("[TransportMonitor] $msg")
    }

    private companion object {
        /** Interval of the background re-evaluation poll. */
        const val POLL_INTERVAL_MS = 30_000L

        /** Delay before an evaluation runs, so that quick successive
         *  triggers collapse into one via the generation counter. */
        const val DEBOUNCE_MS = 400L
    }
}
