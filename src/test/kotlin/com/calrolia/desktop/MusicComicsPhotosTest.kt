/*
 * Tests the music, audiobook, comic and photo paths against a second server that Shelf builds from
 * generated files, with its catalog signed in on first use. Audio tests drive an AudioFlow over
 * SilentEngine, which plays nothing: the test moves its position, index and state flows by hand.
 * It then reads back what the flow holds and what the server's sessions report. Other tests call
 * the navigation handlers onPlay, onRead and onOpenPhoto on a Nav stack and check which screen was
 * pushed. Further tests check the key and input mappings of SpaceKeyHandler and
 * DesktopReaderInput.
 */
package com.calrolia.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import com.calrolia.desktop.audio.GstRuntime
import com.calrolia.desktop.comics.DesktopReaderInput
import com.calrolia.tv.audiobook.Audiobooks
import com.calrolia.tv.comics.reader.ComicBook
import com.calrolia.tv.comics.reader.ReaderKeys.PageCommand
import com.calrolia.tv.data.AppPrefs
import com.calrolia.tv.data.JellyfinPlaybackRepository
import com.calrolia.tv.data.TransportClassifier
import com.calrolia.tv.library.CatalogAudioFolders
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.MediaCard
import com.calrolia.tv.model.PlayableMedia
import com.calrolia.tv.photos.PhotoItem
import com.calrolia.tv.player.AudioEngine
import com.calrolia.tv.player.AudioEngineItem
import com.calrolia.tv.player.AudioFlow
import com.calrolia.tv.player.AudioPlaybackState
import com.calrolia.tv.player.AudioPlayerState
import com.calrolia.tv.player.AudioTrack
import com.calrolia.tv.player.PlayAction
import com.calrolia.tv.player.RepeatMode
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.MediaCatalog
import com.calrolia.tv.source.MediaSourceFactory
import com.calrolia.tv.source.jellyfin.JellyfinAudioPlaybackRepository
import com.calrolia.tv.source.jellyfin.JellyfinClientProvider
import com.calrolia.tv.source.jellyfin.LibraryScopeRepository
import com.calrolia.tv.source.jellyfin.SetupController
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okio.Path.Companion.toPath
import org.jellyfin.sdk.createJellyfin
import org.jellyfin.sdk.model.ClientInfo
import stubs.jellyfin.JellyfinStandIn

/** An audio engine that plays nothing: it keeps the queue it was handed and moves as the test tells it. */
private class SilentEngine : AudioEngine {
    /**
     * Public mutable flows, so a test can set position and state directly, as in
     * engine.positionMs.value = 61_000.
     */
    override val positionMs = MutableStateFlow(0L)
    override val playbackState = MutableStateFlow(AudioPlaybackState.IDLE)
    override val currentIndex = MutableStateFlow(-1)
    override val endOfQueue = MutableSharedFlow<Unit>()
    /**
     * The last queue, start position, normalization flag and release flag are recorded for
     * assertions.
     */
    var items: List<AudioEngineItem> = emptyList()
    var startPositionMs = -1L
    var normalization: Boolean? = null
    var released = false

    /**
     * Leaves the engine PAUSED at startIndex and startPositionMs; playing starts only with play()
     * or a skip.
     */
    override fun setQueue(items: List<AudioEngineItem>, startIndex: Int, startPositionMs: Long) {
        this.items = items
        this.startPositionMs = startPositionMs
        currentIndex.value = startIndex
        positionMs.value = startPositionMs
        playbackState.value = AudioPlaybackState.PAUSED
    }
    override fun play() { playbackState.value = AudioPlaybackState.PLAYING }
    override fun pause() { playbackState.value = AudioPlaybackState.PAUSED }
    override fun seekTo(positionMs: Long) { this.positionMs.value = positionMs }
    /**
     * next and previous go through skipTo, so each starts the neighbouring track at 0 and playing.
     */
    override fun next() = skipTo(currentIndex.value + 1)
    override fun previous() = skipTo(currentIndex.value - 1)
    // The index moves before the position, as GstAudioEngine moves them: the flow reads where the last track stopped.
    override fun skipTo(index: Int) {
        currentIndex.value = index
        positionMs.value = 0
        playbackState.value = AudioPlaybackState.PLAYING
    }
    /**
     * Repeat mode is accepted and dropped.
     */
    override fun setRepeatMode(mode: RepeatMode) {}
    override fun release() { released = true }
    override fun setVolumeNormalization(enabled: Boolean) { normalization = enabled }
}

/**
 * A server of its own for music, an audiobook, a comic and photos (the shared one holds films and a series),
 * with the app's own catalog signed in to it the way the wizard does.
 */
private object Shelf {
    /**
     * Deleted and rebuilt when Shelf is first touched, so every run starts from the same files.
     */
    val media: File = File(System.getProperty("user.home"), "shelf-media").apply {
        deleteRecursively()
        val album = File(this, "Music/Sample Artist/Album")
        File(album, "Bonus").mkdirs()
        // The audio and video files are 4,000 zero bytes each rather than real media. The tests
        // check names, order and reports.
        File(album, "01 - One.mp3").writeBytes(ByteArray(4_000))
        File(album, "02 - Two.mp3").writeBytes(ByteArray(4_000))
        File(album, "Bonus/01 - Three.mp3").writeBytes(ByteArray(4_000))
        File(this, "Audiobooks").mkdirs()
        File(this, "Audiobooks/The Story.m4b").writeBytes(ByteArray(4_000))
        File(this, "Comics").mkdirs()
        // Stored out of reading order, with a title of its own; page n is n pixels wide.
        File(this, "Comics/Tiny Comic.cbz").writeBytes(
            cbz("page10.png" to png(3), "ComicInfo.xml" to "<ComicInfo><Title>Tiny Tales</Title></ComicInfo>".toByteArray(),
                "page2.png" to png(2), "page1.png" to png(1)),
        )
        // Photos mixes a subfolder, two PNGs and a video, so the wall holds several kinds of tile.
        File(this, "Photos/Trip").mkdirs()
        File(this, "Photos/a beach.png").writeBytes(png(4))
        // The sunset PNG is 5 pixels wide; the photo test reads that width back from the server's
        // image.
        File(this, "Photos/b sunset.png").writeBytes(png(5))
        File(this, "Photos/c clip.mp4").writeBytes(ByteArray(4_000))
    }
    /**
     * Started at once when Shelf is first touched, serving the media folder built above.
     */
    val server: JellyfinStandIn = JellyfinStandIn(media).start()
    /**
     * Preferences live in their own file under the home folder, apart from the shared deps.
     */
    private val prefs = AppPrefs(PreferenceDataStoreFactory.createWithPath(
        produceFile = { File(System.getProperty("user.home"), "shelf.preferences_pb").absolutePath.toPath() },
    ))
    private val jellyfin = createJellyfin { clientInfo = ClientInfo("Calrolia", "test") }
    val classifier = TransportClassifier()
    val clients = JellyfinClientProvider(jellyfin, prefs, classifier) { false }
    val source = MediaSourceFactory(clients, SetupController(jellyfin, prefs, LibraryScopeRepository(clients))).create(BackendKind.JELLYFIN)
    // Signed in on first use, not while this object is made: DataStore reads its file on another thread.
    private val signedIn by lazy { check(runBlocking { PasswordSignIn(source)(server.url, "admin", "admin") }) }
    /**
     * Every catalog access touches signedIn, so the lazy sign-in runs once before the first
     * catalog call. check throws if it returned false.
     */
    val catalog: MediaCatalog get() = source.catalog.also { signedIn }

    /**
     * Looks only at page 0 sorted by name, taking the first item with that exact name.
     */
    suspend fun title(library: String, name: String): MediaCard {
        val lib = catalog.libraries().first { it.name == library }
        return catalog.items(lib.id, 0, BrowseSort.NameAsc, BrowseFilter.None).items.first { it.name == name }
    }
}

/**
 * A PNG one pixel high and width pixels wide; tests tell pages and photos apart by width.
 */
private fun png(width: Int): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(width, 1, BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()

/**
 * Writes entries in the order given, so the comic's archive is stored as page10, ComicInfo.xml,
 * page2, page1.
 */
private fun cbz(vararg entries: Pair<String, ByteArray>): ByteArray = ByteArrayOutputStream().also { out ->
    ZipOutputStream(out).use { zip -> entries.forEach { (name, bytes) -> zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() } }
}.toByteArray()

/** Waits up to ten seconds for [what] to hold. */
private suspend fun until(what: String, check: suspend () -> Boolean) {
    // The check runs before each deadline test, so a condition that already holds returns at once
    // with no delay.
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        if (System.currentTimeMillis() > end) fail("still not so after 10 s: $what")
        delay(20)
    }
}

class MusicComicsPhotosTest {
    /**
     * Volume normalization is fixed on, and the first test checks that it reaches the engine.
     */
    private fun musicFlow(engine: AudioEngine, scope: CoroutineScope) = AudioFlow(
        engine,
        JellyfinAudioPlaybackRepository(Shelf.clients, volumeNormalization = flowOf(true)),
        JellyfinPlaybackRepository(Shelf.clients, Shelf.classifier),
        scope,
    )

    @Test
    fun `a music folder queues its tracks in play order and the server hears each start and where it stopped`() = runBlocking {
        // The scope owns the flow's background work. The finally block releases the flow and
        // cancels the scope.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val engine = SilentEngine()
        val flow = musicFlow(engine, scope)
        try {
            val album = Shelf.title("Music", "Album")
            flow.controller.playFolder(CatalogAudioFolders(Shelf.catalog, album.id, album.itemType), album.id, PlayAction.PLAY)
            // The subfolder's track comes where the subfolder is listed: after the album's own.
            until("playing the first track") { flow.state.value.playback == AudioPlaybackState.PLAYING && flow.state.value.index == 0 }
            val queue = flow.state.value.queue
            assertEquals(listOf("01 - One", "02 - Two", "01 - Three"), queue.map { it.title })
            assertEquals(album.id, flow.state.value.folderId)
            // Every engine item points at the shelf server and carries an Authorization header
            // with a token.
            assertTrue(engine.items.all { it.url.startsWith(Shelf.server.url) && it.headers["Authorization"]?.contains("Token=") == true })
            until("normalization applied") { engine.normalization == true }
            // nowPlayingOnServer reads the server's sessions, so this shows the start report was
            // sent.
            until("the server hears the start") { nowPlayingOnServer() == queue[0].id }

            // Space pauses and plays again; moving on reports where the first track stopped.
            flow.togglePlayPause()
            until("paused") { flow.state.value.playback == AudioPlaybackState.PAUSED }
            flow.togglePlayPause()
            // The position is moved to 61 s by hand before next(), so the stop report for track 0
            // carries 61,000 ms.
            engine.positionMs.value = 61_000
            until("at 61 s") { flow.state.value.positionMs == 61_000L }
            // SilentEngine moves the index before resetting the position. Because of that order,
            // the flow can report where the previous track stopped.
            engine.next()
            until("the server keeps where the first track stopped") { Shelf.catalog.itemDetail(queue[0].id).resumePositionMs == 61_000L }
            until("the server hears the second start") { nowPlayingOnServer() == queue[1].id }

            // After the queue ended, Space starts it over.
            engine.playbackState.value = AudioPlaybackState.ENDED
            until("ended") { flow.state.value.playback == AudioPlaybackState.ENDED }
            // Toggling while ENDED restarts the queue from index 0 and plays.
            flow.togglePlayPause()
            until("back at the first track") { flow.state.value.index == 0 && flow.state.value.playback == AudioPlaybackState.PLAYING }
        } finally {
            flow.release()
            scope.cancel()
        }
        // Checked after the finally block, so release must have reached the engine.
        assertTrue(engine.released)
    }

    @Test
    fun `an audiobook resumes where it was left, and a folder with nothing to play says so and leaves the queue alone`() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val engine = SilentEngine()
        val flow = musicFlow(engine, scope)
        try {
            val book = Shelf.title("Audiobooks", "The Story")
            // The resume point is set on the server first, so the queue's start can be checked
            // against 90,000 ms.
            Shelf.catalog.setResumePosition(book.id, 90_000)
            val detail = Shelf.catalog.itemDetail(book.id)
            assertTrue(Audiobooks.isAudiobook(detail.itemType))
            flow.controller.playAudiobook(Audiobooks.toQueue(detail), detail.resumePositionMs)
            // playAudiobook passes the resume position straight into setQueue.
            assertEquals(90_000L, engine.startPositionMs)
            until("playing the book") { flow.state.value.audiobook && flow.state.value.current?.id == book.id }

            val comics = Shelf.catalog.libraries().first { it.name == "Comics" }
            // The Comics library holds no audio, so playFolder sets an error and keeps the book's
            // queue.
            flow.controller.playFolder(CatalogAudioFolders(Shelf.catalog, comics.id, comics.kind), comics.id, PlayAction.PLAY)
            until("the refusal shows") { flow.state.value.error == "There is nothing to play here." }
            assertEquals(listOf(book.id), flow.state.value.queue.map { it.id })
        } finally {
            flow.release()
            scope.cancel()
        }
    }

    @Test
    fun `without a GStreamer bundle music stays off for the session and a track falls through to the video player`() = runBlocking {
        assertTrue(TestHome.signIn())
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        try {
            val audio = JellyfinAudioPlaybackRepository(Shelf.clients, flowOf(false))
            // create returns null when no GStreamer bundle is found, and report() records the
            // NO_BUNDLE outcome.
            assertNull(DesktopMusic.create(audio, deps.playback, scope, DesktopPaths.profileDir()))
            assertEquals(GstRuntime.Outcome.NO_BUNDLE, GstRuntime.report()?.outcome)
            // The app's music engine stays unset and PlayableMedia no longer claims audio support.
            assertNull(deps.music)
            assertFalse(PlayableMedia.audioSupported)

            val track = Shelf.catalog.itemDetail(Shelf.title("Music", "Album").let { Shelf.catalog.allChildren(it.id, it.itemType) }.first().id)
            val stack = mutableStateListOf<Nav>(Nav.Detail(track.id))
            // With audio unsupported, playing the track pushes the video Player screen for it at
            // position 0.
            onPlay(scope, stack, track.id, 0, track)
            assertEquals(Nav.Player(track.id, 0), stack.last())
        } finally {
            scope.cancel()
        }
    }

    @OptIn(InternalComposeUiApi::class)
    @Test
    fun `Space goes to the music only while a track is loaded and the screen leaves Space alone`() {
        fun down(key: Key = Key.Spacebar) = KeyEvent(key, KeyEventType.KeyDown)
        // One track loaded at index 0, which counts as loaded for Space.
        val loaded = mutableStateOf<AudioPlayerState?>(AudioPlayerState(queue = listOf(AudioTrack("t", "Tone", null, null, 1_000)), index = 0))
        val home = SpaceKeyHandler(Nav.Home, loaded)
        assertTrue(home(down()))
        // Both key down and key up for Space are consumed on Home.
        assertTrue(home(KeyEvent(Key.Spacebar, KeyEventType.KeyUp)))
        // Keys other than Space pass through.
        assertFalse(home(down(Key.Enter)))
        assertTrue(SpaceKeyHandler(Nav.NowPlaying, loaded)(down()))
        // Screens that keep Space for themselves: the player, the reader, settings, and the member
        // and import screens.
        val ownSpace = listOf(Nav.Player("m"), Nav.Reader(com.calrolia.tv.comics.ComicRef("c"), "C", null), Nav.Settings,
            Nav.HouseholdMembers, Nav.Profiles, Nav.ImportPurchases)
        ownSpace.forEach { assertFalse(SpaceKeyHandler(it, loaded)(down()), "$it keeps Space") }
        // An empty queue, or no state at all, leaves Space unhandled even on Home.
        assertFalse(SpaceKeyHandler(Nav.Home, mutableStateOf(AudioPlayerState()))(down()))
        assertFalse(SpaceKeyHandler(Nav.Home, mutableStateOf(null))(down()))
    }

    @Test
    fun `a comic opens from its detail and its pages come in reading order, and a book without pages is refused`() = runBlocking {
        val comic = Shelf.catalog.itemDetail(Shelf.title("Comics", "Tiny Comic").id)
        val stack = mutableStateListOf<Nav>(Nav.Detail(comic.id))
        onRead(stack, null, comic)
        val reader = stack.last() as Nav.Reader
        // The pushed Reader carries the detail's comic ref, its display label, and the null passed
        // as onRead's second argument.
        assertEquals(Nav.Reader(comic.comic!!, comic.displayLabel, null), reader)

        val book = ComicBook.download(reader.ref)
        assertEquals("Tiny Tales", book.title)
        // Widths 1, 2, 3 mean page1, page2, page10 in that order: pages follow their numbers, not
        // archive order, so page10 comes after page2.
        assertEquals(listOf(1, 2, 3), (0 until book.pageCount).map { book.page(it).width })

        // A title that is no comic opens nothing.
        onRead(stack, 0, Shelf.catalog.itemDetail(Shelf.title("Audiobooks", "The Story").id))
        assertEquals(reader, stack.last())
        // An archive holding only ComicInfo.xml has no pages, so read throws
        // IllegalStateException.
        val refusal = assertFailsWith<IllegalStateException> { ComicBook.read(cbz("ComicInfo.xml" to ByteArray(1))) }
        assertEquals("This book has no pages.", refusal.message)
    }

    @Test
    fun `reader input - the wheel, a click by screen half and Space turn pages, and nothing moves unmeasured or still`() {
        // Positive scroll turns forward, negative turns back and zero does nothing.
        assertEquals(PageCommand.NEXT, DesktopReaderInput.scrollCommand(3f))
        assertEquals(PageCommand.PREVIOUS, DesktopReaderInput.scrollCommand(-0.5f))
        assertEquals(PageCommand.NONE, DesktopReaderInput.scrollCommand(0f))
        // Clicks split at half the width: 400 of 800 goes forward, 399.9 goes back, and a zero
        // width gives NONE.
        assertEquals(PageCommand.NEXT, DesktopReaderInput.clickCommand(400f, 800f))
        assertEquals(PageCommand.PREVIOUS, DesktopReaderInput.clickCommand(399.9f, 800f))
        assertEquals(PageCommand.NONE, DesktopReaderInput.clickCommand(10f, 0f))
        // hostCommand takes Space but not the right arrow; pageCommand takes Page Up and Space,
        // and other keys give NONE.
        assertEquals(PageCommand.NEXT, DesktopReaderInput.hostCommand(Key.Spacebar))
        assertEquals(PageCommand.NONE, DesktopReaderInput.hostCommand(Key.DirectionRight))
        assertEquals(PageCommand.PREVIOUS, DesktopReaderInput.pageCommand(Key.PageUp))
        assertEquals(PageCommand.NEXT, DesktopReaderInput.pageCommand(Key.Spacebar))
        assertEquals(PageCommand.NONE, DesktopReaderInput.pageCommand(Key.A))
    }

    @Test
    fun `a pressed photo opens the viewer over the wall's photos at that photo, and a wall without photos opens nothing`() = runBlocking {
        val photos = Shelf.catalog.libraries().first { it.name == "Photos" }
        // The wall as Browse hands it over: every tile of the page, folders and videos included.
        val wall = Shelf.catalog.children(photos.id, 0, photos.kind).items.map { FolderEntry(it.id, it.name, it.itemType) }
        val sunset = wall.first { it.name == "b sunset" }
        val stack = mutableStateListOf<Nav>(Nav.Browse)
        val restore = mutableStateOf<String?>(null)
        // The viewer list keeps only the two PNG tiles in wall order, so the sunset sits at index
        // 1, and restore remembers its id.
        onOpenPhoto(stack, restore, wall, sunset.id)
        val beach = wall.first { it.name == "a beach" }
        assertEquals(Nav.Photos(listOf(PhotoItem(beach.id, beach.name), PhotoItem(sunset.id, sunset.name)), 1), stack.last())
        assertEquals(sunset.id, restore.value)
        // The viewer draws the photo from the server's picture of it.
        val picture = URI(assertNotNull(Shelf.catalog.itemDetail(sunset.id).imageUrl)).toURL().openStream().use { ImageIO.read(it) }
        // 5 pixels matches the png(5) written for the sunset.
        assertEquals(5, picture.width)

        // With only non-photo tiles nothing is pushed: the stack stays at Browse plus the earlier
        // viewer, and restore keeps the sunset id.
        onOpenPhoto(stack, restore, wall.filter { it.kind != "Photo" }, wall.first().id)
        assertEquals(2, stack.size)
        assertEquals(sunset.id, restore.value)
    }

    /** The item the server's sessions list as playing for the shelf's sign-in, if any. */
    private suspend fun nowPlayingOnServer(): String? {
        // Sends the saved connection's access token in the X-Emby-Token header; the !! throws if
        // no connection is saved.
        val c = URI("${Shelf.server.url}/Sessions").toURL().openConnection()
        c.setRequestProperty("X-Emby-Token", Shelf.clients.prefs.connection()!!.accessToken)
        val sessions = Json.parseToJsonElement(c.getInputStream().use { it.readBytes().decodeToString() }).jsonArray
        // Returns the first NowPlayingItem Id found across the sessions, or null when none is
        // playing.
        return sessions.firstNotNullOfOrNull { (it.jsonObject["NowPlayingItem"] as? JsonObject)?.get("Id")?.jsonPrimitive?.content }
    }
}
