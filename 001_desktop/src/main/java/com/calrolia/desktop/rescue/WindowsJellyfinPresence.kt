package com.calrolia.desktop.rescue

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Windows **Jellyfin Server** probe and starter. [probe] collects the service,
 * process, install/data paths and autostart facts; [start] starts the service or
 * launches the server; [applyAutostart] makes it come back at boot or logon; and
 * [publicInfo] fetches the unauthenticated server identity.
 *
 * Every subprocess call is bounded by a timeout and runs on `Dispatchers.IO`.
 */
class WindowsJellyfinPresence(
    /** `sc.exe` / `reg.exe` / `tasklist.exe` / `powershell.exe` runner. */
    private val exec: suspend (command: List<String>, seconds: Long) -> ExecResult = ::runCommand,
    /** Detached launch (see [spawnDetached]). */
    private val spawn: suspend (command: List<String>) -> Unit = ::spawnDetached,
    private val env: (String) -> String? = System::getenv,
    private val exists: (String) -> Boolean = { File(it).exists() },
    /**
     * Directory listing seam (empty when missing/unreadable) for the Startup-folder
     * shortcut scan.
     */
    private val listNames: (dir: String) -> List<String> = { File(it).list()?.toList() ?: emptyList() },
    /**
     * The unauthenticated `GET /System/Info/Public` body, or null. Defaulted to
     * [fetchBody].
     */
    private val httpGet: suspend (url: String) -> String? = ::fetchBody,
    /** Gates the Windows-only probe; defaults to `os.name`. */
    private val osName: String = System.getProperty("os.name").orEmpty(),
) : JellyfinPresenceProbe {
    override suspend fun probe(): JellyfinFacts =
        withContext(Dispatchers.IO) {
            // Off Windows no command runs and the facts only say the server is not running.
            if (!osName.startsWith("Windows", ignoreCase = true)) return@withContext JellyfinFacts(serverRunning = false)
            try {
                val service = findService()
                // The native key wins over WOW6432Node, and each value is looked up on its own, so
                // install and data folders may come from different keys.
                val regInstall =
                    regValue(INSTALL_KEY, "InstallFolder") ?: regValue(INSTALL_KEY_WOW, "InstallFolder")
                val regData =
                    regValue(INSTALL_KEY, "DataFolder") ?: regValue(INSTALL_KEY_WOW, "DataFolder")
                JellyfinFacts(
                    service = service,
                    processRunning = isProcessRunning(SERVER_EXE_NAME),
                    serverExe = findServerExe(regInstall),
                    dataDirs = dataDirCandidates(service?.dataDir, regData),
                    startupShortcutPresent = startupShortcutPresent(),
                )
            } catch (t: Throwable) {
                // Anything that throws becomes a diagnosis message, not a crash.
                JellyfinFacts(message = t.message ?: t::class.simpleName ?: "probe failed")
            }
        }

    override suspend fun start(plan: StartPlan): StartAttempt =
        withContext(Dispatchers.IO) {
            when (plan) {
                is StartPlan.StartService -> startService(plan)
                is StartPlan.LaunchServer -> launchServer(plan)
            }
        }

    override suspend fun applyAutostart(plan: AutostartPlan): AutostartAttempt =
        withContext(Dispatchers.IO) {
            when (plan) {
                is AutostartPlan.ServiceAutomatic -> {
                    // The name is checked before any sc call, elevated or not.
                    if (!plan.serviceName.matches(SAFE_SERVICE_NAME)) {
                        return@withContext AutostartAttempt.Failed("unexpected service name")
                    }
                    val cmd = if (plan.elevated) {
                        elevated(listOf("config", plan.serviceName, "start=", "auto"))
                    } else {
                        listOf(SC, "config", plan.serviceName, "start=", "auto")
                    }
                    autostartAttemptOf(exec(cmd, SHORT_TIMEOUT_S))
                }
                is AutostartPlan.ShortcutAtLogon -> {
                    val startup = startupFolder()
                        ?: return@withContext AutostartAttempt.Failed("no Startup folder")
                    val lnk = "$startup${File.separator}$STARTUP_SHORTCUT_NAME"
                    // WScript.Shell COM builds the .lnk; every value goes through
                    // psQuote so a path can't inject PowerShell.
                    val script = buildString {
                        append("\$s = (New-Object -ComObject WScript.Shell)")
                        append(".CreateShortcut(").append(psQuote(lnk)).append("); ")
                        append("\$s.TargetPath = ").append(psQuote(plan.exePath)).append("; ")
                        // The inner double quotes keep a data dir with spaces as one `--datadir`
                        // argument when the shortcut runs; psQuote handles only the PowerShell
                        // layer.
                        append("\$s.Arguments = ").append(psQuote("--datadir \"${plan.dataDir}\"")).append("; ")
                        // A path with no parent gives an empty working directory.
                        append("\$s.WorkingDirectory = ").append(psQuote(File(plan.exePath).parent ?: "")).append("; ")
                        append("\$s.Save()")
                    }
                    val cmd = listOf("powershell.exe", "-NoProfile", "-NonInteractive", "-Command", script)
                    val r = exec(cmd, SHORT_TIMEOUT_S)
                    // Only exit code 0 counts as success.
                    if (r.code == 0) {
                        AutostartAttempt.Ok
                    } else {
                        AutostartAttempt.Failed(r.detail())
                    }
                }
            }
        }

    override suspend fun publicInfo(serverUrl: String): PublicServerInfo? =
        withContext(Dispatchers.IO) {
            // No body means no info.
            httpGet("${serverUrl.trimEnd('/')}/System/Info/Public")?.let { parsePublicServerInfo(it) }
        }

    // ---- start -----------------------------------------------------------

    private suspend fun startService(plan: StartPlan.StartService): StartAttempt {
        // Same allow-list as applyAutostart: 1 to 64 letters, digits, dots, underscores or
        // hyphens.
        if (!plan.serviceName.matches(SAFE_SERVICE_NAME)) {
            return StartAttempt.Failed("unexpected service name") // defense in depth — never hand a weird name to elevation
        }
        // Setting the start type to demand only lets a disabled service be started; switching it
        // to auto is left to applyAutostart.
        if (plan.enableFirst) {
            val enable = if (plan.elevated) {
                // `start=` and its value stay separate arguments because sc expects a space after
                // the equals sign.
                elevated(listOf("config", plan.serviceName, "start=", "demand"))
            } else {
                listOf(SC, "config", plan.serviceName, "start=", "demand")
            }
            val cfg = exec(enable, SHORT_TIMEOUT_S)
            // A failed config stops here without trying `sc start`; access denied maps to
            // NeedsPermission so the caller can retry elevated.
            if (cfg.code != 0) return if (cfg.isAccessDenied()) StartAttempt.NeedsPermission else StartAttempt.Failed(cfg.detail())
        }
        val cmd = if (plan.elevated) elevated(listOf("start", plan.serviceName)) else listOf(SC, "start", plan.serviceName)
        return startAttemptOf(exec(cmd, START_TIMEOUT_S))
    }

    private suspend fun launchServer(plan: StartPlan.LaunchServer): StartAttempt {
        if (!exists(plan.exePath)) {
            return StartAttempt.Failed("Jellyfin is no longer where it was installed")
        }
        return try {
            // Ok means the process was handed off, not that the server has come up.
            spawn(listOf(plan.exePath, "--datadir", plan.dataDir))
            StartAttempt.Ok
        } catch (t: Throwable) {
            StartAttempt.Failed(t.message ?: t::class.simpleName ?: "")
        }
    }

    private fun elevated(scArgs: List<String>): List<String> = elevatedScCommand(scArgs)

    // ---- probe helpers ---------------------------------------------------

    private suspend fun findService(): ServiceFacts? {
        for (name in SERVICE_NAMES) {
            val query = exec(listOf(SC, "query", name), SHORT_TIMEOUT_S)
            if (query.code == 1060) continue // 1060: no such service — try the next known name
            // A failed `sc query` can still print the service's STATE block, so that output counts
            // as found too. Any other failure falls through to the next name.
            if (query.code == 0 || query.out.contains("STATE", ignoreCase = true)) {
                val qc = exec(listOf(SC, "qc", name), SHORT_TIMEOUT_S)
                val binPath = binaryPathOf(qc.out)
                return ServiceFacts(
                    name,
                    serviceStateOf(query.out),
                    startTypeOf(qc.out),
                    binPath?.let { dataDirArgOf(it) },
                )
            }
        }
        // Neither known service name exists.
        return null
    }

    private suspend fun isProcessRunning(exeName: String): Boolean {
        // /NH drops the header row. A no-match reply is a plain text line that never starts with
        // the quoted name, so it reads as not running.
        val r = exec(listOf(TASKLIST, "/FI", "IMAGENAME eq $exeName", "/NH", "/FO", "CSV"), SHORT_TIMEOUT_S)
        // CSV rows start with the quoted image name, like `"jellyfin.exe",...`.
        return r.out.lineSequence().any { it.trim().startsWith("\"$exeName\"", ignoreCase = true) }
    }

    private fun findServerExe(installFolder: String?): String? {
        val roots = mutableListOf<String>()
        installFolder?.takeIf { it.isNotBlank() }?.let { roots += it.trimEnd('\\', '/') }
        for (v in listOf("ProgramFiles", "ProgramW6432", "ProgramFiles(x86)")) {
            val pf = env(v)?.takeIf { it.isNotBlank() } ?: continue
            roots += "${pf.trimEnd('\\', '/')}\\Jellyfin\\Server"
        }
        roots += "C:\\Program Files\\Jellyfin\\Server" // last resort: the default install dir
        // Roots are tried in insertion order (registry folder, then each Program Files variable,
        // then the fixed default), and the first existing exe wins. Repeated roots are harmless.
        return roots.map { "$it\\jellyfin.exe" }.firstOrNull { exists(it) }
    }

    /** Candidate data dirs, best-first, each marked whether it looks configured. */
    private fun dataDirCandidates(serviceDataDir: String?, regDataDir: String?): List<DataDirFacts> {
        val out = mutableListOf<DataDirFacts>()
        fun add(path: String?, authoritative: Boolean) {
            // Null, blank or separator-only paths are skipped, so the list can be empty.
            val p = path?.trim()?.trimEnd('\\', '/') ?: return
            if (p.isNotEmpty()) out += DataDirFacts(p, looksConfigured(p), authoritative)
        }
        // Service and registry entries come first and are marked authoritative; the ProgramData
        // and LOCALAPPDATA guesses follow as fallbacks.
        add(serviceDataDir, true) // the service's own --datadir
        add(regDataDir, true) // the installer's registry record
        add(env("ProgramData")?.trimEnd('\\', '/')?.let { "$it\\Jellyfin\\Server" }, false)
        add(env("LOCALAPPDATA")?.trimEnd('\\', '/')?.let { "$it\\jellyfin" }, false)
        return out
    }

    // Either file alone is enough to call the directory configured.
    private fun looksConfigured(dir: String): Boolean =
        exists("$dir\\config\\system.xml") ||
            exists("$dir\\data\\jellyfin.db")

    private fun startupFolder(): String? =
        env("APPDATA")
            ?.takeIf { it.isNotBlank() }
            ?.trimEnd('\\', '/')
            ?.let { "$it\\Microsoft\\Windows\\Start Menu\\Programs\\Startup" }

    private fun startupShortcutPresent(): Boolean {
        val folder = startupFolder() ?: return false
        // Any `Jellyfin*.lnk` counts, not only the shortcut this class writes.
        return listNames(folder).any { it.startsWith("Jellyfin", ignoreCase = true) && it.endsWith(".lnk", ignoreCase = true) }
    }

    private suspend fun regValue(key: String, value: String): String? {
        val r = exec(listOf(REG, "query", key, "/v", value), SHORT_TIMEOUT_S)
        if (r.code != 0) return null
        // `    DataFolder    REG_SZ    C:\ProgramData\Jellyfin\Server` — take everything after the type.
        val line = r.out.lineSequence().map { it.trim() }
            .firstOrNull { it.startsWith(value, ignoreCase = true) && it.contains("REG_") }
            ?: return null
        // For `DataFolder    REG_SZ    C:\ProgramData\Jellyfin\Server` this yields
        // `C:\ProgramData\Jellyfin\Server`; a blank value becomes null.
        return REG_VALUE.find(line)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotBlank() }
    }

    private companion object {
        const val SC = "sc.exe"
        const val REG = "reg.exe"
        const val TASKLIST = "tasklist.exe"
        const val SERVER_EXE_NAME = "jellyfin.exe"
        const val STARTUP_SHORTCUT_NAME = "Jellyfin Server (Calrolia).lnk"

        const val INSTALL_KEY = "HKLM\\SOFTWARE\\Jellyfin\\Server"
        const val INSTALL_KEY_WOW = "HKLM\\SOFTWARE\\WOW6432Node\\Jellyfin\\Server"

        /** Known Jellyfin service names, tried in order. */
        val SERVICE_NAMES = listOf("JellyfinServer", "Jellyfin")

        /** Timeout for the quick sc/reg/tasklist/powershell calls. */
        const val SHORT_TIMEOUT_S = 10L

        /** Timeout for `sc start`. */
        const val START_TIMEOUT_S = 60L

        /** Allow-list for anything headed into an elevation. */
        val SAFE_SERVICE_NAME = Regex("^[A-Za-z0-9._-]{1,64}$")
        /**
         * Captures what follows REG_SZ or REG_EXPAND_SZ; a value of any other type, such as
         * REG_DWORD, gives no match and so null.
         */
        val REG_VALUE = Regex("REG_(?:EXPAND_)?SZ\\s+(.+)$")
    }
}
