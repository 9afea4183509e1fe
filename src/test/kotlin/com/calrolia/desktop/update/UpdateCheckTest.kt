/*
 * These tests cover the desktop update path and the local server rescue flow. A loopback HTTP
 * server serves a settable `latest.json` and a fixed installer payload. Update checks run in a
 * child JVM started with `CALROLIA_LATEST_URL` pointing at that server, and the child's printed
 * answers are compared as strings. Download tests call `DesktopUpdater` directly against the same
 * server. Rescue tests drive `ServerRescueController` through a fake probe that hands out scripted
 * start results in order and records every start and autostart plan it receives.
 */
package com.calrolia.desktop.update

import com.calrolia.desktop.rescue.AutostartAttempt
import com.calrolia.desktop.rescue.AutostartPlan
import com.calrolia.desktop.rescue.JellyfinFacts
import com.calrolia.desktop.rescue.JellyfinPresenceProbe
import com.calrolia.desktop.rescue.PublicServerInfo
import com.calrolia.desktop.rescue.RescueUi
import com.calrolia.desktop.rescue.ServerRescueController
import com.calrolia.desktop.rescue.ServiceFacts
import com.calrolia.desktop.rescue.ServiceStartType
import com.calrolia.desktop.rescue.ServiceState
import com.calrolia.desktop.rescue.StartAttempt
import com.calrolia.desktop.rescue.StartPlan
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class UpdateCheckTest {

    @Test
    fun `latest json offers a release only when it is newer and installable`() {
        // `use` stops the HTTP server even when an assertion fails, so each test leaves no
        // listener behind.
        UpdateServer().use { server ->
            server.latest = """{"windows":{"version":"2.0.0","url":"${server.url}/setup.msi","sha256":"${server.sha256}","sizeMB":0.1},"android":{}}"""
            val answers = checkInAnAppPointedAt("${server.url}/latest.json", "1.9.9", "2.0.0", "2.0.0.1")
            // The answers arrive as printed lines from the child process, so the expected values
            // are compared through `toString`.
            assertEquals(
                listOf(
                    UpdateCheck.Available(WindowsRelease("2.0.0", "${server.url}/setup.msi", server.sha256, 0.1)).toString(),
                    UpdateCheck.UpToDate.toString(),
                    UpdateCheck.UpToDate.toString(),
                ),
                answers,
            )
            // A listing without a checksum can't be verified, so it is never offered.
            assertEquals(UpdateCheck.UpToDate, DesktopUpdater.decide("1.0.0", WindowsRelease("2.0.0", "${server.url}/setup.msi", "")))
        }
    }

    @Test
    fun `a download passes only its published SHA-256, and anything refused is discarded`() = runBlocking<Unit> {
        UpdateServer().use { server ->
            fun release(sha: String, path: String = "setup.msi") = WindowsRelease("9.8.7", "${server.url}/$path", sha)

            // "ab" repeated 32 times is 64 hex characters, the length of a SHA-256 digest that
            // cannot match the served bytes. The mismatch therefore reports the digest actually
            // computed.
            val mismatch = assertIs<DownloadResult.HashMismatch>(DesktopUpdater.downloadAndVerify(release("ab".repeat(32))))
            assertEquals(server.sha256, mismatch.actual)
            // The checksum matches (in either case); what is left is the publisher's signature, which this
            // unsigned file can't carry.
            assertIs<DownloadResult.SignatureRefused>(DesktopUpdater.downloadAndVerify(release(server.sha256.uppercase())))
            // `gone.msi` has no route on the test server, so the request gets a 404, which is
            // reported as a `Failed` message.
            assertEquals("The download server returned 404.", (DesktopUpdater.downloadAndVerify(release(server.sha256, "gone.msi")) as DownloadResult.Failed).message)
            // All three downloads above were refused or failed, and none may leave a temp file
            // behind. The version 9.8.7 gives the file prefix a value that no other test uses.
            assertEquals(emptyList(), File(System.getProperty("java.io.tmpdir")).list { _, name -> name.startsWith("Calrolia-9.8.7-") }!!.toList())
        }
    }

    @Test
    fun `the installer is trusted only when validly signed by the publisher, and handed to a dev command only unpackaged`() {
        // Only the "Valid" status together with this exact subject yields `Trusted`.
        assertEquals(InstallerSignature.Verdict.Trusted, InstallerSignature.verdict(InstallerSignature.Reading("Valid", "CN=Example Software Publisher, O=Example")))
        // A "Valid" status alone is not enough: this subject, written differently and without the
        // O part, is refused.
        assertIs<InstallerSignature.Verdict.Refused>(InstallerSignature.verdict(InstallerSignature.Reading("Valid", "CN=example software publisher")))
        assertIs<InstallerSignature.Verdict.Refused>(InstallerSignature.verdict(InstallerSignature.Reading("NotSigned", null)))
        // With no reading at all, the installer is refused rather than treated as unknown.
        assertIs<InstallerSignature.Verdict.Refused>(InstallerSignature.verdict(null))

        val msi = File("setup.msi")
        // The dev command is used only when `appVersion` is null. It is trimmed and split on runs
        // of whitespace, and the installer path is appended last.
        assertEquals(listOf("bench-install", "--quiet", msi.absolutePath), DevInstaller.installerCommand(msi, " bench-install  --quiet ", appVersion = null))
        // A packaged app (version known) ignores the dev command and always runs `msiexec /i`.
        assertEquals(listOf("msiexec", "/i", msi.absolutePath), DevInstaller.installerCommand(msi, "bench-install", appVersion = "2.0.0"))
        // A blank dev command falls back to `msiexec` as well.
        assertEquals(listOf("msiexec", "/i", msi.absolutePath), DevInstaller.installerCommand(msi, "  ", appVersion = null))
    }

    @Test
    fun `a stopped disabled service is offered, permission is asked once, then it starts, answers as ours and starts with Windows`() = runBlocking<Unit> {
        // The scripted start results are used in order, so the first attempt gets
        // `NeedsPermission` and the second gets `Ok`.
        val probe = FakeProbe(
            JellyfinFacts(service = ServiceFacts("JellyfinServer", ServiceState.Stopped, ServiceStartType.Disabled)),
            starts = mutableListOf(StartAttempt.NeedsPermission, StartAttempt.Ok),
            answer = PublicServerInfo("SERVER-1", "Home", startupWizardCompleted = true),
        )
        val rescue = rescue(probe)
        rescue.check()
        val offer = assertIs<RescueUi.Offer>(rescue.state.value)
        assertTrue("Disabled" in offer.body)
        assertTrue(offer.autostartLabel != null)

        // The first attempt is not elevated and gets `NeedsPermission`. That leaves a `Problem`
        // whose action asks for permission, and the next attempt is elevated.
        rescue.startNow(withAutostart = true).join()
        assertEquals("Ask for permission and start", (rescue.state.value as RescueUi.Problem).actionLabel)
        rescue.startNow(withAutostart = true).join()

        val done = assertIs<RescueUi.Done>(rescue.state.value)
        assertNull(done.note)
        // Both plans carry `enableFirst` because the service is `Disabled`; only the elevation
        // flag differs between the two attempts.
        assertEquals(
            listOf<StartPlan>(StartPlan.StartService("JellyfinServer", enableFirst = true, elevated = false), StartPlan.StartService("JellyfinServer", enableFirst = true, elevated = true)),
            probe.started,
        )
        // Autostart is applied once, with the elevation that worked. The answering ID "SERVER-1"
        // is accepted against the stored "server-1", so the comparison ignores case.
        assertEquals(listOf<AutostartPlan>(AutostartPlan.ServiceAutomatic("JellyfinServer", elevated = true)), probe.autostarts)
    }

    @Test
    fun `another server answering is not adopted, silence is a problem, and a server elsewhere or running gets no offer`() = runBlocking<Unit> {
        val stopped = JellyfinFacts(service = ServiceFacts("JellyfinServer", ServiceState.Stopped, ServiceStartType.Manual))

        // The server answers with an ID that differs from the stored one. The result must be
        // `WrongServer`, and the autostart setting must stay untouched.
        val imposter = FakeProbe(stopped, answer = PublicServerInfo("SOMEONE-ELSE", "Their server", startupWizardCompleted = false))
        rescue(imposter).apply { check(); startNow(withAutostart = true).join() }.let { r ->
            assertTrue("Calrolia will run setup again" in assertIs<RescueUi.WrongServer>(r.state.value).adoptNote)
        }
        assertEquals(emptyList(), imposter.autostarts)

        // When no server answers after the start, the result is a `Problem` whose note says
        // autostart was left unchanged.
        val silent = FakeProbe(stopped, answer = null)
        rescue(silent).apply { check(); startNow(withAutostart = true).join() }.let { r ->
            assertTrue(assertIs<RescueUi.Problem>(r.state.value).note!!.contains("did not change the automatic-start setting"))
        }
        assertEquals(emptyList(), silent.autostarts)

        val elsewhere = FakeProbe(stopped)
        // A server that is not on this PC hides the rescue UI without ever probing, which `probes
        // == 0` confirms.
        rescue(elsewhere, onThisPc = false).apply { check() }.let { assertEquals(RescueUi.Hidden, it.state.value) }
        assertEquals(0, elsewhere.probes)

        // If the server process is already running, only a `Note` is shown, not an offer.
        rescue(FakeProbe(stopped.copy(serverProcessRunning = true))).apply { check() }.let { assertIs<RescueUi.Note>(it.state.value) }
    }

    /**
     * `sleep` is a no-op, so the settle polling runs without real waiting.
     */
    private fun rescue(probe: FakeProbe, onThisPc: Boolean = true) = ServerRescueController(
        probe,
        storedServerId = { "server-1" },
        storedServerUrl = { "http://127.0.0.1:8096" },
        serverIsOnThisPc = { onThisPc },
        sleep = {},
        settleWindowMs = 6_000,
        settlePollMs = 2_000,
    )

    private class FakeProbe(
        private val facts: JellyfinFacts,
        private val starts: MutableList<StartAttempt> = mutableListOf(StartAttempt.Ok),
        private val answer: PublicServerInfo? = null,
    ) : JellyfinPresenceProbe {
        // `probes` counts calls to `probe()` so a test can check that no probe happened.
        var probes = 0
        val started = mutableListOf<StartPlan>()
        val autostarts = mutableListOf<AutostartPlan>()
        override suspend fun probe(): JellyfinFacts = facts.also { probes++ }
        // `removeAt(0)` throws if the controller attempts more starts than the test scripted.
        override suspend fun start(plan: StartPlan): StartAttempt = starts.removeAt(0).also { started += plan }
        override suspend fun applyAutostart(plan: AutostartPlan): AutostartAttempt = AutostartAttempt.Ok.also { autostarts += plan }
        override suspend fun publicInfo(serverUrl: String): PublicServerInfo? = answer
    }

    /** The update server on this machine: `latest.json` as set, and a small installer file. */
    private class UpdateServer : AutoCloseable {
        /**
         * The payload is 100,000 bytes cycling through 0..252, so its content is fixed across
         * runs.
         */
        private val installer = ByteArray(100_000) { (it % 253).toByte() }
        /**
         * The expected digest is computed with the updater's own `sha256Of` on a temp copy, so it
         * has the same text format as the value the updater compares against.
         */
        val sha256: String = File.createTempFile("installer", ".bin").let { f ->
            f.writeBytes(installer)
            DesktopUpdater.sha256Of(f).also { f.delete() }
        }
        @Volatile var latest = "{}"
        private val http = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/") { ex ->
                val body = when (ex.requestURI.path) {
                    "/latest.json" -> latest.toByteArray()
                    "/setup.msi" -> installer
                    else -> null
                }
                // A length of -1 tells `HttpExchange` that the 404 has no body.
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { b -> ex.responseBody.use { it.write(b) } }
                ex.close()
            }
            start()
        }
        /**
         * The URL is built from the port the server actually bound.
         */
        val url = "http://127.0.0.1:${http.address.port}"

        /**
         * `stop(0)` closes the server without waiting for open exchanges.
         */
        override fun close() = http.stop(0)
    }

    private companion object {
        /**
         * The app reads its update address once, from CALROLIA_LATEST_URL, as it starts; so the check runs in an
         * app process started with it set, and each answer comes back as one line.
         */
        fun checkInAnAppPointedAt(latestUrl: String, vararg installedVersions: String): List<String> {
            val java = File(System.getProperty("java.home"), "bin/java").path
            // The child JVM reuses this JDK and this classpath, so `UpdateCheckMain` and the
            // updater are found. Each installed version is passed as one argument.
            val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), UpdateCheckMain::class.java.name, *installedVersions)
                .apply { environment()["CALROLIA_LATEST_URL"] = latestUrl }
                .redirectErrorStream(true)
                .start()
            // stderr is merged into stdout and all output is read before `waitFor`, so a full pipe
            // cannot stall the child.
            val out = process.inputStream.bufferedReader().readLines()
            assertTrue(process.waitFor(60, TimeUnit.SECONDS))
            // On a nonzero exit, the child's whole output becomes the failure message.
            assertEquals(0, process.exitValue(), out.joinToString("\n"))
            // Only answer lines are kept, so any other output does not disturb the comparison.
            return out.filter { it.startsWith("UpToDate") || it.startsWith("Available") }
        }
    }
}

/** Runs the update check for each installed version given and prints what it says, one line each. */
object UpdateCheckMain {
    @JvmStatic
    fun main(args: Array<String>) = runBlocking { args.forEach { println(DesktopUpdater.check(it)) } }
}
