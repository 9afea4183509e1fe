/*
 * Tests the desktop PC-host operations: running commands with a timeout and with elevation, making
 * folders and UTF-8 files, checking ports and the LAN address, and a dev stub host that answers
 * from a folder. It also checks how the relaunch command is built after a backend change, and
 * server rescue driven by scripted sc.exe, reg.exe and tasklist.exe output. The exec tests run
 * real `sh -c` scripts, so they need a POSIX shell. Rescue tests send every command through
 * WindowsAnswers, which answers by prefix in order and records each run, so the assertions can
 * check the exact elevated argument lists.
 */
package com.calrolia.desktop.pchost

import com.calrolia.desktop.BackendRestart
import com.calrolia.desktop.TestHome
import com.calrolia.desktop.deps
import com.calrolia.desktop.isHubUrl
import com.calrolia.desktop.rescue.ExecResult
import com.calrolia.desktop.rescue.RescueUi
import com.calrolia.desktop.rescue.ServerRescueController
import com.calrolia.desktop.rescue.WindowsJellyfinPresence
import com.calrolia.desktop.rescue.fetchBody
import com.calrolia.desktop.rescueServerId
import com.calrolia.desktop.rescueServerUrl
import com.calrolia.tv.setup.pchost.PcExecOutcome
import com.calrolia.tv.setup.pchost.PcIoAnswer
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * Tests that touch the file system work in temp directories that are deleted in finally blocks, so
 * a failed assertion still cleans up.
 */
class PcHostTest {
    /** Nothing in the program builds the host yet; this is its own default, which reads the dev stub from the environment (unset here). */
    private val host = DesktopPcHostOps()

    /**
     * Wraps a script as the argument list for `sh -c`, so the shell interprets pipes and redirects
     * instead of receiving them as literal arguments.
     */
    private fun sh(script: String) = listOf("sh", "-c", script)

    // ── PC-host operations ──────────────────────────────────────────────

    @Test
    fun `a command gives its exit code and both outputs, a slow one is killed with -1, a missing one never starts`() = runBlocking<Unit> {
        // 200 kB on stderr would fill an undrained pipe and hang the run.
        val ran = host.exec(sh("echo out; head -c 200000 /dev/zero | tr '\\0' e >&2; echo >&2; exit 7"), 20)
        // The script's own exit status, 7, comes back unchanged as the code.
        assertEquals(7, ran.code)
        // Stdout holds only the echo; none of the stderr traffic leaks into it.
        assertEquals("out\n", ran.out)
        // 200,000 'e' characters from tr plus the newline of the bare `echo >&2` make 200,001,
        // which proves stderr was read to the end rather than cut short.
        assertEquals(200_001, ran.err.length)

        // A 1-second limit against a 30-second sleep; `exec` replaces the shell, so killing the
        // process also ends the sleep.
        val slow = host.exec(sh("echo started; exec sleep 30"), 1)
        // After a kill on timeout the code is -1, but the output written before the kill
        // ("started\n") is still returned.
        assertEquals(PcExecOutcome(-1, "started\n", ""), slow)

        // A path that does not exist fails at process start, so there is no exit code; notStarted
        // marks this case and err carries the start error text.
        val missing = host.exec(listOf("/nonexistent/jellyfin.exe", "--datadir", "x"), 5)
        assertTrue(missing.notStarted)
        assertTrue(missing.err.isNotEmpty())
    }

    @Test
    fun `a declined elevation prompt gives -3 and keeps what was said, while other outcomes keep their code`() = runBlocking<Unit> {
        // What `Start-Process -Verb RunAs` prints when the person answers No.
        val declined = host.execElevated(
            sh("echo 'Start-Process : This command cannot be run due to the error: The operation was canceled by the user.' >&2; exit 1"),
            10,
        )
        // A nonzero exit with cancellation text on stderr becomes -3, and err keeps the text so it
        // can be shown.
        assertEquals(-3, declined.code)
        assertTrue("canceled by the user" in declined.err)

        // "Access is denied" keeps its own exit code 5, so the mapping to -3 depends on the
        // cancellation text, not on any failure.
        assertEquals(5, host.execElevated(sh("echo 'Access is denied.' >&2; exit 5"), 10).code)
        assertEquals(0, host.execElevated(sh("echo done"), 10).code)
        // An elevated command that cannot start gives -2, unlike exec, which reports the same case
        // through notStarted.
        assertEquals(-2, host.execElevated(listOf("/nonexistent/powershell.exe"), 10).code)
    }

    @Test
    fun `folders and UTF-8 text files are made with their parents, again without harm, and a file in the way is a failure`() = runBlocking<Unit> {
        val root = Files.createTempDirectory("pchost").toFile()
        try {
            val dir = File(root, "Jellyfin/Server/config")
            // Creates all three nested folders in one call.
            assertEquals(PcIoAnswer.Ok, host.createDirectory(dir.path))
            assertTrue(dir.isDirectory)
            // A second call on a folder that already exists still answers Ok.
            assertEquals(PcIoAnswer.Ok, host.createDirectory(dir.path))

            val file = File(root, "media/Films/system.xml")
            assertEquals(PcIoAnswer.Ok, host.writeTextFile(file.path, "a much longer first version"))
            // A shorter second write must replace the file, not overwrite it in place: any
            // leftover tail of the longer first version would break the comparison below.
            assertEquals(PcIoAnswer.Ok, host.writeTextFile(file.path, "Café ünd 映画"))
            // Reading back as UTF-8 checks that the accented and CJK characters survive as
            // multi-byte UTF-8 rather than going through a platform default charset.
            assertEquals("Café ünd 映画", file.readText(Charsets.UTF_8))

            // A regular file where a parent folder is needed makes both operations return Failed
            // instead of throwing.
            assertIs<PcIoAnswer.Failed>(host.createDirectory(File(file, "sub").path))
            assertIs<PcIoAnswer.Failed>(host.writeTextFile(File(file, "sub/x.txt").path, "x"))
        } finally {
            root.deleteRecursively()
        }
    }

    @Test
    fun `a port is taken while anything listens on it, even on loopback only, and free again after`() = runBlocking<Unit> {
        val port = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { taken ->
            assertFalse(host.isPortFree(taken.localPort))
            taken.localPort
        }
        // `use` has closed the socket by now, so the same port must read as free.
        assertTrue(host.isPortFree(port))
    }

    @Test
    fun `the LAN address is a site-local IPv4 of an up interface, or none when there is no such address`() = runBlocking<Unit> {
        // Builds the expected set from the same JDK interface list, so the test holds on machines
        // with none, one or several LAN addresses.
        val siteLocal = NetworkInterface.getNetworkInterfaces().toList()
            .filter { it.isUp && !it.isLoopback }
            .flatMap { it.inetAddresses.toList() }
            .filter { it is Inet4Address && it.isSiteLocalAddress }
            .map { it.hostAddress }
        val answer = host.lanAddress()
        // With several candidates any one of them passes; with none, the host must answer null.
        if (siteLocal.isEmpty()) assertNull(answer) else assertTrue(answer in siteLocal, "$answer not in $siteLocal")
    }

    @Test
    fun `the dev stub host answers from its folder - command scripts, a drive tree, taken ports and the LAN address`() = runBlocking<Unit> {
        val stub = Files.createTempDirectory("pchost-stub").toFile()
        try {
            // The stub command echoes its arguments, so the exec below shows that "sc.exe"
            // resolves to sc.cmd in the stub folder and that the remaining arguments pass through.
            File(stub, "sc.cmd").apply { writeText("#!/bin/sh\necho \"stub sc $*\"\n"); setExecutable(true) }
            // One port per line; the line "not a port" is skipped and " 8920 " counts after
            // trimming, so 8096 and 8920 are taken and 8097 is free.
            File(stub, "ports-taken.txt").writeText("8096\nnot a port\n 8920 \n")
            // Surrounding whitespace and the newline are trimmed from the LAN address.
            File(stub, "lan.txt").writeText(" 192.168.1.20\n")
            // stubFromEnvironment takes a lookup function instead of reading the real environment,
            // so the test hands it the folder path directly.
            val stubbed = DesktopPcHostOps(DesktopPcHostOps.stubFromEnvironment { stub.path })

            assertEquals(PcExecOutcome(0, "stub sc query JellyfinServer\n", ""), stubbed.exec(listOf("sc.exe", "query", "JellyfinServer"), 10))
            // A Windows path maps under root/<drive letter>/, and each backslash becomes a folder
            // separator.
            assertEquals(PcIoAnswer.Ok, stubbed.writeTextFile("C:\\ProgramData\\Jellyfin\\Server\\config\\network.xml", "<x/>"))
            assertEquals("<x/>", File(stub, "root/C/ProgramData/Jellyfin/Server/config/network.xml").readText())
            assertEquals(PcIoAnswer.Ok, stubbed.createDirectory("D:\\Media\\Films"))
            assertTrue(File(stub, "root/D/Media/Films").isDirectory)
            assertEquals(listOf(false, false, true), listOf(8096, 8920, 8097).map { stubbed.isPortFree(it) })
            assertEquals("192.168.1.20", stubbed.lanAddress())

            // A blank value and a path to a folder that does not exist both give null, so the stub
            // is used only when its folder exists.
            assertNull(DesktopPcHostOps.stubFromEnvironment { " " })
            assertNull(DesktopPcHostOps.stubFromEnvironment { File(stub, "missing").path })
        } finally {
            stub.deleteRecursively()
        }
    }

    // ── Relaunch after a backend change ─────────────────────────────────

    @Test
    fun `a relaunch runs the installed launcher, else this JVM's java on its class path, and with neither does not relaunch`() {
        // When an installed launcher path is given, it is the whole command; java home and class
        // path are not used.
        assertEquals(listOf("C:\\Program Files\\Calrolia\\Calrolia.exe"), BackendRestart.relaunchCommand("C:\\Program Files\\Calrolia\\Calrolia.exe", "/opt/jdk", "app.jar"))
        // Without a launcher and with windows = true, the command starts with java.exe under the
        // given java home.
        assertTrue(BackendRestart.relaunchCommand(null, "C:\\jdk", "app.jar", windows = true)!!.first().endsWith("java.exe"))
        // A blank launcher path counts as none, and with an empty class path there is nothing to
        // relaunch.
        assertNull(BackendRestart.relaunchCommand(" ", "/opt/jdk", ""))
        // Without a java home there is nothing to run, so the answer is null.
        assertNull(BackendRestart.relaunchCommand(null, null, "app.jar"))
        // The class it relaunches is the program's own entry point.
        Class.forName(BackendRestart.MAIN_CLASS, false, javaClass.classLoader).getMethod("main", Array<String>::class.java)

        // The command this JVM builds starts a JVM on the same class path (with a harmless main in place of the app).
        val command = BackendRestart.relaunchCommand(
            appPath = System.getProperty("jpackage.app-path"),
            javaHome = System.getProperty("java.home"),
            classPath = System.getProperty("java.class.path"),
            mainClass = RelaunchProbe::class.java.name,
        )!!
        // Merging stderr into stdout lets one readText drain everything, and a JVM start error
        // then shows up in the assertion message.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        val out = process.inputStream.bufferedReader().readText()
        // readText returns only at end of stream; waitFor with a bound keeps a stuck child from
        // hanging the build.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS))
        assertTrue("relaunched" in out.lines(), out)
    }

    // ── Server rescue through the Windows probe, on sc.exe / reg.exe / tasklist.exe output ──

    @Test
    fun `a stopped disabled service is enabled after permission, a declined prompt is reported, then it starts, answers as ours and starts with Windows`() = runBlocking<Unit> {
        // Signing in fills deps.setup, which storedServerId and storedServerUrl read.
        assertTrue(TestHome.signIn())
        // Prefixes are matched in order. The unelevated `sc.exe config` answers 5 with "Access is
        // denied", which pushes the controller toward asking for permission.
        val windows = WindowsAnswers(
            "sc.exe query JellyfinServer" to ExecResult(0, SC_QUERY_STOPPED, ""),
            "sc.exe qc JellyfinServer" to ExecResult(0, SC_QC_DISABLED, ""),
            "sc.exe config JellyfinServer start= demand" to ExecResult(5, "[SC] ChangeServiceConfig FAILED 5:\n\nAccess is denied.\n", ""),
            "reg.exe" to ExecResult(1, "", "ERROR: The system was unable to find the specified registry key or value.\n"),
            "tasklist.exe" to ExecResult(0, "INFO: No tasks are running which match the specified criteria.\n", ""),
        )
        // As buildDeps joins it, with the Windows tools answered here and the server coming up after two polls.
        var polls = 0
        val sleeps = mutableListOf<Long>()
        val rescue = ServerRescueController(
            WindowsJellyfinPresence(exec = windows::run, osName = "Windows 11", env = { null }, exists = { false }, httpGet = { if (++polls <= 2) null else fetchBody(it) }),
            storedServerId = { rescueServerId(deps.setup) },
            storedServerUrl = { rescueServerUrl(deps.setup) },
            serverIsOnThisPc = { url -> isHubUrl(url, deps.hub) },
            sleep = { sleeps += it },
        )
        // A stopped service whose start type is DISABLED leads to an Offer.
        rescue.check()
        assertIs<RescueUi.Offer>(rescue.state.value)
        // The first attempt runs config without elevation, gets access denied and asks for
        // permission; no elevated run is recorded yet.
        rescue.startNow(withAutostart = true).join()
        assertEquals("Ask for permission and start", (rescue.state.value as RescueUi.Problem).actionLabel)

        // Any later elevated sc.exe returns this declined result until it is replaced.
        windows.elevated = ExecResult(1223, "the elevated command did not run: This command cannot be run due to the error: The operation was canceled by the user.\n", "")
        rescue.startNow(withAutostart = true).join()
        val declined = assertIs<RescueUi.Problem>(rescue.state.value)
        // The body is the elevated output without its trailing newline, prefixed with "Windows
        // reported: ".
        assertEquals("Windows reported: the elevated command did not run: This command cannot be run due to the error: The operation was canceled by the user.", declined.body)

        windows.elevated = ExecResult(0, "sc.exe exit code 0\n", "")
        rescue.startNow(withAutostart = true).join()
        val done = assertIs<RescueUi.Done>(rescue.state.value)
        assertEquals("Jellyfin is running again.", done.headline)
        assertNull(done.note)
        // Two 2,000 ms waits, one for each null poll before the third one answers.
        assertEquals(listOf(2_000L, 2_000L), sleeps)
        // The first config comes from the declined attempt, because run records it before
        // returning; the final `start= auto` follows from withAutostart = true.
        assertEquals(
            listOf("'config','JellyfinServer','start=','demand'", "'config','JellyfinServer','start=','demand'", "'start','JellyfinServer'", "'config','JellyfinServer','start=','auto'"),
            windows.elevatedRuns,
        )
    }

    @Test
    fun `without a service the installed server is launched on its registry data folder with a logon shortcut, and a tasklist row means it already runs`() = runBlocking<Unit> {
        // The service query fails, so the probe goes on to the registry. The two specific reg.exe
        // keys come before the catch-all "reg.exe", because the first matching prefix wins.
        val windows = WindowsAnswers(
            "sc.exe query" to ExecResult(1060, "[SC] EnumQueryServicesStatus:OpenService FAILED 1060:\n\nThe specified service does not exist as an installed service.\n", ""),
            "reg.exe query HKLM\\SOFTWARE\\Jellyfin\\Server /v InstallFolder" to ExecResult(0, "\nHKEY_LOCAL_MACHINE\\SOFTWARE\\Jellyfin\\Server\n    InstallFolder    REG_SZ    D:\\Apps\\Jellyfin\\Server\n\n", ""),
            "reg.exe query HKLM\\SOFTWARE\\Jellyfin\\Server /v DataFolder" to ExecResult(0, "\nHKEY_LOCAL_MACHINE\\SOFTWARE\\Jellyfin\\Server\n    DataFolder    REG_SZ    D:\\Jellyfin Data\n\n", ""),
            "reg.exe" to ExecResult(1, "", "ERROR: The system was unable to find the specified registry key or value.\n"),
            "tasklist.exe" to ExecResult(0, "INFO: No tasks are running which match the specified criteria.\n", ""),
            "powershell.exe" to ExecResult(0, "", ""),
        )
        val spawned = mutableListOf<List<String>>()
        // The APPDATA value holds an apostrophe, which tests the quoting inside the generated
        // PowerShell shortcut script.
        val env = mapOf("ProgramData" to "C:\\ProgramData", "APPDATA" to "C:\\Users\\Sean O'Brien\\AppData\\Roaming")
        val probe = WindowsJellyfinPresence(
            exec = windows::run,
            spawn = { spawned += it },
            osName = "Windows 10",
            env = env::get,
            exists = { it in setOf("D:\\Apps\\Jellyfin\\Server\\jellyfin.exe", "D:\\Jellyfin Data\\data\\jellyfin.db") },
            listNames = { listOf("desktop.ini") },
            httpGet = { """{"LocalAddress":"http://192.168.1.20:8096","ServerName":"DESKTOP-7","Version":"10.10.7","ProductName":"Jellyfin Server","Id":"4f1c0e2a9b7d4c51a3e6f0d2b8c9a711","StartupWizardCompleted":true}""" },
        )
        val rescue = ServerRescueController(probe, storedServerId = { null }, storedServerUrl = { null }, serverIsOnThisPc = { true }, sleep = {})
        rescue.check()
        assertEquals("Also start Jellyfin when you sign in to Windows", assertIs<RescueUi.Offer>(rescue.state.value).autostartLabel)
        rescue.startNow(withAutostart = true).join()

        assertEquals("Jellyfin is running.", assertIs<RescueUi.Done>(rescue.state.value).headline)
        // Exactly one launch: the install folder's jellyfin.exe with --datadir set to the registry
        // DataFolder. The space in the path stays inside one argument.
        assertEquals(listOf(listOf("D:\\Apps\\Jellyfin\\Server\\jellyfin.exe", "--datadir", "D:\\Jellyfin Data")), spawned)
        // The only non-elevated PowerShell run is the shortcut script, which is the last argument.
        val shortcut = windows.runs.single { it.first() == "powershell.exe" }.last()
        // Inside a PowerShell single-quoted string the apostrophe is doubled, and the shortcut
        // goes into the roaming Startup folder.
        assertTrue("CreateShortcut('C:\\Users\\Sean O''Brien\\AppData\\Roaming\\Microsoft\\Windows\\Start Menu\\Programs\\Startup" in shortcut, shortcut)
        // The data folder contains a space, so it is wrapped in double quotes inside the Arguments
        // string.
        assertTrue("\$s.Arguments = '--datadir \"D:\\Jellyfin Data\"'" in shortcut, shortcut)

        // Inserting at index 0 puts this answer ahead of the empty tasklist answer. A row naming
        // jellyfin.exe makes check report a server that is already running.
        windows.answers.add(0, "tasklist.exe" to ExecResult(0, "\"jellyfin.exe\",\"7412\",\"Console\",\"1\",\"312,480 K\"\n", ""))
        rescue.check()
        assertEquals("Jellyfin is running on this PC.", assertIs<RescueUi.Note>(rescue.state.value).headline)
    }

    /**
     * The Windows tools as the probe's runner sees them: the first answer whose key starts the command line wins;
     * an elevated `sc.exe` (PowerShell `Start-Process -Verb RunAs`) answers [elevated] and records its argument list.
     */
    private class WindowsAnswers(vararg answers: Pair<String, ExecResult>) {
        /**
         * Mutable, so a test can put an override in front of an existing answer.
         */
        val answers = answers.toMutableList()
        /**
         * Elevated runs succeed unless a test replaces this value.
         */
        var elevated = ExecResult(0, "sc.exe exit code 0\n", "")
        /**
         * Records every command, elevated ones included, in call order.
         */
        val runs = mutableListOf<List<String>>()
        /**
         * Records only the text between "-ArgumentList @(" and the next ")" of each elevated
         * script.
         */
        val elevatedRuns = mutableListOf<String>()

        fun run(command: List<String>, @Suppress("UNUSED_PARAMETER") seconds: Long): ExecResult {
            runs += command
            val script = command.last()
            // Elevation is recognised by powershell.exe plus "-Verb RunAs" in the script; other
            // PowerShell scripts, such as the shortcut, fall through to the prefix table.
            if (command.first() == "powershell.exe" && "-Verb RunAs" in script) {
                elevatedRuns += script.substringAfter("-ArgumentList @(").substringBefore(")")
                return elevated
            }
            // Joined with spaces, so a key like "reg.exe" matches every reg.exe call, while longer
            // keys single out one query.
            val line = command.joinToString(" ")
            // A command with no scripted answer throws, so the test fails as soon as anything
            // unexpected runs.
            return answers.firstOrNull { line.startsWith(it.first) }?.second ?: error("unexpected command: $line")
        }
    }

    private companion object {
        /**
         * trimIndent drops the blank first and last lines and the shared indent. The second blank
         * line stays, so the text opens with an empty line; the appended "\n" restores the final
         * line break.
         */
        val SC_QUERY_STOPPED = """

            SERVICE_NAME: JellyfinServer
                    TYPE               : 10  WIN32_OWN_PROCESS
                    STATE              : 1  STOPPED
                    WIN32_EXIT_CODE    : 1077  (0x435)
                    SERVICE_EXIT_CODE  : 0  (0x0)
                    CHECKPOINT         : 0x0
                    WAIT_HINT          : 0x0
        """.trimIndent() + "\n"

        /**
         * A raw string, so the backslashes in BINARY_PATH_NAME are literal, as sc.exe prints them.
         */
        val SC_QC_DISABLED = """
            [SC] QueryServiceConfig SUCCESS

            SERVICE_NAME: JellyfinServer
                    TYPE               : 10  WIN32_OWN_PROCESS
                    START_TYPE         : 4   DISABLED
                    ERROR_CONTROL      : 1   NORMAL
                    BINARY_PATH_NAME   : "C:\Program Files\Jellyfin\Server\jellyfin.exe" --service --datadir "C:\ProgramData\Jellyfin\Server"
                    LOAD_ORDER_GROUP   :
                    TAG                : 0
                    DISPLAY_NAME       : Jellyfin Server
                    DEPENDENCIES       :
                    SERVICE_START_NAME : LocalSystem
        """.trimIndent() + "\n"
    }
}

/** Started by the relaunch test in place of the app: says it ran. */
object RelaunchProbe {
    @JvmStatic
    fun main(args: Array<String>) = println("relaunched")
}
