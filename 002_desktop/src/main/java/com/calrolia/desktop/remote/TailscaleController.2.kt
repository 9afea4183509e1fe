package com.calrolia.desktop.remote

import java.io.BufferedReader
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.jsonObject

/**
 * Drives the `tailscale` CLI to publish the embedded Jellyfin on the public internet through
 * Tailscale Funnel.
 */
class TailscaleController(initialExecutable: File? = locate()) {

    /** The CLI executable, cached so we don't re-walk the filesystem on every call. */
    @Volatile private var executable: File? = initialExecutable

    val isInstalled: Boolean get() = executable() != null

    private fun executable(): File? {
        val cached = executable
        // Only a hit is cached; a miss runs locate() again on every call.
        if (cached != null) return cached
        // Nothing cached yet: look again, in case Tailscale has been installed since.
        val found = locate() ?: return null
        executable = found
        return found
    }

    /** Current daemon state, or null if the CLI isn't installed. */
    suspend fun status(): TailscaleStatus? {
        executable() ?: return null
        val result = run("status", "--json", "--peers=false", timeoutSeconds = 10)
        // Output that is not a JSON object yields Unknown with all fields null. A null result is
        // kept for "not installed".
        val obj = runCatching { JSON.parseToJsonElement(result.out).jsonObject }.getOrNull()
            ?: return TailscaleStatus(TailscaleBackend.Unknown, null, null, null)

        val backend = when (obj["BackendState"]?.str) {
            "Running" -> TailscaleBackend.Running
            "NeedsLogin" -> TailscaleBackend.NeedsLogin
            "Stopped" -> TailscaleBackend.Stopped
            "Starting" -> TailscaleBackend.Starting
            "NoState" -> TailscaleBackend.NoState
            else -> TailscaleBackend.Unknown
        }
        val self = obj["Self"]?.obj
        // The tailnet name comes from CurrentTailnet.Name.
        val current = obj["CurrentTailnet"]?.obj
        val tailnet = current?.get("Name")?.str
        // DNSName ends in a dot, as a fully qualified name does: "host.example.ts.net." becomes
        // "host.example.ts.net".
        val dnsRaw = self?.get("DNSName")?.str?.trimEnd('.')
        val dnsName = dnsRaw?.takeIf { it.isNotBlank() }
        val nodeId = self?.get("ID")?.str?.takeIf { it.isNotBlank() }
        return TailscaleStatus(backend, tailnet, dnsName, nodeId)
    }

    /**
     * Brings this node onto the tailnet. When `tailscale up` prints a login URL instead of
     * signing in, that URL is returned so the user can finish signing in in a browser.
     */
    suspend fun up(): UpResult {
        executable() ?: return UpResult.NotInstalled
        // A node that is already Running is reported as logged in without invoking `up`.
        if (status()?.backend == TailscaleBackend.Running) return UpResult.LoggedIn

        // `up` can sit waiting for a browser sign-in, so the short timeout ends it once the login
        // URL has been printed. The timed-out code of -1 then falls through to the URL check.
        val result = run("up", timeoutSeconds = 8)
        // The login URL may be printed on either stream, so both are searched.
        val url = AUTH_URL.find("${result.out}\n${result.err}")?.value
        // Exit code 0 wins over a URL, and the error text is only used when neither applies.
        return when {
            result.code == 0 -> UpResult.LoggedIn
            url != null -> UpResult.NeedsLogin(url)
            else -> UpResult.Failed(firstLine(result.err.ifBlank { result.out }))
        }
    }

    /**
     * Makes our Jellyfin reachable from the public internet through `tailscale funnel --bg --yes`.
     *
     * The Funnel port is not fixed at 443: we probe Tailscale's serve table and claim the first
     * free port from [FUNNEL_PORTS] ([pickFunnelPort]). On a port other than 443 the hostname
     * and URL carry that port explicitly.
     */
    suspend fun enableFunnel(jellyfinPort: Int): FunnelResult {
        executable() ?: return FunnelResult.Failed("Tailscale is not installed on this machine.")

        // Release Funnel grants Calrolia itself left pointing at this Jellyfin, so their ports
        // count as free for pickFunnelPort.
        reclaimOwnFunnels(jellyfinPort)

        // This runs after reclaimOwnFunnels, so ports Calrolia just released are picked as free.
        val funnelPort = pickFunnelPort()
            ?: return FunnelResult.Failed(
                "Ports ${FUNNEL_PORTS.joinToString(", ")} are all serving something else on this " +
                    "machine, so Calrolia has nowhere to publish. Free one of them and try again.",
            )

        // Port 443 is Funnel's default; anything else must be named explicitly on the command.
        val args = buildList {
            add("funnel")
            add("--bg")
            add("--yes")
            // For example, port 8443 and Jellyfin on 8096 give `funnel --bg --yes --https=8443
            // 8096`.
            if (funnelPort != DEFAULT_FUNNEL_PORT) add("--https=$funnelPort")
            add(jellyfinPort.toString())
        }.toTypedArray()
        val result = run(*args, timeoutSeconds = 20)
        if (result.code != 0) {
            return FunnelResult.Failed(firstLine(result.err.ifBlank { result.out }))
        }

        // Unless a live result is built below, take the new grant down again so a failure here
        // never leaves Calrolia's own Funnel behind.
        var live: FunnelResult.Live? = null
        try {
            val snapshot = status()
                ?: return FunnelResult.Failed("Tailscale is not installed on this machine.")
            val host = snapshot.dnsName
                ?: return FunnelResult.Failed("Tailscale is up but has not reported a hostname yet.")
            val node = snapshot.nodeId
                ?: return FunnelResult.Failed("Tailscale reported no node id for this machine.")
            val hostname = if (funnelPort == DEFAULT_FUNNEL_PORT) host else "$host:$funnelPort"
            live = FunnelResult.Live(hostname, node, "https://$hostname", funnelPort)
            return live
        } finally {
            // Any return inside the try, any exception and any cancellation leave live null, so
            // the new grant is turned off. NonCancellable lets that teardown run even when the
            // coroutine was cancelled. runCatching keeps a failed teardown from replacing the
            // original outcome.
            if (live == null) {
                withContext(NonCancellable) { runCatching { disableFunnel(funnelPort) } }
            }
        }
    }

    /**
     * The ports the Tailscale serve table already uses: the numeric keys of `TCP` in
     * `tailscale serve status --json`. Empty when the table can't be read.
     */
    private suspend fun occupiedServePorts(): Set<Int> {
        val result = run("serve", "status", "--json", timeoutSeconds = 10)
        // An unreadable table counts as nothing taken, so the first candidate is tried.
        if (result.code != 0) return emptySet()
        val tcp = runCatching { JSON.parseToJsonElement(result.out).jsonObject["TCP"]?.obj }.getOrNull()
            ?: return emptySet()
        // The JSON keys are strings, and non-numeric keys are dropped.
        return tcp.keys.mapNotNull { it.toIntOrNull() }.toSet()
    }

    /**
     * Picks which port to run Funnel on: the first of [FUNNEL_PORTS] the serve table leaves free.
     * `null` means every candidate is taken.
     */
    private suspend fun pickFunnelPort(): Int? {
        val taken = occupiedServePorts()
        // Candidates are tried in list order, so earlier entries are preferred.
        return FUNNEL_PORTS.firstOrNull { it !in taken }
    }

    /**
     * The Funnel ports that point at *our own* Jellyfin on [jellyfinPort].
     *
     * Returns `null` (rather than an empty set) when Tailscale isn't installed or the serve table
     * could not be read, so the caller can tell "nothing of ours is here" apart from "we could not
     * look".
     */
    suspend fun calroliaFunnelPorts(jellyfinPort: Int): Set<Int>? {
        executable() ?: return null
        val result = run("serve", "status", "--json", timeoutSeconds = 10)
        if (result.code != 0) return null
        return parseOwnFunnelPorts(result.out, jellyfinPort)
    }

    /**
     * Tears down the Funnel grants Calrolia itself owns on [jellyfinPort], clearing the way for a
     * fresh grant. Returns the ports actually released.
     */
    suspend fun reclaimOwnFunnels(jellyfinPort: Int): Set<Int> {
        // A table that could not be read is treated as having nothing to release.
        val ownPorts = calroliaFunnelPorts(jellyfinPort) ?: return emptySet()
        // disableFunnel runs for every owned port, but only ports whose `off` succeeded are
        // returned.
        return ownPorts.filterTo(mutableSetOf()) { disableFunnel(it) }
    }

    /**
     * Tears down the Funnel route only; the node stays on the tailnet. Returns whether the
     * command succeeded.
     *
     * [funnelPort] must be the port the matching [enableFunnel] claimed (its `--https=<port>`),
     * because `funnel off` is keyed the same way.
     */
    suspend fun disableFunnel(funnelPort: Int = DEFAULT_FUNNEL_PORT): Boolean {
        executable() ?: return false
        // The `--https` port keys the grant, so it must match the one used when enabling.
        val result = run("funnel", "--https=$funnelPort", "off", timeoutSeconds = 15)
        return result.code == 0
    }

    /**
     * Installs the Tailscale Windows app silently through `winget`, then waits for the daemon to
     * come up.
     */
    suspend fun installViaWinget(): InstallResult {
        if (isInstalled) return InstallResult.Installed
        val winget = locateWinget()
            ?: return InstallResult.Failed(WINGET_MISSING)

        val result = runCatching {
            exec(
                listOf(
                    winget, "install",
                    "--id", "Tailscale.Tailscale",
                    "--exact",
                    "--silent",
                    "--accept-package-agreements",
                    "--accept-source-agreements",
                    "--disable-interactivity",
                ),
                timeoutSeconds = INSTALL_TIMEOUT_SECONDS,
            )
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            return InstallResult.Failed(e.message?.takeIf { it.isNotBlank() } ?: "The winget install failed.")
        }

        // Forget the locate() miss we may have cached before the install landed.
        executable = null
        // The CLI is searched for again after the install; if it is still absent, a timeout or the
        // installer's last wordy line is reported.
        if (executable() == null) {
            val tail = if (result.code == TIMED_OUT) "The install timed out."
            else result.out.ifBlank { result.err }.lastSubstantiveLine()
            return InstallResult.Failed(tail)
        }
        awaitDaemon()
        return InstallResult.Installed
    }

    /** Polls until the daemon answers or [timeoutMs] elapses. */
    private suspend fun awaitDaemon(timeoutMs: Long = 30_000) {
        var waited = 0L
        while (waited < timeoutMs) {
            val backend = status()?.backend
            // Unknown also covers unparseable status output, so polling continues until a real
            // state appears. About 20 polls fit in 30 s, and running out returns quietly.
            if (backend != null && backend != TailscaleBackend.Unknown) return
            delay(DAEMON_POLL_MS)
            waited += DAEMON_POLL_MS
        }
    }

    /** Looks for winget in the per-user WindowsApps dir, then on PATH. */
    private fun locateWinget(): String? {
        // The per-user WindowsApps copy of winget is checked before PATH.
        val local = System.getenv("LOCALAPPDATA")?.let { File(it, "Microsoft\\WindowsApps\\winget.exe") }
        if (local?.isFile == true) return local.absolutePath
        val path = System.getenv("PATH").orEmpty()
        return path.split(File.pathSeparator)
            .filter { it.isNotBlank() }
            .map { dir -> File(dir, "winget.exe") }
            .firstOrNull { it.isFile }
            ?.absolutePath
    }

    /** The last line of installer output that contains any letters. */
    private fun String.lastSubstantiveLine(): String =
        trim().lineSequence().map { it.trim() }
            .lastOrNull { line -> line.any { it.isLetter() } }
            ?: "The winget install failed."

    private suspend fun run(vararg args: String, timeoutSeconds: Long): Exec {
        // Public entry points check executable() first, so this throw only fires if the CLI
        // vanishes between calls.
        val bin = executable() ?: error("tailscale is not installed")
        return exec(listOf(bin.absolutePath) + args, timeoutSeconds)
    }

    private suspend fun exec(command: List<String>, timeoutSeconds: Long): Exec = withContext(Dispatchers.IO) {
        val process = ProcessBuilder(command)
            .redirectErrorStream(false)
            .start()
        val out = StringBuilder()
        val err = StringBuilder()
        // Drain both streams concurrently so a full pipe never blocks the child process.
        val drainOut = drain(process.inputStream.bufferedReader(Charsets.UTF_8), out)
        val drainErr = drain(process.errorStream.bufferedReader(Charsets.UTF_8), err)

        val finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
        if (!finished) {
            // A timed-out command is killed and reported as TIMED_OUT, together with whatever
            // output was drained in the short joins that follow.
            process.destroyForcibly()
            drainOut.join(1000)
            drainErr.join(1000)
            return@withContext Exec(TIMED_OUT, synchronized(out) { out.toString() }, synchronized(err) { err.toString() })
        }
        drainOut.join(1000)
        drainErr.join(1000)
        Exec(process.exitValue(), synchronized(out) { out.toString() }, synchronized(err) { err.toString() })
    }

    private fun drain(reader: BufferedReader, sink: StringBuilder): Thread =
        Thread {
            // The sink is locked because a drain thread may still be appending after join(1000)
            // gives up and the caller reads it with toString().
            reader.useLines { lines -> lines.forEach { synchronized(sink) { sink.append(it).append('\n') } } }
        }.apply { isDaemon = true; start() }

    private fun firstLine(text: String): String =
        text.lineSequence().map { it.trim() }.firstOrNull { it.isNotBlank() }?.trim()
            ?: "The Tailscale command failed."

    private data class Exec(val code: Int, val out: String, val err: String)

    private companion object {
        /** Sentinel exit code for a command that exceeded its timeout. */
        const val TIMED_OUT = -1

        /** Funnel's default port; URLs on it carry no explicit port. */
        const val DEFAULT_FUNNEL_PORT = 443

        /** Upper bound for the winget install. */
        const val INSTALL_TIMEOUT_SECONDS = 300L

        /** How often the install polls for the daemon to answer. */
        const val DAEMON_POLL_MS = 1_500L

        const val WINGET_MISSING =
            "Automatic install isn't available on this PC (winget was not found)."

        /**
         * The match runs up to the first whitespace after the login host.
         */
        val AUTH_URL = Regex("https://login\\.tailscale\\.com/\\S+")

        /**
         * Where to look for the CLI: the Tailscale folders under Program Files, then the
         * directories on PATH.
         */
        fun locate(): File? {
            val names = listOf("tailscale.exe", "tailscale")
            val candidates = buildList {
                System.getenv("ProgramFiles")?.let { add(File(it, "Tailscale")) }
                System.getenv("ProgramFiles(x86)")?.let { add(File(it, "Tailscale")) }
                System.getenv("PATH").orEmpty().split(File.pathSeparator)
                    .filter { it.isNotBlank() }
                    .forEach { add(File(it)) }
            }
            // Program Files folders come before PATH, and within each directory "tailscale.exe"
            // comes before "tailscale".
            return candidates.asSequence()
                .flatMap { dir -> names.asSequence().map { File(dir, it) } }
                .firstOrNull { it.isFile }
        }
    }
}
