package com.calrolia.desktop.remote.tailscale

import com.calrolia.desktop.remote.FunnelResult
import com.calrolia.desktop.remote.JSON
import com.calrolia.desktop.remote.FUNNEL_PORTS
import com.calrolia.desktop.remote.RecordedFunnelCheck
import com.calrolia.desktop.remote.TAILSCALE_LINK
import com.calrolia.desktop.remote.TailscaleBackend
import com.calrolia.desktop.remote.TailscaleStatus
import com.calrolia.desktop.remote.UpResult
import com.calrolia.desktop.remote.funnelEnableLinkIn
import com.calrolia.desktop.remote.funnelPortPreference
import com.calrolia.desktop.remote.getObj
import com.calrolia.desktop.remote.getStr
import com.calrolia.desktop.remote.parseOwnFunnelPorts
import com.calrolia.desktop.remote.recordedFunnelCheck
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject
import java.io.File

/**
 * The Tailscale CLI logic shared by the desktop platforms.
 *
 * A platform supplies [locateBinary] and how to run a process; parsing of `tailscale status --json`,
 * the funnel commands and the error shapes live here.
 *
 * @param initialExecutable a binary located up front, or null, in which case [exe] fills it in lazily
 *   via [locateBinary].
 * @param process how a child process is run on this platform.
 */
abstract class BaseTailscaleCli(
    initialExecutable: File?,
    protected val process: TailscaleProcess,
) : TailscaleCli {

    /**
     * Volatile makes a binary located on one thread visible to others. Concurrent first callers
     * may each locate it, and the last write wins.
     */
    @Volatile private var executable: File? = initialExecutable

    /** The binary this instance runs, or null when it is not installed. */
    protected fun exe(): File? = executable ?: locateBinary()?.also { executable = it }

    /** Find the installed `tailscale` binary, or null when there is none. */
    protected abstract fun locateBinary(): File?

    /** Drop the cached binary so the next [exe] call locates it again. */
    protected fun forgetLocatedBinary() {
        executable = null
    }

    override fun isInstalled(): Boolean = exe() != null

    override suspend fun status(): TailscaleStatus? {
        if (exe() == null) return null
        val r = runCli(TailscaleArgv.status(), timeoutSeconds = 10)
        // Output that cannot be parsed gives an Unknown status, not null. Null is kept for "not
        // installed".
        val json = runCatching { JSON.parseToJsonElement(r.out).jsonObject }.getOrNull()
            ?: return TailscaleStatus(TailscaleBackend.Unknown, null, null, null)
        val backend = when (json["BackendState"]?.getStr()) {
            "NeedsLogin" -> TailscaleBackend.NeedsLogin
            "Starting" -> TailscaleBackend.Starting
            "Running" -> TailscaleBackend.Running
            "Stopped" -> TailscaleBackend.Stopped
            "NoState" -> TailscaleBackend.NoState
            else -> TailscaleBackend.Unknown
        }
        val self = json["Self"]?.getObj()
        val tailnet = json["CurrentTailnet"]?.getObj()?.get("Name")?.getStr()
        return TailscaleStatus(
            backend,
            tailnet,
            self?.get("DNSName")?.getStr()?.trimEnd('.')?.ifBlank { null },
            self?.get("ID")?.getStr()?.ifBlank { null },
        )
    }

    override suspend fun up(): UpResult {
        if (exe() == null) return UpResult.NotInstalled
        // Already running: leave the node alone.
        if (status()?.backend == TailscaleBackend.Running) return UpResult.LoggedIn
        val r = runCli(TailscaleArgv.up(upAcceptDnsFalse, upHostname), timeoutSeconds = 8)
        // The login link may be printed on either stream, so both are searched together.
        val url = AUTH_URL.find(r.out + "\n" + r.err)?.value
        return when {
            // A zero exit counts as logged in even if the output also contains a login link.
            r.code == 0 -> UpResult.LoggedIn
            url != null -> UpResult.NeedsLogin(url)
            else -> UpResult.Failed(firstLine(r.err.ifBlank { r.out }))
        }
    }

    override suspend fun enableFunnel(
        loopbackPort: Int,
        preferPort: Int?,
        reclaimPorts: Set<Int>,
    ): FunnelResult {
        if (exe() == null) return FunnelResult.Failed(NOT_INSTALLED_MESSAGE)

        // Our own stale funnels are cleared first so their ports count as free in the occupancy
        // check below.
        reclaimOwnFunnels(reclaimPorts)

        // Null means the serve query failed, while an empty set means nothing is served.
        // Publishing goes ahead only in the second case.
        val usedPorts = occupiedServePorts()
            ?: return FunnelResult.Failed(
                "Calrolia could not read which ports this machine is already sharing, so it has " +
                    "not published anything. Try again in a minute.",
            )
        val funnelPort = pickFunnelPort(preferPort, usedPorts) ?: return FunnelResult.Failed(
            "Ports ${FUNNEL_PORTS.joinToString(", ")} are all serving something else on this " +
                "machine, so Calrolia has nowhere to publish. Free one of them and try again.",
        )

        val r = runCli(TailscaleArgv.funnel(funnelPort, loopbackPort), timeoutSeconds = 20)
        if (r.code != 0) {
            // Recognize the tailnet's enable link by the output's content.
            val link = funnelEnableLinkIn(r.out, r.err)
            return if (link != null) {
                FunnelResult.NeedsTailnetEnable(link)
            } else {
                FunnelResult.Failed(firstLine(r.err.ifBlank { r.out }))
            }
        }

        // Every early return or exception after the funnel command succeeded leaves live null, so
        // the finally block below takes the funnel down again.
        var live: FunnelResult.Live? = null
        try {
            val s = status() ?: return FunnelResult.Failed(NOT_INSTALLED_MESSAGE)
            val host = s.dnsName
                ?: return FunnelResult.Failed("Tailscale is up but has not reported a hostname yet.")
            val node = s.nodeId
                ?: return FunnelResult.Failed("Tailscale reported no node id for this machine.")
            // 443 is the default HTTPS port, so it is left out of the host. For example, host
            // "box.tail.ts.net" with port 8443 gives "box.tail.ts.net:8443".
            val hostname = if (funnelPort == 443) host else "$host:$funnelPort"
            live = FunnelResult.Live(hostname, node, "https://$hostname", funnelPort)
            return live
        } finally {
            // The funnel is already up; take it down again unless it is being reported as live.
            if (live == null) {
                // NonCancellable lets the teardown run even when the caller's coroutine was
                // cancelled during status().
                withContext(NonCancellable) { disableFunnel(funnelPort) }
            }
        }
    }

    /**
     * The ports this machine already serves, so a new mapping is not placed on top of a live one.
     *
     * Null means the query itself failed, in which case nothing gets published.
     */
    private suspend fun occupiedServePorts(): Set<Int>? {
        val r = runCli(TailscaleArgv.serveStatus(), timeoutSeconds = 10)
        if (r.code != 0) return null
        val root = runCatching { JSON.parseToJsonElement(r.out).jsonObject }.getOrNull() ?: return null
        // A missing TCP object means no ports are served, which is not a failure.
        val tcp = root["TCP"]?.getObj() ?: return emptySet()
        // Keys that are not numbers are dropped rather than failing the whole read.
        return tcp.keys.mapNotNull { it.toIntOrNull() }.toSet()
    }

    /**
     * Takes the first port in preference order that is not already served.
     */
    private fun pickFunnelPort(preferPort: Int?, usedPorts: Set<Int>): Int? =
        funnelPortPreference(preferPort).firstOrNull { it !in usedPorts }

    override suspend fun calroliaFunnelPorts(targetPorts: Set<Int>): Set<Int>? {
        if (exe() == null) return null
        val r = runCli(TailscaleArgv.serveStatus(), timeoutSeconds = 10)
        if (r.code != 0) return null
        return parseOwnFunnelPorts(r.out, targetPorts)
    }

    override suspend fun checkRecordedFunnel(
        targetPorts: Set<Int>,
        recordedHostname: String?,
    ): RecordedFunnelCheck = recordedFunnelCheck(calroliaFunnelPorts(targetPorts), recordedHostname)

    /** Turn off this app's own funnels on [targetPorts]; returns the ports that were turned off. */
    override suspend fun reclaimOwnFunnels(targetPorts: Set<Int>): Set<Int> {
        // If the query fails, nothing is reclaimed and the set is empty.
        val ours = calroliaFunnelPorts(targetPorts) ?: return emptySet()
        // Ports whose disable command failed are left out of the result. The result keeps the
        // order of ours.
        return ours.filterTo(LinkedHashSet()) { disableFunnel(it) }
    }

    override suspend fun disableFunnel(funnelPort: Int): Boolean {
        if (exe() == null) return false
        return runCli(TailscaleArgv.funnelOff(funnelPort), timeoutSeconds = 15).code == 0
    }

    /** First non-blank line of a CLI message, or a generic failure text. */
    protected fun firstLine(s: String): String =
        s.trim().lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.ifEmpty { null }
            ?: "The Tailscale command failed."

    /** Run the located binary with [args]; throws when it is not installed. */
    protected suspend fun runCli(args: List<String>, timeoutSeconds: Long): ExecOutcome {
        // Callers check exe() first, so this throws only if the binary disappears in between.
        val bin = exe() ?: error("tailscale is not installed")
        return process.exec(listOf(bin.absolutePath) + args, timeoutSeconds)
    }

    // Hooks the platforms override.

    /** Whether `up` is run with DNS acceptance turned off. */
    protected open val upAcceptDnsFalse: Boolean = false

    /** The hostname passed to `up`, if any. */
    protected open val upHostname: String? = null

    /** Poll until the daemon reports a known backend state, or give up after [timeoutMs]. */
    protected suspend fun awaitDaemon(timeoutMs: Long = DAEMON_WAIT_MS): Boolean {
        // nanoTime is monotonic. The default 30000 ms becomes 30,000,000,000 ns.
        val deadline = System.nanoTime() + timeoutMs * 1_000_000
        while (System.nanoTime() < deadline) {
            val backend = status()?.backend
            if (backend != null && backend != TailscaleBackend.Unknown) return true
            // status() can take up to 10 seconds, so the deadline is checked again before
            // sleeping.
            if (System.nanoTime() >= deadline) return false
            delay(DAEMON_POLL_MS)
        }
        return false
    }

    companion object {
        const val DAEMON_POLL_MS = 1500L
        const val DAEMON_WAIT_MS = 30000L
        const val NOT_INSTALLED_MESSAGE = "Tailscale is not installed on this machine."

        val AUTH_URL: Regex = TAILSCALE_LINK
    }
}
