/*
 * Exercises the desktop player's extras end to end against the server of TestHome: subtitle
 * parsing, picking, fetching and burn-in, audio track choice, next-up chaining, skip prompts, the
 * away-stream step-down on a frozen playhead, and retrying a busy server. Most tests sign in,
 * resolve a title into a PlaybackTarget, then drive the player functions with plain Compose
 * mutable states and a ScriptedEngine. They read results back from those states and from the
 * engine's recorded seeks and audio picks. Tests that change server plugins or saved settings undo
 * the change in a finally block, so later tests meet the same server and settings.
 */
package com.calrolia.desktop

import androidx.compose.runtime.mutableStateOf
import com.calrolia.desktop.player.HubAudioTracks
import com.calrolia.desktop.player.SrtCues
import com.calrolia.desktop.player.SubtitleCue
import com.calrolia.desktop.player.SubtitleCues
import com.calrolia.desktop.stream.LoopbackStreamProxy
import com.calrolia.tv.data.AwayOrigin
import com.calrolia.tv.data.NextEpisode
import com.calrolia.tv.data.NextUpChain
import com.calrolia.tv.data.NextUpDecision
import com.calrolia.tv.data.NextUpInfo
import com.calrolia.tv.data.PlaybackTarget
import com.calrolia.tv.data.PlayheadStallDetector
import com.calrolia.tv.data.SkipPrompt
import com.calrolia.tv.data.SkipSegment
import com.calrolia.tv.data.SkipSegments
import com.calrolia.tv.data.StarvationRule
import com.calrolia.tv.data.SubtitleTrack
import com.calrolia.tv.player.AudioPick
import com.calrolia.tv.player.ServerBusy
import com.calrolia.tv.player.ServerBusyCopy
import com.calrolia.tv.player.ServerBusyWait
import com.calrolia.tv.player.SubtitleSelection
import com.calrolia.tv.player.activeSubtitleId
import com.calrolia.tv.source.jellyfin.SegmentSetup
import com.calrolia.tv.source.jellyfin.SubtitleSetup
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNotSame
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class PlayerExtrasTest {
    /**
     * Folder of the Clip title in the test media. A subtitle fetched through Open Subtitles lands
     * here as "Clip (2024).eng.srt", and the Open Subtitles test deletes it afterwards so later
     * resolves see one subtitle track again.
     */
    private val clipFolder = File(TestHome.media, "Movies/Clip (2024)")

    /** What the player's subtitle menu press does for [id] on [target], with the viewer at [engine]'s position. */
    private fun press(target: PlaybackTarget, id: String?, engine: ScriptedEngine, selected: androidx.compose.runtime.MutableState<String?>,
                      onSearch: ((Long) -> Unit)? = null, onAsk: (SubtitleSelection, Long) -> Unit = { _, _ -> fail("asked the server") }) =
        pickSubtitle(onSearch, target, onAsk, LivePlaybackPosition(), mutableStateOf(null), mutableStateOf(null), engine, 100_000L, selected, id)

    /** Takes Open Subtitles back off the stand-in and rescans, as an administrator would from Jellyfin's dashboard. */
    private fun removeOpenSubtitles() {
        // Client identity sent with the sign-in; after sign-in the same text gets the access token
        // appended, so every later call carries both.
        val hello = "MediaBrowser Client=\"tests\", Device=\"tests\", DeviceId=\"tests\", Version=\"1\""
        val base = TestHome.jellyfin.url
        val signIn = URI("$base/Users/AuthenticateByName").toURL().openConnection() as HttpURLConnection
        signIn.requestMethod = "POST"
        signIn.doOutput = true
        signIn.setRequestProperty("Content-Type", "application/json")
        signIn.setRequestProperty("Authorization", hello)
        signIn.outputStream.use { it.write("""{"Username":"admin","Pw":"admin"}""".toByteArray()) }
        // Reads AccessToken from the sign-in reply; if the field is missing, !! throws here and
        // the cleanup fails loudly instead of running unauthenticated calls.
        val token = Json.parseToJsonElement(signIn.inputStream.use { it.readBytes() }.decodeToString()).jsonObject["AccessToken"]!!.jsonPrimitive.content
        val auth = mapOf("Authorization" to "$hello, Token=\"$token\"")
        // Lists the installed plugins and deletes each one whose Name is exactly "Open Subtitles",
        // by its Id; if none is installed, the filter is empty and nothing is deleted.
        Json.parseToJsonElement(loopbackGet("$base/Plugins", auth).second.decodeToString()).jsonArray
            .filter { it.jsonObject["Name"]!!.jsonPrimitive.content == "Open Subtitles" }
            .forEach { loopbackGet("$base/Plugins/${it.jsonObject["Id"]!!.jsonPrimitive.content}", auth, "DELETE") }
        // Rescans the library after the removal so the server's view of the media matches the
        // folder again.
        loopbackGet("$base/Library/Refresh", auth, "POST")
    }

    @Test
    fun `SRT - CRLF, dot or comma millis, mm-ss stamps and cue settings after the stop time are read, empty or backward cues dropped, overlaps both shown`() {
        val cues = SrtCues.parse(
            "\uFEFF1\r\n00:00:01,000 --> 00:00:02.500 position:10%,line:90%\r\nOne\r\ntwo\r\n\r\n2\r\n00:03,000 --> 00:06,000\r\nThree\r\n\r\n" +
                "3\n00:00:09,000 --> 00:00:08,000\nBackward\n\n4\n00:00:10,000 --> 00:00:11,000\n\n5\n00:00:04,5 --> 00:00:05,000\n<i>Five</i>\n",
        )
        // Traced: cue 1 has a BOM, CRLF endings, a dot before the stop millis and trailing
        // settings, giving 1_000 to 2_500 with its two lines joined by \n. Cue 2's mm:ss stamps
        // give 3_000 to 6_000. Cue 3 runs 9_000 back to 8_000 and is dropped. Cue 4 has no text
        // and is dropped. Cue 5's ",5" gives 4_500, and its tags stay in the text.
        assertEquals(
            listOf(SubtitleCue(1_000, 2_500, "One\ntwo"), SubtitleCue(3_000, 6_000, "Three"), SubtitleCue(4_500, 5_000, "<i>Five</i>")),
            cues.cues,
        )
        // At 4_600 both the 3_000–6_000 and 4_500–5_000 cues cover the time, so the overlapping
        // cues both show, in cue order.
        assertEquals(listOf("Three", "<i>Five</i>"), cues.activeAt(4_600).map { it.text })
        // At exactly 5_000 the fifth cue has ended, so a cue's stop time is exclusive, while
        // 3_000–6_000 still holds.
        assertEquals(listOf("Three"), cues.activeAt(5_000).map { it.text })
        // Tags are kept in the parsed cue and only removed by plainCueText when the text is
        // displayed.
        assertEquals("Five", plainCueText("<i>Five</i>"))
    }

    @Test
    fun `subtitles - the server's text track is offered, picked, fetched with the sign-in header and shown at its time, and turned off`() = runBlocking<Unit> {
        // signIn returns false when it fails, which stops the test here rather than at a confusing
        // later step.
        assertTrue(TestHome.signIn())
        val target = deps.playback.resolve(standInTitle("Movies", "Clip"), 0L, null, null)
        val track = target.subtitles.single()
        // The menu offers the server's one text track by its serverIndex as a string, followed by
        // the search entry because canSearch is true.
        assertEquals(listOf(track.serverIndex.toString(), "calrolia:search-subtitles"), desktopSubtitleChoices(target, canSearch = true).map { it.id })
        // The track URL must not carry an ApiKey in any letter case.
        assertFalse(track.url.contains("ApiKey", ignoreCase = true))

        val engine = ScriptedEngine(moves = false)
        val selected = mutableStateOf<String?>(null)
        // The default onAsk fails the test, so picking a plain text track has to be handled
        // locally without asking the server for a new stream.
        press(target, track.serverIndex.toString(), engine, selected)
        assertEquals(track.serverIndex.toString(), activeSubtitleId(target, selected.value))
        val cues = mutableStateOf<SubtitleCues?>(null)
        loadSubtitleCues(selected, target, cues, mutableMapOf())
        // The server's file has a "Hello" cue that covers 1_500 ms.
        assertEquals(listOf("Hello"), cues.value!!.activeAt(1_500).map { it.text })

        // Pressing with a null id turns subtitles off, and the next load clears the cues to null.
        press(target, null, engine, selected)
        loadSubtitleCues(selected, target, cues, mutableMapOf())
        assertNull(cues.value)
    }

    @Test
    fun `subtitle files - ASS comes down as the server's SRT or is converted here, a BOM is skipped, and a file over 16 MiB shows nothing`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val target = deps.playback.resolve(standInTitle("Movies", "Clip"), 0L, null, null)
        // Copies the server track but requests the .ass form of the same stream; fetchSanitizedSrt
        // must still return text containing "Hello".
        val server = target.subtitles.single().let { it.copy(codec = "ass", url = it.url.replace("Stream.srt", "Stream.ass")) }
        assertTrue(fetchSanitizedSrt(server, target.authHeaders).contains("Hello"))

        // Temporary folder for local subtitle files, removed in finally even when an assertion
        // fails.
        val dir = Files.createTempDirectory("subs").toFile()
        try {
            val ass = File(dir, "a.ass").apply {
                // The ASS file opens with a UTF-8 byte order mark and holds one Dialogue line from
                // 1.50 s to 3.00 s. The line carries an italics override tag and a \N break.
                writeBytes(byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + ("[Script Info]\nTitle: x\n\n[Events]\n" +
                    "Format: Layer, Start, End, Style, Name, MarginL, MarginR, MarginV, Effect, Text\n" +
                    "Dialogue: 0,0:00:01.50,0:00:03.00,Default,,0,0,0,,{\\i1}Hi, you\\Nthere\n").toByteArray())
            }
            // One byte past SubtitleMaxBytes, so this file exceeds the size a loaded subtitle may
            // have.
            val big = File(dir, "big.srt").apply { writeBytes(ByteArray(SubtitleMaxBytes + 1) { 'a'.code.toByte() }) }
            // An offline target whose tracks point at file: URIs, so loading reads them from disk
            // rather than from the server.
            val local = PlaybackTarget("offline", File(dir, "film.mkv").path, subtitles = listOf(
                SubtitleTrack(3, "English", false, "ass", ass.toURI().toString()),
                SubtitleTrack(4, "Big", false, "srt", big.toURI().toString()),
            ))
            val cues = mutableStateOf<SubtitleCues?>(null)
            loadSubtitleCues(mutableStateOf("3"), local, cues, mutableMapOf())
            // 0:00:01.50 is read as 1_500 ms and 0:00:03.00 as 3_000. The {\i1} override is
            // removed and \N becomes a newline, while the comma inside the text survives because
            // Text is the last Format field.
            assertEquals(listOf(SubtitleCue(1_500, 3_000, "Hi, you\nthere")), cues.value!!.cues)
            loadSubtitleCues(mutableStateOf("4"), local, cues, mutableMapOf())
            // The oversized file yields no cues at all, and the cues of the earlier ASS load are
            // cleared rather than left showing.
            assertNull(cues.value)
        } finally {
            dir.deleteRecursively()
        }
    }

    @Test
    fun `burn-in - the pick asks the server again from where the viewer is, and the stream is re-resolved only for a new request or a reload`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val id = standInTitle("Movies", "Clip")
        val playing = deps.playback.resolve(id, 0L, null, null)
        val index = playing.subtitles.single().serverIndex
        // With runtimeMs 100_000, the position 300f is paired below with 30_000 ms, so engine
        // positions here run in thousandths of the runtime.
        val engine = ScriptedEngine(runtimeMs = 100_000L, moves = false).apply { at(300f) }
        var asked: Pair<SubtitleSelection, Long>? = null
        // An id with the burn: prefix asks the server for a new stream instead of loading cues;
        // onAsk records what was asked and from which position.
        press(playing, "burn:$index", engine, mutableStateOf(null), onAsk = { s, at -> asked = s to at })
        // The request burns in the track's index with no text track, and it starts from 30_000 ms,
        // where the viewer is.
        assertEquals(SubtitleSelection(index, null) to 30_000L, asked)

        val target = mutableStateOf<PlaybackTarget?>(playing)
        val reloads = mutableStateOf(0)
        val negotiated = mutableStateOf(0)
        // Local wrapper that passes playerFlowNegotiation the same target, reload counter and
        // 30_000 ms resume state on every call, so repeated calls show when it re-resolves. The
        // cap lambda hands back its stepped value unchanged.
        suspend fun negotiate(request: Int?) = playerFlowNegotiation(request, deps.playback, { stepped, _ -> stepped }, target,
            mutableStateOf(null), negotiated, reloads, mutableStateOf(id), mutableStateOf(30_000L), mutableStateOf(null), mutableStateOf(null),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(0))
        // The first request for this index resolves a new transcoded target with the subtitle
        // burned in, starting at the resume position.
        negotiate(index)
        val burned = target.value!!
        assertEquals(index, burned.burnedInSubtitleIndex)
        assertTrue(burned.isTranscode)
        assertEquals(30_000L, burned.startPositionMs)
        // With the stream burned in and no text pick, the active id is the burn: form, so the menu
        // marks that entry.
        assertEquals("burn:$index", activeSubtitleId(burned, null))
        // The same request again with no reload keeps the same target instance, so the stream is
        // not restarted.
        negotiate(index)
        assertSame(burned, target.value)
        // Bumping reloads forces a fresh resolve even though the request is unchanged.
        reloads.value += 1
        negotiate(index)
        assertNotSame(burned, target.value)
        // A request of -1 resolves a target without a burned-in subtitle.
        negotiate(-1)
        assertNull(target.value!!.burnedInSubtitleIndex)
    }

    @Test
    fun `a failed resolve - before playback it shows why, during playback it keeps the stream and its burn-in and undoes the cap step`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val missing = "00000000000000000000000000000000"
        val error = mutableStateOf<String?>(null)
        // No target is playing yet, so when the resolve fails the reason lands in the error state
        // for the viewer to read.
        playerFlowNegotiation(null, deps.playback, { s, _ -> s }, mutableStateOf(null), mutableStateOf(null), mutableStateOf(0), mutableStateOf(0),
            mutableStateOf(missing), mutableStateOf(0L), mutableStateOf(null), mutableStateOf(null), error, mutableStateOf(null), mutableStateOf(0))
        assertEquals("This title is no longer on your server.", error.value)

        val playing = deps.playback.resolve(standInTitle("Movies", "Clip"), 0L, null, null)
        val target = mutableStateOf<PlaybackTarget?>(playing)
        val selection = mutableStateOf<SubtitleSelection?>(SubtitleSelection(4, "0"))
        val stepped = mutableStateOf<Long?>(4_800_000L)
        val failures = mutableStateOf(0)
        val quiet = mutableStateOf<String?>(null)
        // The same failing resolve, but now while a burned-in stream plays, with a stepped-down
        // cap of 4_800_000 and a request for index 4.
        playerFlowNegotiation(4, deps.playback, { s, _ -> s }, target, stepped, mutableStateOf(0), mutableStateOf(0), mutableStateOf(missing),
            mutableStateOf(0L), mutableStateOf(null), mutableStateOf(null), quiet, selection, failures)
        // The playing target is kept and the burned index 4 is dropped from the selection while
        // text id "0" stays. The cap step is undone to null, the failure is counted once, and no
        // error text is shown mid-playback.
        assertSame(playing, target.value)
        assertEquals(SubtitleSelection(null, "0"), selection.value)
        assertNull(stepped.value)
        assertEquals(1, failures.value)
        assertNull(quiet.value)
    }

    @Test
    fun `Open Subtitles - search says there is no source until it is set up, then a find is fetched and playback reloads where the viewer is`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val subtitles = deps.subtitles!!
        val playing = mutableStateOf(standInTitle("Movies", "Clip"))
        val ui = mutableStateOf<SubtitleSearchUi?>(null)
        try {
            // Before the subtitle plugin is installed, the search answers with a Said message
            // instead of results.
            searchSubtitles(subtitles, "eng", playing, ui)
            assertTrue((ui.value as SubtitleSearchUi.Said).text.startsWith("Your server has no subtitle source yet."))

            val note = mutableStateOf<String?>(null)
            val setup = mutableStateOf<SubtitleSetup?>(null)
            // Installing reports ACTIVE at once, with a note asking for a restart and a sign-in.
            setUpSubtitles(note, setup)
            assertEquals(SubtitleSetup.ACTIVE, setup.value)
            assertEquals("Installed - restart Jellyfin, then sign it in to your subtitle account", note.value)

            // The search now yields exactly one option for the Clip title; .single() fails on zero
            // or several.
            searchSubtitles(subtitles, "eng", playing, ui)
            val option = (ui.value as SubtitleSearchUi.Results).options.single()
            val resume = mutableStateOf(0L)
            val reloads = mutableStateOf(0)
            // The live position reads 42_000 while the stored position passed to fetchSubtitle is
            // 5_000. The resume assertion shows the live value wins.
            val live = LivePlaybackPosition().apply { bind { 42_000L } }
            fetchSubtitle(subtitles, option, live, playing, ui, mutableStateOf(5_000L), resume, reloads)
            assertEquals(SubtitleSearchUi.Said("Subtitles added - picking up where you were.", good = true), ui.value)
            assertEquals(42_000L, resume.value)
            // Exactly one reload is requested, and a fresh resolve now lists the fetched file as a
            // second subtitle track.
            assertEquals(1, reloads.value)
            assertEquals(2, deps.playback.resolve(playing.value, 0L, null, null).subtitles.size)
        } finally {
            // Deletes the fetched file and the plugin so later tests see a single server track and
            // a search with no source.
            File(clipFolder, "Clip (2024).eng.srt").delete()
            removeOpenSubtitles()
        }
    }

    @Test
    fun `Intro Skipper - set up, then removed, with the status and the note after each`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val note = mutableStateOf<String?>(null)
        val setup = mutableStateOf<SegmentSetup?>(null)
        try {
            // Installing reports ACTIVE and a note asking for a restart.
            segmentInstall(note, setup)
            assertEquals(SegmentSetup.ACTIVE, setup.value)
            assertEquals("Installed - restart Jellyfin, then it works through your library", note.value)
        } finally {
            // Removal sits in finally so a failed install assertion still leaves the server
            // without the plugin; its status and note are checked after the block.
            segmentRemove(note, setup)
        }
        assertEquals(SegmentSetup.NOT_INSTALLED, setup.value)
        assertEquals("Removed - restart Jellyfin to finish", note.value)
    }

    @Test
    fun `audio - the engine's tracks stand in for the server's, the preferred language is picked once, and a manual pick wins next time`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val id = standInTitle("Movies", "Clip")
        try {
            // Saves "ger" as the preferred audio language; the finally block clears it.
            setAudioLanguage("ger")
            val target = deps.playback.resolve(id, 0L, null, null)
            val engine = ScriptedEngine().apply {
                audioTrackNames = listOf("Stereo - [English]", "Surround 5.1 - [German]")
                selectedAudioOrdinal = 0
            }
            // Aligns the server's audio tracks with the engine's track names. The labels put the
            // language first and then the engine's description, e.g. "Surround 5.1 - [German]"
            // becomes "German · Surround 5.1".
            val tracks = HubAudioTracks.align(target.audioTracks, engine.audioTrackNames)
            assertEquals(listOf("English · Stereo", "German · Surround 5.1"), AudioPick.choices(tracks).map { it.label })
            val done = mutableStateOf(false)
            // With no aligned tracks yet, nothing is picked and done stays false, so the start can
            // run again once tracks arrive.
            playerScreenAudioStart(emptyList(), engine, target, done)
            assertFalse(done.value)
            // Two calls with tracks make one pick: German is ordinal 1, and the done flag stops
            // the second call from picking again.
            playerScreenAudioStart(tracks, engine, target, done)
            playerScreenAudioStart(tracks, engine, target, done)
            assertEquals(listOf(1), engine.audioPicks)

            // A manual pick of ordinal "0" is remembered for this target.
            pickAudio(target, engine, "0")
            val again = ScriptedEngine().apply { selectedAudioOrdinal = 1 }
            // A new engine already on ordinal 1, with a fresh done flag, gets 0 picked, so the
            // manual pick overrides the saved German preference.
            playerScreenAudioStart(tracks, again, target, mutableStateOf(false))
            assertEquals(listOf(0), again.audioPicks)
        } finally {
            // Clears the preference and resolves the title again, as the skip-prompt test does
            // after changing its setting.
            saveAudioLanguage(null)
            deps.playback.resolve(id, 0L, null, null)
        }
    }

    @Test
    fun `Next up - the following episode is found and on a natural end chained when armed, left when cancelled or last, or only when not ended`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        // Takes the first two episodes of the show in order; destructuring throws if it has fewer
        // than two.
        val (first, second) = deps.catalog.allChildren(standInTitle("Shows", "Pilot Show"), "Series").map { it.id }
        val info = deps.playback.nextUp(first)
        assertEquals(second, info.next!!.itemId)
        assertEquals("S1 E2 · Pilot Show S01E02", info.next!!.label)
        assertTrue(info.autoPlay)
        // The second episode has no following one, so its info carries no next.
        assertNull(deps.playback.nextUp(second).next)

        val target = deps.playback.resolve(first, 0L, null, null)
        val played = mutableListOf<NextEpisode>()
        var left = 0
        // The card starts at 3, as if a countdown were under way.
        val card = mutableStateOf<Int?>(3)
        val ended = mutableStateOf(false)
        // Helper that ends playback of a 100_000 ms title; the leave callback counts in left and
        // the play callback records the episode.
        suspend fun end(decision: NextUpDecision, next: NextUpInfo = info) =
            playNextUpAfterEnd(100_000L, next, target, decision, { left++ }, { played += it }, card, ended)
        // Armed but not at a natural end: the card is cleared and nothing plays.
        end(NextUpDecision.ARMED)
        assertNull(card.value)
        assertTrue(played.isEmpty())
        ended.value = true
        // After a natural end, an armed decision plays the next episode.
        end(NextUpDecision.ARMED)
        assertEquals(listOf(info.next!!), played)
        // Cancelled leaves, and an undecided end with no next episode leaves too; neither plays,
        // so played stays at one.
        end(NextUpDecision.CANCELLED)
        end(NextUpDecision.UNDECIDED, NextUpInfo.NONE)
        assertEquals(2, left)
        assertEquals(1, played.size)
    }

    @Test
    fun `Next up - the end card counts down and Esc ends it without playing, auto-play off leaves, and armed plays as the credits begin`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val first = deps.catalog.allChildren(standInTitle("Shows", "Pilot Show"), "Series").first().id
        val target = PlaybackTarget(first, "http://127.0.0.1/x")
        val played = mutableListOf<NextEpisode>()
        var left = 0
        val card = mutableStateOf<Int?>(null)
        val ended = mutableStateOf(true)
        try {
            val info = deps.playback.nextUp(first)
            // Undecided with auto-play on starts the end-card countdown in a child coroutine; 300
            // ms later the card shows 5.
            val countdown = launch { playNextUpAfterEnd(100_000L, info, target, NextUpDecision.UNDECIDED, { left++ }, { played += it }, card, ended) }
            delay(300)
            assertEquals(5, card.value)
            countdown.cancel() // Esc decides CANCELLED, which restarts the effect
            // After the countdown is cancelled, a CANCELLED run clears the card and leaves once.
            playNextUpAfterEnd(100_000L, info, target, NextUpDecision.CANCELLED, { left++ }, { played += it }, card, ended)
            assertNull(card.value)
            assertEquals(1, left)

            // With auto-play saved as off, nextUp reports autoPlay false, and an undecided end
            // then leaves at once without playing.
            saveAutoPlayNext(false)
            val off = deps.playback.nextUp(first)
            assertFalse(off.autoPlay)
            playNextUpAfterEnd(100_000L, off, target, NextUpDecision.UNDECIDED, { left++ }, { played += it }, card, ended)
            assertEquals(2, left)
            assertTrue(played.isEmpty())

            val credits = listOf(SkipSegment(SkipSegment.Kind.CREDITS, 90_000L, 100_000L))
            // At 50_000 ms, before the credits segment of 90_000–100_000, no chip surfaces.
            assertNull(NextUpChain.surfaceAt(50_000L, 100_000L, info, credits, 100_000L, NextUpDecision.UNDECIDED))
            // At 95_000 ms, inside the credits, with the decision armed, a chip surfaces; !! fails
            // the test otherwise.
            val chip = NextUpChain.surfaceAt(95_000L, 100_000L, info, credits, 100_000L, NextUpDecision.ARMED)!!
            // While the card holds a value (3), advancing does not play; with the card null, it
            // plays the next episode.
            advanceNextUp(chip, mutableStateOf<Int?>(3)) { played += it }
            assertTrue(played.isEmpty())
            advanceNextUp(chip, mutableStateOf<Int?>(null)) { played += it }
            assertEquals(listOf(info.next!!), played)
        } finally {
            // Restores auto-play for later tests, then reads next-up again.
            saveAutoPlayNext(true)
            deps.playback.nextUp(first)
        }
    }

    @Test
    fun `skip prompts - the button jumps to the segment's end and is not offered again, short ones get none, and the setting turns them off`() = runBlocking<Unit> {
        assertTrue(TestHome.signIn())
        val id = standInTitle("Movies", "Clip")
        // A 30 s intro, and a recap of only 2 s.
        val segments = listOf(SkipSegment(SkipSegment.Kind.INTRO, 10_000L, 40_000L), SkipSegment(SkipSegment.Kind.RECAP, 50_000L, 52_000L))
        // Position 150f, i.e. 15_000 ms of the 100_000 ms runtime.
        val engine = ScriptedEngine(runtimeMs = 100_000L, moves = false).apply { at(150f) }
        try {
            // At 15_000 ms, inside the intro, the prompt reads "Skip intro".
            val prompt = SkipSegments.promptAt(15_000L, segments, 100_000L, null)!!
            assertEquals("Skip intro", prompt.label)
            val taken = mutableStateOf<SkipPrompt?>(null)
            // Taking the prompt records it in taken and seeks the engine.
            skipSegment(prompt, taken, engine, 100_000L, mutableStateOf(null), mutableStateOf(true), PlayheadStallDetector(),
                StarvationRule(null, AwayOrigin.HOME))
            // The seek goes to 400f, the intro's end at 40_000 ms in the same thousandths scale.
            assertEquals(listOf(400f), engine.seeks)
            // Once taken, the prompt is not offered again at 20_000 ms inside the same segment.
            assertNull(SkipSegments.promptAt(20_000L, segments, 100_000L, taken.value))
            // At 51_000 ms the 2 s recap gets no prompt.
            assertNull(SkipSegments.promptAt(51_000L, segments, 100_000L, null))

            // Disabling prompts and resolving again makes promptAt return null even inside the
            // intro.
            setSkipPromptsEnabled(false)
            deps.playback.resolve(id, 0L, null, null)
            assertNull(SkipSegments.promptAt(15_000L, segments, 100_000L, null))
        } finally {
            setSkipPromptsEnabled(true)
            deps.playback.resolve(id, 0L, null, null)
        }
    }

    @Test
    fun `Away - a capped stream whose playhead freezes steps down once to a lower cap from where the viewer is, re-armed after a failed swap`() = runBlocking<Unit> {
        // The engine is open and playing at 300f, which the step's position below shows as 30_000
        // ms.
        val engine = ScriptedEngine(runtimeMs = 100_000L, moves = false).apply { openUri("x"); at(300f); play() }
        val target = PlaybackTarget("away", "http://127.0.0.1/x", capBps = 8_000_000L, awayOrigin = AwayOrigin.FUNNEL)
        // The rule is built from the target's cap and origin, and is shared with the rearm check
        // at the end.
        val rule = StarvationRule(target.capBps, target.awayOrigin)
        val fired = AtomicBoolean(false)
        val stalled = mutableStateOf(false)
        val steps = mutableListOf<Pair<StarvationRule.StepDown, Long>>()
        // The hand-up records each step together with the position it was taken from.
        val handUp = mutableStateOf<(StarvationRule.StepDown, Long) -> Unit>({ step, atMs -> steps += step to atMs })
        // Runs watchAwayStall inside coroutineScope, so cancelling the launched job below cancels
        // the watch.
        suspend fun watch(t: PlaybackTarget) = kotlinx.coroutines.coroutineScope {
            watchAwayStall(t, engine, PlayheadStallDetector(), fired, rule, 100_000L, stalled, handUp, LivePlaybackPosition(),
                mutableStateOf(null), mutableStateOf(null))
        }
        // withTimeout fails the test unless the uncapped watch returns on its own within one
        // second.
        withTimeout(1_000) { watch(target.copy(capBps = null)) } // uncapped: nothing to step down from
        val watching = launch { watch(target) }
        // Waits 4.5 s with a frozen playhead, long enough for the stall to be flagged and a step
        // handed up.
        delay(4_500)
        assertTrue(stalled.value)
        watching.cancel()
        // Exactly one step, even though the playhead stays frozen for the whole wait.
        assertEquals(1, steps.size)
        val (step, atMs) = steps.single()
        // An 8_000_000 cap steps down to 4_800_000, which is 60% of it.
        assertEquals(8_000_000L to 4_800_000L, step.fromCapBps to step.toCapBps)
        assertEquals(AwayOrigin.FUNNEL, step.origin)
        assertEquals(30_000L, atMs)

        // After a failed swap, rearming clears fired and lets the rule produce another step on the
        // next stall.
        rearmStarvation(1, intArrayOf(0), rule, fired, target)
        assertFalse(fired.get())
        assertNotNull(rule.onStall(System.nanoTime() / 1_000_000L))
    }

    @Test
    fun `server busy - a 503 with Retry-After is picked up from the stream and Try again comes after the wait and resolves afresh, a proxy's error page is no busy server`() = runBlocking<Unit> {
        // Loopback HTTP server on a free port. /busy/ answers 503 as plain text with Retry-After
        // 1, and /page/ answers 503 with an HTML page.
        val upstream = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0).apply {
            createContext("/busy/") { ex ->
                ex.responseHeaders.add("Retry-After", "1")
                ex.responseHeaders.add("Content-Type", "text/plain")
                val b = "Too many transcodes running".toByteArray()
                ex.sendResponseHeaders(503, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            createContext("/page/") { ex ->
                ex.responseHeaders.add("Content-Type", "text/html")
                val b = "<html>503 Service Unavailable</html>".toByteArray()
                ex.sendResponseHeaders(503, b.size.toLong())
                ex.responseBody.use { it.write(b) }
            }
            start()
        }
        val base = "http://127.0.0.1:${upstream.address.port}"
        val proxy = AtomicReference(LoopbackStreamProxy.start("$base/busy/stream", emptyMap()))
        val page = LoopbackStreamProxy.start("$base/page/stream", emptyMap())!!
        try {
            // The 503 from upstream passes through the proxy unchanged.
            assertEquals(503, loopbackGet(proxy.get()!!.localUrlFor("$base/busy/stream")).first)
            val busy = mutableStateOf<ServerBusy.Refusal?>(null)
            val engineFailed = mutableStateOf(true)
            // Watches the engine and proxy for 1.8 s; the proxy's refusal is expected in busy, and
            // engineFailed is expected to be cleared.
            val watching = launch { monitorEngineState(ScriptedEngine(), proxy, engineFailed, busy) }
            delay(1_800)
            watching.cancel()
            assertFalse(engineFailed.value)
            val refusal = busy.value!!
            assertEquals("Your server is busy converting other videos right now.", refusal.sentence)
            // With no time waited yet, the 1 s Retry-After becomes a wait line of "1 second".
            assertEquals("You can try again in 1 second.", ServerBusyCopy.waitLine(ServerBusyWait.secondsLeft(refusal, 0L)))
            val waited = mutableStateOf(0L)
            // waitForBusyRetry counts the wait into waited; after 1_000 ms a retry is allowed.
            withTimeout(3_000) { waitForBusyRetry(refusal, waited) }
            assertEquals(1_000L, waited.value)
            assertTrue(ServerBusyWait.mayRetry(refusal, waited.value))

            // Try again: the stream is resolved afresh from where the viewer was, and the new one plays.
            assertTrue(TestHome.signIn())
            val id = standInTitle("Movies", "Clip")
            val playing = deps.playback.resolve(id, 0L, null, null)
            val target = mutableStateOf<PlaybackTarget?>(playing)
            val resumeFrom = mutableStateOf(0L)
            val reloads = mutableStateOf(0)
            // Negotiation with the real mid-film cap function; the first call, with no new request
            // and no reload, keeps the playing target.
            suspend fun negotiate() = playerFlowNegotiation(null, deps.playback, MidFilmCapFunction(deps.classifier), target,
                mutableStateOf(null), mutableStateOf(0), reloads, mutableStateOf(id), resumeFrom, mutableStateOf(null),
                mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(0))
            negotiate()
            assertSame(playing, target.value)
            // Try again stores the live 20_000 ms as the resume point and bumps reloads, so the
            // next negotiation resolves afresh from there.
            retryStream(LivePlaybackPosition().apply { bind { 20_000L } }, resumeFrom, reloads)
            negotiate()
            val fresh = target.value!!
            assertNotSame(playing, fresh)
            assertEquals(20_000L, fresh.startPositionMs)
            // The fresh stream plays through a new proxy and answers 200.
            val again = LoopbackStreamProxy.start(fresh.streamUrl, fresh.authHeaders)!!
            assertEquals(200, loopbackGet(again.localUrlFor(fresh.streamUrl)).first)
            again.stop()

            // The HTML 503 also passes through, but the proxy does not report it as a busy server.
            assertEquals(503, loopbackGet(page.localUrlFor("$base/page/stream")).first)
            assertNull(page.serverBusy)
        } finally {
            // Stops both proxies and the upstream server even when an assertion fails.
            proxy.get()?.stop()
            page.stop()
            upstream.stop(0)
        }
    }
}
