package com.calrolia.desktop.rescue

import java.io.BufferedReader
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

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
            if (!osName.startsWith("Windows", ignoreCase = true)) return@withContext JellyfinFacts(serverProcessRunning = false)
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
                    serverProcessRunning = isProcessRunning(SERVER_EXE_NAME),
                    serverExe = findServerExe(regInstall),
                    dataDirs = dataDirCandidates(service?.dataDir, regData),
                    autostartShortcutPresent = startupShortcutPresent(),
                )
            } catch (t: Throwable) {
                // Anything that throws becomes a diagnosis message, not a crash.
                JellyfinFacts(probeFailure = t.message ?: t::class.simpleName ?: "probe failed")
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
                    autostartAttemptOf(exec(cmd, if (plan.elevated) START_TIMEOUT_S else SHORT_TIMEOUT_S))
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
            val cfg = exec(enable, if (plan.elevated) START_TIMEOUT_S else SHORT_TIMEOUT_S)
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

        /** Timeout for `sc start` and for elevated `sc config`, which waits on the elevation prompt. */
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

/** `ERROR_SERVICE_DOES_NOT_EXIST`: the service is not installed. */
internal const val ERR_NO_SUCH_SERVICE = 1060
/**
 * ERROR_SERVICE_ALREADY_RUNNING.
 */
internal const val ERR_ALREADY_RUNNING = 1056
/**
 * ERROR_ACCESS_DENIED.
 */
internal const val ERR_ACCESS_DENIED = 5

/**
 * Exit code of the elevated command when it ran but Windows reported no exit code for it,
 * or when the elevation failed without a usable Win32 error code.
 */
internal const val ERR_ELEVATED_UNOBSERVED = 259

private val PROBE_JSON = Json { ignoreUnknownKeys = true }

/** The shell used for the elevated `sc.exe` call (Start-Process -Verb RunAs). */
internal const val POWERSHELL = "powershell.exe"

internal const val ELEVATED_UNOBSERVED_NOTE =
    "Windows ran the command but did not report how it ended, so Calrolia cannot say it worked"

/** What sc.exe's exit code means for a start. */
internal fun startAttemptOf(result: ExecResult): StartAttempt = when {
    result.code == 0 -> StartAttempt.Ok
    // 1056 is not a failure: the service is already running.
    result.code == ERR_ALREADY_RUNNING -> StartAttempt.Ok
    // Checked after codes 0 and 1056, so only a real failure asks for permission.
    result.isAccessDenied() -> StartAttempt.NeedsPermission
    else -> StartAttempt.Failed(result.detail())
}

/** What the autostart command's exit code means. 1056 is not treated as success here. */
internal fun autostartAttemptOf(result: ExecResult): AutostartAttempt = when {
    result.code == 0 -> AutostartAttempt.Ok
    result.isAccessDenied() -> AutostartAttempt.NeedsPermission
    else -> AutostartAttempt.Failed(result.detail())
}

/**
 * Pure: reads the server's public info from the fetched body. Field names are matched
 * case-insensitively and unknown fields are ignored; malformed JSON yields null.
 */
internal fun parsePublicServerInfo(body: String): PublicServerInfo? = runCatching {
    // A body that is valid JSON but not an object throws here and so also yields null.
    val obj = PROBE_JSON.parseToJsonElement(body).jsonObject
    fun field(name: String): JsonPrimitive? =
        obj.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value as? JsonPrimitive
    PublicServerInfo(
        id = field("Id")?.contentOrNull,
        serverName = field("ServerName")?.contentOrNull,
        startupWizardCompleted = field("StartupWizardCompleted")?.booleanOrNull,
    )
}.getOrNull()

/**
 * Pure: the powershell command that runs `sc.exe` with [scArgs] under elevation
 * (Start-Process -Verb RunAs) and exits with sc.exe's own exit code.
 *
 * Each argument is passed as a single-quoted literal element of an array (see [psQuote]).
 *
 * Two failures of the elevation itself are reported as exit codes too:
 *   - Start-Process throws: the Win32 error code of the exception is used, or
 *     [ERR_ELEVATED_UNOBSERVED] when there is none.
 *   - Windows returns no process or no exit code: [ERR_ELEVATED_UNOBSERVED].
 */
internal fun elevatedScCommand(scArgs: List<String>): List<String> {
    // Example: listOf("start", "x") gives 'start','x', the body of the @( ) array below.
    val argList = scArgs.joinToString(",") { psQuote(it) }
    // One line of script; the pieces are concatenated without separators.
    val script = listOf(
        "\$ErrorActionPreference='Stop'; try { \$p = Start-Process -FilePath 'sc.exe' -ArgumentList @(",
        "$argList",
        ") -Verb RunAs -PassThru -Wait } ",
        "catch { \$e = \$_.Exception; if (\$e.InnerException -is [System.ComponentModel.Win32Exception]) { \$e = \$e.InnerException }; ",
        "\$c = $ERR_ELEVATED_UNOBSERVED; if (\$e -is [System.ComponentModel.Win32Exception]) { \$c = \$e.NativeErrorCode }; ",
        "if (\$c -eq 0) { \$c = $ERR_ELEVATED_UNOBSERVED }; ",
        "Write-Output ('the elevated command did not run: ' + \$e.Message); exit \$c }; ",
        "if (\$null -eq \$p -or \$null -eq \$p.ExitCode) { ",
        "Write-Output ${psQuote(ELEVATED_UNOBSERVED_NOTE)}; exit $ERR_ELEVATED_UNOBSERVED }; ",
        "Write-Output ('sc.exe exit code ' + \$p.ExitCode); exit \$p.ExitCode",
    ).joinToString("")
    // -NoProfile keeps profile scripts from running first; -NonInteractive keeps the shell from
    // waiting on a prompt.
    return listOf(POWERSHELL, "-NoProfile", "-NonInteractive", "-Command", script)
}

/**
 * Pure: the service state from `sc query` output. The numeric STATE code is preferred;
 * without it, the state words are looked for.
 */
internal fun serviceStateOf(scQueryOutput: String): ServiceState {
    // Word boundaries keep STATE inside a longer name such as SERVICE_STATE from matching.
    val code = Regex("""\bSTATE\b\s*:\s*(\d+)""").find(scQueryOutput)
        ?.groupValues?.getOrNull(1)?.toIntOrNull()
    if (code != null) {
        return when (code) {
            4 -> ServiceState.Running // RUNNING
            2 -> ServiceState.Starting // START_PENDING
            3 -> ServiceState.Stopping // STOP_PENDING
            1 -> ServiceState.Stopped // STOPPED
            else -> ServiceState.Unknown
        }
    }
    // No STATE code: fall back on the word.
    val upper = scQueryOutput.uppercase()
    // The first match wins, so the pending words are checked before RUNNING and STOPPED.
    return when {
        "START_PENDING" in upper -> ServiceState.Starting
        "STOP_PENDING" in upper -> ServiceState.Stopping
        "RUNNING" in upper -> ServiceState.Running
        "STOPPED" in upper -> ServiceState.Stopped
        else -> ServiceState.Unknown
    }
}

/**
 * Pure. sc.exe qc prints the start type as `START_TYPE  : 2  AUTO_START`.
 */
internal fun startTypeOf(scQcOutput: String): ServiceStartType {
    val code = Regex("""\bSTART_TYPE\b\s*:\s*(\d+)""").find(scQcOutput)
        ?.groupValues?.getOrNull(1)?.toIntOrNull()
    if (code != null) {
        return when (code) {
            // Boot and system start are counted as automatic: both start without a user.
            2, 0, 1 -> ServiceStartType.Automatic // AUTO_START, BOOT_START, SYSTEM_START
            3 -> ServiceStartType.Manual          // DEMAND_START
            4 -> ServiceStartType.Disabled
            else -> ServiceStartType.Unknown
        }
    }
    val upper = scQcOutput.uppercase()
    // The first match wins, so DISABLED is checked before the start words.
    return when {
        "DISABLED" in upper -> ServiceStartType.Disabled
        "DEMAND_START" in upper -> ServiceStartType.Manual
        "AUTO_START" in upper -> ServiceStartType.Automatic
        else -> ServiceStartType.Unknown
    }
}

/**
 * Pure. The BINARY_PATH_NAME of a qc block, trimmed; null when absent or empty.
 */
internal fun binaryPathOf(scQcOutput: String): String? =
    Regex("""\bBINARY_PATH_NAME\b\s*:\s*(.+)""")
        .find(scQcOutput)?.groupValues?.getOrNull(1)?.trim()?.takeIf { it.isNotEmpty() }

/**
 * Pure. The data directory given by `--datadir` or `-d` on a command line, quoted or not,
 * without trailing slashes; null when there is none.
 */
internal fun dataDirArgOf(commandLine: String): String? {
    val m = Regex("""(?:--datadir|-d)\s+(?:"([^"]+)"|(\S+))""").find(commandLine) ?: return null
    val groups = m.groupValues
    // Kotlin gives an empty string for a group that did not match, so an empty group 1 means the
    // unquoted form matched. Example: -d "C:\data\" gives C:\data\ here.
    val raw = groups.getOrNull(1)?.takeIf { it.isNotEmpty() } ?: groups.getOrNull(2)
    // C:\data\ becomes C:\data; a value made only of slashes becomes null.
    return raw?.trim()?.trimEnd('\\', '/')?.takeIf { it.isNotEmpty() }
}

/**
 * Pure: [value] as a single-quoted PowerShell string literal. Nothing expands inside single
 * quotes; the only escape needed is the single quote itself, which is doubled (`'` -> `''`).
 */
internal fun psQuote(value: String): String = "'" + value.replace("'", "''") + "'"

/**
 * Runs [command] and waits up to [timeoutSeconds]. stdout and stderr are drained
 * concurrently with the wait so a full pipe cannot block the child.
 *
 * On timeout the child is killed forcibly and the code is -1; a command that cannot be
 * started also yields -1, with the error in stderr.
 */
internal suspend fun runCommand(command: List<String>, timeoutSeconds: Long): ExecResult = withContext(Dispatchers.IO) {
    try {
        // stdout and stderr stay separate so ExecResult can keep them apart.
        val proc = ProcessBuilder(command).redirectErrorStream(false).start()
        val out = StringBuilder()
        val err = StringBuilder()
        // Both readers must be draining before waitFor; if the child fills a pipe buffer nobody
        // reads, it blocks and the wait runs to the timeout.
        val tOut = drainInto(proc.inputStream.reader().buffered(), out)
        val tErr = drainInto(proc.errorStream.reader().buffered(), err)
        val finished = proc.waitFor(timeoutSeconds, TimeUnit.SECONDS)
        if (!finished) {
            proc.destroyForcibly()
            // Joins are bounded to one second so a reader left stuck on a killed child's stream
            // cannot hold this call.
            tOut.join(1_000); tErr.join(1_000)
            return@withContext ExecResult(-1, snapshot(out), snapshot(err))
        }
        tOut.join(1_000); tErr.join(1_000)
        ExecResult(proc.exitValue(), snapshot(out), snapshot(err))
    } catch (t: Throwable) {
        // The message, or failing that the exception's class name.
        ExecResult(-1, "", t.message ?: t::class.simpleName.orEmpty())
    }
}

/**
 * A drain thread may still be appending after its join timed out, so reads take the same lock the
 * appends do.
 */
private fun snapshot(sink: StringBuilder): String = synchronized(sink) { sink.toString() }

/**
 * Copies [reader] line by line into [sink] on a daemon thread, which is returned started.
 */
private fun drainInto(reader: BufferedReader, sink: StringBuilder): Thread =
    Thread { reader.useLines { lines -> lines.forEach { line -> synchronized(sink) { sink.append(line).append('\n') } } } }
        .apply { isDaemon = true; start() }

/**
 * Starts a command with its output discarded and does not wait for it.
 */
internal suspend fun spawnDetached(command: List<String>) {
    // A command that cannot be started throws out of this function; nothing here catches it.
    withContext(Dispatchers.IO) {
        ProcessBuilder(command)
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()
            // Not waited on.
    }
}

/** Any failure — refused, timed out, a non-2xx — is the same answer to a caller: null. */
internal suspend fun fetchBody(url: String): String? = withContext(Dispatchers.IO) {
    // A malformed URL yields null before any connection is opened.
    val u = runCatching { URL(url) }.getOrNull() ?: return@withContext null
    try {
        val connection = u.openConnection() as HttpURLConnection
        connection.connectTimeout = 3_000
        connection.readTimeout = 3_000
        connection.requestMethod = "GET"
        // A redirect is not followed; its 3xx code falls outside 200..299 and yields null.
        connection.instanceFollowRedirects = false
        try {
            // Reading responseCode throws on a refused or timed-out connection; the outer catch
            // turns that into null.
            if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else null
        } finally {
            connection.disconnect()
        }
    } catch (e: Throwable) {
        null
    }
}
