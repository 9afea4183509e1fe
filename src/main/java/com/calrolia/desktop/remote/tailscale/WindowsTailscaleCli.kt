package com.calrolia.desktop.remote.tailscale

import com.calrolia.desktop.remote.InstallResult
import com.calrolia.desktop.remote.RemoteConfig
import com.calrolia.desktop.remote.wingetCandidates
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/**
 * Drives Tailscale on native Windows, where the engine is **`tailscale.exe`**.
 *
 * - Locating it is fixed-path first, no `where` shell-out: `%ProgramFiles%\Tailscale`,
 *   then `%ProgramFiles(x86)%\Tailscale`, then each `PATH` dir (see [locate]).
 * - Install is **automatic via `winget install Tailscale.Tailscale`** (see
 *   [installViaWinget]), run with winget's silent / agreement-accepting switches.
 * - Once the binary is there, the shared [BaseTailscaleCli] handles status and setup.
 *
 * The exe and process seams are constructor-injected so tests can run against a
 * scripted [TailscaleProcess] without the Windows filesystem.
 */
class WindowsTailscaleCli(
    initialExecutable: File? = locate(),
    process: TailscaleProcess = RealTailscaleProcess,
    // Re-resolves the binary after [forgetLocatedBinary]; injectable so tests
    // don't need a real Windows install. Defaults to [locate].
    private val locator: () -> File? = { locate() },
) : BaseTailscaleCli(initialExecutable, process) {

    override fun locateBinary(): File? = locator()

    // --- Install ---

    override suspend fun ensureInstalled(): InstallResult = installViaWinget()

    /** Hands-off install via `winget install Tailscale.Tailscale`, pinning the exact
     *  package id so a name lookup can't match something else. Returns
     *  [InstallResult.Installed] straight away when Tailscale is already installed. */
    suspend fun installViaWinget(): InstallResult {
        if (isInstalled()) return InstallResult.Installed
        val winget = locateWinget() ?: return InstallResult.Failed(WINGET_MISSING)
        // winget runs the install itself; the switches keep it silent, accept the
        // package/source agreements up front and disable interactive prompts.
        val result = runCatching {
            // If exec throws (other than cancellation), the failure is reported with the same message as a missing winget.
            process.exec(
                listOf(
                    winget, "install",
                    "--id", "Tailscale.Tailscale", "--exact",
                    "--silent",
                    "--accept-package-agreements", "--accept-source-agreements",
                    "--disable-interactivity",
                ),
                timeoutSeconds = INSTALL_TIMEOUT_SECONDS,
            )
        }.getOrElse { if (it is CancellationException) throw it; return InstallResult.Failed(WINGET_MISSING) }
        // Drops the cached lookup so exe() runs locateBinary again and can see a binary that
        // winget just placed. Success is judged by whether that binary is found, not by winget's
        // exit code.
        forgetLocatedBinary()
        // An exit code of -1 is read as the timeout. Otherwise the reason comes from stdout, or
        // from stderr when stdout is blank.
        if (exe() == null) {
            // No binary landed: report a timeout, or winget's last readable line.
            val reason = if (result.code == -1) "The install timed out." else
                result.out.ifBlank { result.err }.lastLine()
            return InstallResult.Failed(reason)
        }
        // Installed is returned only after awaitDaemon returns.
        awaitDaemon()
        return InstallResult.Installed
    }

    /** The first winget candidate that answers `--version`, else null. */
    private suspend fun locateWinget(): String? =
        wingetCandidates().firstOrNull { runsWinget(it) }

    /** True when `candidate --version` runs as winget (exits 0 and prints a version).
     *  Bounded, so a wedged candidate can't hold the probe open forever. */
    private suspend fun runsWinget(candidate: String): Boolean {
        val result = runCatching {
            process.exec(listOf(candidate, "--version"), timeoutSeconds = WINGET_PROBE_SECONDS)
        }.getOrNull() ?: return false
        // Both streams are searched for the version number. For example, "v1.7.10861" matches on
        // "v1.7".
        return result.code == 0 && WINGET_VERSION.containsMatchIn(result.out + result.err)
    }

    /** The last trimmed line carrying a letter, shown as the failure reason; lines
     *  without letters (progress glyphs, hashes) are skipped. */
    private fun String.lastLine(): String =
        trim().lineSequence().map { it.trim() }.lastOrNull { it.any(Char::isLetter) }
            ?: "The winget install failed."

    companion object {
        /**
         * 300 seconds, or five minutes, for winget to download and run the installer.
         */
        private const val INSTALL_TIMEOUT_SECONDS = 300L
        private const val WINGET_PROBE_SECONDS = 20L

        // A version number in the `--version` output marks a working winget.
        private val WINGET_VERSION = Regex("""\bv?\d+\.\d+""")

        private const val WINGET_MISSING =
            "Automatic install isn't available on this PC (winget was not found)."

        /** Dev-only override env var (see [locate]). */
        const val DEV_EXE_ENV = "CALROLIA_DEV_TAILSCALE_EXE"

        /** The dev `.exe` override when it should apply, else `null`: only honoured
         *  when no app version is set and [raw] names an existing file. */
        internal fun devOverride(raw: String?, appVersion: String?): File? {
            if (appVersion != null) return null // a set app version disables the override
            val v = raw?.trim()
            // A blank value, or a path that is missing or names a directory, yields null, so the
            // normal search runs.
            return if (v.isNullOrEmpty()) null else File(v).takeIf { it.isFile }
        }

        /** Locate `tailscale.exe` off the fixed install dirs, then `PATH` — no shell
         *  `where`. Order is `%ProgramFiles%\Tailscale` → `%ProgramFiles(x86)%\Tailscale`
         *  → each `PATH` dir, and within each dir `tailscale.exe` before the bare
         *  `tailscale` name.
         */
        fun locate(): File? {
            devOverride(System.getenv(DEV_EXE_ENV), RemoteConfig.APP_VERSION)?.let { return it }
            val names = listOf("tailscale.exe", "tailscale")
            // Unset variables add nothing, and blank PATH entries (for example, from a trailing
            // separator) are dropped. An unset PATH searches only the install directories.
            val dirs = buildList {
                System.getenv("ProgramFiles")?.let { add(File(it, "Tailscale")) }
                System.getenv("ProgramFiles(x86)")?.let { add(File(it, "Tailscale")) }
                (System.getenv("PATH") ?: "")
                    .split(File.pathSeparator)
                    .filter(String::isNotBlank)
                    .forEach { add(File(it)) }
            }
            // The sequence is lazy, so it stops at the first existing file. Directories are tried
            // in order, and both names are checked within each directory before moving on.
            return dirs.asSequence()
                .flatMap { dir -> names.asSequence().map { File(dir, it) } }
                .firstOrNull(File::isFile)
        }
    }
}
