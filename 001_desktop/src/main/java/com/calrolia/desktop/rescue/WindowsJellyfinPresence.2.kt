package com.calrolia.desktop.rescue

import java.io.BufferedReader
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
