package com.calrolia.desktop.remote.tailscale

import com.calrolia.desktop.remote.InstallResult
import com.calrolia.desktop.remote.TailscaleBackend
import com.calrolia.desktop.remote.TailscaleStatus
import java.io.File

/**
 * [TailscaleCli] for the Linux companion image, where the CLI binary is
 * bundled in the image and a userspace `tailscaled` may have to be started
 * before it answers. Shared plumbing lives in [BaseTailscaleCli]; this adds
 * the daemon lifecycle and the userspace-networking flags.
 *
 * ```
 * tailscaled --tun=userspace-networking
 *            --statedir=/var/lib/tailscale
 *            --socket=/var/run/tailscale/tailscaled.sock
 * ```
 */
class LinuxTailscaleCli(
    initialExecutable: File? = locate(),
    private val daemonPath: String = DAEMON_PATH,
    private val stateDir: String = STATE_DIR,
    private val socketPath: String = SOCKET_PATH,
    /** Whether [ensureDaemonRunning] may start `tailscaled` when it is not answering. */
    private val superviseDaemon: Boolean = false,
    private val daemonWaitMs: Long = DEFAULT_DAEMON_WAIT_MS,
    private val spawnDaemon: (List<String>) -> Boolean = ::spawnDetached,
    process: TailscaleProcess = RealTailscaleProcess,
    /** Finds the CLI binary; by default looks on common Linux paths and PATH. */
    private val locator: () -> File? = ::locate,
) : BaseTailscaleCli(initialExecutable, process) {

    /**
     * Delegates to the injected locator, so callers can replace the default filesystem and PATH
     * search.
     */
    override fun locateBinary(): File? = locator()

    override val upHostname: String = TAILNET_HOSTNAME

    override val upAcceptDnsFalse: Boolean = true

    /** The flags for the userspace-networking daemon. */
    fun tailscaledFlags(): List<String> =
        listOf(
            "--tun=userspace-networking",
            "--statedir=$stateDir",
            "--socket=$socketPath",
        )

    /** The full daemon argv: the daemon binary followed by [tailscaledFlags]. */
    fun tailscaledCommand(): List<String> = listOf(daemonPath) + tailscaledFlags()

    /**
     * Nothing is downloaded here: the binaries ship with the image, so a missing CLI is only
     * reported.
     */
    override suspend fun ensureInstalled(): InstallResult =
        if (isInstalled()) InstallResult.Installed else InstallResult.Failed(BUNDLE_MISSING)

    /**
     * Reports [TailscaledState.Answering] if the daemon already answers.
     * Otherwise, when [superviseDaemon] is set, spawns `tailscaled` and waits
     * up to [daemonWaitMs] for it to answer.
     */
    suspend fun ensureDaemonRunning(): TailscaledState {
        // Checked first so an already answering daemon is never spawned again, even with
        // supervision on.
        if (daemonAnswering()) return TailscaledState.Answering
        // Without supervision nothing is started; the caller only learns the daemon is down.
        if (!superviseDaemon) return TailscaledState.NotAnswering
        // A failed process start is reported at once, without waiting.
        if (!spawnDaemon(tailscaledCommand())) return TailscaledState.NotAnswering
        // The spawned daemon must answer, or it is reported as not answering.
        return if (awaitDaemon(daemonWaitMs)) TailscaledState.Started else TailscaledState.NotAnswering
    }

    /**
     * A missing status counts as not answering, the same as an Unknown backend.
     */
    private suspend fun daemonAnswering(): Boolean {
        // Any known backend state means the daemon is answering.
        val backend = status()?.backend
        return backend != null && backend != TailscaleBackend.Unknown
    }

    companion object {
        const val CLI_PATH: String = "/usr/local/bin/tailscale"
        const val DAEMON_PATH: String = "/usr/local/bin/tailscaled"

        /** Directory passed to `tailscaled` as `--statedir`. */
        const val STATE_DIR: String = "/var/lib/tailscale"

        const val TAILNET_HOSTNAME: String = "calrolia-companion"

        const val SOCKET_PATH: String = "/var/run/tailscale/tailscaled.sock"

        /** How long to wait for a freshly spawned `tailscaled` to answer. */
        const val DEFAULT_DAEMON_WAIT_MS: Long = 30_000L

        /** Reported by [ensureInstalled] when the bundled CLI is absent. */
        const val BUNDLE_MISSING: String =
            "This Calrolia companion image is missing its bundled Tailscale binaries, so it cannot " +
                "publish your server. Re-pull the image (do not use a :latest tag) and start it again."

        fun locate(): File? {
            // Fixed directories come before PATH entries, so a binary in /usr/local/bin wins over
            // one found via PATH.
            val candidates = buildList {
                add(File("/usr/local/bin"))
                add(File("/usr/bin"))
                add(File("/usr/sbin"))
                // An unset PATH adds no candidates, and blank entries are skipped.
                val pathEnv = System.getenv("PATH").orEmpty()
                pathEnv.split(File.pathSeparator).filter { it.isNotBlank() }.forEach { add(File(it)) }
            }
            // Only the first existing regular file named tailscale is returned; null if none
            // matches.
            return candidates.asSequence().map { File(it, "tailscale") }.firstOrNull { it.isFile }
        }

        /**
         * Starts the daemon with its stdout/stderr inherited from this JVM,
         * so nothing here has to drain its streams. A start failure is
         * returned as `false`.
         */
        fun spawnDetached(command: List<String>): Boolean =
            runCatching {
                // Success means only that the process started; readiness is checked afterwards by
                // awaiting the daemon.
                ProcessBuilder(command)
                    .redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT)
                    .start()
            }.isSuccess
    }
}
