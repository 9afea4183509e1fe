package com.calrolia.desktop.remote

import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.HomeServerProbe
import com.calrolia.tv.data.JellyfinClientProvider
import com.calrolia.tv.data.Transport
import com.calrolia.tv.data.TransportClassifier

import java.net.NetworkInterface
import java.util.Collections
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Keeps the classifier's network transport current. Detection runs
 *   1. at startup,
 *   2. on app-window focus,
 *   3. when playback starts, and
 *   4. on a 30s slow poll.
 * Evaluations after startup are debounced (400ms) and superseded by newer ones.
 */
class DesktopTransportMonitor(
    private val classifier: TransportClassifier,
    private val prefs: AppPrefs,
    private val provider: JellyfinClientProvider,
    private val scope: CoroutineScope,
) {
    private val probe = HomeServerProbe(prefs) { message ->
        System.err.println("[TransportMonitor] $message")
    }

    /** Monotonic stamp for the debounce. An older in-flight recompute sees a newer
     * counter when it wakes and drops itself, so a burst collapses to one apply(). */
    private var generation = 0

    @Volatile
    private var started = false

    /** Detects once, then keeps polling in the background. Only the first call
     * has any effect; a failure of the initial detection is ignored. */
    suspend fun start() {
        if (started) return
        started = true
        // This runs without debounce and is awaited, so the first reading is in place before
        // start() returns. The poll loop then waits a full interval before its first check.
        runCatching { apply(detectTransport()) }
        scope.launch(Dispatchers.IO) {
            while (isActive) {
                delay(POLL_INTERVAL_MS)
                evaluate()
            }
        }
    }

    /** Re-evaluate on app-window focus. */
    fun onForeground() {
        evaluate()
    }

    /** Re-evaluate when playback starts. */
    fun onPlaybackStart() {
        evaluate()
    }

    /** (Re)schedule a debounced recompute: wait DEBOUNCE_MS, and drop out if a
     * newer evaluation has been scheduled meanwhile. */
    private fun evaluate() {
        // Focus, playback and poll callers may run on different threads, so the bump and the read
        // share one lock.
        val myGen = synchronized(this) {
            generation += 1
            generation
        }
        scope.launch(Dispatchers.IO) {
            try {
                delay(DEBOUNCE_MS)
                if (myGen != currentGen()) return@launch
                val detected = detectTransport()
                // Checked again because detection can take long enough for a newer evaluation to
                // be scheduled, and that newer result wins.
                if (myGen != currentGen()) return@launch
                apply(detected)
            } catch (e: CancellationException) {
                // Cancellation must propagate so the scope can stop this job; the Throwable catch
                // below would otherwise swallow it.
                throw e
            } catch (e: Throwable) {
                // A failed probe leaves the current reading in place.
            }
        }
    }

    internal fun currentGen(): Int = synchronized(this) { generation }

    /** Works out the transport: null without an active network or without any
     * stored identity, REMOTE for a non-private host or when the home server
     * can't be reached, LAN otherwise. */
    internal suspend fun detectTransport(): Transport? {
        if (!hasActiveNetwork()) return null
        val lanUrl = prefs.connection()?.serverUrl
            ?: return if (prefs.remoteAccess() != null) Transport.REMOTE else null
        // A LAN URL alone yields null; a remote access or scoped remote user must also be stored.
        if (prefs.remoteAccess() == null && prefs.scopedRemoteUser() == null) return null
        // Only private hosts get the reachability probe; a non-private LAN URL is REMOTE straight
        // away.
        if (!probe.isPrivateHost(lanUrl)) return Transport.REMOTE
        return if (probe.reachesHome(lanUrl)) Transport.LAN else Transport.REMOTE
    }

    // True when some non-loopback interface is up with a non-link-local address.
    // Fails open: if the interfaces can't be inspected, the network counts as up.
    private fun hasActiveNetwork(): Boolean =
        runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces()).any { nic ->
                nic.isUp && !nic.isLoopback &&
                    Collections.list(nic.inetAddresses).any { !it.isLinkLocalAddress }
            }
        }.getOrDefault(true)

    /** Write the new reading, then reset the client — paid only on a real flip;
     * a steady reading changes nothing. */
    internal suspend fun apply(detected: Transport?) {
        val previous = classifier.networkTransport
        if (previous == detected) return
        classifier.networkTransport = detected
        provider.reset()
        log("transport $previous -> $detected")
    }

    private fun log(msg: String) = System.err.println("[TransportMonitor] $msg")

    private companion object {
        /** Slow poll interval for network state. */
        const val POLL_INTERVAL_MS = 30_000L

        /** Debounce window for coalescing bursts of evaluations. */
        const val DEBOUNCE_MS = 400L
    }
}
