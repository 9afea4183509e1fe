package com.calrolia.desktop

import com.calrolia.desktop.remote.FunnelResult
import com.calrolia.desktop.remote.InstallResult
import com.calrolia.desktop.remote.RecordedFunnelCheck
import com.calrolia.desktop.remote.TailscaleStatus
import com.calrolia.desktop.remote.UpResult
import com.calrolia.desktop.remote.tailscale.TailscaleCli
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import stubs.controlplane.ControlPlaneStandIn
import stubs.jellyfin.JellyfinStandIn

/**
 * The home the tests share: a Jellyfin stand-in over a few small media files, the control-plane stand-in on
 * the free port the pom reserves and hands the app (CALROLIA_CONTROL_PLANE_URL), and `deps` signed in to the server through the
 * wizard's own sign-in. The profile folder is target/test-home (user.home in the pom).
 */
object TestHome {
    val media: File = File(System.getProperty("user.home"), "media").apply {
        val film = File(this, "Movies/Clip (2024)/Clip (2024).mp4")
        if (!film.isFile) {
            film.parentFile.mkdirs()
            film.writeBytes(ByteArray(200_000) { (it % 251).toByte() })
            File(film.parentFile, "Clip (2024).en.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\nHello\n")
            File(this, "Shows/Pilot Show/Season 1").mkdirs()
            for (n in 1..2) File(this, "Shows/Pilot Show/Season 1/Pilot Show S01E0$n.mp4").writeBytes(ByteArray(50_000))
        }
    }

    val jellyfin: JellyfinStandIn = JellyfinStandIn(media, admin = "admin" to "admin").start()

    val controlPlane: ControlPlaneStandIn = ControlPlaneStandIn(log = {}).start(System.getProperty("calrolia.test.controlplane.port").toInt())

    /** Signs `deps` in to the stand-in the way the wizard does; a test that resets the setup calls it again. */
    fun signIn(): Boolean = runBlocking { PasswordSignIn(deps.source)(jellyfin.url, "admin", "admin") }

    /** Signs `deps` in to the server at [url] the way the wizard does, runs [block], then signs back in to the shared home. */
    fun signedInTo(url: String, block: suspend () -> Unit) = runBlocking {
        try {
            assertTrue(PasswordSignIn(deps.source)(url, "admin", "admin"))
            SessionReset(deps.source)().getOrThrow()
            block()
        } finally {
            assertTrue(PasswordSignIn(deps.source)(jellyfin.url, "admin", "admin"))
            SessionReset(deps.source)().getOrThrow()
        }
    }

    /** Writes a six-second test-pattern video to [file] with ffmpeg, for tests where libVLC must show frames. */
    fun writeVideo(file: File) {
        val ffmpeg = ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=s=320x240:d=6:r=10", "-c:v", "mpeg4", file.path)
            .inheritIO().start()
        assertEquals(0, ffmpeg.waitFor())
    }

    /** The sign-in code the control-plane stand-in "mailed" to [email] (it keeps them to itself, as a mailbox would). */
    fun mailedCode(email: String): String {
        val sent = ControlPlaneStandIn::class.java.getDeclaredField("emailCodes").apply { isAccessible = true }
        val codes = synchronized(controlPlane) { (sent.get(controlPlane) as Map<*, *>).toMap() }
        return (codes.getValue(email) as Pair<*, *>).first as String
    }
}

/** An installed Tailscale whose `up` answers [upResult] (counted in [ups]) and whose funnel fails with [funnelFailure]. */
internal class ScriptedTailscale(private val upResult: UpResult, private val funnelFailure: String) : TailscaleCli {
    @Volatile var ups = 0
    override fun isInstalled() = true
    override suspend fun status(): TailscaleStatus? = null
    override suspend fun up(): UpResult = upResult.also { ups++ }
    override suspend fun enableFunnel(loopbackPort: Int, preferPort: Int?, reclaimPorts: Set<Int>) = FunnelResult.Failed(funnelFailure)
    override suspend fun disableFunnel(funnelPort: Int) = true
    override suspend fun calroliaFunnelPorts(targetPorts: Set<Int>): Set<Int>? = emptySet()
    override suspend fun reclaimOwnFunnels(targetPorts: Set<Int>): Set<Int> = emptySet()
    override suspend fun checkRecordedFunnel(targetPorts: Set<Int>, recordedHostname: String?) = RecordedFunnelCheck.Unknown
    override suspend fun ensureInstalled(): InstallResult = InstallResult.Installed
}
