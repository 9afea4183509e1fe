package com.calrolia.desktop

import com.calrolia.tv.migrate.MigrationController
import com.calrolia.tv.migrate.MigrationStep
import com.calrolia.tv.model.BrowseFilter
import com.calrolia.tv.model.BrowseSort
import java.io.File
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import stubs.jellyfin.JellyfinStandIn
import stubs.plex.PlexLibrary
import stubs.plex.PlexStandIn

class MigrateTest {
    /** The wizard's detour as migrateFromPlexContent builds it, from deps' own connectors and target. */
    private fun detour(address: String, token: String) =
        MigrationController(deps.importConnectors, deps.importTarget).apply { this.address = address; this.token = token }

    /** Waits out the controller's reading or importing. */
    private suspend fun settled(c: MigrationController): MigrationStep = withTimeout(30_000) {
        while (c.step == MigrationStep.Reading || c.step == MigrationStep.Importing) delay(20)
        c.step
    }

    @Test
    fun `migrating from Plex adds the libraries the server lacks and marks the titles watched there`() = TestHome.signedInTo(server.url) {
        val c = detour(plex.url, TOKEN)
        c.read()
        val review = assertIs<MigrationStep.Review>(settled(c))
        assertEquals("Home Plex", review.snapshot.serverName)
        assertEquals(listOf("Films"), review.covered.map { it.name })
        assertEquals(listOf("TV"), review.toAdd.map { it.name })
        assertEquals(2, review.snapshot.watched.size)
        // Back walks the review back to the address; from there the detour closes.
        assertTrue(c.back())
        assertIs<MigrationStep.Connect>(c.step)
        assertFalse(c.back())

        c.read()
        settled(c)
        c.migrate()
        assertEquals(MigrationStep.Done(added = listOf("TV"), failed = emptyList(), matched = 2, watched = 2), settled(c))
        val libraries = deps.catalog.libraries().associateBy { it.name }
        assertEquals(setOf("Movies", "TV"), libraries.keys)
        val films = deps.catalog.items(libraries.getValue("Movies").id, 0, BrowseSort.NameAsc, BrowseFilter.None).items
        assertEquals(mapOf("Alpha" to true, "Bravo" to false), films.associate { it.name to it.played })
        val show = deps.catalog.items(libraries.getValue("TV").id, 0, BrowseSort.NameAsc, BrowseFilter.None).items.single()
        assertEquals(listOf(false, true), deps.catalog.allChildren(show.id, show.itemType).map { it.played })
    }

    @Test
    fun `a missing field, a refused token and an unreachable address send the detour back to the address with why`() = runBlocking {
        suspend fun error(address: String, token: String): String? {
            val c = detour(address, token)
            c.read()
            return assertIs<MigrationStep.Connect>(settled(c)).error
        }
        assertContains(error(plex.url, "").orEmpty(), "token")
        assertContains(error(plex.url, "not-the-token").orEmpty(), "did not accept that token")
        val closed = ServerSocket(0).use { it.localPort }
        assertContains(error("http://127.0.0.1:$closed", TOKEN).orEmpty(), "could not reach Plex")
    }

    companion object {
        private const val TOKEN = "migrate-test-token"
        private val root = File(System.getProperty("user.home"), "migrate")

        private fun file(path: String) = File(root, path).apply {
            parentFile.mkdirs()
            if (!isFile) writeBytes(ByteArray(1_000))
        }

        /**
         * The server moved to: a Movies library holding two films, one with a TMDB id. It is a server of this
         * test's own, since the migration adds a library and marks titles played.
         */
        private val server: JellyfinStandIn by lazy {
            file("server/Movies/Alpha (2001) [tmdbid-11]/Alpha (2001) [tmdbid-11].mp4")
            file("server/Movies/Bravo (2002)/Bravo (2002).mp4")
            JellyfinStandIn(File(root, "server")).start()
        }

        /**
         * The Plex server left: "Films" over the same folder as the server's Movies, "TV" over a show folder the
         * server lacks. Alpha (matched by its TMDB id) and the second episode, whose TMDB episode id has the same
         * number as Alpha's, are watched.
         */
        private val plex: PlexStandIn by lazy {
            file("tv/Pilot Show/Season 1/Pilot Show S01E01.mp4")
            file("tv/Pilot Show/Season 1/Pilot Show S01E02 [tmdbid-11].mp4")
            PlexStandIn(
                listOf(
                    PlexLibrary("Films", "movie", listOf(File(root, "server/Movies"))),
                    PlexLibrary("TV", "show", listOf(File(root, "tv"))),
                ),
                TOKEN, "Home Plex",
                watched = listOf("Alpha (2001) [tmdbid-11].mp4", "Season 1/Pilot Show S01E02 [tmdbid-11].mp4"),
            ).start()
        }
    }
}
