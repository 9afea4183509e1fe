/*
 * Drives setup and browsing through the shared deps against Jellyfin servers built from small
 * files: the wizard's sign-in and library choice, Change server, the home menu, expired tokens,
 * browse paging, sorting and filtering, letter jumps, detail and metadata credit. Tests that need
 * other titles run inside onShelf or TestHome.signedInTo, which sign back in to the shared home
 * afterwards. Tests that leave the shared sign-in changed call backHome in finally. In every test,
 * each sign-in is followed by SessionReset before deps.catalog is used.
 */
package com.calrolia.desktop

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import com.calrolia.tv.library.FolderEntry
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import com.calrolia.tv.model.Library
import com.calrolia.tv.model.MediaFlags
import com.calrolia.tv.seerr.SeerrService
import com.calrolia.tv.server.ServerIdentity
import com.calrolia.tv.source.BackendKind
import com.calrolia.tv.source.ErrorRecovery
import java.io.File
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFails
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import stubs.jellyfin.JellyfinStandIn

class SetupAndBrowseTest {
    /**
     * Per-library sort and filter state keyed by library id, passed to the loaders the way the
     * browse screen passes them. A write such as sorts[movies] = NameDesc changes every later call
     * in the same test.
     */
    private val sorts = mutableStateMapOf<String, BrowseSort>()
    private val filters = mutableStateMapOf<String, BrowseFilter>()

    /**
     * The parent id is the last folder in drill, or null at a library's top level. start is the
     * offset of the first item, so start = 2 on the four Movies skips "9 Lives" and "Alpha".
     */
    private suspend fun page(catId: String, drill: List<FolderEntry> = emptyList(), start: Int = 0) =
        loadBrowsePage(catId, drill.lastOrNull()?.id, start, drill, sorts, filters)

    /**
     * Names of the first page only, from offset 0.
     */
    private suspend fun names(catId: String, drill: List<FolderEntry> = emptyList()) = page(catId, drill).items.map { it.name }

    /**
     * first throws if no library has that name, so a missing library fails the test right here.
     */
    private suspend fun library(name: String) = deps.catalog.libraries().first { it.name == name }.id

    /** Signs deps in to the shelf the way the wizard does, runs [block], then signs back in to the shared home. */
    private fun onShelf(block: suspend () -> Unit) = TestHome.signedInTo(shelf.url, block)

    /**
     * signIn must succeed and SessionReset's failure is rethrown, so a broken restore fails the
     * test instead of leaking into the next one.
     */
    private suspend fun backHome() {
        assertTrue(TestHome.signIn())
        SessionReset(deps.source)().getOrThrow()
    }

    @Test
    fun `the wizard signs in to the typed address, lists its libraries and keeps the chosen ones`() = runBlocking<Unit> {
        val address = "127.0.0.1:${TestHome.jellyfin.port}"
        assertTrue(PasswordSignIn(deps.source)(address, "admin", "admin"))
        SessionReset(deps.source)().getOrThrow()
        assertEquals("http://$address", deps.setup.connection()?.serverUrl)
        // The shared home has exactly the Movies and Shows libraries, in that order.
        val libraries = wizardLibraries(deps.source)
        assertEquals(listOf("Movies", "Shows"), libraries.map { it.name })
        // Kept so finally can put the reachable set back whether or not the assertion passes.
        val before = deps.setup.reachableLibraries()
        try {
            // Keeping only Movies must store exactly that one id as reachable.
            saveWizardLibraries(setOf(libraries[0].id), BackendKind.JELLYFIN)
            assertEquals(setOf(libraries[0].id), deps.setup.reachableLibraries())
        } finally {
            deps.setup.saveReachableLibraries(before)
            backHome()
        }
    }

    @Test
    fun `a wrong password or an unreachable server fails the sign-in and keeps the stored one`() = runBlocking<Unit> {
        backHome()
        val before = deps.setup.connection()
        // One call uses a wrong password and the other a loopback port that nothing is expected to
        // answer on. Both must return false and leave the stored connection equal to the one read
        // before.
        assertFalse(PasswordSignIn(deps.source)(TestHome.jellyfin.url, "admin", "wrong"))
        assertFalse(PasswordSignIn(deps.source)("127.0.0.1:1", "admin", "admin"))
        assertEquals(before, deps.setup.connection())
    }

    @Test
    fun `change server tears the remote link down first, clears the setup and opens the wizard`() = runBlocking<Unit> {
        backHome()
        // Loads libraries once while signed in, so the failing call after the change shows the old
        // session really went.
        deps.catalog.libraries()
        val showWizard = mutableStateOf(false)
        val opened = mutableStateOf<String?>("http://old")
        // What Settings showed for the server being left.
        val identity = mutableStateOf<ServerIdentity?>(refreshServerIdentity(TestHome.jellyfin.url, ServerIdentity(null, null, null, null)))
        // Non-default starting values: after a successful change they must read NotFound and
        // false.
        val requests = mutableStateOf<SeerrService>(SeerrService.Found("http://seerr"))
        val owner = mutableStateOf<Boolean?>(true)
        // Wraps resetAndOpenWizard with the screen's state holders. The connection is still stored
        // while tearDown runs, and home is called once the reset is done.
        val change: suspend (suspend () -> Unit, () -> Unit) -> Unit = { tearDown, home ->
            resetAndOpenWizard(tearDown, home, null, requests, identity, owner, opened, showWizard)
        }
        try {
            assertNotNull(identity.value?.name)
            // A server that doesn't answer keeps what Settings had.
            assertEquals(identity.value, refreshServerIdentity("http://127.0.0.1:1", identity.value!!))
            // A teardown that fails leaves the setup in place.
            assertFails { change({ error("funnel still up") }, { fail("went home") }) }
            // After the failed teardown, the connection is still stored and the wizard flag is
            // still false.
            assertNotNull(deps.setup.connection())
            assertFalse(showWizard.value)

            var connectedAtTeardown = false
            var home = false
            // With a teardown that succeeds: the connection existed during teardown, home was
            // called, the wizard opens, and the opened page and every Settings value are reset.
            change({ connectedAtTeardown = deps.setup.connection() != null }, { home = true })
            assertTrue(connectedAtTeardown)
            assertTrue(home)
            assertTrue(showWizard.value)
            assertNull(opened.value)
            assertEquals(listOf(null, SeerrService.NotFound, false), listOf(identity.value, requests.value, owner.value))
            // What the first-launch check reads to show the wizard; the old session went with the setup.
            assertNull(deps.setup.connection())
            assertNull(deps.prefs.remoteAccess())
            // With the setup cleared, listing libraries throws instead of using the old session.
            assertFails { deps.catalog.libraries() }
        } finally {
            backHome()
        }
    }

    @Test
    fun `the home menu opens a library, Settings or a reconnect`() = runBlocking<Unit> {
        backHome()
        val movies = library("Movies")
        val opened = mutableListOf<String>()
        val attempt = mutableStateOf(0)
        // One real library id and two reserved ids. The id goes to the second callback,
        // "__settings__" to the first, and "__reconnect__" adds nothing but bumps attempt from 0
        // to 1.
        for (id in listOf(movies, "__settings__", "__reconnect__")) {
            openLibrary({ opened += "settings" }, { opened += it }, attempt, Library(id, "", ""))
        }
        assertEquals(listOf(movies, "settings"), opened)
        assertEquals(1, attempt.value)
    }

    @Test
    fun `an expired sign-in is reported as expired`() = runBlocking<Unit> {
        backHome()
        val stored = assertNotNull(deps.setup.connection())
        try {
            // Keeps the URL, user and server but stores a token the server rejects. SessionReset
            // makes the catalog use it.
            deps.prefs.saveConnection(stored.serverUrl, "expired-token", stored.userId, stored.serverId)
            SessionReset(deps.source)().getOrThrow()
            // The 401 raised here is what connectionErrorMessage turns into the expired sign-in
            // sentence.
            val error = assertFails { deps.catalog.libraries() }
            // The home screen turns a 401 into the same sentence.
            assertContains(error.message.orEmpty(), "401")
            assertEquals(
                "Your sign-in has expired. Open Settings and use Change server to sign in again.",
                deps.sessions.connectionErrorMessage(error, ErrorRecovery.ReconnectRow),
            )
        } finally {
            backHome()
        }
    }

    @Test
    fun `browse pages a library by its sort and filters, drills into folders and lists Resume`() = onShelf {
        val movies = library("Movies")
        // The default order is by name ascending, with "9 Lives" before the lettered titles.
        assertEquals(listOf("9 Lives", "Alpha", "Bravo", "Zulu"), names(movies))
        // Offset 2 of four titles gives the last two, and total still counts all four.
        val second = page(movies, start = 2)
        assertEquals(listOf("Bravo", "Zulu"), second.items.map { it.name })
        assertEquals(4, second.total)
        sorts[movies] = BrowseSort.NameDesc
        assertEquals(listOf("Zulu", "Bravo", "Alpha", "9 Lives"), names(movies))
        // The Drama filter keeps Zulu and Alpha, still in the descending order set just before.
        filters[movies] = BrowseFilter.Genre("Drama")
        assertEquals(listOf("Zulu", "Alpha"), names(movies))
        // Marks the first title of the Drama page, Zulu, as watched. The Unwatched filter then
        // replaces Drama, since the map holds one filter per library, and lists the other three in
        // descending order.
        deps.catalog.markWatched(page(movies).items.first().id)
        filters[movies] = BrowseFilter.Unwatched
        assertEquals(listOf("Bravo", "Alpha", "9 Lives"), names(movies))

        // Shows holds one series at the top. Drilling with an empty category id takes the parent
        // from the drill list: series, then its single season, then two episodes.
        val series = page(library("Shows")).items.single()
        val toSeries = listOf(FolderEntry(series.id, series.name, series.itemType))
        val season = page("", toSeries).items.single()
        val toSeason = toSeries + FolderEntry(season.id, season.name, season.itemType)
        val episodes = page("", toSeason).items
        assertEquals(listOf("Pilot Show S01E01", "Pilot Show S01E02"), episodes.map { it.name })

        // After a resume point of 5,000 ms on the second episode, "__resume__" lists just that
        // episode with that position.
        deps.catalog.setResumePosition(episodes[1].id, 5_000)
        val resume = page("__resume__").items.single()
        assertEquals(episodes[1].id, resume.id)
        assertEquals(5_000, resume.resumePositionMs)
    }

    @Test
    fun `a library keeps its sort, and its letters and genres follow the sort and filter`() = onShelf {
        val movies = library("Movies")
        try {
            // The saved sort is per library: Movies reads NameDesc and Shows has none. finally
            // saves NameAsc back for the other tests.
            LibrarySortSaver(movies, BrowseSort.NameDesc)()
            assertEquals(BrowseSort.NameDesc, deps.prefs.librarySort(movies))
            assertNull(deps.prefs.librarySort(library("Shows")))
        } finally {
            LibrarySortSaver(movies, BrowseSort.NameAsc)()
        }
        // Each letter maps to the index of the first title under it in the current order, with
        // digits under '#'. Ascending gives 9 Lives 0, Alpha 1, Bravo 2, Zulu 3. With NameDesc and
        // the Comedy filter only Bravo and 9 Lives remain, so B is 0 and # is 1.
        assertEquals(mapOf('#' to 0, 'A' to 1, 'B' to 2, 'Z' to 3), libraryLetterIndex(movies, sorts, filters))
        sorts[movies] = BrowseSort.NameDesc
        assertEquals(mapOf('Z' to 0, 'B' to 1, 'A' to 2, '#' to 3), libraryLetterIndex(movies, sorts, filters))
        filters[movies] = BrowseFilter.Genre("Comedy")
        assertEquals(mapOf('B' to 0, '#' to 1), libraryLetterIndex(movies, sorts, filters))
        // Genres are listed for the whole library, whatever filter is set.
        assertEquals(listOf("Comedy", "Drama"), libraryGenres(movies))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the browse screen opens a library kept in the default order, and a second Show more adds no page twice`() =
        TestHome.signedInTo(reels.url) {
            val movies = library("Movies")
            // Saves the default sort so the screen opens in name order whatever an earlier test
            // left.
            LibrarySortSaver(movies, BrowseSort.NameAsc)()
            val libraries = deps.catalog.libraries()
            runComposeUiTest {
                setContent {
                    val scope = rememberCoroutineScope()
                    // Every navigation callback is a no-op; only the grid's own loading is under
                    // test.
                    BrowseScreen(libraries, movies, emptyList(), null, false, sorts, filters, scope, {}, {}, {}, {}, { _, _ -> }, {}, {})
                }
                // Waits until the first page of titles has loaded.
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Reel 01").fetchSemanticsNodes().isNotEmpty() }
                // The grid is the scrollable node that contains Reel titles.
                val grid = onNode(hasScrollToNodeAction() and hasAnyDescendant(hasText("Reel ", substring = true)))
                // With 61 films the first page holds 60, so the button reads "60 of 61".
                grid.performScrollToNode(hasText("Show more (60 of 61)"))
                // Two clicks in one gesture. Once loading ends, the button is gone, and "Reel 61"
                // appears exactly once, so the second click did not append the last page again.
                onNodeWithText("Show more (60 of 61)").performMouseInput { click(); click() }
                waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Show more", substring = true).fetchSemanticsNodes().isEmpty() }
                grid.performScrollToNode(hasText("Reel 61"))
                assertEquals(1, onAllNodesWithText("Reel 61").fetchSemanticsNodes().size)
            }
        }

    @Test
    fun `a title's detail shows what it is, its children and its flags`() = onShelf {
        // What the shelf builder wrote for Alpha: a 1280x720 clip tagged Drama in an "Alpha
        // (2001)" folder with an English .srt. These come back as year 2001, genre Drama, 720p and
        // subtitles.
        val alpha = page(library("Movies")).items.first { it.name == "Alpha" }
        val detail = deps.catalog.itemDetail(alpha.id)
        assertEquals(listOf("Alpha", "2001", "Drama"), listOf(detail.name, detail.year.toString()) + detail.genres)
        assertFalse(detail.isFolder)
        assertEquals(MediaFlags(resolution = "720p", hdr = false, surround = false, subtitles = true), loadMediaFlags(alpha.id))

        // The series is a folder, and allChildren returns its two episodes from the season beneath
        // it.
        val series = deps.catalog.itemDetail(page(library("Shows")).items.single().id)
        assertTrue(series.isFolder)
        assertEquals(
            listOf("Pilot Show S01E01", "Pilot Show S01E02"),
            deps.catalog.allChildren(series.id, itemType = series.itemType).map { it.name },
        )
    }

    @Test
    fun `TMDB is credited only for a server whose titles carry TMDB ids`() {
        // Inside onShelf the server has Alpha's tmdbid folder, so TMDB is credited. After onShelf
        // returns, the shared home is back and gives false.
        onShelf { assertEquals(true, loadMetadataAttribution()?.usesTmdb) }
        runBlocking { assertEquals(false, loadMetadataAttribution()?.usesTmdb) }
    }

    companion object {
        /**
         * A second server with titles enough to sort, filter, jump and page through: small films that ffmpeg makes
         * carry a genre and a picture size, one has an English subtitle and a TMDB id, and a series has two episodes.
         */
        private val shelf: JellyfinStandIn by lazy {
            // Files live under user.home/shelf and film returns early when the clip exists, so
            // later runs reuse the clips. check fails the lazy init when ffmpeg exits non-zero.
            val root = File(System.getProperty("user.home"), "shelf")
            fun film(name: String, genre: String, size: String) {
                val file = File(root, "Movies/$name/$name.mp4")
                if (file.isFile) return
                file.parentFile.mkdirs()
                val ffmpeg = ProcessBuilder(
                    "ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "color=c=black:s=$size:d=1:r=1",
                    "-c:v", "mpeg4", "-metadata", "genre=$genre", file.path,
                ).inheritIO().start()
                check(ffmpeg.waitFor() == 0) { "ffmpeg could not make $file" }
            }
            film("Alpha (2001) [tmdbid-11]", "Drama", "1280x720")
            // The subtitle is written on every init, even when the clip was already there.
            File(root, "Movies/Alpha (2001) [tmdbid-11]/Alpha (2001) [tmdbid-11].en.srt")
                .writeText("1\n00:00:00,000 --> 00:00:01,000\nHello\n")
            film("Bravo (2002)", "Comedy", "320x240")
            film("Zulu (2003)", "Drama", "320x240")
            film("9 Lives (2005)", "Comedy", "320x240")
            // Episodes are 1,000 zero bytes, not playable video; only their names and folders are
            // read.
            for (n in 1..2) {
                File(root, "Shows/Pilot Show/Season 1/Pilot Show S01E0$n.mp4").apply {
                    parentFile.mkdirs()
                    if (!isFile) writeBytes(ByteArray(1_000))
                }
            }
            JellyfinStandIn(root).start()
        }

        /** A third server with a page of films and one more, to page through on the browse screen. */
        private val reels: JellyfinStandIn by lazy {
            val root = File(System.getProperty("user.home"), "reels")
            // %02d gives "Reel 01" to "Reel 61", so name order matches number order.
            for (n in 1..61) {
                File(root, "Movies/Reel %02d/Reel %02d.mp4".format(n, n)).apply {
                    parentFile.mkdirs()
                    if (!isFile) writeBytes(ByteArray(1_000))
                }
            }
            JellyfinStandIn(root).start()
        }
    }
}
