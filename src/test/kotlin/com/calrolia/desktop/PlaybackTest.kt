/*
 * Exercises the desktop player's playback path against a signed-in test server: a title resolves
 * to a PlaybackTarget, startPlayback opens it on an engine (through a LoopbackStreamProxy for
 * remote streams), and resume seeks, progress and stop reports, key handling and overlay seeks
 * follow. ScriptedEngine implements CalroliaVideoPlayerState with a playhead driven by the wall
 * clock and records every open, seek, speed and audio pick, so the tests assert on those lists.
 * loopbackGet sends raw HTTP requests to show what the proxy relays or refuses. Tests that change
 * the server's resume point restore it in finally blocks, and the last test drives a real libVLC
 * player.
 */
package com.calrolia.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import com.calrolia.desktop.player.CalroliaVideoPlayerState
import com.calrolia.desktop.player.ResumeSeek
import com.calrolia.desktop.player.VlcPlayerState
import com.calrolia.desktop.stream.LoopbackStreamProxy
import com.calrolia.desktop.vlc.VlcRuntime
import com.calrolia.tv.data.AwayOrigin
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpSurface
import com.calrolia.tv.data.PlaybackMemos
import com.calrolia.tv.data.PlaybackRepository
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.player.PauseScreensaverController
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** libVLC's place in the player: it opens a URI and "plays" at 1x over [runtimeMs] on the wall clock while playing. */
internal class ScriptedEngine(
    private val runtimeMs: Long = 120_000L,
    /** False: the playhead holds still while playing (a frozen stream). */
    var moves: Boolean = true,
    /** False: media never arrives. */
    var mediaArrives: Boolean = true,
    /** How many of the next seeks the engine drops. */
    var dropSeeks: Int = 0,
) : CalroliaVideoPlayerState {
    /**
     * Every URI passed to openUri, in call order; hasMedia depends on it being non-empty, and the
     * tests read the opened URL back with single().
     */
    val opened = mutableListOf<String>()
    val seeks = mutableListOf<Float>()
    val speeds = mutableListOf<Float>()
    val audioPicks = mutableListOf<Int>()
    /**
     * The slider position (0..1000) at the last anchor; sliderPos counts forward from it while
     * playing.
     */
    private var base = 0f
    /**
     * The nanoTime of the last anchor, set together with base by at().
     */
    private var since = System.nanoTime()
    override var isPlaying = false
    /**
     * Elapsed nanoseconds become ms (/1e6) and then slider units (*1000/runtimeMs), capped at
     * 1000. Example: runtimeMs 120_000 with 1.2 s played from base 250 gives 250 +
     * 1200*1000/120000 = 260. Paused or with moves false, it stays at base.
     */
    override val sliderPos: Float
        get() = if (isPlaying && moves) (base + (System.nanoTime() - since) / 1e6f * 1000f / runtimeMs).coerceAtMost(1000f) else base
    /**
     * Never loading, so only hasMedia reports whether media is ready.
     */
    override val isLoading = false
    /**
     * Needs at least one openUri and mediaArrives true; with mediaArrives false, media never comes
     * however often a URI is opened.
     */
    override val hasMedia get() = opened.isNotEmpty() && mediaArrives
    override val error: String? = null
    override var onPlaybackEnded: (() -> Unit)? = null
    override var volume = 1f
    /**
     * The setter records every assignment, even one equal to the current speed, so speeds shows
     * exactly what callers pushed.
     */
    override var playbackSpeed = 1f
        set(value) { speeds += value; field = value }
    override val isPipSupported = false
    override var audioTrackNames: List<String> = emptyList()
    override var selectedAudioOrdinal: Int? = null

    /** Puts the playhead at [slider] (0..1000). */
    fun at(slider: Float) { base = slider; since = System.nanoTime() }

    override fun openUri(uri: String) { opened += uri }
    /**
     * Both play and pause re-anchor at the current extrapolated position before switching
     * isPlaying; without that the playhead would jump back to base or keep counting while paused.
     */
    override fun play() { at(sliderPos); isPlaying = true }
    override fun pause() { at(sliderPos); isPlaying = false }
    /**
     * Every requested position is recorded; while dropSeeks is above zero one drop is used up and
     * the playhead stays put. Example: dropSeeks 1 with two seeks to 500 records both, and only
     * the second moves the playhead.
     */
    override fun seekTo(position: Float) {
        seeks += position
        if (dropSeeks > 0) dropSeeks-- else at(position)
    }
    override suspend fun enterPip() {}
    /**
     * Records the pick and reflects it in selectedAudioOrdinal.
     */
    override fun selectAudioOrdinal(ordinal: Int) { audioPicks += ordinal; selectedAudioOrdinal = ordinal }
    @Composable
    override fun Surface(modifier: Modifier) {}
}

/** A plain loopback request: the status and the body. */
internal fun loopbackGet(url: String, headers: Map<String, String> = emptyMap(), method: String = "GET"): Pair<Int, ByteArray> {
    // A refused connection, such as a stopped proxy's port, surfaces as an IOException once the
    // response code is read.
    val c = URI(url).toURL().openConnection() as HttpURLConnection
    c.requestMethod = method
    headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
    // Reading responseCode sends the request. For 400 and above the body comes from errorStream,
    // which may be null, so the body falls back to an empty array.
    val code = c.responseCode
    val body = (if (code < 400) c.inputStream else c.errorStream)?.use { it.readBytes() } ?: ByteArray(0)
    return code to body
}

/** The id of the stand-in's title [name] in [library], through the app's catalog. */
internal suspend fun standInTitle(library: String, name: String): String {
    // first throws if no library has that name; the title is then matched by exact name among the
    // items returned for the library, sorted by name with no filter.
    val lib = deps.catalog.libraries().first { it.name == library }
    return deps.catalog.items(lib.id, 0, BrowseSort.NameAsc, BrowseFilter.None).items.first { it.name == name }.id
}

class PlaybackTest {
    /**
     * The media file whose bytes the range test compares with what the proxy serves.
     */
    private val clipFile = File(TestHome.media, "Movies/Clip (2024)/Clip (2024).mp4")

    /** The reports a target makes go nowhere: for targets that are not on the server. */
    private val quietRepo = object : PlaybackRepository by deps.playback {
        override suspend fun reportStart(target: PlaybackTarget, positionMs: Long) {}
    }

    /** The player screen's start effect for [target] on [engine]; returns its proxy handle. */
    private suspend fun start(
        engine: ScriptedEngine,
        target: PlaybackTarget,
        runtimeMs: Long = 0L,
        repo: PlaybackRepository = deps.playback,
        refusal: MutableState<Int?> = mutableStateOf(null),
        missed: MutableState<Boolean> = mutableStateOf(false),
        hold: MutableState<Long?> = mutableStateOf(null),
    ): AtomicReference<LoopbackStreamProxy?> {
        // Filled by startPlayback when it sets up a proxy; it stays null when the target is opened
        // directly.
        val proxy = AtomicReference<LoopbackStreamProxy?>()
        // coroutineScope returns only after startPlayback and any coroutines it launched in this
        // scope finish, so the engine and the proxy reference are settled when start returns.
        coroutineScope {
            // The unnamed flags, the PlayheadStallDetector and the StarvationRule built from the
            // target's capBps and awayOrigin are new for each call, so no state carries over
            // between tests.
            startPlayback(engine, target, proxy, runtimeMs, mutableStateOf(false), refusal, mutableStateOf(false), PlayheadStallDetector(),
                StarvationRule(target.capBps, target.awayOrigin), repo, mutableStateOf(false), missed, hold)
        }
        return proxy
    }

    @Test
    fun `Play resolves the title and the engine reads the server's bytes through the loopback proxy, the token only in a header`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val target = deps.playback.resolve(standInTitle("Movies", "Clip"), 0L, null, null)
        // The server token is taken from the Token="..." part of the Authorization header, so the
        // test can check that no URL carries it.
        val token = Regex("Token=\"([^\"]+)\"").find(target.authHeaders.getValue("Authorization"))!!.groupValues[1]
        assertFalse(target.streamUrl.contains(token))
        assertEquals(401, loopbackGet(target.streamUrl).first) // the URL alone opens nothing

        val engine = ScriptedEngine()
        val proxy = start(engine, target)
        val local = engine.opened.single()
        assertTrue(local.startsWith("http://127.0.0.1:${proxy.get()!!.port}/") && !local.contains(token))
        assertTrue(engine.isPlaying)
        // An HTTP range is inclusive, so bytes=1000-1999 is 1000 bytes, matching copyOfRange(1000,
        // 2000) with its exclusive end; the proxy answers 206 Partial Content.
        val (code, body) = loopbackGet(local, mapOf("Range" to "bytes=1000-1999"))
        assertEquals(206, code)
        assertContentEquals(clipFile.readBytes().copyOfRange(1000, 2000), body)

        // leaving the player stops the proxy
        PlayerTeardownEffect(proxy, this, mutableStateOf(null), engine, 0L, {}, deps.playback, target).dispose()
        // Disposing the teardown effect clears the proxy reference and closes its port, so a
        // further request fails with IOException.
        assertNull(proxy.get())
        assertFailsWith<IOException> { loopbackGet(local) }
    }

    @Test
    fun `the proxy relays only its own stream folder, with its token, for reads`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val target = deps.playback.resolve(standInTitle("Movies", "Clip"), 0L, null, null)
        val series = standInTitle("Shows", "Pilot Show")
        val episode = deps.playback.resolve(deps.catalog.allChildren(series, "Series").first().id, 0L, null, null)
        // Started directly, without startPlayback, so each refusal can be probed; start returns
        // null on failure.
        val proxy = LoopbackStreamProxy.start(target.streamUrl, target.authHeaders)!!
        try {
            val local = proxy.localUrlFor(target.streamUrl)
            // The first path segment after host and port is the proxy's own token, distinct from
            // the server token.
            val token = local.removePrefix("http://127.0.0.1:${proxy.port}/").substringBefore('/')
            assertEquals(200, loopbackGet(local).first)
            // Same proxy, but a URL built from a different title's stream path is not relayed.
            assertEquals(404, loopbackGet(proxy.localUrlFor(episode.streamUrl)).first) // another title's stream
            // A missing token segment or a wrong one (here reversed) is refused the same way as an
            // unknown path.
            assertEquals(404, loopbackGet(local.replace("/$token/", "/")).first)
            assertEquals(404, loopbackGet(local.replace("/$token/", "/${token.reversed()}/")).first)
            val path = URI(target.streamUrl).rawPath
            val otherPath = URI(episode.streamUrl).rawPath
            // split('/') on a raw path such as /Videos/x/stream gives "", "Videos", "x", "stream",
            // so index 2 is the other title's folder; the ../.. climbs out of this stream's folder
            // toward it and must still be refused.
            assertEquals(404, loopbackGet("http://127.0.0.1:${proxy.port}/$token$path/../../${otherPath.split('/')[2]}/stream").first)
            // Only reads are relayed; another method gets 405.
            assertEquals(405, loopbackGet(local, method = "DELETE").first)
            // Exactly one of the requests here passed, so servedCount also counts the refused
            // ones.
            assertEquals(proxy.servedCount - 1, proxy.refusedCount)
        } finally {
            proxy.stop()
        }
    }

    @Test
    fun `a downloaded file opens directly, and a sign-in the server refuses on the stream is kept for the error line`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val offline = ScriptedEngine()
        // A file: URI gets no proxy and is opened as it is; quietRepo keeps the start report off
        // the server for a target it does not have.
        assertNull(start(offline, PlaybackTarget("offline", clipFile.toURI().toString()), repo = quietRepo).get())
        assertEquals(clipFile.toURI().toString(), offline.opened.single())
        // localFileUri throws IllegalStateException when given an http stream URL.
        assertFailsWith<IllegalStateException> { localFileUri(PlaybackTarget("x", "http://127.0.0.1/Videos/x/stream")) }

        val target = deps.playback.resolve(standInTitle("Movies", "Clip"), 0L, null, null)
        // The same stream with a token the server does not accept.
        val expired = target.copy(authHeaders = mapOf("Authorization" to "MediaBrowser Token=\"expired\""))
        val engine = ScriptedEngine()
        val refusal = mutableStateOf<Int?>(null)
        val proxy = start(engine, expired, repo = quietRepo, refusal = refusal)
        // The proxy still starts and passes the server's 401 on to the engine, and the start
        // effect keeps that status in refusal.
        assertEquals(401, loopbackGet(engine.opened.single()).first)
        assertEquals(401, refusal.value)
        // No teardown runs in this test, so the proxy is stopped by hand.
        proxy.get()!!.stop()
    }

    @Test
    fun `Resume seeks to the saved point, reports the start there, and releases the hold once playback moves`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val id = standInTitle("Movies", "Clip")
        try {
            val target = deps.playback.resolve(id, 30_000L, null, null)
            val engine = ScriptedEngine(runtimeMs = 120_000L)
            val missed = mutableStateOf(true)
            val hold = mutableStateOf<Long?>(30_000L)
            // At 120_000 ms runtime, 30_000 ms is 30000*1000/120000 = 250 slider units, the first
            // seek expected below. The 10 s timeout bounds a resume confirmation that never
            // succeeds.
            val proxy = withTimeout(10_000) { start(engine, target, 120_000L, missed = missed, hold = hold) }
            proxy.get()?.stop()
            assertEquals(250f, engine.seeks.first())
            // missed and hold start set, as a screen waiting on a resume would have them; a
            // confirmed resume clears both.
            assertFalse(missed.value)
            assertNull(hold.value)
            // At least a second past the resume point, showing playback moved on after the seek.
            assertTrue(currentPosMs(engine, 120_000L) >= 31_000L)
            // The start report carried the resume point, so the server still holds 30_000.
            assertEquals(30_000L, deps.catalog.itemDetail(id).resumePositionMs)
        } finally {
            // Cleared even on failure so other tests read a resume point of 0.
            deps.catalog.clearResume(id)
        }
    }

    @Test
    fun `resume seek rules - no media, a dropped seek, and playback running below the saved point away from home`() = runBlocking<Unit> {
        val never = ScriptedEngine(mediaArrives = false).apply { openUri("x") }
        // Media never arrives within the 300 ms timeout, so nothing is placed, no seek is sent,
        // and confirm with placed false fails too.
        val placed = ResumeSeek.placeTheFilm(never, 500f, mediaTimeoutMs = 300, settleMs = 0, pollMs = 50)
        assertFalse(placed)
        assertFalse(ResumeSeek.confirm(never, 500f, placed))
        assertTrue(never.seeks.isEmpty())

        // at home a dropped seek is sent again until it lands
        val home = ScriptedEngine(moves = false, dropSeeks = 1).apply { openUri("x") }
        var reseeks = 0
        assertTrue(ResumeSeek.placeTheFilm(home, 500f, settleMs = 0))
        assertTrue(ResumeSeek.confirm(home, 500f, true, budgetMs = 2_000, retryAfterMs = 300, pollMs = 50, onReseek = { reseeks++ }))
        assertEquals(1, reseeks)
        assertEquals(listOf(500f, 500f), home.seeks)

        // away, playback moving on from far below the point is a miss, re-seeked while the budget lasts
        val away = ScriptedEngine(dropSeeks = 100).apply { openUri("x"); play() }
        assertFalse(ResumeSeek.confirm(away, 500f, true, budgetMs = 1_500, retryAfterMs = 400, pollMs = 50, requireMotion = true,
            advanceProofMs = 200))
        assertTrue(away.seeks.isNotEmpty())
        // ... but a landing just short of it (the probe window) or paused on it counts
        val short = ScriptedEngine(dropSeeks = 100).apply { openUri("x"); at(490f); play() }
        assertTrue(ResumeSeek.confirm(short, 500f, true, budgetMs = 600, pollMs = 50, requireMotion = true, shortLandingWindow = 15f,
            advanceProofMs = 200))
        // Paused exactly on 500, confirm succeeds within a 100 ms budget even with requireMotion
        // set.
        val paused = ScriptedEngine().apply { openUri("x"); at(500f) }
        assertTrue(ResumeSeek.confirm(paused, 500f, true, budgetMs = 100, pollMs = 50, requireMotion = true))
    }

    @Test
    fun `progress every 10 s and the Stopped report on leaving move the server's resume point, a held resume point winning over the playhead`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val id = standInTitle("Movies", "Clip")
        try {
            val target = deps.playback.resolve(id, 0L, null, null)
            // 500 slider units of 120_000 ms is 60_000 ms, so a report of 45_000 can only come
            // from the hold.
            val engine = ScriptedEngine(runtimeMs = 120_000L).apply { openUri(target.streamUrl); at(500f) }
            val hold = mutableStateOf<Long?>(45_000L)
            // The loop runs in runBlocking's scope until cancelled below.
            val loop = launch { reportPlaybackProgress(deps.playback, target, engine, 120_000L, hold) }
            delay(9_000)
            // Nine seconds in, no progress report has reached the server yet.
            assertEquals(0L, deps.catalog.itemDetail(id).resumePositionMs)
            delay(3_000)
            loop.cancel()
            // After 12 s one report has landed, carrying the held 45_000 rather than the
            // playhead's 60_000.
            assertEquals(45_000L, deps.catalog.itemDetail(id).resumePositionMs)

            // Changed before teardown so the Stopped report shows the hold's current value.
            hold.value = 20_000L
            val stopped = CompletableDeferred<Unit>()
            // No proxy to stop; the callback completes the deferred, which is awaited for up to 5
            // s before the server is checked.
            PlayerTeardownEffect(AtomicReference(null), this, hold, engine, 120_000L, { stopped.complete(Unit) }, deps.playback, target).dispose()
            withTimeout(5_000) { stopped.await() }
            assertEquals(20_000L, deps.catalog.itemDetail(id).resumePositionMs)
        } finally {
            deps.catalog.clearResume(id)
            // Also drops any PlaybackMemos entry kept for this title.
            PlaybackMemos.forget(id)
        }
    }

    /**
     * The KeyEvent constructor used here needs the InternalComposeUiApi opt-in.
     */
    @OptIn(InternalComposeUiApi::class)
    private fun keyEvent(key: Key, shift: Boolean = false, type: KeyEventType = KeyEventType.KeyDown) = KeyEvent(key, type, isShiftPressed = shift)

    @Test
    fun `keys - Space and K toggle, arrows step 10 s or 30 s with Shift, J and L 30 s, Home to the start, key-up and Esc pass on`() {
        // At 100_000 ms, 10 s is 100 slider units and 30 s is 300; with moves false the playhead
        // only changes through at().
        val engine = ScriptedEngine(runtimeMs = 100_000L, moves = false).apply { at(500f); play() }
        val tick = mutableStateOf(0)
        val anchor = mutableStateOf<Long?>(null)
        // The handler returns true for a key it consumed and false for one it passes on.
        val keys = PlayerKeyHandler(PauseScreensaverController(), engine, 100_000L, null, {}, tick, anchor, mutableStateOf(true),
            PlayheadStallDetector(), StarvationRule(null, AwayOrigin.HOME), {})
        assertTrue(keys(keyEvent(Key.Spacebar)))
        assertFalse(engine.isPlaying)
        assertTrue(keys(keyEvent(Key.K)))
        assertTrue(engine.isPlaying)
        // A key-up is passed on and does not toggle again.
        assertFalse(keys(keyEvent(Key.K, type = KeyEventType.KeyUp)))
        assertTrue(engine.isPlaying)

        // presses build on the pending target, clamped to the title
        for (k in listOf(keyEvent(Key.DirectionRight), keyEvent(Key.DirectionRight, shift = true), keyEvent(Key.L), keyEvent(Key.J))) keys(k)
        // Traced: 500 + 100 = 600, Shift + 300 = 900, L + 300 = 1200 clamped to 1000, J − 300 =
        // 700.
        assertEquals(listOf(600f, 900f, 1000f, 700f), engine.seeks)
        // With no pending target the next press starts from the playhead, left at 700 by the last
        // seek: 700 − 300 = 400, then Home gives 0.
        anchor.value = null
        keys(keyEvent(Key.DirectionLeft, shift = true))
        keys(keyEvent(Key.MoveHome))
        assertEquals(listOf(400f, 0f), engine.seeks.drop(4))
        assertEquals(0L, anchor.value)
        // Eight presses were handled: Space, K, four steps, Shift+Left and Home; the key-up added
        // nothing.
        assertEquals(8, tick.value)
        // With no chip and no end card, Esc and N are passed on.
        assertFalse(keys(keyEvent(Key.Escape)))
        assertFalse(keys(keyEvent(Key.N)))
    }

    @Test
    fun `keys - N takes the next-up chip, Esc cancels only the end card, and a key that wakes the screensaver does nothing else`() {
        val next = NextEpisode("e2", "Pilot Show", 1, 2, "Two")
        val engine = ScriptedEngine(moves = false).apply { play() }
        val decided = mutableListOf<NextUpDecision>()
        val played = mutableListOf<NextEpisode>()
        // A fresh handler for each chip state; decisions and started episodes are recorded for the
        // checks below.
        fun keys(chip: NextUpSurface?, saver: PauseScreensaverController = PauseScreensaverController()) =
            PlayerKeyHandler(saver, engine, 100_000L, chip, { decided += it }, mutableStateOf(0), mutableStateOf(null), mutableStateOf(true),
                PlayheadStallDetector(), StarvationRule(null, AwayOrigin.HOME), { played += it })
        assertTrue(keys(NextUpSurface.Offer("Play next episode", next.label, next))(keyEvent(Key.N)))
        // An armed chip that is already due does not consume N.
        assertFalse(keys(NextUpSurface.Armed("Starting the next episode", next, due = true))(keyEvent(Key.N)))
        val card = NextUpSurface.Countdown("Next episode in 5", next.label, "Esc to cancel", next)
        assertTrue(keys(card)(keyEvent(Key.Escape)))
        assertTrue(keys(card)(keyEvent(Key.N)))
        // Three consumed presses yield two recorded decisions and one started episode.
        assertEquals(listOf(NextUpDecision.ARMED, NextUpDecision.CANCELLED), decided)
        assertEquals(listOf(next), played)

        // A shown screensaver is woken by the press, which is consumed without toggling playback;
        // its key-up is consumed too.
        val saver = PauseScreensaverController().apply { show() }
        val woken = keys(null, saver)
        assertTrue(woken(keyEvent(Key.Spacebar)))
        assertTrue(woken(keyEvent(Key.Spacebar, type = KeyEventType.KeyUp)))
        assertTrue(engine.isPlaying)
    }

    @Test
    fun `overlay - the seek bar drops a pending key seek, a chapter jumps to its start, speed reaches the engine once chosen`() {
        val engine = ScriptedEngine(runtimeMs = 100_000L, moves = false).apply { at(500f) }
        val anchor = mutableStateOf<Long?>(80_000L)
        // 0.25 of the title is slider 250, and the pending key target of 80_000 ms is dropped.
        seekToFraction(engine, anchor, PlayheadStallDetector(), StarvationRule(null, AwayOrigin.HOME), 0.25f)
        assertNull(anchor.value)
        // 42_000 of 100_000 ms is slider 420.
        seekToMs(engine, 100_000L, anchor, mutableStateOf(true), PlayheadStallDetector(), StarvationRule(null, AwayOrigin.HOME), 42_000L)
        // A chapter picked while a key seek is still pending lands on the chapter too.
        seekToMs(engine, 100_000L, mutableStateOf(60_000L), mutableStateOf(true), PlayheadStallDetector(), StarvationRule(null, AwayOrigin.HOME), 42_000L)
        assertEquals(listOf(250f, 420f, 420f), engine.seeks)

        val touched = mutableStateOf(false)
        // At 1f with no speed chosen yet, nothing is sent; after 1.5f is chosen, a return to 1f is
        // sent as well.
        applyPlaybackSpeed(1f, touched, engine)
        assertTrue(engine.speeds.isEmpty()) // normal speed stays the engine's own until a speed is chosen
        applyPlaybackSpeed(1.5f, touched, engine)
        applyPlaybackSpeed(1f, touched, engine)
        assertEquals(listOf(1.5f, 1f), engine.speeds)
    }

    @Test
    fun `libVLC from the system plays a file, and a seek while paused settles back at paused instead of loading`() {
        // Fails with the runtime's report line when libVLC cannot be loaded from the system.
        val report = VlcRuntime.start()
        assertTrue(report.ok, report.line())
        // A temporary clip written by TestHome and deleted in finally.
        val clip = kotlin.io.path.createTempFile("clip", ".mp4").toFile().also(TestHome::writeVideo)
        val player = VlcPlayerState.create(report)
        // Polls every 50 ms, calling sample() to refresh the player's state, and fails with the
        // given message after 10 s.
        fun until(what: String, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!done()) {
                assertTrue(System.currentTimeMillis() < deadline, what)
                Thread.sleep(50)
                player.sample()
            }
        }
        try {
            player.openUri(clip.toURI().toString())
            player.play()
            until("playing") { player.isPlaying && !player.isLoading }
            player.pause()
            until("paused") { !player.isPlaying && !player.isLoading }
            // 500 of 1000 is the middle of the clip; the check below allows 400..600.
            player.seekTo(500f)
            until("moved to the middle") { player.sliderPos in 400f..600f }
            // The wait lets loading start before checking that it ends with the player still
            // paused.
            Thread.sleep(1_000) // libVLC buffers after the seek
            until("loading over after the seek") { !player.isLoading }
            assertFalse(player.isPlaying)
        } finally {
            // Closes the player even when a wait fails.
            player.close()
            clip.delete()
        }
    }
}
