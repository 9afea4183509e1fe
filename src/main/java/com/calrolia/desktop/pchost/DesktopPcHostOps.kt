package com.calrolia.desktop.pchost

import com.calrolia.tv.setup.pchost.PcExecOutcome
import com.calrolia.tv.setup.pchost.PcHostOps
import com.calrolia.tv.setup.pchost.PcIoAnswer
import java.io.BufferedReader
import java.io.File
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [PcHostOps] for the desktop, working directly on this machine:
 *
 *  - [exec] runs a process with `ProcessBuilder(command)`, drains stdout and
 *    stderr concurrently and returns the exit code with both outputs. A run
 *    that times out is killed and reported with code `-1`; a process that
 *    could not be started is reported with code `-2`.
 *  - [execElevated] runs the command the same way and then reports a
 *    declined elevation prompt (recognised by [CANCELLED_WORDS] in the
 *    output or by [ERROR_CANCELLED] as exit code) with code `-3`.
 *  - [createDirectory] / [writeTextFile] create folders and write UTF-8 text
 *    files; [isPortFree] bind-probes a port and [lanAddress] returns the first
 *    site-local IPv4 address of an up, non-loopback, non-virtual interface.
 *
 * Stub host ([STUB_ENV]): a development directory answers every channel —
 * `<command-file-name>.cmd` scripts are run in place of the named commands,
 * a `root/<drive-letter>/<windows-path>` tree stands in for the drives used
 * by [createDirectory] and [writeTextFile] (see [onDisk]), and
 * `lan.txt` / `ports-taken.txt` answer the network probes.
 */
class DesktopPcHostOps @JvmOverloads constructor(
    private val stubDir: File? = stubFromEnvironment(),
) : PcHostOps {

    // ── Commands ────────────────────────────────────────────────────────

    override suspend fun exec(command: List<String>, timeoutSeconds: Long): PcExecOutcome =
        run(resolve(command), timeoutSeconds)

    override suspend fun execElevated(command: List<String>, timeoutSeconds: Long): PcExecOutcome {
        val outcome = run(resolve(command), timeoutSeconds)
        // Successful and never-started runs pass through unchanged; any other
        // failure is checked for a declined elevation prompt.
        if (outcome.ok || outcome.notStarted) return outcome
        // Lowercased so the lowercase [CANCELLED_WORDS] match regardless of the case the tool
        // prints.
        val said = "${outcome.err}\n${outcome.out}".lowercase()
        val cancelled = CANCELLED_WORDS.any { it in said } ||
            outcome.code == ERROR_CANCELLED
        // Only the code changes; stdout and stderr are kept for the caller.
        return if (cancelled) outcome.copy(code = -3) else outcome
    }

    private suspend fun run(command: List<String>, timeoutSeconds: Long): PcExecOutcome =
        withContext(Dispatchers.IO) {
            val process = try {
                ProcessBuilder(command)
                    .redirectErrorStream(false)
                    .start()
            } catch (e: Throwable) {
                // Start failures such as a missing executable never throw to the caller; the
                // message becomes stderr.
                return@withContext PcExecOutcome(-2, "", e.message.orEmpty())
            }
            // Drain both channels concurrently: waitFor alone can deadlock on a
            // full pipe.
            val out = StringBuilder()
            val err = StringBuilder()
            val outThread = drain(process.inputStream.bufferedReader(), out)
            val errThread = drain(process.errorStream.bufferedReader(), err)
            val finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS)
            if (!finished) {
                process.destroyForcibly()
                // Bounded joins keep the partial output gathered before the kill; the reader
                // threads are daemons, so one still blocked cannot keep the JVM alive.
                outThread.join(1_000)
                errThread.join(1_000)
                return@withContext PcExecOutcome(-1, synchronized(out) { out.toString() }, synchronized(err) { err.toString() })
            }
            outThread.join(1_000)
            errThread.join(1_000)
            // exitValue() does not throw here because waitFor reported the process finished.
            PcExecOutcome(process.exitValue(), synchronized(out) { out.toString() }, synchronized(err) { err.toString() })
        }

    internal fun drain(reader: BufferedReader, sink: StringBuilder): Thread =
        Thread {
            // forEachLine closes the reader once the stream hits EOF.
            reader.forEachLine { line ->
                synchronized(sink) { sink.appendLine(line) }
            }
        }.apply { isDaemon = true }.also { it.start() }

    /** Without a stub, [command] runs as given. With one, a command whose
     *  file name (without extension) has a `<name>.cmd` script in the stub
     *  directory is run through that script with the same arguments; any
     *  other command passes through unchanged. */
    private fun resolve(command: List<String>): List<String> {
        val sandbox = stubDir ?: return command
        // An empty command is passed through unchanged.
        val first = command.firstOrNull() ?: return command
        // Only the last extension is removed, so `tool.v2.exe` looks for `tool.v2.cmd`; a name
        // without a dot is used whole.
        val stem = File(first).name.substringBeforeLast('.')
        val script = File(sandbox, "$stem.cmd")
        return if (script.isFile) listOf(script.absolutePath) + command.drop(1) else command
    }

    // ── Filesystem IO ───────────────────────────────────────────────────

    override suspend fun createDirectory(path: String): PcIoAnswer =
        withContext(Dispatchers.IO) {
            val dir = onDisk(path)
            runCatching {
                // An already existing directory counts as success; mkdirs()
                // alone would report false for it.
                if (dir.isDirectory || dir.mkdirs()) PcIoAnswer.Ok
                else PcIoAnswer.Failed("the folder could not be created")
            }.getOrElse { PcIoAnswer.Failed(it.message ?: it::class.simpleName.orEmpty()) }
        }

    override suspend fun writeTextFile(path: String, content: String): PcIoAnswer =
        withContext(Dispatchers.IO) {
            val target = onDisk(path)
            runCatching {
                target.parentFile?.mkdirs()
                // Kotlin's toByteArray() defaults to UTF-8, and any existing file is overwritten;
                // a parent that could not be created surfaces here as the exception.
                target.writeBytes(content.toByteArray())
                // The cast makes the block's type PcIoAnswer, so getOrElse can return a Failed.
                PcIoAnswer.Ok as PcIoAnswer
            }.getOrElse { PcIoAnswer.Failed(it.message ?: it::class.simpleName.orEmpty()) }
        }

    // ── Network ─────────────────────────────────────────────────────────

    override suspend fun isPortFree(port: Int): Boolean = withContext(Dispatchers.IO) {
        // Stub host: the ports listed as taken; real hosts bind-probe.
        stubDir?.let { return@withContext port !in takenPortsFromStub(it) }
        runCatching {
            // reuseAddress off, so the bind fails while another socket holds the port.
            java.net.ServerSocket().use { srv ->
                srv.reuseAddress = false
                // Binds on all local addresses. Port 0 gets an ephemeral port and reports true; an
                // out-of-range port or any other bind failure reports false.
                srv.bind(java.net.InetSocketAddress(port))
                true
            }
        }.getOrDefault(false)
    }

    override suspend fun lanAddress(): String? = withContext(Dispatchers.IO) {
        // Stub host: the address comes from lan.txt, blank meaning none.
        // Real hosts enumerate interfaces.
        stubDir?.let { sandbox ->
            return@withContext File(sandbox, "lan.txt").takeIf { it.isFile }?.readText()?.trim()?.ifEmpty { null }
        }
        runCatching {
            // Any failure while enumerating yields null instead of throwing; the first match in
            // enumeration order wins.
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback && !it.isVirtual }
                .flatMap { it.inetAddresses.toList() }
                .firstOrNull { it is Inet4Address && it.isSiteLocalAddress }
                ?.hostAddress
        }.getOrNull()
    }

    companion object {
        /** Environment variable naming the stub-host directory. */
        const val STUB_ENV = "CALROLIA_DEV_PCHOST_STUB"
        /** Windows `ERROR_CANCELLED` exit code — the language-independent
         *  signal beside [CANCELLED_WORDS]. */
        const val ERROR_CANCELLED = 1223
        /** Lowercased phrases that mark a declined elevation prompt, matched
         *  against stderr and stdout alike. */
        val CANCELLED_WORDS = listOf("canceled by the user", "cancelled by the user")

        /**
         * A blank value or a path that is not an existing directory means no stub. The lookup is a
         * parameter so the environment can be replaced.
         */
        fun stubFromEnvironment(env: (String) -> String? = System::getenv): File? =
            env(STUB_ENV)?.trim()?.takeIf { it.isNotEmpty() }?.let(::File)?.takeIf { it.isDirectory }
    }

    /** Without a stub, [path] itself. With one, the Windows path is mapped
     *  into the stub's `root/<drive letter>/` tree: the part after `X:\`, with
     *  `\` turned into the host separator. */
    internal fun onDisk(path: String): File {
        val sandbox = stubDir ?: return File(path)
        val letter = path.take(1)
        // Assumes a drive-qualified path like `C:\Tools\app\cfg.txt`, which becomes
        // `root/C/Tools/app/cfg.txt`; the letter keeps the case it was given, and the first three
        // characters are dropped whatever they are.
        val inner = path.drop(3).replace('\\', File.separatorChar)
        return File(File(File(sandbox, "root"), letter), inner)
    }

    /**
     * A missing file means no port is taken, and lines that are not integers are ignored.
     */
    private fun takenPortsFromStub(sandbox: File): Set<Int> =
        File(sandbox, "ports-taken.txt").takeIf { it.isFile }
            ?.readLines()?.mapNotNull { it.trim().toIntOrNull() }?.toSet().orEmpty()
}
